/*
 * Install action that applies a permission level to a folder through ShellService, in both the
 * pre-install and post-install phases. Both phases go through setPermissions, which resolves the
 * folder from the install directory and the action's toDir. It then calls the shell method for
 * RESTRICTED or NORMAL and throws for any other level.
 */
package com.company.product.installer.services.player.local.actions;

import com.company.product.installer.services.config.dto.actions.SetFolderPermissionsInstallAction;
import com.company.product.installer.services.player.local.actions.call.RunActionRequest;
import com.company.product.installer.services.shell.ShellService;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SetFolderPermissionsAction implements Action {
    @Autowired
    private Logger logger;

    @Autowired
    private ShellService shellService;

    @Override
    public void runPreInstall(RunActionRequest request) throws IOException {
        setPermissions(request.getTargetDir(), (SetFolderPermissionsInstallAction)request.getAction(), false);
    }

    @Override
    public void runPostInstall(RunActionRequest request) throws IOException {
        setPermissions(request.getTargetDir(), (SetFolderPermissionsInstallAction)request.getAction(), true);
    }

    private void setPermissions(String installationDir, SetFolderPermissionsInstallAction action, boolean setRecursively) throws IOException {
        String targetPath;
        // An empty toDir means the install directory itself. Otherwise toDir is resolved relative
        // to it, e.g. "data" gives <installationDir>/data.
        if (action.getToDir().isEmpty()) {
            targetPath = installationDir;
        } else {
            targetPath = new File(installationDir, action.getToDir()).getPath();
        }

        switch(action.getLevel()) {
            case RESTRICTED:
                shellService.setupRestrictedPermissions(targetPath);
                break;
            case NORMAL:
                shellService.setupNormalPermissions(targetPath);
                break;
            // Any level without a case here is refused, so adding a level needs a new branch
            // before it can be used.
            default:
                throw new FeatureNotSupportedException("unsupported level: " + action.getLevel());
        }
    }
}
