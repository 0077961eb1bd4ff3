/*
 * Handles the three install commands. It first checks that the EULA is accepted, that the product
 * is not yet installed and that the OS and bitness are supported. It then picks an install-type id
 * from the command, sets the MT and repository values on the shared install script, and runs an
 * INSTALL target in the default folder through the base class's task loop. It returns null for any
 * other command, so ConsoleService can try the next handler.
 */
package com.company.product.installer.services.rendering.console.handlers;

import com.company.product.installer.constants.Constants;
import com.company.product.installer.services.config.dto.InstallScript;
import com.company.product.installer.services.defaults.WindowsDefaults;
import com.company.product.installer.services.hive.InstallHiveServiceException;
import com.company.product.installer.services.player.dto.InstallTarget;
import com.company.product.installer.services.rendering.console.ExitCode;
import com.company.product.installer.services.rendering.console.OptionStorage;
import com.company.product.installer.services.shell.ShellServiceException;
import com.company.product.installer.services.shell.call.OsSupportedResponse;
import com.company.product.installer.services.task.TaskServiceException;
import com.company.product.installer.services.task.TaskStatus;
import com.company.product.services.i18n.Lang;

import org.apache.commons.cli.CommandLine;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RunInstallOptionHandler extends AbstractInstallOptionHandler {

	@Autowired
	private WindowsDefaults defaults;

	public Integer handle(InstallScript installScript, CommandLine line)
			throws ShellServiceException, InstallHiveServiceException, TaskServiceException, InterruptedException {
		if (line.hasOption(OptionStorage.INSTALL_FULL) || line.hasOption(OptionStorage.INSTALL_MT)
				|| line.hasOption(OptionStorage.INSTALL_TRANSPORTER)) {

			boolean eulaAccepted = line.hasOption(OptionStorage.ACCEPT_EULA);
			boolean ignorePreInstallActionFailures = line.hasOption(OptionStorage.IGNORE_PRE_INSTALL_ACTION_FAILURES);

			// Both lookups run before any check. They therefore happen, and can throw, even when
			// the EULA option is missing and the method is about to return CODE_NO_EULA_OPTION.
			boolean productInstalled = isProductInstalled();
			OsSupportedResponse osCheckResponse = shellService.isOsSupported();

			// The checks run in a fixed order. A run without --eula-accept on an installed product
			// therefore reports 11, not 10.
			if (!eulaAccepted) {
				System.err.println(Lang.get("services.console.no.eula", OptionStorage.ACCEPT_EULA));
				return ExitCode.CODE_NO_EULA_OPTION;

			} else if (productInstalled) {
				System.err.println(Lang.get("services.console.already.installed"));
				return ExitCode.CODE_ALREADY_INSTALLED;

			} else if (!osCheckResponse.isBitnessSupported() || !osCheckResponse.isOsSupported()) {
				System.err.println(Lang.get("services.console.wrong.os"));
				return ExitCode.CODE_WRONG_OS;

			} else {
				String installTypeUuid = null;

				// The parser makes the commands mutually exclusive, so only one branch applies.
				// install-full is the fallback when neither transporter nor MT is set.
				if (line.hasOption(OptionStorage.INSTALL_TRANSPORTER)) {
					installTypeUuid = "2C90508235F2BB710135F2BCA6EA0001";
				} else if (line.hasOption(OptionStorage.INSTALL_MT)) {
					installTypeUuid = "2C90508235F2BB710135F2BB712E0002";
					// Only the MT install marks the script's system as MT. This changes the shared
					// InstallScript that is later passed to the task.
					installScript.getSystem().setMt(true);
				} else {
					installTypeUuid = "2C90508235F2BB710135F2BB712E0000";
				}

				// The repository path from the defaults is set for full and MT installs only. A
				// transporter install leaves the autocreate repo path as the config had it.
				if (line.hasOption(OptionStorage.INSTALL_MT) || line.hasOption(OptionStorage.INSTALL_FULL)) {

					final String repoPath = defaults.getValue(Constants.DEFAULT_OPTIONS.REPOSITORY_PATH);
					installScript.getAutocreate().setRepoPath(repoPath);
				}

				// Every install type uses the same default target folder. Post-install action
				// failures are never ignored here, while pre-install failures follow
				// --ignore-pre-install-action-failures.
				InstallTarget installTarget = new InstallTarget().setType(InstallTarget.TYPE.INSTALL)
						.setFolder(defaults.getValue(Constants.DEFAULT_OPTIONS.FULL_TARGET_PATH))
						.setInstallTypeUuid(installTypeUuid)
						.setIgnorePreInstallActionFailures(ignorePreInstallActionFailures)
						.setIgnorePostInstallActionFailures(false);

				TaskStatus taskStatus = runInstallation(installScript, installTarget);

				// Only SUCCEEDED maps to 0; FAILED and STOPPED both become CODE_GENERIC_ERROR.
				return TaskStatus.STATE.SUCCEEDED.equals(taskStatus.getState()) ? ExitCode.CODE_OK : ExitCode.CODE_GENERIC_ERROR;
			}
		}
		return null;
	}
}
