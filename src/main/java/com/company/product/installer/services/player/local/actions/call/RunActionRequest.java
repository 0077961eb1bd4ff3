/*
 * Carries the inputs for running one install action: the action itself, the source and target
 * directories, the install target type, an install type identifier and the parsed install script.
 * Every setter returns this, so a request can be filled in one chained expression. Nothing is
 * checked, so any field that was never set stays null.
 */
package com.company.product.installer.services.player.local.actions.call;

import com.company.product.installer.services.config.dto.InstallScript;
import com.company.product.installer.services.config.dto.actions.InstallAction;
import com.company.product.installer.services.player.dto.InstallTarget;

public class RunActionRequest {
    private InstallAction action;
    private String srcDir;
    private String targetDir;
    private InstallTarget.TYPE installTargetType;
    private String installTypeUuid;

    /**
     * Holds the caller's script object by reference: the setter stores the reference it is given,
     * so later changes to that script are seen through this request.
     */
    private InstallScript installScript;

    public InstallTarget.TYPE getInstallTargetType() {
        return installTargetType;
    }

    /**
     * Like the other setters, it only assigns the field and returns this for chaining.
     */
    public RunActionRequest setInstallTargetType(InstallTarget.TYPE installTargetType) {
        this.installTargetType = installTargetType;
        return this;
    }

    public InstallAction getAction() {
        return action;
    }

    public RunActionRequest setAction(InstallAction action) {
        this.action = action;
        return this;
    }

    public String getSrcDir() {
        return srcDir;
    }

    public RunActionRequest setSrcDir(String srcDir) {
        this.srcDir = srcDir;
        return this;
    }

    public String getTargetDir() {
        return targetDir;
    }

    public RunActionRequest setTargetDir(String targetDir) {
        this.targetDir = targetDir;
        return this;
    }

    public InstallScript getInstallScript() {
        return installScript;
    }

    public RunActionRequest setInstallScript(InstallScript installScript) {
        this.installScript = installScript;
        return this;
    }

    public String getInstallTypeUuid() {
        return installTypeUuid;
    }

    public RunActionRequest setInstallTypeUuid(String installTypeUuid) {
        this.installTypeUuid = installTypeUuid;
        return this;
    }
}
