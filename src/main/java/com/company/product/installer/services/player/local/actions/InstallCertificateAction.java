/*
 * Post-install step that puts a transporter certificate into the install folder after checking it
 * with bhsvc.exe. The checks run in a fixed order: enabled flag, target folder, source path, file
 * type and bhsvc exit code. The certificate is copied only if all of them pass.
 */
package com.company.product.installer.services.player.local.actions;

import com.company.product.installer.services.config.dto.InstallScript;
import com.company.product.installer.services.config.dto.actions.InstallCertificateInstallAction;
import com.company.product.installer.services.player.local.actions.call.RunActionRequest;
import com.company.product.installer.utils.CertificateUtils;
import com.company.product.services.i18n.Lang;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class InstallCertificateAction implements Action {
    @Autowired
    private Logger logger;

    /**
     * File name of the checker that is looked up inside the action's target directory.
     */
    private final String BHSVC_EXE = "bhsvc.exe";

    @Override
    public void runPostInstall(RunActionRequest request) throws IOException {
        // targetDir is the request's target directory joined with the action's toDir.
        InstallCertificateInstallAction action = (InstallCertificateInstallAction)request.getAction();
        File targetDir = new File(request.getTargetDir(), action.getToDir());
        InstallScript installScript = request.getInstallScript();
        // Disabled certificates return before any path check, so a missing folder is not reported
        // when the feature is off.
        if (!installScript.getTransporterCertificate().getEnabled()) {
            logger.info(Lang.get("services.player.action.install.certificate.skip"));
            return;
        }

        if (!targetDir.exists()) {
            throw new IOException(Lang.get("services.player.action.install.certificate.skipping.certificate.install", targetDir.getAbsolutePath()));
        }

        String certificatePath = installScript.getTransporterCertificate().getPath();
        File srcTransporterCertFile = new File(certificatePath);
        logger.info(Lang.get("services.player.action.install.certificate.start", srcTransporterCertFile.getAbsoluteFile(),
            targetDir.getAbsolutePath()));

        if (!srcTransporterCertFile.exists()) {
            throw new IOException(Lang.get("services.player.action.install.certificate.empty"));
        }

        // Checked separately from exists() so that a directory at the configured path gets its own
        // error message.
        if (!srcTransporterCertFile.isFile()) {
            throw new IOException(Lang.get("services.console.notfound.transporter.certificate"));
        }

        // Joins the folder and exe name with a backslash, so the resulting path has the Windows
        // form.
        String bhsvcPath = targetDir + "\\" + BHSVC_EXE;
        int exitValue = CertificateUtils.checkWithBhsvc(certificatePath, bhsvcPath);
        // Any nonzero exit code from CertificateUtils.checkWithBhsvc rejects the certificate
        // before anything is copied.
        if (exitValue != 0) {
            throw new IOException(Lang.get("services.player.action.install.certificate.invalid"));
        }
        // copy certificates
        File targetTransporterCertFile = new File(targetDir, action.getFileName());
        FileUtils.copyFile(srcTransporterCertFile, targetTransporterCertFile);
    }
}
