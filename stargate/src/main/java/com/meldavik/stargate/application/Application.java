/*
 * Starts the RTSP server from the command line. JCommander fills CommandLineParams; with no -c
 * option the built-in Configuration defaults are used, otherwise the YAML file is parsed and, if
 * it names one, a logback file replaces the logging setup. The settings build a ZeroMQRelayClient,
 * wrapped in an RtspController and then an RtspServer, whose shutdown is hooked to JVM exit before
 * run is called. Option, logger-file and file-not-found errors are printed to standard output and
 * end main without starting the server.
 */
package com.meldavik.stargate.application;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.ParameterException;
import com.meldavik.stargate.relay.client.ZeroMQRelayClient;
import com.meldavik.stargate.rtsp.controller.RtspController;
import com.meldavik.stargate.rtsp.server.RtspServer;

import java.io.File;
import java.io.FileNotFoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Application {

    private static final Logger LOG = LoggerFactory.getLogger(Application.class);

    /**
     * Application entry point
     *
     * @param args Command-line configuration arguments
     * @throws InterruptedException
     */
    public static final void main(String[] args) throws InterruptedException {

        // -------- Parse command line options ------------
        CommandLineParams params = new CommandLineParams();
        // Binds options to the annotated fields of params; parse fills them from args.
        JCommander cmd = new JCommander(params);
        try {
            cmd.parse(args);

            // Returns after printing usage, before any file is read or connection made.
            if(params.help) {
                cmd.usage();
                return;
            }

            File configFile = params.configurationFile;
            Configuration config = null;
            if(configFile == null) {
                config = new Configuration();
                LOG.info("No configuration file defined, using default configurations");
            }
            else {
                config = ConfigurationParser.parse(configFile);
                // The logger is configured before the info lines below, so they already go through
                // the new setup. Without logger_config_file logback keeps its own default setup.
                if(config.logger_config_file != null) {
                    configureLogger(config.logger_config_file);
                }
                LOG.info("Using application confiuration file: {}", configFile);
                LOG.info("Logger configured using: {}", config.logger_config_file);
            }

            // The relay client requests its 0MQ connection in its own constructor, so that happens
            // before the server exists; a RuntimeException from it is not caught here.
            RtspServer server = new RtspServer(config.server, new RtspController(new ZeroMQRelayClient(config.zmq)));
            // Registered before run so that JVM termination calls shutdown on the server.
            addShutdownHook(server);
            server.run();
        }
        catch(ParameterException e) {
            System.out.println(e.getMessage());
            cmd.usage();
        }
        catch(JoranException e) {
            System.out.println(String.format("An Error occurred Parsing logger configuration, reason: %s", e.getMessage()));
        }
        catch(FileNotFoundException e) {
            System.out.println("Unable to configure application");
            System.out.println(e.getMessage());
        }
    }

    /**
     * Configures application logger
     * @param config Logger configuration file
     * @throws JoranException
     * @throws FileNotFoundException
     */
    private static void configureLogger(File config) throws JoranException, FileNotFoundException {

        if(config.exists() && config.isFile()) {
            LoggerContext ctx = (LoggerContext) LoggerFactory.getILoggerFactory();
            JoranConfigurator configurator = new JoranConfigurator();
            configurator.setContext(ctx);
            // Reset clears the current appenders and logger settings, so the file's setup replaces
            // the default one rather than adding to it.
            ctx.reset();
            configurator.doConfigure(config);
        }
        else {
            throw new FileNotFoundException("Logger configuration file is invalid, or does not exist");
        }
    }

    private static void addShutdownHook(final RtspServer server) {

        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                server.shutdown();
            }
        }));
    }
}
