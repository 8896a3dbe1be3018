package com.meldavik.stargate.application;

import com.google.common.base.Preconditions;
import com.google.common.io.Closeables;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;

public final class ConfigurationParser {

        private static final int MAX_PORT = 65535;
        private static final int DEFAULT_RTSP_PORT = 5544;
        private static final Logger LOG = LoggerFactory.getLogger(ConfigurationParser.class);

        /**
         * Parses a YAML file into an RTSP server configuration object.
         *
         * @param config YAML configuration file
         * @return RTSP server configuration object
         * @throws FileNotFoundException if file does not exist, is a directory or cannot be opened
         */
        public static Configuration parse(File config) throws FileNotFoundException {

            Preconditions.checkNotNull(config, "Configuration file is null");
            // FileInputStream throws FileNotFoundException for a missing file, a directory or an
            // unreadable file.
            InputStream stream = new FileInputStream(config);
            try {
                return parse(stream);
            }
            finally {
                Closeables.closeQuietly(stream);
            }
        }

        /**
         * Parses a YAML input stream into an RTSP server configuration object.
         *
         * @param stream YAML input stream
         * @return RTSP server configuration object
         */
        public static Configuration parse(InputStream stream) {

            Preconditions.checkNotNull(stream, "Input stream is null");

            // Maps the root YAML mapping onto Configuration's public fields; an unknown key makes
            // load fail.
            Constructor ctor = new Constructor(Configuration.class);

            Yaml yaml = new Yaml(ctor);
            Configuration configuration = yaml.load(stream);
            // Only the server port is checked; every other value is used as loaded.
            validateServerConfiguration(configuration.server);

            return configuration;
        }

        /**
         * Validates server configuration, ensuring port is in appropriate bounds.
         *
         * @param config RTSP server configuration
         */
        private static void validateServerConfiguration(Configuration.Server config) {

            Preconditions.checkNotNull(config, "Server configuration is null");

            // The bounds are inclusive, so 0 and 65535 both pass.
            if(config.port < 0 || config.port > MAX_PORT) {
                LOG.warn("Configured RTSP server port ({}) is outside accepted boundaries", config.port);
                LOG.info("Defaulting RTSP server port to {}", DEFAULT_RTSP_PORT);
                // An out-of-range port is replaced rather than rejected: 70000 or -1 becomes 5544,
                // with a warning.
                config.port = DEFAULT_RTSP_PORT;
            }
        }
}
