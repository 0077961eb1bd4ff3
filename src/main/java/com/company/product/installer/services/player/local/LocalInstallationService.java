/*
 * Installs, updates or uninstalls a product described by an install script, taking packaged
 * content from the data-files folder and applying it to a target folder. playScript picks a play
 * method from the target's type. Each play method runs numbered stages: folders and files are
 * copied or removed, pre- and post-install actions are resolved from the bean factory and run,
 * registry entries are written, services are managed, metadata is recorded through the hive
 * service, and shortcuts are created. Progress and the final state go to the task status, and any
 * Throwable becomes a FAILED state. Only playInstall rolls back, through rollbackInstall, when it
 * fails or is stopped.
 */
package com.company.product.installer.services.player.local;

import com.company.product.installer.constants.Constants;
import com.company.product.installer.services.config.ConfigurationService;
import com.company.product.installer.services.config.ConfigurationServiceException;
import com.company.product.installer.services.config.dto.InstallFile;
import com.company.product.installer.services.config.dto.InstallFolder;
import com.company.product.installer.services.config.dto.InstallScript;
import com.company.product.installer.services.config.dto.InstallType;
import com.company.product.installer.services.config.dto.RegistryEntry;
import com.company.product.installer.services.config.dto.Shortcut;
import com.company.product.installer.services.config.dto.actions.InstallAction;
import com.company.product.installer.services.hive.InstallHiveService;
import com.company.product.installer.services.hive.ProductMetadata;
import com.company.product.installer.services.player.DeleteWithSkipDirWalker;
import com.company.product.installer.services.player.dto.InstallTarget;
import com.company.product.installer.services.player.local.actions.Action;
import com.company.product.installer.services.player.local.actions.InstallCertificateAction;
import com.company.product.installer.services.player.local.actions.InstallMasterKeyAction;
import com.company.product.installer.services.player.local.actions.ReplaceJsonTokensAction;
import com.company.product.installer.services.player.local.actions.ReplaceTokensAction;
import com.company.product.installer.services.player.local.actions.RunCommandAction;
import com.company.product.installer.services.player.local.actions.SetFolderPermissionsAction;
import com.company.product.installer.services.player.local.actions.call.RunActionRequest;
import com.company.product.installer.services.service.ServiceManagerService;
import com.company.product.installer.services.service.ServiceManagerServiceException;
import com.company.product.installer.services.shell.ShellService;
import com.company.product.installer.services.shell.ShellServiceException;
import com.company.product.installer.services.shell.model.RegistryKeyDefinition;
import com.company.product.installer.services.shell.model.ShortcutDefinition;
import com.company.product.installer.services.task.TaskStatus;
import com.company.product.installer.services.tasks.installation.InstallationTaskStatus;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.i18n.Lang;
import com.company.product.utils.OsUtils;
import com.company.product.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.slf4j.Logger;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service whose collaborators, including the Logger, are all field-injected. No field
 * changes after injection, so each play call works only with its own arguments.
 */
@Service
public class LocalInstallationService {
    @Autowired
    private Logger logger;
    @Autowired
    private ConfigurationService configurationService;
    @Autowired
    private InstallHiveService installHiveService;
    @Autowired
    private ServiceManagerService serviceManagerService;
    @Autowired
    private ShellService shellService;
    /**
     * Read only by resolveAction, which asks it for the Action bean that handles each install
     * action type.
     */
    @Autowired
    private BeanFactory beanFactory;

    /**
     * Runs on the calling thread. The play methods catch their own failures and record them in
     * taskStatus, so the only exception thrown from here is for an unrecognised target type.
     */
    public void playScript(InstallScript installScript, InstallTarget installTarget, InstallationTaskStatus taskStatus) {
        logger.info(Lang.get("services.player.starting", installTarget.toString(), installScript.toString()));

        switch (installTarget.getType()) {
            case INSTALL -> playInstall(installTarget, installScript, taskStatus);
            case UPDATE -> playUpdate(installTarget, installScript, taskStatus);
            case UNINSTALL -> playUninstall(installTarget, installScript, taskStatus);
            default -> throw new FeatureNotSupportedException("unknown install type " + installTarget.getType());
        }
    }

    /**
     * Updates a product that is already installed. The target folder and install type come from
     * stored hive metadata, not from installTarget, and the folder is written back into
     * installTarget so the later hive update sees it. Services are stopped before any file changes
     * and started again at the end. Folders marked skipUpdate keep their content apart from
     * alwaysInclude matches, and per-folder skip lists protect chosen children from both deletion
     * and overwrite.
     */
    private void playUpdate(InstallTarget installTarget, InstallScript installScript,
        InstallationTaskStatus taskStatus) {
        int stage = 0; // 0 - starting, 1 - product found,...
        try {
            final ProgressListener progressListener = taskStatus.getProgressListener();
            taskStatus.setState(TaskStatus.STATE.RUNNING);
            progressListener.report(10);
            final File srcDir = Constants.PATH_DATA_FILES;
            final String srcDirPath = srcDir.getAbsolutePath();
            final String productName = installScript.getProduct().getName();
            stage = 1;
            // The EMPTY sentinel means no metadata was stored for this product UUID. An update
            // cannot work out where the product lives without it, so it aborts here.
            final ProductMetadata metadata = installHiveService.exists(installScript.getProduct().getUuid());
            if (ProductMetadata.EMPTY.equals(metadata)) {
                throw new Exception(Lang.get("services.player.no.metadata2", productName));
            }
            final String targetDirPath = metadata.getFolder();
            final String installTypeUuid = metadata.getInstallTypeUuid();
            final File targetDir = new File(targetDirPath);
            taskStatus.setTargetDir(targetDirPath);
            installTarget.setFolder(targetDirPath);
            stage = 2;
            // The install type recorded at install time is reused, so the update applies the same
            // folder, file and service layout. If the script no longer contains that UUID, the
            // update fails.
            final InstallType installType = installScript.getInstallType(installTypeUuid);
            if (installType == null) {
                throw new Exception(Lang.get("services.player.no.metadata3"));
            }
            stage = 3;

            final List<? extends InstallAction> preInstallActions = installType.getPreInstallActions();
            if (preInstallActions != null && !preInstallActions.isEmpty()) {
                // Pre-install actions get the UPDATE target type and the stored install type UUID,
                // so one action can behave differently for install and update.
                runPreInstallActions(srcDirPath, targetDirPath, installScript, preInstallActions,
                    installTarget.isIgnorePreInstallActionFailures(), installTarget.getType(), installTypeUuid);
            }

            stage = 4;
            // Only services that were actually stopped are recorded. If a later stop fails, just
            // those are restarted, in reverse order, and then the failure is rethrown to the outer
            // catch. Example: with services A, B and C where stopping C fails, B and then A are
            // started again.
            List<String> stoppedServices = new ArrayList<>(3);
            for (com.company.product.installer.services.config.dto.Service svc : installType.getServices()) {
                try {
                    serviceManagerService.stop(svc.getName());
                    stoppedServices.add(svc.getName());
                } catch (ServiceManagerServiceException e) {
                    // let's try to restore all the services we stopped
                    Collections.reverse(stoppedServices);
                    for (String service : stoppedServices) {
                        try {
                            serviceManagerService.start(service);
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                    throw e;
                }
            }
            taskStatus.addProgress(30);
            stage = 5;
            try {
                // Removing the all-users program folder clears the old start-menu shortcuts. A
                // failure here is printed and ignored, and stage 12 calls
                // createAllUsersProgramFolder again before the shortcuts are written.
                shellService.deleteAllUsersProgramFolder(productName);
            } catch (Throwable t) {
                t.printStackTrace();
            }
            taskStatus.addProgress(5);
            stage = 6;

            int folderCount = installType.getFolders().size();
            // Integer share of 30 percent per folder. With 4 folders each step is 7, so the
            // folders add 28 in total; the report(75) after the loop follows whatever the sum
            // reached.
            int stepValue = 30 / folderCount;

            Set<InstallFolder> skipUpdateDirs = new HashSet<>(2);

            for (InstallFolder installFolder : installType.getFolders()) {
                final File srcSubdir = new File(srcDirPath, installFolder.getName());
                final File targetSubdir = new File(targetDirPath, installFolder.getName());
                // A skipUpdate folder is left as it is, except that entries matching each
                // alwaysInclude mask are copied over it without regard to case, in one pass per
                // mask. The filter also decides which subdirectories copyDirectory enters. A mask
                // like *.cfg therefore copies only matching entries at the folder's top level,
                // unless a subdirectory's name matches too.
                if (installFolder.isSkipUpdate()) {
                    skipUpdateDirs.add(installFolder);
                    // we have to copy always included files
                    final List<String> includeMasks = installFolder.getAlwaysInclude();
                    if (includeMasks != null && !includeMasks.isEmpty()) {
                        for (String mask : includeMasks) {
                            FileUtils.copyDirectory(srcSubdir, targetSubdir,
                                new WildcardFileFilter(mask, IOCase.INSENSITIVE));
                        }
                    }
                    continue;
                }
                // Absolute target paths built from the folder's skip lists. A non-empty set
                // switches to child-skip mode, where only entries not on the lists are deleted and
                // replaced.
                Set<String> skipAbsPaths = getSkipAbsPaths(targetSubdir, installFolder.getSkipUpdateDirs(),
                    installFolder.getSkipUpdateFiles());
                final boolean skipChildItemsMode = skipAbsPaths.size() > 0;

                // Deletion is retried every 2 seconds until waitedMillis reaches 300000, which is
                // 150 attempts over five minutes. rc ends false only when every attempt fails, and
                // that aborts the update with an IOException.
                int waitedMillis = 0;
                boolean rc;
                // remove the old folder (or file)
                do {
                    if (!skipChildItemsMode) {
                        // A target that does not exist counts as deleted. Otherwise
                        // deleteQuietly's boolean result says whether the whole tree was removed.
                        rc = !targetSubdir.exists() || FileUtils.deleteQuietly(targetSubdir);
                    } else {
                        // The walker deletes the tree but spares the skip paths. Its start result
                        // decides whether this attempt succeeded or must be retried.
                        rc = !targetSubdir.exists() || new DeleteWithSkipDirWalker(skipAbsPaths).start(targetSubdir);
                    }
                    if (rc) {
                        // Folders named in FOLDERS_TO_COPY are always copied, never moved. In the
                        // update path, copyToFolder is mirrored only for these folders, into a
                        // location relative to the target folder.
                        if (Constants.FOLDERS_TO_COPY.contains(installFolder.getName())) {
                            FileUtils.copyDirectory(srcSubdir, targetSubdir);
                            if (installFolder.getCopyToFolder() != null) {
                                final File copyToFolder = new File(targetDirPath, installFolder.getCopyToFolder());
                                FileUtils.copyDirectory(srcSubdir, copyToFolder);
                            }
                            // if we are not in "skip children" mode, just a simple move and go to start with another item
                        } else if (!skipChildItemsMode && configurationService.isProduction()) {
                            FileUtils.moveDirectory(srcSubdir, targetSubdir);
                        } else {
                            // if we are in "skip children" mode, let's copy the tree
                            Set<String> skipAbsSrcPaths = getSkipAbsPaths(srcSubdir, installFolder.getSkipUpdateDirs(),
                                installFolder.getSkipUpdateFiles());
                            FileUtils.copyDirectory(srcSubdir, targetSubdir,
                                pathname -> !skipAbsSrcPaths.contains(pathname.getAbsolutePath()));
                        }
                        taskStatus.addProgress(stepValue);
                        // Leaves the retry loop once the folder has been replaced, so rc stays
                        // true and the failure check below is passed.
                        break;
                    }

                    waitedMillis += 2000;
                    Thread.sleep(2000L);
                } while (waitedMillis < 300000);

                if (!rc) {
                    throw new IOException(Lang.get("services.player.cannot.remove", targetSubdir.getAbsolutePath()));
                }
            }
            progressListener.report(75);
            // install (copy) files
            stage = 7;
            // Top-level files are copied over their targets every time; the skip lists apply only
            // to folders.
            for (InstallFile installFile : installType.getFiles()) {
                final File srcFile = new File(srcDirPath, installFile.getName());
                final File targetFile = new File(targetDirPath, installFile.getName());
                FileUtils.copyFile(srcFile, targetFile);
            }
            taskStatus.addProgress(5);

            // Post-install actions run only after every folder and file is in place, so they can
            // edit the new content.
            stage = 8;
            // filesystem action - post
            final List<? extends InstallAction> postInstallActions = installType.getPostInstallActions();
            if (postInstallActions != null && !postInstallActions.isEmpty()) {
                runPostInstallActions(srcDirPath, targetDirPath, installScript, postInstallActions,
                    installTarget.isIgnorePostInstallActionFailures(),
                    installTarget.getType(), installTypeUuid);
            }
            taskStatus.addProgress(1);

            stage = 9;
            for (com.company.product.installer.services.config.dto.Service svc : installType.getServices()) {
                // Only services flagged for JVM setup are configured. Each path is the target
                // folder joined with a forward slash, so /opt/app with conf/svc.xml gives
                // /opt/app/conf/svc.xml.
                if (svc.isJvmSetup()) {
                    serviceManagerService.configureJvm(
                        targetDirPath + "/" + svc.getServiceConfigFile(),
                        targetDirPath + "/" + svc.getJvmSetupFile(),
                        svc.getJvmSetupPath());
                }
            }
            taskStatus.addProgress(1);

            stage = 10;
            // create metadata for the uninstall purposes and installer history
            installHiveService.update(installTarget, installScript, metadata.getInstallTypeUuid());
            taskStatus.addProgress(1);

            // registry
            stage = 11;
            // Registry entries are written only on Windows; on other systems this stage just adds
            // progress.
            if (OsUtils.isWindows()) {
                final List<RegistryEntry> registryEntries = installType.getRegistry();
                if (registryEntries != null && !registryEntries.isEmpty()) {
                    runRegistryEntries(registryEntries);
                }
            }
            taskStatus.addProgress(1);

            // create start menu shortcuts
            stage = 12;
            // Shortcuts are rebuilt for the install type. The result is the shortcut flagged as
            // uninstaller, or null when there is none.
            final ShortcutDefinition uninstallerShortcut = createProgramShortcuts(installScript, installType, targetDir);

            taskStatus.addProgress(2);

            stage = 13;
            // Registration info is created or updated only when an uninstaller shortcut exists to
            // point it at.
            if (uninstallerShortcut != null) {
                shellService.createOrUpdateRegistrationInfo(installScript.getProduct(), targetDir, uninstallerShortcut);
            } else {
                logger.info(Lang.get("services.player.install.no.uninstaller"));
            }
            taskStatus.addProgress(2);

            stage = 14;
            // Services are started last, after files, metadata and shortcuts are in place. A start
            // failure is printed but does not fail the update.
            for (com.company.product.installer.services.config.dto.Service svc : installType.getServices()) {
                try {
                    serviceManagerService.start(svc.getName());
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
            taskStatus.setState(TaskStatus.STATE.SUCCEEDED);
            progressListener.report(100);
        } catch (Throwable t) {
            t.printStackTrace();

            // The description is the message of the cause returned by Utils.getRootCause, or N/A
            // when that message is null. Progress is still reported as 100 on failure.
            Throwable rc = Utils.getRootCause(t);
            taskStatus.getProgressListener().report(100);
            taskStatus.setState(TaskStatus.STATE.FAILED)
                .setDescription(rc.getMessage() != null ? rc.getMessage() : "N/A");
        }
    }

    /**
     * Fresh install into the folder named by installTarget, using the install type it names.
     * Between steps, checkStop is asked whether the user requested a stop. A stop, or any
     * Throwable, passes the current stage to rollbackInstall, so stage must be set before the work
     * it guards, or rollback would skip undoing that work.
     */
    private void playInstall(InstallTarget installTarget, InstallScript installScript,
        InstallationTaskStatus taskStatus) {
        int stage = 0; // 0 - starting, 4 - folders,...
        try {
            final ProgressListener progressListener = taskStatus.getProgressListener();
            taskStatus.setState(TaskStatus.STATE.RUNNING);
            progressListener.report(2);
            final File srcDir = Constants.PATH_DATA_FILES;
            final String srcDirPath = srcDir.getAbsolutePath();
            final File targetDir = new File(installTarget.getFolder());
            final String targetDirPath = targetDir.getAbsolutePath();
            final InstallType installType = installScript.getInstallType(installTarget.getInstallTypeUuid());
            stage = 1;

            taskStatus.setTargetDir(targetDirPath);
            // mkdir creates only the last path element, so a target whose parent is missing fails
            // with the cannot.create message.
            if (!targetDir.exists() && !targetDir.mkdir()) {
                throw new IOException(Lang.get("services.player.cannot.create", targetDir.getAbsolutePath()));
            }
            stage = 2;
            // filesystem action - pre
            final List<? extends InstallAction> preInstallActions = installType.getPreInstallActions();
            if (preInstallActions != null && !preInstallActions.isEmpty()) {
                runPreInstallActions(srcDirPath, targetDirPath, installScript, preInstallActions,
                    installTarget.isIgnorePreInstallActionFailures(),
                    installTarget.getType(), installTarget.getInstallTypeUuid());
            }

            // A stop here rolls back at stage 2, which deletes the configured folders and files
            // and then the target folder if it is empty.
            if (checkStop(taskStatus, stage, true, installTarget, installScript)) {
                return;
            }

            // delete old folder
            stage = 3;
            // Earlier copies of the folders this install writes are removed, so each copy starts
            // from an empty directory.
            for (InstallFolder installFolder : installType.getFolders()) {
                final File subdir = new File(targetDirPath, installFolder.getName());
                if (subdir.exists()) {
                    FileUtils.deleteDirectory(subdir);
                }
            }

            progressListener.report(5);

            if (checkStop(taskStatus, stage, true, installTarget, installScript)) {
                return;
            }

            // copy folders
            stage = 4;
            int folderCount = installType.getFolders().size();
            // Integer share of 80 percent per folder. Three folders give 26 each, 78 in total,
            // before report(85).
            int stepValue = 80 / folderCount;

            for (InstallFolder installFolder : installType.getFolders()) {
                final File srcSubdir = new File(srcDirPath, installFolder.getName());
                final File targetSubdir = new File(targetDirPath, installFolder.getName());
                // Whichever branch is taken, the folder is copied rather than moved, so the
                // packaged data stays in the source folder.
                if (Constants.FOLDERS_TO_COPY.contains(installFolder.getName())) {
                    FileUtils.copyDirectory(srcSubdir, targetSubdir);
                } else if (configurationService.isProduction()) {
                    FileUtils.copyDirectory(srcSubdir, targetSubdir);
                } else {
                    FileUtils.copyDirectory(srcSubdir, targetSubdir);
                }
                // For a fresh install, copyToFolder is honoured for every folder, not only
                // FOLDERS_TO_COPY ones. It resolves against the target folder.
                if (installFolder.getCopyToFolder() != null) {
                    final File copyToFolder = new File(targetDirPath, installFolder.getCopyToFolder());
                    FileUtils.copyDirectory(srcSubdir, copyToFolder);
                }
                // Stops are checked after each folder, so a rollback never waits for the remaining
                // folders to be copied.
                if (checkStop(taskStatus, stage, true, installTarget, installScript)) {
                    return;
                }
                taskStatus.addProgress(stepValue);
            }
            progressListener.report(85);
            // install (copy) files
            for (InstallFile installFile : installType.getFiles()) {
                final File srcFile = new File(srcDirPath, installFile.getName());
                final File targetFile = new File(targetDirPath, installFile.getName());
                FileUtils.copyFile(srcFile, targetFile);
            }

            taskStatus.addProgress(4);
            if (checkStop(taskStatus, stage, true, installTarget, installScript)) {
                return;
            }

            // filesystem action - post
            final List<? extends InstallAction> postInstallActions = installType.getPostInstallActions();
            // Post-install actions see the fully copied target and get the INSTALL target type.
            if (postInstallActions != null && !postInstallActions.isEmpty()) {
                runPostInstallActions(srcDirPath, targetDirPath, installScript, postInstallActions,
                    installTarget.isIgnorePostInstallActionFailures(),
                    installTarget.getType(), installTarget.getInstallTypeUuid());
            }

            taskStatus.addProgress(1);
            // registry
            stage = 5;
            if (OsUtils.isWindows()) {
                final List<RegistryEntry> registryEntries = installType.getRegistry();
                if (registryEntries != null && !registryEntries.isEmpty()) {
                    runRegistryEntries(registryEntries);
                }
            }
            taskStatus.addProgress(1);

            // services
            stage = 6;
            // Each service is installed with its parameters and install command after placeholder
            // substitution against the script, pointing at its executable inside the target
            // folder. A failure at this stage leaves stage 6, so rollback also deletes services,
            // with errors tolerated.
            for (com.company.product.installer.services.config.dto.Service svc : installType.getServices()) {
                final String params = configurationService.getSubstitutedValue(svc.getParameters(), installScript, false);
                final String cmd = configurationService.getSubstitutedValue(svc.getInstallCmd(), installScript, false);
                final String path = targetDirPath + "/" + svc.getExecutable();
                serviceManagerService.install(svc.getName(), svc.getDisplay(), svc.getDescription(), path, params, cmd);
                if (svc.isJvmSetup()) {
                    serviceManagerService.configureJvm(
                        targetDirPath + "/" + svc.getServiceConfigFile(),
                        targetDirPath + "/" + svc.getJvmSetupFile(),
                        svc.getJvmSetupPath());
                }
            }
            taskStatus.addProgress(4);

            if (checkStop(taskStatus, stage, true, installTarget, installScript)) {
                return;
            }

            // Hive metadata is written only after services exist. From stage 7 on, rollback also
            // removes this record.
            stage = 7;
            // create metadata for the uninstall purposes and installer history
            installHiveService.update(installTarget, installScript, installTarget.getInstallTypeUuid());

            if (checkStop(taskStatus, stage, true, installTarget, installScript)) {
                return;
            }

            // create start menu shortcuts
            stage = 8;
            // Stage 8 is set before shortcuts are created, so shortcuts made before a failure are
            // removed by rollback.
            final ShortcutDefinition uninstallerShortcut = createProgramShortcuts(installScript, installType, targetDir);
            stage = 9;
            if (uninstallerShortcut != null) {
                shellService.createOrUpdateRegistrationInfo(installScript.getProduct(), targetDir, uninstallerShortcut);
            } else {
                logger.info(Lang.get("services.player.install.no.uninstaller"));
            }
            stage = 10;
            // Stage 10 means a stop after starting services makes rollback stop them again before
            // the rest of the cleanup.
            for (com.company.product.installer.services.config.dto.Service svc : installType.getServices()) {
                try {
                    serviceManagerService.start(svc.getName());
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                if (checkStop(taskStatus, stage, true, installTarget, installScript)) {
                    return;
                }
            }
            taskStatus.setState(TaskStatus.STATE.SUCCEEDED);
            progressListener.report(100);
        } catch (Throwable t) {
            t.printStackTrace();
            logger.warn(Lang.get("services.player.install.failed"));
            // Rollback runs with the last stage value before FAILED is set. It catches its own
            // errors, so they cannot replace the original failure.
            rollbackInstall(stage, installTarget, installScript);
            Throwable rc = Utils.getRootCause(t);
            taskStatus.getProgressListener().report(100);
            taskStatus.setState(TaskStatus.STATE.FAILED)
                .setDescription(rc.getMessage() != null ? rc.getMessage() : "N/A");
        }
    }

    /**
     * Undoes a partial install according to the stage reached, working out the target folder and
     * install type again from the arguments. Each service and shell step catches its own errors so
     * the later cleanup still runs. The outer catch keeps any Throwable from reaching playInstall
     * or checkStop.
     */
    private void rollbackInstall(int stage, InstallTarget installTarget, InstallScript installScript) {
        try {
            final File targetDir = new File(installTarget.getFolder());
            final String targetDirPath = targetDir.getAbsolutePath();
            final InstallType installType = installScript.getInstallType(installTarget.getInstallTypeUuid());
            // Cases deliberately fall through with no break: rolling back from stage N also undoes
            // every earlier stage, so stage 10 stops services, then removes registration info,
            // program folder and desktop shortcuts, hive metadata, services, copied content and
            // finally an empty target folder. Adding a break, or reordering cases, would leave
            // earlier work behind.
            switch (stage) {
            // Every service that stage 10 may have started is stopped. A stop failure is printed
            // and the next service is still tried.
            case 10:
                for (com.company.product.installer.services.config.dto.Service svc : installType.getServices()) {
                    try {
                        serviceManagerService.stop(svc.getName());
                    } catch (ServiceManagerServiceException e) {
                        e.printStackTrace();
                    }
                }

            case 9:
                try {
                    shellService.deleteRegistrationInfo(installScript.getProduct());
                } catch (Throwable t) {
                    t.printStackTrace();
                }

            // Only desktop shortcuts need deleting one by one, because the other shortcuts were
            // created inside the program folder removed just above.
            case 8:
                try {
                    shellService.deleteAllUsersProgramFolder(installScript.getProduct().getName());
                    File desktopFolder = new File(shellService.getAllUsersDesktopFolder());
                    for (Shortcut sc : installType.getShortcuts()) {
                        if (sc.isDesktop()) {
                            shellService.deleteShortcut(new ShortcutDefinition(desktopFolder, null, sc));
                        }
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }

            case 7:
                try {
                    installHiveService.remove(installScript.getProduct().getUuid());
                } catch (Throwable t) {
                    t.printStackTrace();
                }

            // force=true makes deleteServices print stop and delete errors and carry on with the
            // remaining services.
            case 6:
                try {
                    deleteServices(installScript, installType.getServices(), targetDirPath, true);
                } catch (Throwable t) {
                    t.printStackTrace();
                }

            // Stages 2 to 5 share one cleanup: every configured folder and top-level file under
            // the target is deleted quietly, so a missing one is not an error.
            case 5: // registry
            case 4: // folders,
            case 3: // folders,
            case 2: // pre-install actions,
                for (InstallFolder installFolder : installType.getFolders()) {
                    final File targetSubdir = new File(targetDirPath, installFolder.getName());
                    FileUtils.deleteQuietly(targetSubdir);
                }
                for (InstallFile installFile : installType.getFiles()) {
                    final File targetFile = new File(targetDirPath, installFile.getName());
                    FileUtils.deleteQuietly(targetFile);
                }
            // The target folder is removed only when list() shows it is empty, so anything not
            // removed above keeps it. A null from list(), meaning it is not a readable directory,
            // also leaves it in place.
            case 0:
            case 1: // starting
                try {
                    String[] list = targetDir.list();
                    if (list != null && list.length == 0) {
                        // remove folder
                        targetDir.delete();
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Removes an installed product. Services go first, and any stop or delete failure aborts the
     * run. Then come shortcuts and registration info, hive metadata, and finally the configured
     * folders and files. Without stored metadata, it falls back to the data-files folder as the
     * target and the script's first install type.
     */
    private void playUninstall(InstallTarget installTarget, InstallScript installScript,
        InstallationTaskStatus taskStatus) {
        int stage = 0; // 0 - starting, 1 - product found,...
        try {
            final ProgressListener progressListener = taskStatus.getProgressListener();
            taskStatus.setState(TaskStatus.STATE.RUNNING);
            progressListener.report(10);
            final File srcDir = Constants.PATH_DATA_FILES;
            final String productName = installScript.getProduct().getName();
            stage = 1;
            final ProductMetadata metadata = installHiveService.exists(installScript.getProduct().getUuid());
            final String targetDirPath;
            final String installTypeUuid;
            if (ProductMetadata.EMPTY.equals(metadata)) {
                logger.info(Lang.get("services.player.no.metadata", productName));
                // With no metadata recorded, the data-files folder is used as the install location
                // and no install type UUID is known.
                targetDirPath = srcDir.getAbsolutePath();
                installTypeUuid = null;
            } else {
                targetDirPath = metadata.getFolder();
                installTypeUuid = metadata.getInstallTypeUuid();
            }

            taskStatus.setTargetDir(targetDirPath);
            stage = 2;
            InstallType installType = installScript.getInstallType(installTypeUuid);
            if (installType == null) {
                // A null UUID, or one the script does not know, falls back to the first install
                // type returned by getInstallTypes.
                installType = installScript.getInstallTypes().iterator().next();
            }
            if (installType == null) {
                throw new Exception(Lang.get("services.player.no.install.type"));
            }
            stage = 3;
            // force=false means the first stop or delete failure aborts the uninstall before
            // shortcuts, metadata or files are touched.
            deleteServices(installScript, installType.getServices(), targetDirPath, false);
            taskStatus.addProgress(60);
            stage = 4;
            // These three cleanups share one try. If removing the program folder fails, desktop
            // shortcuts and registration info are left in place and the uninstall carries on.
            try {
                shellService.deleteAllUsersProgramFolder(productName);

                File desktopFolder = new File(shellService.getAllUsersDesktopFolder());
                for (Shortcut sc : installType.getShortcuts()) {
                    if (sc.isDesktop()) {
                        shellService.deleteShortcut(new ShortcutDefinition(desktopFolder, null, sc));
                    }
                }

                shellService.deleteRegistrationInfo(installScript.getProduct());
            } catch (Throwable t) {
                t.printStackTrace();
            }
            taskStatus.addProgress(5);
            stage = 5;
            try {
                installHiveService.remove(installScript.getProduct().getUuid());
            } catch (Throwable t) {
                t.printStackTrace();
            }

            taskStatus.addProgress(5);
            stage = 5;
            // FOLDERS_TO_COPY folders are kept on uninstall. Every other listed folder and file is
            // deleted quietly, so items already missing are not errors.
            for (InstallFolder installFolder : installType.getFolders()) {
                if (Constants.FOLDERS_TO_COPY.contains(installFolder.getName())) {
                    continue;
                }
                final File targetSubdir = new File(targetDirPath, installFolder.getName());
                FileUtils.deleteQuietly(targetSubdir);
            }
            for (InstallFile installFile : installType.getFiles()) {
                final File targetFile = new File(targetDirPath, installFile.getName());
                FileUtils.deleteQuietly(targetFile);
            }
            taskStatus.setState(TaskStatus.STATE.SUCCEEDED);
            progressListener.report(100);
        } catch (Throwable t) {
            t.printStackTrace();
            Throwable rc = Utils.getRootCause(t);
            taskStatus.getProgressListener().report(100);
            taskStatus.setState(TaskStatus.STATE.FAILED)
                .setDescription(rc.getMessage() != null ? rc.getMessage() : "N/A");
        }
    }

    /**
     * Create start menu shortcuts.
     *
     * @param installScript instance of the install script
     * @param installType   install type definition
     * @param targetDir     target directory
     *
     * @return uninstall shortcut or null if not required
     * @throws ShellServiceException if something went wrong
     */
    private ShortcutDefinition createProgramShortcuts(InstallScript installScript, InstallType installType,
        File targetDir) throws ShellServiceException {
        // The program folder for the product name is obtained before any shortcut is made.
        // Shortcut targets resolve against targetDir.
        final File programFolder = shellService.createAllUsersProgramFolder(installScript.getProduct().getName());
        ShortcutDefinition uninstallerShortcut = null;
        // create start menu shortcuts
        File desktopFolder = null;
        // The desktop folder is looked up once, on the first desktop shortcut; all other shortcuts
        // go into the program folder. If several shortcuts are uninstallers, the last one wins.
        for (Shortcut sc : installType.getShortcuts()) {
            if (sc.isDesktop() && desktopFolder == null) {
                desktopFolder = new File(shellService.getAllUsersDesktopFolder());
            }
            ShortcutDefinition def =
                new ShortcutDefinition(sc.isDesktop() ? desktopFolder : programFolder, targetDir, sc);
            shellService.createShortcut(def);
            if (def.isUninstaller()) {
                uninstallerShortcut = def;
            }
        }
        return uninstallerShortcut;
    }

    /**
     * Runs the actions in list order, each with a new RunActionRequest carrying the source and
     * target folders, script, target type and install type UUID. resolveAction is outside the try,
     * so an unsupported type fails even when failures are ignored. Any other failure is logged and
     * skipped when ignoreActionFailures is set. Otherwise it is wrapped in an IOException, which
     * stops the remaining actions.
     */
    private void runPreInstallActions(String srcDir, String targetDir, InstallScript installScript,
        List<? extends InstallAction> actions, boolean ignoreActionFailures, InstallTarget.TYPE type,
        String installTypeUuid) throws IOException {
        for (InstallAction action : actions) {
            final Action actionToExecute = resolveAction(action);
            RunActionRequest request = new RunActionRequest()
                .setAction(action)
                .setSrcDir(srcDir)
                .setTargetDir(targetDir)
                .setInstallScript(installScript)
                .setInstallTargetType(type)
                .setInstallTypeUuid(installTypeUuid);
            try {
                actionToExecute.runPreInstall(request);
            } catch (Throwable t) {
                if (ignoreActionFailures) {
                    logger.error(Lang.get("services.player.ignore.pre.install.error"));
                    t.printStackTrace();
                } else {
                    throw new IOException(t);
                }
            }
        }
    }

    /**
     * Works like runPreInstallActions but calls runPostInstall and logs the post-install message
     * when a failure is ignored.
     */
    private void runPostInstallActions(String srcDir, String targetDir, InstallScript installScript,
        List<? extends InstallAction> actions, boolean ignoreActionFailures,
        InstallTarget.TYPE type, String installTypeUuid) throws IOException {
        for (InstallAction action : actions) {
            final Action actionToExecute = resolveAction(action);
            RunActionRequest request = new RunActionRequest()
                .setAction(action)
                .setSrcDir(srcDir)
                .setTargetDir(targetDir)
                .setInstallScript(installScript)
                .setInstallTargetType(type)
                .setInstallTypeUuid(installTypeUuid);
            try {
                actionToExecute.runPostInstall(request);
            } catch (Throwable t) {
                if (ignoreActionFailures) {
                    logger.error(Lang.get("services.player.ignore.post.install.error"));
                    t.printStackTrace();
                } else {
                    throw new IOException(t);
                }
            }
        }
    }

    /**
     * Maps each action type to its Action bean. The bean factory is asked on every call, so the
     * bean's scope decides whether instances are shared between actions.
     */
    private Action resolveAction(InstallAction action) {
        Action actionToExecute;
        switch (action.getType()) {
        case run -> actionToExecute = beanFactory.getBean(RunCommandAction.class);
        case replaceTokens -> actionToExecute = beanFactory.getBean(ReplaceTokensAction.class);
        case replaceJsonTokens -> actionToExecute = beanFactory.getBean(ReplaceJsonTokensAction.class);
        case installCertificate -> actionToExecute = beanFactory.getBean(InstallCertificateAction.class);
        case installMasterKey -> actionToExecute = beanFactory.getBean(InstallMasterKeyAction.class);
        case setFolderPermissions -> actionToExecute = beanFactory.getBean(SetFolderPermissionsAction.class);
        default -> throw new FeatureNotSupportedException("action is not supported: " + action.getType());
        }
        return actionToExecute;
    }

    /**
     * Writes the entries in order, treating a null auto64bit as false. The first
     * ShellServiceException stops the remaining entries.
     */
    private void runRegistryEntries(List<RegistryEntry> registryEntries) throws ShellServiceException {
        for (RegistryEntry registryEntry : registryEntries) {
            shellService.createOrUpdateRegistryInfo(RegistryKeyDefinition.create(registryEntry),
                registryEntry.getAuto64bit() != null && registryEntry.getAuto64bit());
        }
    }

    /**
     * Returns false unless the progress listener reports a stop. On a stop it rolls back an
     * install, or only logs for an update, then marks the task STOPPED with an empty description
     * and reports 100. Callers must return as soon as it returns true. Every call in this class
     * passes isInstall as true.
     */
    private boolean checkStop(InstallationTaskStatus taskStatus, int stage, boolean isInstall, InstallTarget installTarget,
        InstallScript installScript) {
        if (!taskStatus.getProgressListener().isStopped()) {
            return false;
        }

        logger.warn(Lang.get("services.player.install.stopped"));
        if (isInstall) {
            rollbackInstall(stage, installTarget, installScript);
        } else {
            rollbackUpdate();
        }
        taskStatus.setState(TaskStatus.STATE.STOPPED).setDescription("");
        taskStatus.getProgressListener().report(100);
        return true;
    }

    /**
     * Stops every service before deleting any. With force false, the first error is rethrown and
     * the services after it are left as they are. With force true, errors are printed and both
     * loops carry on. The executable path is the target folder joined to the executable name with
     * a forward slash.
     */
    private void deleteServices(InstallScript installScript,
        List<com.company.product.installer.services.config.dto.Service> services, String targetDirPath, boolean force)
        throws ConfigurationServiceException, ServiceManagerServiceException {
        for (com.company.product.installer.services.config.dto.Service svc : services) {
            try {
                serviceManagerService.stop(svc.getName());
            } catch (ServiceManagerServiceException e) {
                if (force) {
                    e.printStackTrace();
                } else {
                    throw e;
                }
            }
        }
        for (com.company.product.installer.services.config.dto.Service svc : services) {
            try {
                String cmd = configurationService.getSubstitutedValue(svc.getUninstallCmd(), installScript, false);
                String params = configurationService.getSubstitutedValue(svc.getParameters(), installScript, false);
                String path = targetDirPath + "/" + svc.getExecutable();
                serviceManagerService.delete(svc.getName(), path, params, cmd);
            } catch (ServiceManagerServiceException | ConfigurationServiceException e) {
                if (force) {
                    e.printStackTrace();
                } else {
                    throw e;
                }
            }
        }
    }

    /**
     * Joins each name in the given lists onto directory and returns the absolute paths. Null or
     * empty lists are skipped, and if all of them are, an immutable empty set is returned, which
     * callers read as no skip mode. Example: /app/conf with lists [logs] and [a.properties] gives
     * /app/conf/logs and /app/conf/a.properties.
     */
    @SafeVarargs
    private final Set<String> getSkipAbsPaths(File directory, List<String>... fileList) {
        Set<String> skipFiles = null;
        for (List<String> list : fileList) {
            if (list != null && list.size() > 0) {
                if (skipFiles == null) {
                    skipFiles = new HashSet<>(list.size());
                }
                for (String file : list) {
                    skipFiles.add(new File(directory, file).getAbsolutePath());
                }
            }
        }
        return skipFiles == null ? Collections.emptySet() : skipFiles;
    }

    /**
     * Restores nothing; it only logs that an update cannot be rolled back.
     */
    private void rollbackUpdate() {
        logger.warn(Lang.get("services.player.no.rollback"));
    }
}
