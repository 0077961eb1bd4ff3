/*
 * Spring service that selects a platform shell strategy once at startup and routes every
 * ShellService call through it. init reads the supported-OS list from the injected configuration
 * and passes it, with the logger, to the Windows or Unix strategy. All other methods forward their
 * arguments and return the strategy's result unchanged. The one exception is selfdestruct, which
 * ends the JVM after the strategy's cleanup returns.
 */
package com.company.product.installer.services.shell;

import com.company.product.installer.services.config.ConfigurationService;
import com.company.product.installer.services.config.dto.Product;
import com.company.product.installer.services.service.ServiceManagerServiceException;
import com.company.product.installer.services.shell.call.OsSupportedResponse;
import com.company.product.installer.services.shell.model.RegistryKeyDefinition;
import com.company.product.installer.services.shell.model.ShortcutDefinition;
import com.company.product.installer.services.shell.windows.WindowsShellStrategy;
import com.company.product.utils.OsUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ShellServiceImpl implements ShellService {

	@Autowired
	private ConfigurationService configurationService;

	@Autowired
	private Logger logger;

	/**
	 * Set once by init and only read afterwards; a call made before init has run would dereference
	 * a null strategy.
	 */
	private ShellService strategy;

	/**
	 * Relies on configurationService and logger being injected first, and the configuration must
	 * already hold a product with its supported-OS list. An unsupported OS is reported with
	 * ServiceManagerServiceException, not ShellServiceException, so code catching only shell
	 * errors will not catch it.
	 */
	@PostConstruct
	private void init() throws ServiceManagerServiceException {

		if (OsUtils.isWindows()) {
			this.strategy = new WindowsShellStrategy(configurationService.getConfig().getProduct().getSupportedOs(), logger);
		} else if (OsUtils.isUnix()) {
			this.strategy = new UnixShellStrategy(configurationService.getConfig().getProduct().getSupportedOs(), logger);
		} else {
			throw new ServiceManagerServiceException("OS not supported: " + OsUtils.getOsName());
		}
	}

	@Override
	public boolean hasAdminPermissions() throws ShellServiceException {
		return strategy.hasAdminPermissions();
	}

	@Override
	public String getDefaultInstallationFolder() throws ShellServiceException {
		return strategy.getDefaultInstallationFolder();
	}

	@Override
	public String getMostFreeSizeVolume() throws ShellServiceException {
		return strategy.getMostFreeSizeVolume();
	}

	@Override
	public File createAllUsersProgramFolder(String name) throws ShellServiceException {
		return strategy.createAllUsersProgramFolder(name);
	}

	@Override
	public void deleteAllUsersProgramFolder(String name) throws ShellServiceException {
		strategy.deleteAllUsersProgramFolder(name);
	}

	@Override
	public void createShortcut(ShortcutDefinition sd) throws ShellServiceException {
		strategy.createShortcut(sd);
	}

	@Override
	public void selfdestruct(String folderPath) {
		strategy.selfdestruct(folderPath);
		// Exit code 0 is used whatever the strategy did, and control never returns to the caller.
		// On Unix the strategy does nothing, so this call simply ends the process.
		System.exit(0);
	}

	@Override
	public String getAllUsersDesktopFolder() throws ShellServiceException {
		return strategy.getAllUsersDesktopFolder();
	}

	@Override
	public String getRootOsPath() throws ShellServiceException {
		return strategy.getRootOsPath();
	}

	@Override
	public void deleteShortcut(ShortcutDefinition sd) throws ShellServiceException {
		strategy.deleteShortcut(sd);
	}

	/**
	 * The list is passed through as is. Per the interface contract, the result holds the ports
	 * that are not available, so an empty result means every requested port is free.
	 */
	@Override
	public List<Integer> areTcpIpPortsAvailable(List<Integer> ports) throws ShellServiceException {
		return strategy.areTcpIpPortsAvailable(ports);
	}

	@Override
	public void createOrUpdateRegistrationInfo(Product product, File deploymentPath, ShortcutDefinition uninstallShortcutDefinition) throws ShellServiceException {
		strategy.createOrUpdateRegistrationInfo(product, deploymentPath, uninstallShortcutDefinition);
	}

	@Override
	public void createOrUpdateRegistryInfo(RegistryKeyDefinition rkd, boolean modifyPathOn64bit) throws ShellServiceException {
		strategy.createOrUpdateRegistryInfo(rkd, modifyPathOn64bit);
	}

	@Override
	public void setupRestrictedPermissions(String normalizedPath) throws IOException {
		strategy.setupRestrictedPermissions(normalizedPath);
	}

	@Override
	public void setupNormalPermissions(String normalizedPath) throws IOException {
		strategy.setupNormalPermissions(normalizedPath);
	}

	@Override
	public void deleteRegistrationInfo(Product product) throws ShellServiceException {
		strategy.deleteRegistrationInfo(product);
	}

	@Override
	public OsSupportedResponse isOsSupported() throws ShellServiceException {
		return strategy.isOsSupported();
	}
}
