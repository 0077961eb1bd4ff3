package com.company.product.installer.services.shell;

import com.company.product.installer.services.config.dto.Product;
import com.company.product.installer.services.shell.call.OsSupportedResponse;
import com.company.product.installer.services.shell.model.RegistryKeyDefinition;
import com.company.product.installer.services.shell.model.ShortcutDefinition;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * OS shell operations used by the installer; implementations are chosen per platform by
 * ShellServiceImpl.
 */
public interface ShellService {

	/**
	 * Checks if current user has admin permissions, without having the need to
	 * elevate privileges.
	 * 
	 * @return
	 * @throws ShellServiceException
	 */
	boolean hasAdminPermissions() throws ShellServiceException;
	
	/**
	 * Default installation folder that respects convention of the OS.
	 * 
	 * @return
	 * @throws ShellServiceException
	 */
	String getDefaultInstallationFolder() throws ShellServiceException;

	/**
	 * Fetches volume with most free space.
	 * 
	 * @return
	 * @throws ShellServiceException
	 */
	String getMostFreeSizeVolume() throws ShellServiceException;

	/**
	 * Creates an "All users Program Folder".
	 * 
	 * @param name
	 * @throws ShellServiceException
	 */
	File createAllUsersProgramFolder(String name) throws ShellServiceException;

	/**
	 * Deletes an "All users Program Folder".
	 * 
	 * @param name
	 * @throws ShellServiceException
	 */
	void deleteAllUsersProgramFolder(String name) throws ShellServiceException;

	/**
	 * Creates a shortcut.
	 * 
	 * @param sd
	 * @throws ShellServiceException
	 */
	void createShortcut(ShortcutDefinition sd) throws ShellServiceException;

	/**
	 * Deletes a shortcut.
	 * 
	 * @param sd
	 * @throws ShellServiceException
	 */
	void deleteShortcut(ShortcutDefinition sd) throws ShellServiceException;

	/**
	 * Does what resembles a self destruct, cleaning up the given folder path.
	 */
	void selfdestruct(String folderPath);

	/**
	 * Fetches the desktop folder for all users.
	 * 
	 * @throws ShellServiceException
	 */
	String getAllUsersDesktopFolder() throws ShellServiceException;

	/**
	 * Fetches the root path such as "c:"
	 * 
	 * @throws ShellServiceException
	 */
	String getRootOsPath() throws ShellServiceException;

	/**
	 * Checks availability of a group a given TCP/IP ports 
	 * 
	 * @param ports
	 * @return List containing ports that are not available.
	 * @throws ShellServiceException
	 */
	List<Integer> areTcpIpPortsAvailable(List<Integer> ports) throws ShellServiceException;

	/**
	 * Creates or updates registration information in the target OS.
	 * 
	 * @param product
	 * @param deploymentPath
	 * @param uninstallShortcutDefinition
	 * @throws ShellServiceException
	 */
	void createOrUpdateRegistrationInfo(Product product, File deploymentPath, ShortcutDefinition uninstallShortcutDefinition) throws ShellServiceException;
	
	/**
	 * Deletes registration information in the target OS.
	 * 
	 * @param product
	 * @throws ShellServiceException
	 */
	void deleteRegistrationInfo(Product product) throws ShellServiceException;

	/**
	 * Checks if OS in execution is supported by the installer
	 * 
	 * @return
	 * @throws ShellServiceException
	 */
	OsSupportedResponse isOsSupported() throws ShellServiceException;

	/**
	 * Creates or updates a registry key
	 * 
	 * @param rkd
	 * @param modifyPathOn64bit
	 * @throws ShellServiceException
	 */
	void createOrUpdateRegistryInfo(RegistryKeyDefinition rkd, boolean modifyPathOn64bit) throws ShellServiceException;

	/**
	 * Enables restricted permission to a particular folder. Useful to restrict access to certain installation folders.
	 * 
	 * @param normalizedPath absolute path to be modified permission.
	 * @throws IOException if any error is produced during permission change. 
	 */
	void setupRestrictedPermissions(String normalizedPath) throws IOException;

	/**
	 * Enables regular permission to a particular folder.
	 * 
	 * @param normalizedPath absolute path to be modified permission.
	 * @throws IOException if any error is produced during permission change.
	 */
	void setupNormalPermissions(String normalizedPath) throws IOException;

}
