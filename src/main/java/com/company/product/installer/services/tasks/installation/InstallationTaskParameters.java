/*
 * Carries the install target and script from the caller to InstallationTask, which casts the
 * generic parameters to this type and copies both values into its own fields when
 * setTaskParameters is called.
 */
package com.company.product.installer.services.tasks.installation;

import com.company.product.installer.services.config.dto.InstallScript;
import com.company.product.installer.services.player.dto.InstallTarget;
import com.company.product.installer.services.task.TaskParameters;

public class InstallationTaskParameters implements TaskParameters {

    private InstallTarget installTarget;

    private InstallScript installScript;

    public InstallationTaskParameters(InstallTarget installTarget, InstallScript installScript) {
        this.installTarget = installTarget;
        this.installScript = installScript;
    }

    public InstallTarget getInstallTarget() {
        return installTarget;
    }

    public InstallScript getInstallScript() {
        return installScript;
    }
}
