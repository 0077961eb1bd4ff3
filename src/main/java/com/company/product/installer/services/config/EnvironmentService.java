/*
 * Decides whether the installer may proceed on this machine and returns the verdict as an
 * EnvironmentInfo serialized to a JSON string. checkEnvironment runs its checks in a fixed order
 * and returns on the first failure: script preconditions, admin rights, OS and bitness support,
 * update version rules, then the beta flag. It reads the script from ConfigurationService, the
 * installed product from InstallHiveService and the maintenance and license data from
 * LocalInstallationInfoService. Unexpected exceptions along the way are wrapped in
 * EnvironmentServiceException rather than turned into a verdict.
 */
package com.company.product.installer.services.config;

import com.company.product.api.licensing.LicensingUtils;
import com.company.product.dto.BuildRange;
import com.company.product.installer.services.config.dto.EnvironmentInfo;
import com.company.product.installer.services.config.dto.InstallScript;
import com.company.product.installer.services.config.dto.InstallType;
import com.company.product.installer.services.config.dto.conditions.FileContainsCondition;
import com.company.product.installer.services.config.dto.conditions.InstallCondition;
import com.company.product.installer.services.hive.InstallHiveService;
import com.company.product.installer.services.hive.InstallHiveServiceException;
import com.company.product.installer.services.hive.ProductMetadata;
import com.company.product.installer.services.player.dto.InstallTarget;
import com.company.product.installer.services.shell.ShellService;
import com.company.product.installer.services.shell.call.OsSupportedResponse;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.settings.VersionComparator;
import com.company.product.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.annotation.PostConstruct;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class EnvironmentService {

    @Autowired
    private ConfigurationService configurationService;
    @Autowired
    private LocalInstallationInfoService localInstallationInfoService;
    @Autowired
    private ShellService shellService;
    @Autowired
    private InstallHiveService installHiveService;

    private Gson gson;

    @PostConstruct
    private void init() {
        gson = new GsonBuilder()
                .disableHtmlEscaping()
                .create();
    }

    /**
     * The declared return type is Object, but the value is the JSON String Gson produces from the
     * check result.
     */
    public Object getEnvironmentInfo(InstallTarget.TYPE installType)
            throws EnvironmentServiceException {
        EnvironmentInfo environmentInfo = checkEnvironment(installType);
        return gson.toJson(environmentInfo);
    }

    private EnvironmentInfo checkEnvironment(InstallTarget.TYPE installType)
            throws EnvironmentServiceException {
        try {
            InstallScript config = configurationService.getConfig();
            // Preconditions run before everything else; the first one that fails decides the
            // result, and a null list skips this step.
            List<? extends InstallCondition> conditions = config.getPreConditions();
            if (conditions != null) {
                for (InstallCondition installCondition : conditions) {
                    EnvironmentInfo result = checkCondition(installCondition);
                    if (result != null) {
                        return result;
                    }
                }
            }
            if (shellService.hasAdminPermissions() == false) {
                return EnvironmentInfo.invalid(false,
                        Lang.get("services.browser.not.admin.title"),
                        Lang.get("services.browser.not.admin.text"));
            }
            boolean isUpdate = InstallTarget.TYPE.UPDATE.equals(installType);
            // OS and bitness are checked only for INSTALL and UPDATE; other target types go
            // straight on to the later checks.
            boolean mustCheckOsSupport = (isUpdate || InstallTarget.TYPE.INSTALL.equals
                    (installType));
            if (mustCheckOsSupport) {
                OsSupportedResponse response = shellService.isOsSupported();
                if (response.isOsSupported() == false) {
                    return EnvironmentInfo.invalid(false,
                            Lang.get("services.browser.install.wrong.os.title"),
                            Lang.get("services.browser.install.wrong.os.text"));
                }
                // An unsupported bitness is reported with update wording for an update, and
                // otherwise with the same wrong-OS wording as an unsupported OS.
                if (response.isBitnessSupported() == false) {
                    if (isUpdate) {
                        return EnvironmentInfo.invalid(false,
                                Lang.get("services.browser.update.wrong.os.title"),
                                Lang.get("services.browser.update.wrong.os.text"));
                    }
                    return EnvironmentInfo.invalid(false,
                            Lang.get("services.browser.install.wrong.os.title"),
                            Lang.get("services.browser.install.wrong.os.text"));
                }
            }
            if (isUpdate) {
                try {
                    //check if the installer version is higher than the installed version
                    String installerVersion = config.getProduct().getVersion();
                    ProductMetadata installedProduct = installHiveService.exists(config
                            .getProduct().getUuid());
                    // With the installed version as first argument, a compare result of zero or
                    // more rejects the update.
                    int result = VersionComparator.compare(installedProduct.getVersion(),
                            installerVersion);
                    if (result >= 0) {
                        return EnvironmentInfo.invalid(false,
                                Lang.get("services.browser.update.version.higher.or.same.title"),
                                Lang.get("services.browser.update.version.higher.or.same.text"));
                    }
                    String installedVersion = installedProduct.getVersion();
                    // Major versions are the text before the first dot: installed "3.5.100" and
                    // installer "5.0.10" give 5 - 3 = 2 and are rejected, while "4.0.10" gives 1
                    // and passes. A version with no dot makes substring throw, which ends up as an
                    // EnvironmentServiceException.
                    int major = Integer.parseInt(installedVersion.substring(0, installedVersion
                            .indexOf(".")));
                    int newMajor = Integer.parseInt(installerVersion.substring(0,
                            installerVersion.indexOf(".")));
                    int olderThan = newMajor - major;
                    if (olderThan >= 2) {
                        return EnvironmentInfo.invalid(false,
                                Lang.get("services.browser.update.version.older.title"),
                                Lang.get("services.browser.update.version.older.text",
                                installedProduct.getName(), installedVersion, installerVersion,
                                configurationService.getConfig().getProduct().getContact()));
                    }

                    InstallType installedProductType =
                            config.getInstallType(installedProduct.getInstallTypeUuid());
                    if (installedProductType != null) {
                        List<BuildRange> bannedBuilds = installedProductType
                                .getNoUpdateFor();
                        // The build is the part after the last dot, 100 for "3.5.100", and each
                        // noUpdateFor range of the installed product's install type is inclusive
                        // at both ends, so a range 90 to 100 bans it.
                        int installedBuild = Integer.parseInt(installedVersion.substring(installedVersion.lastIndexOf(".") + 1));
                        if (bannedBuilds != null) {
                            for (BuildRange range : bannedBuilds) {
                                if (installedBuild >= range.getFrom() && installedBuild <= range.getTo()) {
                                    return EnvironmentInfo.invalid(false, Lang.get("services.browser.update.version.beta.title"), Lang.get("services.browser.update.version.beta.text"));
                                }
                            }
                        }
                    }
                    // Installs whose install type has this UUID skip the maintenance check; for
                    // all others the maintenance end date and license UUID are read from the
                    // installed product's folder and passed to LicensingUtils with the installer's
                    // release date.
                    if(!("2C90508235F2BB710135F2BCA6EA0001".equals(installedProduct.getInstallTypeUuid()))) {
                        Long med = localInstallationInfoService.getMaintenanceEndDate(
                                installedProduct.getFolder());
                        String licenseUuid = localInstallationInfoService.getLicenseUuid(
                                installedProduct.getFolder());
                        if (LicensingUtils.shouldEnforceMed(licenseUuid) && LicensingUtils.isInvalidMed(med, config.getProduct().getReleaseDate())) {
                            return EnvironmentInfo.invalid(false, Lang.get("services.browser.update.maintenance.has.ended"), Lang.get("services.browser.update.maintenance.has.ended.text",config.getProduct().getSalesEmail()));
                        }
                    }
                } catch (InstallHiveServiceException e) {
                    // Hive lookup failures become an invalid verdict carrying the error
                    // description, unlike other exceptions, which the outer catch wraps and
                    // throws.
                    e.printStackTrace();
                    return EnvironmentInfo.invalid(false,
                            Lang.get("services.browser.update.version.error.title"),
                            Lang.get("services.browser.update.version.error.text", Utils.getDescription(e)));
                }
            }
            // make using beta installers more or less impossible (check if "allowUpdate" flag is
            // set to false in installer options)
            boolean isBetaInstaller = !(config.getInstallerOptions().isAllowUpdate());
            // With allowUpdate false both a fresh install and an update are refused, and only the
            // install result passes true as the first argument. Any other target type falls
            // through to valid.
            if (isBetaInstaller) {
                switch (installType) {
                    case INSTALL: {
                        return EnvironmentInfo.invalid(true,
                                Lang.get("services.browser.install.beta.title"),
                                Lang.get("services.browser.install.beta.text"));
                    }
                    case UPDATE: {
                        return EnvironmentInfo.invalid(false,
                                Lang.get("services.browser.update.beta.title"),
                                Lang.get("services.browser.update.beta.text"));
                    }
                }
            }
            return EnvironmentInfo.valid();
        } catch (Throwable t) {
            // The Throwable catch also takes unchecked exceptions, such as
            // FeatureNotSupportedException from checkCondition and number or substring errors from
            // the version checks, so every failure leaves as EnvironmentServiceException.
            throw new EnvironmentServiceException(t);
        }
    }

    private EnvironmentInfo checkCondition(InstallCondition condition) throws
            EnvironmentServiceException {
        // Only fileContains conditions are evaluated; any other condition type throws, which
        // checkEnvironment wraps.
        switch (condition.getType()) {
            case fileContains: {
                return checkFileContainsCondition((FileContainsCondition) condition);
            }
            default: {
                throw new FeatureNotSupportedException("unsupported condition: " + condition
                        .getType());
            }
        }
    }

    /**
     * Returns null when the condition passes or cannot be applied, and an invalid EnvironmentInfo
     * carrying the condition's own error title and text when it fails.
     */
    private EnvironmentInfo checkFileContainsCondition(FileContainsCondition condition) throws
            EnvironmentServiceException {
        String path = condition.getPath();
        String token = condition.getToken();
        boolean not = condition.isNot();
        // A condition missing its path or token, or naming a file that does not exist, is treated
        // as passed rather than as a failure.
        if (path == null || path.isEmpty() || token == null || token.isEmpty()) {
            return null;
        }
        File file = new File(path);
        if (!file.exists()) {
            return null;
        }
        EnvironmentInfo result = null;
        try {
            String contents = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
            if (contents != null) {
                boolean contains = contents.contains(token);
                // not inverts the test: with not false the file must contain the token, with not
                // true it must not, so a file containing the token fails only when not is true.
                if ((not && contains) || (!not && !contains)) {
                    result = EnvironmentInfo.invalid(false, condition.getErrorTitle(),
                            condition.getErrorText());
                }
            }
            return result;
        } catch (IOException e) {
            throw new EnvironmentServiceException(e);
        }
    }

}
