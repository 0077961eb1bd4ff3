package com.company.product.installer.services.service;

/**
 * Installs, configures, starts, stops and uninstalls system services.
 * 
 *
 */
public interface ServiceManagerService {

	/**
	 * Installs a service in the local system.
	 * 
	 * @param service						Service name
	 * @param displayName				Display name
	 * @param description				Description
	 * @param executable			Program to execute
	 * @param arguments				Arguments to pass to executable
	 * @param args						Install command
	 * @throws ServiceManagerServiceException
	 */
	void install(String service, String displayName, String description, String executable, String arguments, String args) throws ServiceManagerServiceException;

	/**
	 * Configures JVM params for a service.
	 * 
	 * @param targetConfigPath						Target configuration path
	 * @param sourceConfigurationFile				source config
	 * @param key									Key to modify / add / remove
	 * @throws ServiceManagerServiceException
	 */
	void configureJvm(String targetConfigPath, String sourceConfigurationFile, String key) throws ServiceManagerServiceException;

	/**
	 * Starts a service.
	 * 
	 * @param service								Service name
	 * @throws ServiceManagerServiceException				
	 * @throws InterruptedException	
	 */
	void start(String service) throws ServiceManagerServiceException, InterruptedException;

	/**
	 * Stops a service. 
	 * 
	 * @param service								Service name
	 * @throws ServiceManagerServiceException
	 */
	void stop(String service) throws ServiceManagerServiceException;

	/**
	 * Uninstalls a service. 
	 * 
	 * @param service
	 * @param executable
	 * @param arguments
	 * @param uninstall
	 * @throws ServiceManagerServiceException
	 */
	void delete(String service, String executable, String arguments, String uninstall) throws ServiceManagerServiceException;
}
