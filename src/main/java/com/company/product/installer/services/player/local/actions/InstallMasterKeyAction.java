/*
 * Post-install step that writes a master key file and then replaces the stored master password
 * with its Base64 form. It reuses the 36-character id at the start of an existing key file, or
 * generates a new id if there is none. It derives a preshared key from that id and the password,
 * then writes the id and key bytes to the file.
 */
package com.company.product.installer.services.player.local.actions;

import com.company.product.installer.services.config.dto.InstallScript;
import com.company.product.installer.services.config.dto.actions.InstallMasterKeyInstallAction;
import com.company.product.installer.services.player.local.actions.call.RunActionRequest;
import com.company.product.services.deploy.core.DeployUtils;
import com.company.product.services.i18n.Lang;
import com.company.product.utils.encryption.EncryptionUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class InstallMasterKeyAction implements Action {
    @Autowired
    private Logger logger;
    /**
     * Length of a UUID in its text form, e.g. 8-4-4-4-12 hex digits plus four hyphens gives 36.
     */
    private static final int UUID_STR_LENGTH = 36;

    @Override
    public void runPostInstall(RunActionRequest request) throws IOException {
        InstallScript installScript = request.getInstallScript();
        InstallMasterKeyInstallAction action = (InstallMasterKeyInstallAction)request.getAction();
        File targetDir = new File(request.getTargetDir(), action.getToDir());
        if (!installScript.getMasterPassword().getEnabled()) {
            logger.info(Lang.get("services.player.action.install.master.key.password.skip"));
            return;
        }

        if (!targetDir.exists()) {
            throw new IOException(Lang.get("services.player.action.install.key.skipping.no.folder", targetDir.getAbsolutePath()));
        }

        String masterPassword = installScript.getMasterPassword().getValue();
        // Only the password length is logged, never its value.
        logger.info(Lang.get("services.player.action.install.master.key.password.start", masterPassword.length(), targetDir.getAbsolutePath()));
        // The bounds are inclusive: lengths 5 to 50 pass, so a 4-character password fails here
        // before any file is touched.
        if (masterPassword.length() < 5 || masterPassword.length() > 50) {
            throw new IOException(Lang.get("services.player.action.install.master.key.password.invalid", 5, 50));
        }

        try {
            File targetFile = new File(targetDir, action.getFileName());
            String idString;
            // Keeping the existing id means a rerun keeps the same id and only the derived key
            // changes with the password.
            if (targetFile.exists()) {
                try (FileReader fileReader = new FileReader(targetFile); BufferedReader bufferedReader = new BufferedReader(fileReader)) {
                    idString = bufferedReader.readLine();
                    // An empty file makes readLine return null, and a first line shorter than 36
                    // characters makes substring throw. Both end in the catch below as an
                    // IOException.
                    idString = idString.substring(0, UUID_STR_LENGTH);
                }
            } else {
                byte[] id = DeployUtils.generateId();
                idString = DeployUtils.convertIdByteToString(id);
            }

            byte[] key = EncryptionUtils.generatePresharedKey(idString, masterPassword);

            // getBytes() uses the platform default charset. For a UUID string this gives one byte
            // per character.
            byte[] idAndKey = DeployUtils.concatIdAndKey(idString.getBytes(), key);
            try (OutputStream stream = new FileOutputStream(targetFile)) {
                stream.write(idAndKey);
            }

            // From here on, anything reading installScript sees the Base64 text instead of the raw
            // password.
            String masterPasswordEncoded = Base64.getEncoder().encodeToString(masterPassword.getBytes(StandardCharsets.UTF_8));
            installScript.getMasterPassword().setValue(masterPasswordEncoded);

        } catch (Throwable t) {
            throw new IOException(t);
        }
    }
}
