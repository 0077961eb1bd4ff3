/*
 * Supplies Spring with a single org.slf4j Logger obtained from LoggingService under the name
 * "Main". Because isSingleton returns true, Spring caches that one logger and injects it into
 * every @Autowired Logger field, such as those in the player actions.
 */
package com.company.product.installer.services.logging;

import com.company.product.services.util.logging.LoggingService;

import org.slf4j.Logger;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultLoggerFactory implements FactoryBean<Logger> {
    @Autowired
    private LoggingService loggingService;

    @Override
    public Class<Logger> getObjectType() {
        return Logger.class;
    }

    @Override
    public boolean isSingleton() {
        return true;
    }

    @Override
    public Logger getObject() throws Exception {
        return loggingService.getLogger("Main");
    }
}
