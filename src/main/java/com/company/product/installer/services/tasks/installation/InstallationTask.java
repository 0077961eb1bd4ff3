/*
 * Runs one install, update or uninstall job on its own thread and publishes progress and outcome
 * through one shared status object. setTaskParameters must be called before run, because it
 * supplies the target and script and creates the status that stop and every step use. In
 * production the job goes to the local installation service; otherwise an emulation sleeps through
 * numbered stages, reporting progress and checking after each stage whether a stop was requested.
 * A stop request goes to the progress listener, and the emulation sees it through isStopped at its
 * next check, marks the status STOPPED and returns.
 */
package com.company.product.installer.services.tasks.installation;

import com.company.product.installer.constants.Constants;
import com.company.product.installer.services.config.ConfigurationService;
import com.company.product.installer.services.config.dto.InstallScript;
import com.company.product.installer.services.config.dto.InstallType;
import com.company.product.installer.services.config.dto.actions.InstallAction;
import com.company.product.installer.services.hive.InstallHiveService;
import com.company.product.installer.services.hive.ProductMetadata;
import com.company.product.installer.services.player.dto.InstallTarget;
import com.company.product.installer.services.player.local.LocalInstallationService;
import com.company.product.installer.services.task.RunnableTask;
import com.company.product.installer.services.task.TaskParameters;
import com.company.product.installer.services.task.TaskStatus;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.utils.Utils;

import java.io.File;
import java.util.List;

import org.apache.commons.lang3.RandomStringUtils;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope means each instance the container hands out is new, so the fields set by
 * setTaskParameters belong to a single run.
 */
@Component
@Scope("prototype")
public class InstallationTask implements RunnableTask {

    @Autowired
    private ConfigurationService configurationService;

    @Autowired
    private LocalInstallationService localInstallationService;

    @Autowired
    private InstallHiveService installHiveService;

    @Autowired
    private Logger logger;

    private InstallTarget installTarget;

    private InstallScript installScript;

    /**
     * Volatile because setTaskParameters writes it on the caller's thread while the task thread
     * and status queries read it.
     */
    private volatile InstallationTaskStatus taskStatus;

    /**
     * Returns null until setTaskParameters has run; the narrowed return type lets callers reach
     * progress and description without a cast.
     */
    @Override
    public InstallationTaskStatus getTaskStatus() {
        return taskStatus;
    }

    @Override
    public void setTaskParameters(TaskParameters parameters) {
        // The cast is unchecked, so any other TaskParameters implementation throws
        // ClassCastException here, before any field changes.
        installTarget = ((InstallationTaskParameters) parameters).getInstallTarget();
        installScript = ((InstallationTaskParameters) parameters).getInstallScript();
        // Each call builds a new status with its own listener at 0, so a stop sent to an earlier
        // status does not carry over.
        taskStatus = InstallationTaskStatus.create(TaskStatus.STATE.CREATED, "");
    }

    @Override
    public void stop() {
        // Forwards to the progress listener; the emulated runs see this through isStopped at their
        // next check, and the production path holds the same status object. Throws
        // NullPointerException if no parameters were set.
        taskStatus.getProgressListener().stop();
    }

    @Override
    public void run() {
        playScript();
    }

    private void playScript() {
        // Outside production the local installation service is not called at all and the job is
        // only simulated.
        if ( ! configurationService.isProduction()) {
            emulateRun();
            return;
        }
        // The status is passed through so the installation service can report progress and state
        // into the object that status queries read.
        localInstallationService.playScript(installScript,installTarget,taskStatus);
    }

    private void emulateRun() {
        // A type other than the three cases throws FeatureNotSupportedException out of run, since
        // nothing on this path catches it, and the state stays CREATED.
        switch (installTarget.getType()) {
            case INSTALL:
                emulateInstalling();
                break;
            case UPDATE:
                emulateUpdating();
                break;
            case UNINSTALL:
                emulateUninstalling();
                break;
            default:
                throw new FeatureNotSupportedException("unknown install type " + installTarget.getType());
        }
    }

    private void emulateInstalling() {
        // Declared outside the try so the catch can name the last stage reached in the failure
        // description.
        int stage = 0;
        try {
            int delay = 1000;
            ProgressListener progressListener = taskStatus.getProgressListener();
            // Ten one-second ticks report 10, 20 and so on up to 100 and set RUNNING on each pass,
            // so the state becomes RUNNING after the first report.
            for ( int i = 1; i <= 10; i++) {
                progressListener.report(i * 10);
                taskStatus.setState(TaskStatus.STATE.RUNNING);
                Utils.sleepPeacefully(delay);
            }


            // A null folder makes the File constructor throw NullPointerException, which the catch
            // turns into FAILED with Stage=0.
            File targetDir = new File(installTarget.getFolder());
            targetDir.getAbsolutePath();

            // If getInstallType yields null, the call on the next line throws and the run ends
            // FAILED with Stage=1.
            InstallType installType = installScript.getInstallType(installTarget.getInstallTypeUuid() );
            stage = 1;
            List<? extends InstallAction> preInstallActions = installType.getPreInstallActions();
            logger.info("Pre-install steps...");
            Utils.sleepPeacefully(delay);
            if ( preInstallActions != null && ! preInstallActions.isEmpty()) {
            }

            stage = 2;
            logger.info("Create the target dir...");
            Utils.sleepPeacefully(delay);
            // Each stage sleeps and then checks for a stop, so a stop requested during the sleep
            // is acted on only here; true selects the install rollback log line.
            if ( checkEmulateStop( taskStatus, stage,true, installTarget,installScript))
                return;

            stage = 3;
            progressListener.report(5);
            logger.info("Check if the subdirs exist. Remove them, if yes....");
            Utils.sleepPeacefully(delay);
            if ( checkEmulateStop( taskStatus, stage,true, installTarget,installScript))
                return;

            // stage is not advanced for the next two steps, so a stop or failure in them still
            // reports Stage=4.
            stage = 4;
            logger.info("All the subdirs were removed. Now, rename the source subdirs....");
            Utils.sleepPeacefully(delay);
            if ( checkEmulateStop( taskStatus, stage,true, installTarget,installScript))
                return;

            progressListener.report(85);
            logger.info("All the subdirs were removed. Now, rename the source subdirs....");
            Utils.sleepPeacefully(delay);
            if ( checkEmulateStop( taskStatus, stage,true, installTarget,installScript))
                return;

            logger.info("Run post-install actions....");
            Utils.sleepPeacefully(delay);
            if ( checkEmulateStop( taskStatus, stage,true, installTarget,installScript))
                return;

            stage = 5;
            logger.info("Registry entries....");
            Utils.sleepPeacefully(delay);
            if ( checkEmulateStop( taskStatus, stage,true, installTarget,installScript))
                return;

            stage = 6;
            logger.info("Install services....");
            Utils.sleepPeacefully(delay);
            if ( checkEmulateStop( taskStatus, stage,true, installTarget,installScript))
                return;

            stage = 7;
            logger.info("Update installer hive....");
            Utils.sleepPeacefully(delay);
            if ( checkEmulateStop( taskStatus, stage,true, installTarget,installScript))
                return;

            stage = 8;
            logger.info("Create shortcuts....");
            Utils.sleepPeacefully(delay);
            if ( checkEmulateStop( taskStatus, stage,true, installTarget,installScript))
                return;

            stage = 9;
            logger.info("OS software list integration....");
            Utils.sleepPeacefully(delay);
            if ( checkEmulateStop( taskStatus, stage,true, installTarget,installScript))
                return;

            stage = 10;
            logger.info("Start all the services....");
            Utils.sleepPeacefully(delay);
            if ( checkEmulateStop( taskStatus, stage,true, installTarget,installScript))
                return;

            // The bar is set to 100 and the target dir cleared before the outcome is chosen.
            progressListener.report(100);
            taskStatus.setTargetDir(null);
            // Math.random() exceeds 0.9 in about one run in ten, which then ends FAILED with
            // Stage=10 and 1000 random ASCII characters appended to the description.
            if ( Math.random() > .9)
                taskStatus
                        .setState(TaskStatus.STATE.FAILED)
                        .setDescription("Stage=" + stage + ", msg=failed!, details=some stacktrace" + RandomStringUtils.randomAscii(1000));
            else
                taskStatus.setState( TaskStatus.STATE.SUCCEEDED);
        } catch (Throwable t) {
             // Any Throwable, errors included, ends the run FAILED with the last stage number, the
             // message and the full description from Utils; progress is forced to 100 first.
             t.printStackTrace();
            logger.info("rollbackInstall....");
            taskStatus.getProgressListener().report(100);
            taskStatus
                    .setState(TaskStatus.STATE.FAILED)
                    .setDescription("Stage=" + stage + ", msg=" + t.getMessage() + ", details=" + Utils.getFullDescription(t));
        }
    }

    private void emulateUninstalling() {
        // Five seconds per step; six sleeps make an uninstall take about thirty seconds when
        // nothing stops or fails.
        int delay = 5000;
        int stage = 0;
        try {
            ProgressListener progressListener = taskStatus.getProgressListener();
            taskStatus.setState(TaskStatus.STATE.RUNNING);
            progressListener.report(10);

            File srcDir = Constants.PATH_DATA_FILES;
            String productName = installScript.getProduct().getName();

            stage = 1;
            // ProductMetadata.EMPTY signals that the hive has no record for the product; then the
            // data-files directory stands in as the target dir and the install type uuid stays
            // null.
            ProductMetadata metadata = installHiveService.exists(installScript.getProduct().getUuid());
            String targetDirPath;
            String installTypeUuid;
            if (ProductMetadata.EMPTY.equals(metadata)) {
                System.out.println("The product metadata does not exist for " + productName + ", the installer's parent dir will be used as install dir.");
                targetDirPath = srcDir.getAbsolutePath();
                installTypeUuid = null;
            } else {
                targetDirPath = metadata.getFolder();
                installTypeUuid = metadata.getInstallTypeUuid();
            }
            // Published on the status while the uninstall runs; it is cleared only on the path
            // that reaches a final outcome, so a stop or exception leaves it set.
            taskStatus.setTargetDir(targetDirPath);

            logger.info("Detect install dir....");
            Utils.sleepPeacefully(delay);
            if (checkEmulateStop(taskStatus, stage, true, installTarget, installScript))
                return;

            stage = 2;
            InstallType installType = installScript.getInstallType(installTypeUuid);
            // If getInstallType returns null for a null or unmatched uuid, the first install type
            // in the script is used; an empty collection makes next() throw
            // NoSuchElementException, ending FAILED with Stage=2.
            if (installType == null)
                installType = installScript.getInstallTypes().iterator().next();
            if (installType == null) throw new Exception("Cannot detect install type.");
            logger.info("Detect the install type....");
            Utils.sleepPeacefully(delay);
            if (checkEmulateStop(taskStatus, stage, true, installTarget, installScript))
                return;

            stage = 3;
            // addProgress adds to the listener's current value, so from the 10 reported above this
            // gives 70, then 75 and 80 over the next two stages.
            taskStatus.addProgress(60);
            logger.info("Stop & delete services....");
            Utils.sleepPeacefully(delay);
            if (checkEmulateStop(taskStatus, stage, true, installTarget, installScript))
                return;

            stage = 4;
            taskStatus.addProgress(5);
            logger.info("Remove shortcuts, program registration, etc....");
            Utils.sleepPeacefully(delay);
            if (checkEmulateStop(taskStatus, stage, true, installTarget, installScript))
                return;

            stage = 5;
            taskStatus.addProgress(5);
            logger.info("Remove shortcuts, program registration, etc....");
            Utils.sleepPeacefully(delay);
            if (checkEmulateStop(taskStatus, stage, true, installTarget, installScript))
                return;

            stage = 6;
            progressListener.report(100);
            taskStatus.addProgress(5);
            logger.info("Remove all subdirs....");
            Utils.sleepPeacefully(delay);
            taskStatus.setTargetDir(null);
            if (Math.random() > .9)
                taskStatus
                        .setState(TaskStatus.STATE.FAILED)
                        .setDescription("Stage=" + stage + ", msg=failed!, details=some stacktrace" + RandomStringUtils.randomAscii(1000));
            else
                taskStatus.setState(TaskStatus.STATE.SUCCEEDED);

        } catch (Throwable t) {
             // Same failure handling as install, but with the localized message and without the
             // rollback log line.
             t.printStackTrace();
            taskStatus.getProgressListener().report(100);
            taskStatus
                    .setState(TaskStatus.STATE.FAILED)
                    .setDescription("Stage=" + stage + ", msg=" + t.getLocalizedMessage() + ", details=" + Utils.getFullDescription(t));
        }
    }

    private void emulateUpdating() {
        // Fourteen one-second stages; false passed to each check selects the update rollback log
        // line.
        int delay = 1000;
        int stage = 0;
        try {
            ProgressListener progressListener = taskStatus.getProgressListener();
            taskStatus.setState(TaskStatus.STATE.RUNNING);
            progressListener.report(10);
            // The name is read and dropped; a null product throws here and the run ends FAILED
            // with Stage=0.
            installScript.getProduct().getName();

            stage = 1;
            logger.info("Detect install dir....");
            Utils.sleepPeacefully(delay);
            if (checkEmulateStop(taskStatus, stage, false, installTarget, installScript))
                return;

            stage = 2;
            logger.info("Detect the install type....");
            Utils.sleepPeacefully(delay);
            if (checkEmulateStop(taskStatus, stage, false, installTarget, installScript))
                return;

            stage = 3;
            logger.info("Pre-install steps....");
            Utils.sleepPeacefully(delay);
            if (checkEmulateStop(taskStatus, stage, false, installTarget, installScript))
                return;

            stage = 4;
            // Progress climbs from 10 to 40, 45 and 50 over stages 4 to 6; the direct report of 75
            // then sets a new base, and stages 7 to 13 add 13 more to reach 88.
            taskStatus.addProgress(30);
            logger.info("1. Stop services....");
            Utils.sleepPeacefully(delay);
            if (checkEmulateStop(taskStatus, stage, false, installTarget, installScript))
                return;

            stage = 5;
            taskStatus.addProgress(5);
            logger.info("2. Remove shortcuts, etc....");
            Utils.sleepPeacefully(delay);
            if (checkEmulateStop(taskStatus, stage, false, installTarget, installScript))
                return;

            stage = 6;
            taskStatus.addProgress(5);
            logger.info("Rename the source subdirs.....");
            Utils.sleepPeacefully(delay);
            if (checkEmulateStop(taskStatus, stage, false, installTarget, installScript))
                return;

            progressListener.report(75);
            stage = 7;
            taskStatus.addProgress(5);
            logger.info("All the subdirs were copied/moved. Move files......");
            Utils.sleepPeacefully(delay);
            if (checkEmulateStop(taskStatus, stage, false, installTarget, installScript))
                return;

            stage = 8;
            taskStatus.addProgress(1);
            logger.info("Run post-install actions......");
            Utils.sleepPeacefully(delay);
            if (checkEmulateStop(taskStatus, stage, false, installTarget, installScript))
                return;

            stage = 9;
            taskStatus.addProgress(1);
            logger.info("Update service JVM args. The services are not touched.......");
            Utils.sleepPeacefully(delay);
            if (checkEmulateStop(taskStatus, stage, false, installTarget, installScript))
                return;

            stage = 10;
            taskStatus.addProgress(1);
            logger.info("Update registry.......");
            Utils.sleepPeacefully(delay);
            if (checkEmulateStop(taskStatus, stage, false, installTarget, installScript))
                return;

            stage = 11;
            taskStatus.addProgress(1);
            logger.info("Other registry entries.......");
            Utils.sleepPeacefully(delay);
            if (checkEmulateStop(taskStatus, stage, false, installTarget, installScript))
                return;

            stage = 12;
            taskStatus.addProgress(2);
            logger.info("Create shortcuts.......");
            Utils.sleepPeacefully(delay);
            if (checkEmulateStop(taskStatus, stage, false, installTarget, installScript))
                return;

            stage = 13;
            taskStatus.addProgress(2);
            logger.info("OS software list integration.......");
            Utils.sleepPeacefully(delay);
            if (checkEmulateStop(taskStatus, stage, false, installTarget, installScript))
                return;

            stage = 14;
            logger.info("Start all the services.......");
            Utils.sleepPeacefully(delay);
            if (checkEmulateStop(taskStatus, stage, false, installTarget, installScript))
                return;

            // The outcome is set before the final report of 100, so a status query can briefly see
            // SUCCEEDED or FAILED with progress at 88.
            if (Math.random() > .9)
                taskStatus
                        .setState(TaskStatus.STATE.FAILED)
                        .setDescription("Stage=" + stage + ", msg=failed!, details=some stacktrace" + RandomStringUtils.randomAscii(1000));
            else
                taskStatus.setState(TaskStatus.STATE.SUCCEEDED);
            progressListener.report(100);

        } catch (Throwable t) {
             t.printStackTrace();
            taskStatus.getProgressListener().report(100);
            taskStatus
                    .setState(TaskStatus.STATE.FAILED)
                    .setDescription("Stage=" + stage + ", msg=" + t.getLocalizedMessage() + ", details=" + Utils.getFullDescription(t));
        }
    }

    /**
     * Returns false and changes nothing unless the listener reports stopped; otherwise it logs the
     * install or update rollback line, marks the status STOPPED with an empty description, and
     * reports 100 so the bar ends full. The taskStatus, installTarget and installScript parameters
     * shadow the fields of the same names, and only taskStatus and isInstall are read.
     */
    private boolean checkEmulateStop( InstallationTaskStatus taskStatus, int stage, boolean isInstall, InstallTarget installTarget, InstallScript installScript) {
        if ( ! taskStatus.getProgressListener().isStopped())
            return false;
        if ( isInstall ) {
            logger.info("Rollback install...");
        } else {
            logger.info("Rollback update...");
        }
        taskStatus.setState(TaskStatus.STATE.STOPPED).setDescription("");
        taskStatus.getProgressListener().report(100);
        return true;
    }



}
