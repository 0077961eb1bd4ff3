/*
 * Calls LocalInstallationService.playScript directly with an InstallTarget and an
 * InstallationTaskStatus, then reads the outcome from that status (state, progress, description,
 * target folder) and from the files, hive entries and service and shell mocks. installed() lays
 * out a fake existing install whose installer/ and backups/ entries must survive an uninstall. The
 * hive test drives InstallHiveService on its own, the emulated-task test runs InstallationTask
 * through TaskService and polls until it stops, and the rollback tests make mocked service calls
 * stop the task or throw partway through.
 */
package com.company.product.installer;

import static com.company.product.installer.TestInstaller.FULL;
import static com.company.product.installer.TestInstaller.MT;
import static com.company.product.installer.TestInstaller.PRODUCT;
import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.ArgumentMatchers.*;
import static org.mockito.Mockito.*;

import com.company.product.installer.services.hive.InstallHiveService;
import com.company.product.installer.services.hive.InstallHiveServiceImpl;
import com.company.product.installer.services.hive.ProductMetadata;
import com.company.product.installer.services.player.dto.InstallTarget;
import com.company.product.installer.services.player.local.LocalInstallationService;
import com.company.product.installer.services.service.ServiceManagerServiceException;
import com.company.product.installer.services.shell.model.ShortcutDefinition;
import com.company.product.installer.services.task.TaskService;
import com.company.product.installer.services.task.TaskStatus;
import com.company.product.installer.services.tasks.installation.InstallationTask;
import com.company.product.installer.services.tasks.installation.InstallationTaskParameters;
import com.company.product.installer.services.tasks.installation.InstallationTaskStatus;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Locale;
import java.util.prefs.Preferences;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.ArgumentCaptor;
import org.mockito.InOrder;

/**
 * Install, update and uninstall as LocalInstallationService plays them: the uninstall job, the
 * install hive, the emulated task's stop, and rollback after a stop or a failing step.
 */
class InstallFlowTest {

    /**
     * Each test gets its own folder, which serves as both the existing install and the new target.
     */
    @TempDir
    Path dir;

    /**
     * Clears the recorded product before and after each test so hive state never carries over.
     */
    @BeforeEach
    @AfterEach
    void notInstalled() throws Exception {
        TestInstaller.forgetProduct();
    }

    /**
     * The status starts CREATED with an empty description, and playScript updates it in place,
     * which is why the same object is returned.
     */
    private static InstallationTaskStatus play(TestInstaller installer, InstallTarget target) {
        InstallationTaskStatus status = InstallationTaskStatus.create(TaskStatus.STATE.CREATED, "");
        installer.bean(LocalInstallationService.class).playScript(installer.config(), target, status);
        return status;
    }

    /**
     * Each file holds "x"; director, transporter, userdata and readme.txt are the parts an
     * uninstall removes, while installer/ and backups/ are checked to remain.
     */
    private static File installed(Path dir) throws Exception {
        File folder = dir.resolve("installed").toFile();
        for (String name : new String[] { "director/bin/x.exe", "transporter/bhsvc.exe", "userdata/config.properties",
                "installer/installer.jar", "readme.txt", "backups/mine.bak" }) {
            FileUtils.writeStringToFile(new File(folder, name), "x", StandardCharsets.UTF_8);
        }
        return folder;
    }

    @Test
    void uninstallRemovesServicesShortcutsHiveAndFiles() throws Exception {
        File folder = installed(dir);
        String path = folder.getAbsolutePath();
        TestInstaller.recordProduct("5.2.0.2210", FULL, folder);
        try (TestInstaller installer = new TestInstaller(dir)) {
            // The uninstall target names no folder; the status's target dir must equal the
            // recorded folder, so playScript takes the folder from the hive entry.
            InstallationTaskStatus status = play(installer, new InstallTarget().setType(InstallTarget.TYPE.UNINSTALL));

            assertEquals(TaskStatus.STATE.SUCCEEDED, status.getState(), status.getDescription());
            assertEquals(100, status.getProgress());
            assertEquals(path, status.getTargetDir());
            for (String name : new String[] { "director", "transporter", "userdata", "readme.txt" }) {
                assertFalse(new File(folder, name).exists(), name);
            }
            assertTrue(new File(folder, "installer/installer.jar").exists(), "the running installer's folder stays");
            assertTrue(new File(folder, "backups/mine.bak").exists(), "only what the install type names goes");
            assertNull(TestInstaller.recorded("folder"));

            // Both services stop before either is deleted, director first; the delete arguments
            // mirror the install ones, with "-uninstall" as the transporter's last argument.
            InOrder order = inOrder(installer.services);
            order.verify(installer.services).stop("ProductDirector");
            order.verify(installer.services).stop("ProductTransporter");
            order.verify(installer.services).delete("ProductDirector", path + "/director/bin/director-service.exe", "--port 4443", "");
            order.verify(installer.services).delete("ProductTransporter", path + "/transporter/bhsvc.exe", "", "-uninstall");
            verify(installer.shell).deleteAllUsersProgramFolder("Product");
            ArgumentCaptor<ShortcutDefinition> shortcut = ArgumentCaptor.forClass(ShortcutDefinition.class);
            // Default times(1): exactly one shortcut, the desktop web console, is deleted by name.
            verify(installer.shell).deleteShortcut(shortcut.capture());
            assertEquals("Product Web Console", shortcut.getValue().getDisplay());
            assertEquals(installer.desktop, shortcut.getValue().getShortcutFileFolder());
            verify(installer.shell).deleteRegistrationInfo(installer.config().getProduct());
        }
    }

    @Test
    void hiveRecordsFindsAndForgetsTheProduct() throws Exception {
        String folder = dir.toFile().getAbsolutePath();
        try (TestInstaller installer = new TestInstaller(dir)) {
            InstallHiveService hive = installer.bean(InstallHiveService.class);
            // assertSame requires the shared EMPTY instance itself, not merely an empty
            // ProductMetadata.
            assertSame(ProductMetadata.EMPTY, hive.exists(PRODUCT));
            // Once the hive has been accessed, its node in the system preferences holds version 1.
            assertEquals(1, Preferences.systemRoot().node("/InstallerHive").getInt("version", 0));

            // The folder and type come from the arguments, while the name, version and locale read
            // back below come from the script.
            hive.update(new InstallTarget().setFolder(folder), installer.config(), MT);
            ProductMetadata found = hive.exists(PRODUCT);
            assertEquals(folder, found.getFolder());
            assertEquals(MT, found.getInstallTypeUuid());
            assertEquals("Product", found.getName());
            assertEquals("5.2.0.2210", found.getVersion());
            assertEquals(new Locale("en", "US"), found.getLocale());

            hive.remove(PRODUCT);
            assertNull(TestInstaller.recorded("folder"));
            assertSame(ProductMetadata.EMPTY, hive.exists(PRODUCT));

            // an entry without a version counts as not installed
            TestInstaller.recordProduct("", FULL, dir.toFile());
            // A newly made bean reads the entry recordProduct just wrote; because the version is
            // empty, exists returns EMPTY even though a folder is recorded.
            assertSame(ProductMetadata.EMPTY, installer.freshBean(InstallHiveServiceImpl.class).exists(PRODUCT));
        }
    }

    @Test
    void emulatedTaskStopsOnTheStopSignal() throws Exception {
        // Switches the task to emulated mode; the finally block clears the property so later tests
        // do not inherit it.
        System.setProperty("installer.production", "false");
        try (TestInstaller installer = new TestInstaller(dir)) {
            TaskService tasks = installer.bean(TaskService.class);
            InstallTarget target = new InstallTarget().setType(InstallTarget.TYPE.UPDATE)
                    .setFolder(dir.toString()).setInstallTypeUuid(FULL);
            // runTask returns while the task is still running, so the stop signal arrives mid-run
            // and the loop below polls up to 100 times, 100 ms apart (about 10 s), for STOPPED.
            tasks.runTask(TestInstaller.TASK, installer.bean(InstallationTask.class),
                    new InstallationTaskParameters(target, installer.config()));
            tasks.sendStopSignal();
            TaskStatus status = tasks.getTaskStatus(TestInstaller.TASK);
            for (int i = 0; i < 100 && !TaskStatus.STATE.STOPPED.equals(status.getState()); i++) {
                Thread.sleep(100);
                status = tasks.getTaskStatus(TestInstaller.TASK);
            }
            assertEquals(TaskStatus.STATE.STOPPED, status.getState());
            // Even when stopped, the emulated task reports 100 progress and makes no service call.
            assertEquals(100, ((InstallationTaskStatus) status).getProgress());
            verifyNoInteractions(installer.services);
        } finally {
            System.clearProperty("installer.production");
        }
    }

    @Test
    void aStopWhileStartingServicesRollsTheInstallBack() throws Exception {
        File target = dir.resolve("target").toFile();
        try (TestInstaller installer = new TestInstaller(dir)) {
            InstallationTaskStatus status = InstallationTaskStatus.create(TaskStatus.STATE.CREATED, "");
            // Calling stop on the progress listener while the director starts mimics a user
            // stopping the task just after the services are installed.
            doAnswer(call -> {
                status.getProgressListener().stop();
                return null;
            }).when(installer.services).start("ProductDirector");
            // An MT install into a folder that does not exist yet, so rollback must remove the
            // folder it created.
            installer.bean(LocalInstallationService.class).playScript(installer.config(), new InstallTarget()
                    .setType(InstallTarget.TYPE.INSTALL).setFolder(target.getPath()).setInstallTypeUuid(MT), status);

            assertEquals(TaskStatus.STATE.STOPPED, status.getState());
            assertFalse(target.exists(), "the emptied target folder goes too");
            assertNull(TestInstaller.recorded("folder"));
            // atLeastOnce leaves the number of stop calls open and only requires the rollback to
            // stop the director.
            verify(installer.services, atLeastOnce()).stop("ProductDirector");
            verify(installer.services).delete(eq("ProductDirector"), anyString(), anyString(), anyString());
            verify(installer.shell).deleteRegistrationInfo(any());
            verify(installer.shell).deleteAllUsersProgramFolder("Product");
        }
    }

    @Test
    void failingServiceCallsRollBackTheInstallAndAbortUpdateAndUninstall() throws Exception {
        File folder = installed(dir);
        TestInstaller.recordProduct("5.1.0.2000", FULL, folder);
        File target = dir.resolve("target").toFile();
        FileUtils.writeStringToFile(new File(target, "mine.txt"), "x", StandardCharsets.UTF_8);
        try (TestInstaller installer = new TestInstaller(dir)) {
            // These stubs survive clearInvocations below, so the update and uninstall runs hit the
            // same failures.
            doThrow(new ServiceManagerServiceException("cannot install")).when(installer.services)
                    .install(eq("ProductTransporter"), any(), any(), any(), any(), any());
            doThrow(new ServiceManagerServiceException("cannot stop")).when(installer.services).stop("ProductTransporter");

            // install: services and copied folders are removed, other content stays
            InstallationTaskStatus status = play(installer, new InstallTarget().setType(InstallTarget.TYPE.INSTALL)
                    .setFolder(target.getPath()).setInstallTypeUuid(FULL).setIgnorePreInstallActionFailures(true));
            assertEquals(TaskStatus.STATE.FAILED, status.getState());
            // The description carries the thrown exception's message.
            assertEquals("cannot install", status.getDescription());
            assertFalse(new File(target, "director").exists());
            assertFalse(new File(target, "readme.txt").exists());
            assertTrue(new File(target, "mine.txt").exists());
            // The director service, installed before the transporter failed, is deleted by the
            // rollback.
            verify(installer.services).delete(eq("ProductDirector"), anyString(), anyString(), anyString());
            // The failure comes before the shortcut step, so no shortcut is made.
            verify(installer.shell, never()).createShortcut(any());
            assertEquals(folder.getAbsolutePath(), TestInstaller.recorded("folder"), "stage 6 leaves the hive alone");

            // update: the services already stopped are started again, nothing is replaced
            clearInvocations(installer.services);
            status = play(installer, new InstallTarget().setType(InstallTarget.TYPE.UPDATE)
                    .setIgnorePreInstallActionFailures(true));
            assertEquals(TaskStatus.STATE.FAILED, status.getState());
            // The director was stopped before the transporter stop threw, so the rollback starts
            // it again.
            verify(installer.services).start("ProductDirector");
            assertTrue(new File(folder, "director/bin/x.exe").exists());

            // uninstall: nothing is removed
            clearInvocations(installer.services);
            status = play(installer, new InstallTarget().setType(InstallTarget.TYPE.UNINSTALL));
            // The transporter stop throws before any removal, so services, registration, files and
            // the hive entry all stay.
            assertEquals(TaskStatus.STATE.FAILED, status.getState());
            verify(installer.services, never()).delete(any(), any(), any(), any());
            verify(installer.shell, never()).deleteRegistrationInfo(any());
            assertTrue(new File(folder, "director/bin/x.exe").exists());
            assertEquals(folder.getAbsolutePath(), TestInstaller.recorded("folder"));
        }
    }
}
