/*
 * Post-install step that resolves each configured path or wildcard mask under the target
 * directory. It hands every matching file to ConfigurationService.replaceTokensInFile to
 * substitute tokens against the install script, and turns configuration failures into IOException.
 */
package com.company.product.installer.services.player.local.actions;

import com.company.product.installer.services.config.ConfigurationService;
import com.company.product.installer.services.config.ConfigurationServiceException;
import com.company.product.installer.services.config.dto.actions.ReplaceTokensInstallAction;
import com.company.product.installer.services.player.local.actions.call.RunActionRequest;
import com.company.product.services.i18n.Lang;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ReplaceTokensAction implements Action {
    @Autowired
    private ConfigurationService configurationService;

    @Autowired
    private Logger logger;

    @Override
    public void runPostInstall(RunActionRequest request) throws IOException {
        ReplaceTokensInstallAction action = (ReplaceTokensInstallAction)request.getAction();
        String[] files = action.getFiles();
        for (String path : files) {
            logger.info(Lang.get("services.player.action.replace.token.process.path", path));
            try {
                File fullPath = new File(request.getTargetDir(), path);
                File dir = fullPath.getParentFile();
                String maskOrName = fullPath.getName();
                FileFilter fileFilter = new WildcardFileFilter(maskOrName, IOCase.INSENSITIVE);
                File[] filesResolved = dir.listFiles(fileFilter);
                // A missing or unreadable parent folder skips only this entry, with a warning.
                // Later entries are still processed.
                if (filesResolved == null) {
                    logger.warn(Lang.get("services.player.action.replace.token.process.empty"));
                    continue;
                }

                for (File file : filesResolved) {
                    // Files are processed one by one, so if one fails the earlier files stay
                    // changed and the later ones are not touched.
                    configurationService.replaceTokensInFile(file, request.getInstallScript(), true);
                    logger.info(Lang.get("services.player.action.replace.token.process.success"));
                }
            } catch (ConfigurationServiceException e) {
                throw new IOException(e);
            }
        }
    }
}
