/*
 * Holds the options JCommander binds from the command line: -c/--config names the YAML
 * configuration file, -h/--help asks for usage.
 */
package com.meldavik.stargate.application;

import com.beust.jcommander.Parameter;

import java.io.File;

public class CommandLineParams {

    @Parameter(names = { "-c", "--config" }, required = false, description = "Application configuration file")
    public File configurationFile;

    @Parameter(names = { "-h", "--help" }, help = true, description = "Commandline help message")
    public boolean help;
}
