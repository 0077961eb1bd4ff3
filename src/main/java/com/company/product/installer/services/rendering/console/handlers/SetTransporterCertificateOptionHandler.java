/*
 * Checks the certificate file named by --cert. If the file exists and
 * CertificateUtils.assertCertificateValid accepts it, the handler records its path as an enabled
 * TransporterCertificate on the shared install script, so the later install or update carries it.
 */
package com.company.product.installer.services.rendering.console.handlers;

import com.company.product.installer.services.config.dto.InstallScript;
import com.company.product.installer.services.config.dto.TransporterCertificate;
import com.company.product.installer.services.rendering.console.ExitCode;
import com.company.product.installer.services.rendering.console.OptionStorage;
import com.company.product.installer.utils.CertificateUtils;
import com.company.product.services.i18n.Lang;

import java.io.File;

import org.apache.commons.cli.CommandLine;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SetTransporterCertificateOptionHandler {

    @Autowired
    protected Logger logger;

    public Integer handle(InstallScript installScript, CommandLine line) {
        if (line.hasOption(OptionStorage.TRANSPORTER_CERTIFICATE)) {
            String value = line.getOptionValue(OptionStorage.TRANSPORTER_CERTIFICATE);
            boolean certificateValid = false;

            File srcTransporterCertFile = new File(value);
            try {
        		// A missing file returns 16 directly. An exception from this check itself, for
        		// example a SecurityException, is caught below and returns 9 instead.
        		if (!srcTransporterCertFile.exists()) {
        			System.err.println(Lang.get("services.console.certificate.empty"));
        			return ExitCode.CODE_TRANSPORTER_CERTIFICATE_INVALID;
        		}
    		
    			try {
    				CertificateUtils.assertCertificateValid(srcTransporterCertFile);
    				certificateValid = true;
    			} catch (Throwable t) {
    				t.printStackTrace();
    			}
            } catch (Exception e) {
    			e.printStackTrace();
    			return ExitCode.CODE_GENERIC_ERROR;
            }

        	if (!certificateValid) {
				System.err.println(Lang.get("services.console.certificate.invalid"));
				return ExitCode.CODE_TRANSPORTER_CERTIFICATE_INVALID;
        	}
        	
            TransporterCertificate transporterCert = new TransporterCertificate();
            transporterCert.setEnabled(true);
            // Only the given path string is stored; the file itself is not copied here.
            transporterCert.setPath(value);
            
            installScript.setTransporterCertificate(transporterCert);

        } else {
            logger.info(Lang.get("services.console.empty.transporter.certificate", OptionStorage.TRANSPORTER_CERTIFICATE));
        }
        // Returns null on success and when --cert is absent, so the chain in ConsoleService
        // continues.
        return null;
    }
}
