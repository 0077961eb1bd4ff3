/*
 * Shared base for the install and update handlers. It starts the installation task through the
 * task service and waits for it to finish, and it checks whether the configured product is already
 * registered with the install hive. Subclasses build an InstallTarget, call runInstallation, and
 * turn the returned status into an exit code.
 */
package com.company.product.installer.services.rendering.console.handlers;

import com.company.product.installer.services.config.ConfigurationService;
import com.company.product.installer.services.config.dto.InstallScript;
import com.company.product.installer.services.hive.InstallHiveService;
import com.company.product.installer.services.hive.InstallHiveServiceException;
import com.company.product.installer.services.hive.ProductMetadata;
import com.company.product.installer.services.player.dto.InstallTarget;
import com.company.product.installer.services.shell.ShellService;
import com.company.product.installer.services.task.TaskService;
import com.company.product.installer.services.task.TaskServiceException;
import com.company.product.installer.services.task.TaskStatus;
import com.company.product.installer.services.tasks.installation.InstallationTask;
import com.company.product.installer.services.tasks.installation.InstallationTaskParameters;

import org.slf4j.Logger;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractInstallOptionHandler {

	@Autowired
	protected Logger logger;

	@Autowired
	protected ShellService shellService;
    
    @Autowired
    private ConfigurationService configurationService;
    
    @Autowired
    private TaskService taskService;
    
    @Autowired
    private BeanFactory beanFactory;
    
    @Autowired
    private InstallHiveService installHiveService;

    /**
     * Starts an InstallationTask bean under a fixed task id, then polls that same id once a second
     * until the state is SUCCEEDED, FAILED or STOPPED, and returns the last status. The sleep
     * follows each read, so the method always waits at least one second. An interrupt during the
     * sleep surfaces as InterruptedException to the caller.
     */
    protected TaskStatus runInstallation(InstallScript installScript, InstallTarget installTarget) throws TaskServiceException, InterruptedException {

        taskService.runTask("8A8380815133EA92015133EA927B0000", beanFactory.getBean(InstallationTask.class), new InstallationTaskParameters(installTarget, installScript));

        // poll until the installation task reaches a final state
        TaskStatus taskStatus = null;
        do {
            taskStatus = taskService.getTaskStatus("8A8380815133EA92015133EA927B0000");
            Thread.sleep(1000);
        } while (!(TaskStatus.STATE.SUCCEEDED.equals(taskStatus.getState()) | TaskStatus.STATE.FAILED.equals(taskStatus.getState())) && !TaskStatus.STATE.STOPPED.equals(taskStatus.getState()));

        return taskStatus;
    }
    
    protected ProductMetadata getProductMetadata() throws InstallHiveServiceException {
        // The product uuid comes from configurationService.getConfig(), not from the InstallScript
        // a handler received.
        String productUuid = configurationService.getConfig().getProduct().getUuid();
        return installHiveService.exists(productUuid);
    }
    
    protected boolean isProductInstalled() throws InstallHiveServiceException {
        ProductMetadata metadata = getProductMetadata();
        // A null result and ProductMetadata.EMPTY both count as "not installed"; any other
        // metadata counts as an existing installation.
        if(metadata == null || ProductMetadata.EMPTY.equals(metadata)) {
            return false;
        } else {
            return true;
        }
    }

}
