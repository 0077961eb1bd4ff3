/*
 * Loads the shipped installer.json through a TestInstaller per test and checks the parsed script,
 * its JSON round trip and ConfigurationService's $token$ substitution. The environment tests call
 * getEnvironmentInfo, parse the JSON string it returns and read its valid, title, message and
 * canProceedWithConfirmation fields. Between calls they change the mocked shell, a lock file, the
 * live configuration, the recorded product and settings files one step at a time, so each
 * assertion sees the effect of all earlier steps. The last test checks licence maintenance,
 * version comparison and key derivation directly, without an installer.
 */
package com.company.product.installer;

import static com.company.product.installer.TestInstaller.FULL;
import static com.company.product.installer.TestInstaller.RELEASE_DATE;
import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import com.company.product.api.licensing.LicensingUtils;
import com.company.product.dto.BuildRange;
import com.company.product.installer.services.config.ConfigurationService;
import com.company.product.installer.services.config.ConfigurationServiceException;
import com.company.product.installer.services.config.EnvironmentService;
import com.company.product.installer.services.config.dto.InstallScript;
import com.company.product.installer.services.config.dto.InstallType;
import com.company.product.installer.services.config.dto.actions.InstallAction;
import com.company.product.installer.services.config.dto.actions.RunCommandInstallAction;
import com.company.product.installer.services.config.dto.conditions.FileContainsCondition;
import com.company.product.installer.services.hive.InstallHiveService;
import com.company.product.installer.services.player.dto.InstallTarget;
import com.company.product.installer.services.shell.call.OsSupportedResponse;
import com.company.product.services.i18n.Lang;
import com.company.product.services.settings.VersionComparator;
import com.company.product.utils.encryption.EncryptionUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.EnumSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The shipped install script as ConfigurationService reads it, token substitution, the
 * environment check the window runs first, and the version, licence and key rules.
 */
class ConfigurationAndEnvironmentTest {

    @TempDir
    Path dir;

    @BeforeEach
    @AfterEach
    void notInstalled() throws Exception {
        TestInstaller.forgetProduct();
    }

    private static JsonObject check(TestInstaller installer, InstallTarget.TYPE type) throws Exception {
        // getEnvironmentInfo is declared to return Object; here it holds a JSON string, which is
        // parsed into an object.
        Object json = installer.bean(EnvironmentService.class).getEnvironmentInfo(type);
        return JsonParser.parseString((String) json).getAsJsonObject();
    }

    private static String title(TestInstaller installer, InstallTarget.TYPE type) throws Exception {
        JsonObject info = check(installer, type);
        // Used for refusals only: valid must be false, with the whole answer printed on failure,
        // and the user-facing title is returned.
        assertFalse(info.get("valid").getAsBoolean(), info.toString());
        return info.get("title").getAsString();
    }

    @Test
    void shippedScriptHoldsEveryActionAndCondition() throws Exception {
        try (TestInstaller installer = new TestInstaller(dir)) {
            InstallScript script = installer.config();
            assertEquals(RELEASE_DATE, script.getProduct().getReleaseDate());
            assertFalse(script.getProduct().getSupportedOs().isEmpty());
            // Every supported OS entry must be 64-bit.
            assertTrue(script.getProduct().getSupportedOs().stream().allMatch(os -> os.isX64()));
            assertTrue(script.getInstallerOptions().isAllowUpdate());
            Set<InstallAction.TYPE> types = EnumSet.noneOf(InstallAction.TYPE.class);
            for (String uuid : new String[] { FULL, TestInstaller.MT, TestInstaller.TRANSPORTER }) {
                InstallType type = script.getInstallType(uuid);
                // Pre-install lists may be null, while post-install lists are read unchecked.
                if (type.getPreInstallActions() != null) {
                    type.getPreInstallActions().forEach(action -> types.add(action.getType()));
                }
                type.getPostInstallActions().forEach(action -> types.add(action.getType()));
            }
            // Equality with allOf means each action type appears in at least one of the three
            // install types.
            assertEquals(EnumSet.allOf(InstallAction.TYPE.class), types);
            RunCommandInstallAction run = (RunCommandInstallAction) script.getInstallType(FULL).getPreInstallActions().get(0);
            // FULL's first pre-install command accepts exit codes 0 and 128.
            assertArrayEquals(new Integer[] { 0, 128 }, run.getSuccessOn());
            FileContainsCondition condition = (FileContainsCondition) script.getPreConditions().get(0);
            // The first precondition is negated: it holds while the file does not contain
            // "running", which the lock steps of the refusal test rely on.
            assertTrue(condition.isNot());
            assertEquals("running", condition.getToken());
        }
    }

    @Test
    void scriptSurvivesTheRoundTripThroughItsJson() throws Exception {
        try (TestInstaller installer = new TestInstaller(dir)) {
            ConfigurationService config = installer.bean(ConfigurationService.class);
            InstallScript copy = config.parseConfigFromString(config.getConfigAsString());
            // Equal toString output and the concrete classes below show that polymorphic actions
            // and conditions keep their subtypes through JSON.
            assertEquals(config.getConfig().toString(), copy.toString());
            assertEquals(RunCommandInstallAction.class, copy.getInstallType(FULL).getPreInstallActions().get(0).getClass());
            assertEquals(FileContainsCondition.class, copy.getPreConditions().get(0).getClass());
        }
    }

    @Test
    void substitutionResolvesPathsMd5AndSlashes() throws Exception {
        try (TestInstaller installer = new TestInstaller(dir)) {
            ConfigurationService config = installer.bean(ConfigurationService.class);
            InstallScript script = installer.script();
            String md5 = HexFormat.of().formatHex(MessageDigest.getInstance("MD5")
                    .digest(TestInstaller.PRODUCT.getBytes(StandardCharsets.UTF_8)));

            // With false, values come through unchanged; ports.director is 4443 in the shipped
            // script.
            assertEquals("v5.2.0.2210 on 4443", config.getSubstitutedValue("v$product.version$ on $ports.director$", script, false));
            // The md5 prefix is accepted in any case.
            assertEquals(md5 + "/" + md5, config.getSubstitutedValue("$md5:product.uuid$/$MD5:product.uuid$", script, true));
            assertEquals("no tokens", config.getSubstitutedValue("no tokens", script, false));
            // a value that is null loses its dollar signs
            assertEquals("[autocreate.repoPath]", config.getSubstitutedValue("[$autocreate.repoPath$]", script, false));
            script.getAutocreate().setRepoPath("D:\\repo");
            // Only a true third argument turns backslashes into forward slashes.
            assertEquals("D:/repo", config.getSubstitutedValue("$autocreate.repoPath$", script, true));
            assertEquals("D:\\repo", config.getSubstitutedValue("$autocreate.repoPath$", script, false));
            // An unknown key is an exception, unlike a key whose value is null.
            assertThrows(ConfigurationServiceException.class, () -> config.getSubstitutedValue("$product.nothing$", script, false));
            // A missing file is also reported as ConfigurationServiceException.
            assertThrows(ConfigurationServiceException.class,
                    () -> config.replaceTokensInFile(new File(dir.toFile(), "none.txt"), script, false));
        }
    }

    @Test
    void environmentIsValidForAFirstInstall() throws Exception {
        try (TestInstaller installer = new TestInstaller(dir)) {
            assertTrue(check(installer, InstallTarget.TYPE.INSTALL).get("valid").getAsBoolean());
        }
    }

    @Test
    void environmentRefusesByPreconditionRightsOsVersionBuildAndMaintenance() throws Exception {
        File installed = dir.resolve("installed").toFile();
        // The settings in installed/ give a maintenance end one day before RELEASE_DATE and a
        // licence, lic-1.
        TestInstaller.writeSettings(installed, String.valueOf(RELEASE_DATE - 1), "lic-1");
        TestInstaller.recordProduct("5.1.0.2000", FULL, installed);
        // Absolute on Windows; elsewhere it resolves against the working directory.
        File lock = new File("c:/ProgramData/Product/upgrade.lock");
        try (TestInstaller installer = new TestInstaller(dir)) {
            FileUtils.writeStringToFile(lock, "running", StandardCharsets.UTF_8);
            assertEquals("Another upgrade is running", title(installer, InstallTarget.TYPE.INSTALL));
            // Any content other than "running" lets the precondition pass.
            FileUtils.writeStringToFile(lock, "idle", StandardCharsets.UTF_8);

            // Admin rights are required even for uninstall.
            when(installer.shell.hasAdminPermissions()).thenReturn(false);
            assertEquals(Lang.get("services.browser.not.admin.title"), title(installer, InstallTarget.TYPE.UNINSTALL));
            when(installer.shell.hasAdminPermissions()).thenReturn(true);

            // The first flag governs install and the second update: (false, true) refuses install,
            // and (true, false) refuses update but leaves uninstall valid.
            when(installer.shell.isOsSupported()).thenReturn(new OsSupportedResponse(false, true));
            assertEquals(Lang.get("services.browser.install.wrong.os.text"), check(installer, InstallTarget.TYPE.INSTALL).get("message").getAsString());
            when(installer.shell.isOsSupported()).thenReturn(new OsSupportedResponse(true, false));
            assertEquals(Lang.get("services.browser.update.wrong.os.text"), check(installer, InstallTarget.TYPE.UPDATE).get("message").getAsString());
            assertTrue(check(installer, InstallTarget.TYPE.UNINSTALL).get("valid").getAsBoolean(), "uninstall skips the OS");
            when(installer.shell.isOsSupported()).thenReturn(new OsSupportedResponse(true, true));

            // config() is the live configuration the service checks, so changing its version or
            // lists changes the later answers.
            InstallScript config = installer.config();
            config.getProduct().setVersion("5.1.0.2000");
            assertEquals(Lang.get("services.browser.update.version.higher.or.same.title"), title(installer, InstallTarget.TYPE.UPDATE));
            config.getProduct().setVersion("7.0.0.1");
            assertEquals(Lang.get("services.browser.update.version.older.title"), title(installer, InstallTarget.TYPE.UPDATE));
            config.getProduct().setVersion("5.2.0.2210");
            List<BuildRange> banned = config.getInstallType(FULL).getNoUpdateFor();
            // A range from 2000 to 2000 covers build 2000 of the recorded 5.1.0.2000, so FULL
            // refuses to update from it.
            banned.add(new Gson().fromJson("{\"from\": 2000, \"to\": 2000}", BuildRange.class));
            assertEquals(Lang.get("services.browser.update.version.beta.title"), title(installer, InstallTarget.TYPE.UPDATE));
            // Removing the range restores the live list for the following checks.
            banned.remove(banned.size() - 1);
            // a licence is recorded and its maintenance ended the day before the release
            assertEquals(Lang.get("services.browser.update.maintenance.has.ended"), title(installer, InstallTarget.TYPE.UPDATE));
            // the product moved to a folder whose maintenance runs past the release
            File moved = dir.resolve("moved").toFile();
            // Settings whose maintenance runs one day past the release, with the same licence.
            TestInstaller.writeSettings(moved, String.valueOf(RELEASE_DATE + 1), "lic-1");
            // Records an update of the FULL product into moved/, so the next check reads moved's
            // settings and the update is valid.
            installer.bean(InstallHiveService.class).update(new InstallTarget().setFolder(moved.getAbsolutePath()),
                    installer.script("5.2.0.2210", "5.1.0.2000"), FULL);
            assertTrue(check(installer, InstallTarget.TYPE.UPDATE).get("valid").getAsBoolean());
        } finally {
            // Removes the lock's folder tree, so no lock is left for other tests.
            FileUtils.deleteDirectory(new File("c:/ProgramData"));
        }
    }

    @Test
    void aPreReleaseInstallerOnlyInstallsAfterConfirmation() throws Exception {
        String json = FileUtils.readFileToString(new File("native/win32/installer.json"), StandardCharsets.UTF_8);
        File script = dir.resolve("installer.json").toFile();
        // The shipped script is read by relative path and copied with allowUpdate set to false,
        // and the installer.config property points at the copy until finally clears it.
        FileUtils.writeStringToFile(script, json.replace("\"allowUpdate\": true", "\"allowUpdate\": false"), StandardCharsets.UTF_8);
        System.setProperty("installer.config", script.getPath());
        try (TestInstaller installer = new TestInstaller(dir)) {
            JsonObject info = check(installer, InstallTarget.TYPE.INSTALL);
            assertEquals(Lang.get("services.browser.install.beta.title"), info.get("title").getAsString());
            // Install is refused with the beta title but may go ahead once the user confirms.
            assertTrue(info.get("canProceedWithConfirmation").getAsBoolean());
        } finally {
            System.clearProperty("installer.config");
        }
    }

    @Test
    void licenceVersionAndKeyRules() throws Exception {
        // Maintenance is enforced only for a non-empty licence.
        assertFalse(LicensingUtils.shouldEnforceMed(null));
        assertFalse(LicensingUtils.shouldEnforceMed(""));
        assertTrue(LicensingUtils.shouldEnforceMed("lic-1"));
        // Against a release date, a null end is invalid, an end one day before is invalid and the
        // same day is valid; with no release date, nothing is invalid.
        assertTrue(LicensingUtils.isInvalidMed(null, RELEASE_DATE));
        assertTrue(LicensingUtils.isInvalidMed(RELEASE_DATE - 1, RELEASE_DATE));
        assertFalse(LicensingUtils.isInvalidMed(RELEASE_DATE, RELEASE_DATE));
        assertFalse(LicensingUtils.isInvalidMed(null, null));

        assertEquals(0, VersionComparator.compare("5.1", "5.1.0"));
        // Parts compare as numbers, so 10 > 9; the missing fourth part of 5.2.1 counts as 0, and
        // 5.2.0.2210 is lower because 0 < 1 at the third part.
        assertTrue(VersionComparator.compare("5.10.0", "5.9.9") > 0);
        assertTrue(VersionComparator.compare("5.2.0.2210", "5.2.1") < 0);

        byte[] key = EncryptionUtils.generatePresharedKey("id-1", "secret1");
        // 32 bytes is 256 bits, and the same id and password give the same key.
        assertEquals(32, key.length);
        assertArrayEquals(key, EncryptionUtils.generatePresharedKey("id-1", "secret1"));
        // The keys are compared as hex strings because assertNotEquals on arrays would compare
        // references; changing either the id or the password must change the key.
        assertNotEquals(HexFormat.of().formatHex(key), HexFormat.of().formatHex(EncryptionUtils.generatePresharedKey("id-2", "secret1")));
        assertNotEquals(HexFormat.of().formatHex(key), HexFormat.of().formatHex(EncryptionUtils.generatePresharedKey("id-1", "secret2")));
    }
}
