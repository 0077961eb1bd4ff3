/*
 * Handles --update. It checks, in order, EULA acceptance, release-notes acknowledgement, OS
 * support, that the product is installed and that updates are allowed. It then compares the
 * installed build and version with the package being installed. If all of these pass, and the
 * maintenance end date is still valid for non-transporter installs, it runs an UPDATE task against
 * the installed folder and install type. Each failed check prints a localized message and returns
 * its own exit code, and null means the line had no update command.
 */
package com.company.product.installer.services.rendering.console.handlers;

import com.company.product.api.licensing.LicensingUtils;
import com.company.product.dto.BuildRange;
import com.company.product.installer.services.config.LocalInstallationInfoService;
import com.company.product.installer.services.config.dto.InstallScript;
import com.company.product.installer.services.config.dto.InstallType;
import com.company.product.installer.services.hive.InstallHiveServiceException;
import com.company.product.installer.services.hive.ProductMetadata;
import com.company.product.installer.services.player.dto.InstallTarget;
import com.company.product.installer.services.rendering.console.ExitCode;
import com.company.product.installer.services.rendering.console.OptionStorage;
import com.company.product.installer.services.shell.ShellServiceException;
import com.company.product.installer.services.shell.call.OsSupportedResponse;
import com.company.product.installer.services.task.TaskServiceException;
import com.company.product.installer.services.task.TaskStatus;
import com.company.product.services.i18n.Lang;
import com.company.product.services.settings.VersionComparator;
import com.company.product.utils.StringUtils;

import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RunUpdateOptionHandler extends AbstractInstallOptionHandler {

	@Autowired
	private LocalInstallationInfoService localInstallationInfoService;
	
	public Integer handle(InstallScript installScript, CommandLine line)
			throws InstallHiveServiceException, ShellServiceException, TaskServiceException, InterruptedException {
		if (line.hasOption(OptionStorage.UPDATE)) {

			boolean eulaAccepted = line.hasOption(OptionStorage.ACCEPT_EULA);
			boolean ignorePreInstallActionFailures = line.hasOption(OptionStorage.IGNORE_PRE_INSTALL_ACTION_FAILURES);

			// As in the install handler, the product and OS lookups run before the EULA check and
			// can throw even when that check fails.
			boolean productInstalled = isProductInstalled();
			OsSupportedResponse osCheckResponse = shellService.isOsSupported();

			if (!eulaAccepted) {
				System.err.println(Lang.get("services.console.no.eula", OptionStorage.ACCEPT_EULA));
				return ExitCode.CODE_NO_EULA_OPTION;
				
			} else {

				String productReleaseNotesLink = installScript.getProduct().getProductReleaseNotesLink();

				// if product has release notes link, but there is no release notes command option, stop
				if(!StringUtils.isEmpty(productReleaseNotesLink) && (!line.hasOption(OptionStorage.RELEASE_NOTES))) {
					System.err.println(Lang.get("services.console.no.release.notes", OptionStorage.RELEASE_NOTES));
					return ExitCode.CODE_NO_RELEASE_NOTES_OPTION;
				}
				
				// Here the OS is checked before the installed state, the reverse of the install
				// handler's order. On an unsupported OS without the product, this handler returns
				// 3 rather than 4.
				if (!osCheckResponse.isBitnessSupported() || !osCheckResponse.isOsSupported()) {
					System.err.println(Lang.get("services.console.wrong.os"));
					return ExitCode.CODE_WRONG_OS;
					
				} else if (!productInstalled) {
					System.err.println(Lang.get("services.console.no.product"));
					return ExitCode.CODE_NO_PRODUCT;

				} else if (!installScript.getInstallerOptions().isAllowUpdate()) {
					System.err.println(Lang.get("services.console.update.not.allowed"));
					return ExitCode.CODE_UPDATE_NOT_ALLOWED;

				} else {
						
					// A second hive lookup. Its install-type id selects the InstallType whose
					// noUpdateFor ranges block updates from particular builds.
					ProductMetadata metadata = getProductMetadata();
	
					InstallType installType = installScript.getInstallType(metadata.getInstallTypeUuid());
					List<BuildRange> prohibitedBuilds = installType.getNoUpdateFor();
					
					String installedVersion = metadata.getVersion();
					String newVersion = installScript.getProduct().getVersion();
					// The build is the text after the last dot of the installed version, so
					// "7.2.1234" gives build 1234. If that segment is not numeric, parseInt
					// throws, and ConsoleService turns the exception into exit code 9.
					String currentBuildStr = installedVersion.substring(installedVersion.lastIndexOf(".") + 1);
					String contact = installScript.getProduct().getContact();
					int currentBuild = Integer.parseInt(currentBuildStr);

					for (BuildRange range : prohibitedBuilds) {
						// Ranges include both ends. With from 1200 and to 1300, builds 1200, 1250
						// and 1300 are all refused with CODE_BUILD_UPDATE_NOT_ALLOWED.
						if (currentBuild >= range.getFrom() && currentBuild <= range.getTo()) {
							System.err.println(Lang.get("services.console.build.update.not.allowed", installedVersion));
							return ExitCode.CODE_BUILD_UPDATE_NOT_ALLOWED;
						}
					}
	
					int versionCheck = VersionComparator.compare(installedVersion, newVersion);
					// The major version is the text before the first dot. For "7.2.1234" and
					// "9.0.10" this gives 7 and 9, and an oldOlderThan of 2.
					int major = Integer.parseInt(installedVersion.substring(0, installedVersion.indexOf(".")));
					int newMajor = Integer.parseInt(newVersion.substring(0, newVersion.indexOf(".")));
					int oldOlderThan = newMajor - major;
					
					// The comparison result is tested before the major gap. Equal versions return
					// 6 and a positive result returns 5, so the gap check only runs when the
					// result is negative. There a jump of two or more majors, such as 7 to 9,
					// returns 14, while 7 to 8 goes on.
					if (versionCheck == 0) {
						System.err.println(Lang.get("services.console.same.version", installedVersion));
						return ExitCode.CODE_SAME_VERSION;
					} else if (versionCheck > 0) {
						System.err.println(Lang.get("services.console.greater.version", installedVersion, newVersion));
						return ExitCode.CODE_GREATER_VERSION;
					} else if (oldOlderThan >= 2) {
						System.err.println(Lang.get("services.console.older.version", metadata.getName(), installedVersion, newVersion, contact));
						return ExitCode.CODE_OLDER_VERSION;
					} else { // versionCheck < 0

						// the maintenance end date is not checked for transporter installations
						if(!"2C90508235F2BB710135F2BCA6EA0001".equals(metadata.getInstallTypeUuid())) {
							
							// The id compared above is the one the install handler assigns for
							// --install-transporter. Only other install types reach these two
							// lookups, and both read from the installed folder.
							Long med = localInstallationInfoService.getMaintenanceEndDate(metadata.getFolder());
							String licenseUuid = localInstallationInfoService.getLicenseUuid(metadata.getFolder());
							// Because && short-circuits, isInvalidMed is only evaluated when
							// shouldEnforceMed is true for the installed license uuid.
							boolean isInvalidMed = LicensingUtils.shouldEnforceMed(licenseUuid) && LicensingUtils.isInvalidMed(med, installScript.getProduct().getReleaseDate());
							if(isInvalidMed) {
								System.err.println(Lang.get("services.console.maintenance.has.ended"));
								return ExitCode.CODE_MAINTENANCE_HAS_ENDED;
							}
						}
						// The update targets the folder and install-type id recorded for the
						// existing installation, not the defaults used for a fresh install.
						InstallTarget installTarget = new InstallTarget().setType(InstallTarget.TYPE.UPDATE)
								.setFolder(metadata.getFolder())
								.setInstallTypeUuid(metadata.getInstallTypeUuid())
								.setIgnorePreInstallActionFailures(ignorePreInstallActionFailures)
								.setIgnorePostInstallActionFailures(false);

						TaskStatus taskStatus = runInstallation(installScript, installTarget);

						return TaskStatus.STATE.SUCCEEDED.equals(taskStatus.getState()) ? ExitCode.CODE_OK
								: ExitCode.CODE_GENERIC_ERROR;
					}

				}
			}
		}
		// Returning null tells ConsoleService that this handler did not claim the command line.
		return null;
	}
}
