/*
 * Placeholder strategy for Unix-like systems. Every ServiceManagerService method throws a
 * ServiceManagerServiceException with the message "Not supported", so callers on Unix get a
 * checked failure instead of a silent no-op.
 */
package com.company.product.installer.services.service;

import org.slf4j.Logger;

public class UnixServiceStrategy implements ServiceManagerService {

	private Logger logger;

	/**
	 * Keeps the logger supplied by ServiceManagerServiceImpl when it builds this strategy.
	 */
	public UnixServiceStrategy(Logger logger) {
		this.logger = logger;
	}

	@Override
	public void install(String service, String displayName, String description, String executable, String arguments, String args)
			throws ServiceManagerServiceException {
		throw new ServiceManagerServiceException("Not supported");
	}

	@Override
	public void configureJvm(String targetConfigPath, String sourceConfigurationFile, String key) throws ServiceManagerServiceException {
		throw new ServiceManagerServiceException("Not supported");
	}

	/**
	 * Unlike the interface, start here does not declare InterruptedException, because it never
	 * waits.
	 */
	@Override
	public void start(String service) throws ServiceManagerServiceException {
		throw new ServiceManagerServiceException("Not supported");
	}

	@Override
	public void stop(String service) throws ServiceManagerServiceException {
		throw new ServiceManagerServiceException("Not supported");
	}

	@Override
	public void delete(String service, String executable, String arguments, String args) throws ServiceManagerServiceException {
		throw new ServiceManagerServiceException("Not supported");
	}

	// TODO implement Unix and/or Mac services.
}
