/*
 * Drives Application.main with command lines and YAML files written to a temporary folder,
 * capturing what it prints to System.out, and parses configuration text directly. It checks help
 * and unknown-option output, that a configuration file sets up logging and reaches the server
 * start, and the fallback for an out-of-range port. It also checks the messages printed when the
 * configuration or logger file is missing.
 */
package com.meldavik.stargate.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.util.ContextInitializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.slf4j.LoggerFactory;

/**
 * The command line, the YAML configuration and the logger set-up, with their faults.
 */
public class ApplicationTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Runs Application.main and returns what it printed.
     */
    static String run(String... args) throws Exception {
        // System.out is restored in finally so a throwing main does not leave later output
        // captured; autoflush makes every print reach the buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            Application.main(args);
        }
        finally {
            System.setOut(out);
        }
        return printed.toString("UTF-8");
    }

    File write(String name, String text) throws Exception {
        File file = new File(dir.getRoot(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void helpAndUnknownOptionPrintTheUsage() throws Exception {
        // -h with a configuration file that does not exist still prints the usage, and no
        // configuration error appears.
        String help = run("-h", "-c", "missing.yaml");
        assertTrue(help, help.contains("Usage") && help.contains("--config"));
        assertTrue(!help.contains("Unable to configure"));
        // An unknown option is named in the output together with the usage.
        String unknown = run("--bogus");
        assertTrue(unknown, unknown.contains("--bogus") && unknown.contains("Usage"));
    }

    @Test
    public void configFileSetsLoggerAndServer() throws Exception {
        File log = new File(dir.getRoot(), "stargate.log");
        File logback = write("logback.xml", "<configuration><appender name=\"F\" class=\"ch.qos.logback.core.FileAppender\">"
                + "<file>" + log + "</file><encoder><pattern>%msg%n</pattern></encoder></appender>"
                + "<root level=\"INFO\"><appender-ref ref=\"F\"/></root></configuration>");
        // A port already taken makes the server give up after start-up, so main returns.
        try (ServerSocket taken = new ServerSocket(0)) {
            File yaml = write("stargate.yaml", "server:\n  port: " + taken.getLocalPort()
                    + "\nlogger_config_file: " + logback + "\n");
            run("-c", yaml.getPath());
        }
        finally {
            // Logback is reset to its default set-up so later tests stop writing to the file in
            // the temporary folder, which the rule deletes.
            LoggerContext ctx = (LoggerContext) LoggerFactory.getILoggerFactory();
            ctx.reset();
            new ContextInitializer(ctx).autoConfig();
        }
        String logged = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        // The log must hold the configuration-file message and the bind failure logged by
        // RtspServer.run, showing both the configured logger and the configured port were used.
        assertTrue(logged, logged.contains("Using application confiuration file")
                && logged.contains("Failed to start RTSP server"));
    }

    @Test
    public void outOfRangePortFallsBackAndOtherValuesAreRead() throws Exception {
        // 70000 is above 65535, so the default port 5544 is used, while the other server and zmq
        // values in the same text are still read.
        Configuration config = ConfigurationParser.parse(new ByteArrayInputStream(
                "server: {port: 70000, worker_threads: 2}\nzmq: {port: 9000, send_retries: 5}\n".getBytes(StandardCharsets.UTF_8)));
        assertEquals(5544, config.server.port);
        assertEquals(2, config.server.worker_threads);
        assertEquals(9000, config.zmq.port);
        assertEquals(5, config.zmq.send_retries);
    }

    @Test
    public void missingConfigurationOrLoggerFileEndsStartUp() throws Exception {
        String noConfig = run("-c", new File(dir.getRoot(), "missing.yaml").getPath());
        assertTrue(noConfig, noConfig.contains("Unable to configure application"));
        // The configuration exists but names a logger file that does not.
        String noLogger = run("-c", write("s.yaml", "logger_config_file: " + dir.getRoot() + "/missing.xml\n").getPath());
        assertTrue(noLogger, noLogger.contains("Logger configuration file is invalid, or does not exist"));
    }

    @Test
    public void configFileWithoutLoggerKeyStartsWithTheDefaultLogging() throws Exception {
        // A port already taken makes the server give up after start-up, so main returns.
        try (ServerSocket taken = new ServerSocket(0)) {
            String printed = run("-c", write("s.yaml", "server: {port: " + taken.getLocalPort() + "}\n").getPath());
            assertTrue(printed, !printed.contains("Unable to configure"));
        }
    }
}
