/*
 * Reads --master-pass and, when its length is 5 to 50 characters, stores it as an enabled
 * MasterPassword on the shared install script. A value outside that range returns
 * CODE_MASTER_PASSWORD_INVALID.
 */
package com.company.product.installer.services.rendering.console.handlers;

import com.company.product.installer.services.config.dto.InstallScript;
import com.company.product.installer.services.config.dto.MasterPassword;
import com.company.product.installer.services.rendering.console.ExitCode;
import com.company.product.installer.services.rendering.console.OptionStorage;
import com.company.product.services.i18n.Lang;

import org.apache.commons.cli.CommandLine;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SetMasterPasswordOptionHandler {

    @Autowired
    protected Logger logger;

    public Integer handle(InstallScript installScript, CommandLine line)  {
        if(line.hasOption(OptionStorage.MASTER_PASSWORD_TO_CREATE_KEY)) {
            String value = line.getOptionValue(OptionStorage.MASTER_PASSWORD_TO_CREATE_KEY);

			// Both bounds are inclusive. "abcd" (4 characters) is refused, while "abcde" (5) and a
			// 50-character value pass. The same 5 and 50 are passed into the error message.
			if ((value.length() < 5) || (value.length() > 50)) {
				System.err.println(Lang.get("services.console.invalid.master.password", 5, 50));
				return ExitCode.CODE_MASTER_PASSWORD_INVALID;
			}
			
			MasterPassword masterPassword = new MasterPassword();
			masterPassword.setEnabled(true);
			masterPassword.setValue(value);
			installScript.setMasterPassword(masterPassword);

        } else {
            // A missing option is not an error; it is only logged and the chain continues.
            logger.info(Lang.get("services.console.empty.master.password", OptionStorage.MASTER_PASSWORD_TO_CREATE_KEY));
        }
        // Returning null after storing the password lets ConsoleService go on to the install and
        // update handlers with the password already in the script.
        return null;
    }
}
