/*
 * Sets up logging for the installer and turns down the rollover settings. The static setup routes
 * JBoss Logging through SLF4J and then configures Log4j from config/log4j2.xml. Both rollover
 * overrides refuse the request by throwing FeatureNotSupportedException.
 */
package com.company.product.installer.services.logging;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.util.logging.AbstractLoggingService;
import com.company.product.services.util.logging.LoggingServiceException;

import org.springframework.stereotype.Service;

@Service
public class LoggingServiceImpl extends AbstractLoggingService {
    /**
     * Static, so it can run before any Spring context exists. The JBoss property only takes effect
     * if it is set before JBoss Logging first chooses its provider, which is why it comes before
     * setupLog4j.
     */
    public static void setup() {
        // route jboss logging through slf4j
        System.setProperty("org.jboss.logging.provider", "slf4j");
        setupLog4j("config/log4j2.xml", "System.out", "System.err");
    }

    @Override
    public void modifyMaxIndexOfRolloverStrategy(final int maxIndex) throws LoggingServiceException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public void resetMaxIndexOfRolloverStrategy() throws LoggingServiceException {
        throw new FeatureNotSupportedException();
    }
}
