/*
 * Spring service that picks one platform strategy at startup and forwards every service-management
 * call to it unchanged. After field injection, init chooses the Windows or Unix implementation
 * from the running OS and stores it. The five public methods then delegate with the same
 * arguments, so any exception comes straight from the strategy.
 */
package com.company.product.installer.services.service;

import com.company.product.installer.services.shell.windows.winapi.WindowsServiceStrategy;
import com.company.product.utils.OsUtils;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ServiceManagerServiceImpl implements ServiceManagerService {

	@Autowired
	private Logger logger;

	private ServiceManagerService strategy;

	/**
	 * Runs after injection, so the logger handed to the strategy is already set. On any other OS
	 * it throws, so bean creation fails instead of leaving strategy null.
	 */
	@PostConstruct
	private void init() throws ServiceManagerServiceException {

		if (OsUtils.isWindows()) {
			this.strategy = new WindowsServiceStrategy(logger);
		} else if (OsUtils.isUnix()) {
			this.strategy = new UnixServiceStrategy(logger);
		} else {
			throw new ServiceManagerServiceException("OS not supported: " + OsUtils.getOsName());
		}
	}

	@Override
	public void install(String service, String displayName, String description, String executable, String arguments, String args)
			throws ServiceManagerServiceException {
		strategy.install(service, displayName, description, executable, arguments, args);
	}

	@Override
	public void configureJvm(String targetConfigPath, String sourceConfigurationFile, String key) throws ServiceManagerServiceException {
		strategy.configureJvm(targetConfigPath, sourceConfigurationFile, key);
	}

	@Override
	public void start(String service) throws ServiceManagerServiceException, InterruptedException {
		strategy.start(service);
	}

	@Override
	public void stop(String service) throws ServiceManagerServiceException {
		strategy.stop(service);
	}

	@Override
	public void delete(String service, String executable, String arguments, String args) throws ServiceManagerServiceException {
		strategy.delete(service, executable, arguments, args);
	}
}
