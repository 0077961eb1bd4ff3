package com.company.product.services.util.logging;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.io.IoBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loggers come from SLF4J, which is bound to Log4j 2.
 */
public abstract class AbstractLoggingService implements LoggingService {

    @Override
    public Logger getLogger(String name) {
        return LoggerFactory.getLogger(name);
    }

    /**
     * Configures Log4j 2 from the file, then routes System.out and System.err through the loggers
     * of the given names, so console output reaches the log too.
     */
    public static void setupLog4j(String configFile, String outLogger, String errLogger) {
        // Configuration comes first, so the loggers behind the replacement streams already use the
        // file's setup.
        Configurator.initialize(null, configFile);
        // From here on, each line printed to System.out is logged at INFO and each line printed to
        // System.err at ERROR.
        System.setOut(IoBuilder.forLogger(outLogger).setLevel(Level.INFO).buildPrintStream());
        System.setErr(IoBuilder.forLogger(errLogger).setLevel(Level.ERROR).buildPrintStream());
    }
}
