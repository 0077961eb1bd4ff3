/*
 * Placeholder ShellService for Unix-like systems, which ShellServiceImpl selects when OsUtils
 * reports Unix. Nearly every method throws "Not supported": the ShellServiceException methods
 * throw that checked exception, and the two permission methods throw IOException to match their
 * signatures. selfdestruct is the only method that does nothing and returns normally, so the
 * dispatcher's exit still happens.
 */
package com.company.product.installer.services.shell;

import com.company.product.installer.services.config.dto.Product;
import com.company.product.installer.services.config.dto.SupportedOs;
import com.company.product.installer.services.shell.call.OsSupportedResponse;
import com.company.product.installer.services.shell.model.RegistryKeyDefinition;
import com.company.product.installer.services.shell.model.ShortcutDefinition;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;

//TODO implement Linux and/or Mac Gui/shells.
public class UnixShellStrategy implements ShellService {

	private List<SupportedOs> supportedOs;

	private Logger logger;

	/**
	 * Takes the same arguments as the Windows strategy, so the dispatcher can build either one
	 * from the same configuration values.
	 */
	public UnixShellStrategy(List<SupportedOs> supportedOs, Logger logger) {
		this.supportedOs = supportedOs;
		this.logger = logger;
	}
	
	@Override
	public boolean hasAdminPermissions() throws ShellServiceException {
		throw new ShellServiceException("Not supported");
	}

	@Override
	public String getDefaultInstallationFolder() throws ShellServiceException {
		throw new ShellServiceException("Not supported");
	}

	@Override
	public String getMostFreeSizeVolume() throws ShellServiceException {
		throw new ShellServiceException("Not supported");
	}

	@Override
	public File createAllUsersProgramFolder(String name) throws ShellServiceException {
		throw new ShellServiceException("Not supported");
	}

	@Override
	public void deleteAllUsersProgramFolder(String name) throws ShellServiceException {
		throw new ShellServiceException("Not supported");
	}

	@Override
	public void createShortcut(ShortcutDefinition sd) throws ShellServiceException {
		throw new ShellServiceException("Not supported");
	}

	/**
	 * Returns without doing anything, and the interface declares no checked exception for it.
	 * ShellServiceImpl.selfdestruct therefore goes straight on to System.exit, and the folder is
	 * left in place.
	 */
	@Override
	public void selfdestruct(String folderPath) {
	}

	@Override
	public String getAllUsersDesktopFolder() throws ShellServiceException {
		throw new ShellServiceException("Not supported");
	}

	@Override
	public String getRootOsPath() throws ShellServiceException {
		throw new ShellServiceException("Not supported");
	}

	@Override
	public void deleteShortcut(ShortcutDefinition sd) throws ShellServiceException {
		throw new ShellServiceException("Not supported");
	}

	@Override
	public List<Integer> areTcpIpPortsAvailable(List<Integer> ports) throws ShellServiceException {
		throw new ShellServiceException("Not supported");
	}

	@Override
	public void createOrUpdateRegistrationInfo(Product product, File deploymentPath, ShortcutDefinition uninstallShortcutDefinition) throws ShellServiceException {
		throw new ShellServiceException("Not supported");
	}

	@Override
	public void deleteRegistrationInfo(Product product) throws ShellServiceException {
		throw new ShellServiceException("Not supported");
	}
	/**
	 * Throws instead of answering, so a caller checking OS support on Unix gets an exception
	 * rather than a negative OsSupportedResponse.
	 */
	@Override
	public OsSupportedResponse isOsSupported() throws ShellServiceException {
		throw new ShellServiceException("Not supported");
	}

	@Override
	public void createOrUpdateRegistryInfo(RegistryKeyDefinition rkd, boolean modifyPathOn64bit) throws ShellServiceException {
		throw new ShellServiceException("Not supported");
	}

	/**
	 * Throws IOException rather than ShellServiceException, because these two methods declare only
	 * IOException; callers that catch only ShellServiceException will not catch it.
	 */
	@Override
	public void setupRestrictedPermissions(String normalizedPath) throws IOException {
		throw new IOException("Not supported");
	}

	@Override
	public void setupNormalPermissions(String normalizedPath) throws IOException {
		throw new IOException("Not supported");
	}
}
