/*
 * Declares access to named SLF4J loggers and setting or resetting a rollover strategy's maximum
 * index.
 */
package com.company.product.services.util.logging;

import org.slf4j.Logger;

public interface LoggingService {

    Logger getLogger(String name);

    void modifyMaxIndexOfRolloverStrategy(int maxIndex) throws LoggingServiceException;

    void resetMaxIndexOfRolloverStrategy() throws LoggingServiceException;
}
