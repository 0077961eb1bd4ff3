/*
 * Tests the installer's console path by running option lists through a TestInstaller built over a
 * JUnit temp folder, then checking the returned ExitCode, the files in the target folder, the
 * calls recorded on the services and shell mocks, and the hive values read back with
 * TestInstaller.recorded. Where only the real entry point decides, runInstaller launches the
 * program and returns a two-element array: the exit code as text, then the printed output, which
 * each assertion also uses as its failure message. Handler tests call handle directly on an
 * InstallScript from config(), where a null return means the option was accepted.
 */
package com.company.product.installer;

import static com.company.product.installer.TestInstaller.FULL;
import static com.company.product.installer.TestInstaller.MT;
import static com.company.product.installer.TestInstaller.TRANSPORTER;
import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.ArgumentMatchers.*;
import static org.mockito.Mockito.*;

import com.company.product.installer.services.config.dto.InstallScript;
import com.company.product.installer.services.rendering.console.ExitCode;
import com.company.product.installer.services.rendering.console.handlers.SetMasterPasswordOptionHandler;
import com.company.product.installer.services.rendering.console.handlers.SetTransporterCertificateOptionHandler;
import com.company.product.installer.services.shell.call.OsSupportedResponse;
import com.company.product.installer.services.shell.model.ShortcutDefinition;
import com.company.product.services.i18n.Lang;

import java.io.File;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.ArgumentCaptor;
import org.mockito.InOrder;

/**
 * The console jobs through the handlers ConsoleService runs, or through the real
 * program in a child JVM where only ConsoleService or Installer.main decide, then the handlers'
 * exit codes.
 */
class ConsoleJobsTest {

    /**
     * Fresh for each test; it is handed to TestInstaller and holds installed folders, settings and
     * certificate files, so tests never share a disk layout.
     */
    @TempDir
    Path dir;

    /**
     * Runs both before and after each test, so a product recorded by one test, even one that
     * failed midway, never makes another test see an existing install and get
     * CODE_ALREADY_INSTALLED or the wrong update outcome.
     */
    @BeforeEach
    @AfterEach
    void notInstalled() throws Exception {
        TestInstaller.forgetProduct();
    }

    /**
     * Reads the whole file as UTF-8 so tests can search its content with contains or compare two
     * files as text.
     */
    private static String read(File file) throws Exception {
        return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
    }

    @Test
    void helpListsTheOptionsAndExitCodes() throws Exception {
        String[] result = TestInstaller.runInstaller("-h");
        assertEquals("0", result[0], result[1]);
        assertTrue(result[1].contains("--install-full") && result[1].contains("--master-pass"), result[1]);
        // Matching the localised final line shows the help was printed to its end, not cut off
        // after the option list.
        assertTrue(result[1].contains(Lang.get("help.last.line")), result[1]);
    }

    @Test
    void installFullCopiesFillsRegistersAndStarts() throws Exception {
        try (TestInstaller installer = new TestInstaller(dir)) {
            // Without -ipiaf the same full install fails with CODE_GENERIC_ERROR (see
            // aFailingPreInstallActionRollsBackUnlessIgnored), so this flag is what lets its
            // failing first action pass; -ea supplies the EULA option that a bare -f lacks.
            assertEquals(ExitCode.CODE_OK, installer.console("-f", "-ea", "-ipiaf"));

            File target = installer.defaultTarget();
            String path = target.getAbsolutePath();
            // The expected text is one contiguous block, so the order of these keys and the \n
            // line breaks between them are part of what is checked.
            String properties = read(new File(target, "director/config/director.properties"));
            assertTrue(properties.contains("product.version=5.2.0.2210\nweb.port=4443\nrepository.path="
                    + installer.repository.getPath()), properties);
            for (String name : new String[] { "transporter/version.txt", "userdata/config.properties", "readme.txt",
                    "installer/native/win32/installer.json" }) {
                assertTrue(new File(target, name).isFile(), name);
            }
            // The path is relative to the working directory; contrast the update test, where the
            // same folder is gone afterwards and the finally block calls restorePayload.
            assertTrue(new File("../transporter").isDirectory(), "an install copies, never moves");

            // The two services take their port argument in different positions: the director in
            // the fifth argument, the transporter in the sixth.
            verify(installer.services).install("ProductDirector", "Product Director",
                    "Web console and management service of the product", path + "/director/bin/director-service.exe",
                    "--port 4443", "");
            verify(installer.services).install(eq("ProductTransporter"), anyString(), anyString(),
                    eq(path + "/transporter/bhsvc.exe"), eq(""), eq("-install -port 9446"));
            verify(installer.services).configureJvm(path + "/director/bin/director-service.ini",
                    path + "/director/config/jvm.json", "director.jvm.args");
            verify(installer.services).start("ProductDirector");
            verify(installer.services).start("ProductTransporter");
            verify(installer.shell).setupRestrictedPermissions(new File(path, "userdata").getPath());

            // The capture order matters: the first shortcut, placed in the programs folder, is the
            // one later passed to createOrUpdateRegistrationInfo as the uninstaller, and the
            // second goes on the desktop.
            ArgumentCaptor<ShortcutDefinition> shortcuts = ArgumentCaptor.forClass(ShortcutDefinition.class);
            verify(installer.shell, times(2)).createShortcut(shortcuts.capture());
            ShortcutDefinition uninstaller = shortcuts.getAllValues().get(0);
            assertEquals(installer.programs, uninstaller.getShortcutFileFolder());
            assertEquals(installer.desktop, shortcuts.getAllValues().get(1).getShortcutFileFolder());
            verify(installer.shell).createOrUpdateRegistrationInfo(installer.config().getProduct(), new File(path), uninstaller);

            // These hive values are what the update and refusal tests later rely on to find an
            // existing install.
            assertEquals(path, TestInstaller.recorded("folder"));
            assertEquals(FULL, TestInstaller.recorded("installTypeUuid"));
            assertEquals("5.2.0.2210", TestInstaller.recorded("version"));
        }
    }

    @Test
    void installMtSetsMultiTenantAndLeavesTheTransporterOut() throws Exception {
        try (TestInstaller installer = new TestInstaller(dir)) {
            // -m selects the multi-tenant install; the checks below show it sets the script's Mt
            // flag, writes it to settings.json and skips the transporter entirely.
            assertEquals(ExitCode.CODE_OK, installer.console("-m", "-ea"));

            File target = installer.defaultTarget();
            assertTrue(installer.config().getSystem().getMt());
            assertTrue(read(new File(target, "director/config/settings.json")).contains("\"multiTenant\":\"true\""));
            assertFalse(new File(target, "transporter").exists());
            verify(installer.services).install(eq("ProductDirector"), anyString(), anyString(), anyString(), anyString(), anyString());
            // never() with any() matchers refuses a transporter service install under any
            // arguments, not just the full install's ones.
            verify(installer.services, never()).install(eq("ProductTransporter"), any(), any(), any(), any(), any());
            assertEquals(MT, TestInstaller.recorded("installTypeUuid"));
        }
    }

    @Test
    void installTransporterWritesTheMasterKey() throws Exception {
        try (TestInstaller installer = new TestInstaller(dir)) {
            // The -b password is only accepted together with -t, as the master password test
            // shows.
            assertEquals(ExitCode.CODE_OK, installer.console("-t", "-ea", "-b", "secret1"));

            File target = installer.defaultTarget();
            // The key file's exact byte count is asserted, so any change to what is written into
            // it fails here.
            assertEquals(36 + 32, new File(target, "transporter/bhsvc.id").length());
            assertFalse(new File(target, "director").exists());
            assertNull(installer.config().getAutocreate().getRepoPath(), "the transporter gets no repository");
            // The transporter install sets normal permissions on the whole target, whereas the
            // full install sets restricted ones on userdata alone.
            verify(installer.shell).setupNormalPermissions(target.getAbsolutePath());
            verify(installer.services).install(eq("ProductTransporter"), any(), any(), any(), any(), eq("-install -port 9446"));
            assertEquals(TRANSPORTER, TestInstaller.recorded("installTypeUuid"));
        }
    }

    @Test
    void updateReplacesTheProductAndKeepsUserData() throws Exception {
        // The old install mixes files an update keeps (logs, user data) with product files it must
        // drop (stale.txt, stale.bin) and an alwaysInclude file it must overwrite.
        File installed = dir.resolve("installed").toFile();
        FileUtils.writeStringToFile(new File(installed, "director/logs/old.log"), "log", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(installed, "director/stale.txt"), "old", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(installed, "transporter/stale.bin"), "old", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(installed, "userdata/README.txt"), "old", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(installed, "userdata/jobs.db"), "mine", StandardCharsets.UTF_8);
        // With an empty licence value, unlike the "lic-1" of the refusal test, this update is not
        // stopped with CODE_MAINTENANCE_HAS_ENDED.
        TestInstaller.writeSettings(installed, "", "");
        // The recorded 5.1.0.2000 is below the payload's 5.2.0.2210, so the version checks allow
        // the update.
        TestInstaller.recordProduct("5.1.0.2000", FULL, installed);
        try (TestInstaller installer = new TestInstaller(dir)) {
            // -u needs both -ea and -n; dropping either gives CODE_NO_EULA_OPTION or
            // CODE_NO_RELEASE_NOTES_OPTION.
            assertEquals(ExitCode.CODE_OK, installer.console("-u", "-ea", "-n", "-ipiaf"));

            assertTrue(new File(installed, "director/logs/old.log").exists(), "skipUpdateDirs are kept");
            assertFalse(new File(installed, "director/stale.txt").exists());
            assertFalse(new File(installed, "transporter/stale.bin").exists());
            assertTrue(read(new File(installed, "director/config/director.properties")).contains("product.version=5.2.0.2210"));
            assertEquals("mine", read(new File(installed, "userdata/jobs.db")), "skipUpdate folders are kept");
            // The reference copy is found relative to the working directory, so the test depends
            // on where it is run from.
            assertEquals(read(new File("../../../stubs/payload/userdata/README.txt")),
                    read(new File(installed, "userdata/README.txt")), "alwaysInclude files are replaced");
            assertTrue(new File(installed, "transporter/version.txt").exists());
            assertFalse(new File("../transporter").exists(), "an update in production moves the payload");
            assertTrue(new File("../installer").isDirectory(), "the installer's own folder is copied");
            assertEquals("5.2.0.2210", TestInstaller.recorded("version"));

            String path = installed.getAbsolutePath();
            // Both stops must come before configureJvm and both starts after it, with the director
            // first each time.
            InOrder order = inOrder(installer.services);
            order.verify(installer.services).stop("ProductDirector");
            order.verify(installer.services).stop("ProductTransporter");
            order.verify(installer.services).configureJvm(path + "/director/bin/director-service.ini",
                    path + "/director/config/jvm.json", "director.jvm.args");
            order.verify(installer.services).start("ProductDirector");
            order.verify(installer.services).start("ProductTransporter");
            verify(installer.shell).createOrUpdateRegistrationInfo(any(), eq(installed), any());
        } finally {
            // Runs even when an assertion fails, because this update moves the payload that other
            // tests read.
            TestInstaller.restorePayload();
        }
    }

    @Test
    void certificateOptionAcceptsOnlyAReadableCertificate() throws Exception {
        // The file has certificate markers but an undecodable body, so it exercises the parse
        // failure rather than the missing-file case.
        File garbage = dir.resolve("garbage.pem").toFile();
        FileUtils.writeStringToFile(garbage, "-----BEGIN CERTIFICATE-----\nnot base64\n-----END CERTIFICATE-----\n",
                StandardCharsets.US_ASCII);
        String valid = TestInstaller.certificate(dir.toFile()).getPath();
        try (TestInstaller installer = new TestInstaller(dir)) {
            SetTransporterCertificateOptionHandler handler = installer.bean(SetTransporterCertificateOptionHandler.class);
            InstallScript script = installer.config();
            // A path that does not exist is refused with the same code as an unreadable
            // certificate.
            assertEquals(ExitCode.CODE_TRANSPORTER_CERTIFICATE_INVALID,
                    handler.handle(script, TestInstaller.parse("-t", "-ct", dir.resolve("none.pem").toString())));
            assertEquals(ExitCode.CODE_TRANSPORTER_CERTIFICATE_INVALID,
                    handler.handle(script, TestInstaller.parse("-t", "-ct", garbage.getPath())));
            // Neither refused call has enabled the certificate, so a refusal leaves the script as
            // it was.
            assertFalse(script.getTransporterCertificate().getEnabled());

            // Accepted: the handler returns null, enables the certificate and stores the path
            // exactly as given.
            assertNull(handler.handle(script, TestInstaller.parse("-t", "-ct", valid)));
            assertTrue(script.getTransporterCertificate().getEnabled());
            assertEquals(valid, script.getTransporterCertificate().getPath());
        }
    }

    @Test
    void masterPasswordNeedsFiveToFiftyCharactersAndTheTransporter() throws Exception {
        try (TestInstaller installer = new TestInstaller(dir)) {
            SetMasterPasswordOptionHandler handler = installer.bean(SetMasterPasswordOptionHandler.class);
            InstallScript script = installer.config();
            // Four characters is one below the lower bound; 51 is one above the upper bound, and
            // 50 is then accepted.
            assertEquals(ExitCode.CODE_MASTER_PASSWORD_INVALID, handler.handle(script, TestInstaller.parse("-t", "-b", "1234")));
            assertEquals(ExitCode.CODE_MASTER_PASSWORD_INVALID,
                    handler.handle(script, TestInstaller.parse("-t", "-b", "x".repeat(51))));
            assertFalse(script.getMasterPassword().getEnabled());
            assertNull(handler.handle(script, TestInstaller.parse("-t", "-b", "x".repeat(50))));
            assertTrue(script.getMasterPassword().getEnabled());
        }
        // only ConsoleService refuses -b without -t
        String[] result = TestInstaller.runInstaller("-f", "-ea", "-b", "secret1");
        // Compared as text, because runInstaller reports the exit code as a string.
        assertEquals(String.valueOf(ExitCode.CODE_BAD_COMMAND), result[0], result[1]);
    }

    @Test
    void aSecondInstallerExitsUnlessSingleInstanceIsIgnored() throws Exception {
        // The lock file sits in the system temp folder, so this test and the program it launches
        // contend for the same file.
        Path lockFile = Paths.get(System.getProperty("java.io.tmpdir"), "installer.lock");
        // This JVM holds the lock for the whole test, so the launched program finds it taken.
        FileLock lock = Installer.lockSingleInstance(lockFile);
        try {
            String[] second = TestInstaller.runInstaller("-h");
            assertEquals(String.valueOf(ExitCode.CODE_ALREADY_RUNNING), second[0], second[1]);
            assertTrue(second[1].contains(Lang.get("installer.already.running")), second[1]);
            // -sii skips the single-instance check, so the same help run then exits with 0.
            assertEquals("0", TestInstaller.runInstaller("-h", "-sii")[0]);
            // last: closing the refused channel drops this process's lock on Linux
            assertNull(Installer.lockSingleInstance(lockFile));
        } finally {
            // Releasing and then closing the channel frees the file for later tests and runs.
            lock.release();
            lock.channel().close();
        }
    }

    @Test
    void installRefusesWithoutEulaOnWrongOsAndWhenInstalled() throws Exception {
        try (TestInstaller installer = new TestInstaller(dir)) {
            // The refusals are checked in sequence on one installer; a bare -f fails only for the
            // missing EULA option.
            assertEquals(ExitCode.CODE_NO_EULA_OPTION, installer.console("-f"));
            // A first flag of false refuses the -m install, and the next stub, with a second flag
            // of false, refuses the -t install.
            when(installer.shell.isOsSupported()).thenReturn(new OsSupportedResponse(false, true));
            assertEquals(ExitCode.CODE_WRONG_OS, installer.console("-m", "-ea"));
            when(installer.shell.isOsSupported()).thenReturn(new OsSupportedResponse(true, false));
            assertEquals(ExitCode.CODE_WRONG_OS, installer.console("-t", "-ea"));
            when(installer.shell.isOsSupported()).thenReturn(new OsSupportedResponse(true, true));
            // With the OS accepted and nothing recorded, an update finds no product.
            assertEquals(ExitCode.CODE_NO_PRODUCT, installer.console("-u", "-ea", "-n"));
        }
        // Recorded before a new TestInstaller is built, so that installer sees the product and
        // refuses a fresh install before touching any service.
        TestInstaller.recordProduct("5.1.0.2000", FULL, dir.toFile());
        try (TestInstaller installer = new TestInstaller(dir)) {
            assertEquals(ExitCode.CODE_ALREADY_INSTALLED, installer.console("-f", "-ea"));
            verify(installer.services, never()).install(any(), any(), any(), any(), any(), any());
        }
    }

    @Test
    void updateRefusalsFollowTheVersionBuildAndMaintenanceRules() throws Exception {
        File installed = dir.resolve("installed").toFile();
        // a licence is recorded and the maintenance end date is missing
        TestInstaller.writeSettings(installed, "", "lic-1");
        TestInstaller.recordProduct("5.1.0.2000", FULL, installed);
        try (TestInstaller installer = new TestInstaller(dir)) {
            // Each call adds one requirement or changes one script value, so every call fails on
            // exactly one rule.
            assertEquals(ExitCode.CODE_NO_EULA_OPTION, installer.console("-u"));
            assertEquals(ExitCode.CODE_NO_RELEASE_NOTES_OPTION, installer.console("-u", "-ea"));
            assertEquals(ExitCode.CODE_UPDATE_NOT_ALLOWED,
                    installer.console(installer.script("\"allowUpdate\":true", "\"allowUpdate\":false"), "-u", "-ea", "-n"));
            assertEquals(ExitCode.CODE_BUILD_UPDATE_NOT_ALLOWED,
                    installer.console(installer.script("\"to\":1099", "\"to\":2000"), "-u", "-ea", "-n"));
            assertEquals(ExitCode.CODE_SAME_VERSION,
                    installer.console(installer.script("5.2.0.2210", "5.1.0.2000"), "-u", "-ea", "-n"));
            assertEquals(ExitCode.CODE_GREATER_VERSION,
                    installer.console(installer.script("5.2.0.2210", "5.0.9.2300"), "-u", "-ea", "-n"));
            assertEquals(ExitCode.CODE_OLDER_VERSION,
                    installer.console(installer.script("5.2.0.2210", "7.0.0.1"), "-u", "-ea", "-n"));
            // With the unchanged script only the maintenance rule is left, driven by the "lic-1"
            // licence and the missing end date.
            assertEquals(ExitCode.CODE_MAINTENANCE_HAS_ENDED, installer.console("-u", "-ea", "-n"));
            when(installer.shell.isOsSupported()).thenReturn(new OsSupportedResponse(false, true));
            // The settings that just gave CODE_MAINTENANCE_HAS_ENDED now report CODE_WRONG_OS, so
            // the OS check runs ahead of the maintenance check.
            assertEquals(ExitCode.CODE_WRONG_OS, installer.console("-u", "-ea", "-n"));
            // No refusal gets as far as stopping a running service.
            verify(installer.services, never()).stop(any());
        }
    }

    @Test
    void aFailingPreInstallActionRollsBackUnlessIgnored() throws Exception {
        try (TestInstaller installer = new TestInstaller(dir)) {
            // the full install's first action runs a program this system lacks
            assertEquals(ExitCode.CODE_GENERIC_ERROR, installer.console("-f", "-ea"));
            // The failed install leaves no target folder, no hive entry and no installed service.
            assertFalse(installer.defaultTarget().exists());
            assertNull(TestInstaller.recorded("folder"));
            verify(installer.services, never()).install(any(), any(), any(), any(), any(), any());
        }
    }
}
