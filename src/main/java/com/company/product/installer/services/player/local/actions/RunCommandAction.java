/*
 * Pre-install step that runs an external command and fails unless its exit code is in the accepted
 * list. The accepted codes are used twice: ShellUtils.shellExec receives them along with a
 * ten-minute limit, and assertSuccess then checks the returned code against them.
 */
package com.company.product.installer.services.player.local.actions;

import com.company.product.installer.services.config.dto.actions.RunCommandInstallAction;
import com.company.product.installer.services.player.local.actions.call.RunActionRequest;
import com.company.product.installer.utils.ShellUtils;
import com.company.product.services.i18n.Lang;
import com.company.product.utils.ObjectUtils;
import com.company.product.utils.Utils;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RunCommandAction implements Action {
    @Autowired
    private Logger logger;

    /**
     * Timeout in milliseconds: 10 * 60 * 1000 = 600000.
     */
    private static final int WAIT_TIME = 10 * 60 * 1000; // 10 minutes
    private static final Integer[] SUCCESS_EXIT_CODE = new Integer[]{ 0 };

    @Override
    public void runPreInstall(RunActionRequest request) throws IOException {
        RunCommandInstallAction action = (RunCommandInstallAction)request.getAction();
        // The codes chosen by ObjectUtils.firstNonNull from the action's successOn and the default
        // SUCCESS_EXIT_CODE are used for both the shell call and the final check.
        Integer[] successCodes = ObjectUtils.firstNonNull(action.getSuccessOn(), SUCCESS_EXIT_CODE);
        int result = runExecutable(request.getSrcDir(), action, successCodes);
        assertSuccess(action, successCodes, result);
    }

    private int runExecutable(String srcDirPath, RunCommandInstallAction action, Integer[] successCodes) throws IOException {
        int result;
        try {
            // The local-executable flag is read in a null-safe way. When it is true, the name is
            // prefixed with the source directory and a backslash, e.g. srcDir C:\pkg and setup.exe
            // give C:\pkg\setup.exe. Otherwise the name is used as given.
            String executableDir = action.getUseLocalExecutable() != null && action.getUseLocalExecutable() ? srcDirPath + "\\" : "";
            File workDir = action.getWorkDir() == null ? null : new File(action.getWorkDir());
            String executable = executableDir + action.getExecutable();
            String arguments = action.getArguments();
            logger.info(Lang.get("services.player.action.run.command.about.to.run", executable,
                    StringUtils.join(new String[]{arguments, " "}), StringUtils.join(successCodes, ","),
                    workDir, WAIT_TIME));
            int exitCode = ShellUtils.shellExec(executable, workDir, arguments, WAIT_TIME, successCodes);
            result = exitCode;
            // The exit code is logged in both decimal and hex, because Windows error codes are
            // often quoted in hex.
            logger.info(Lang.get("services.player.action.run.command.run", executable, exitCode, Integer.toHexString(exitCode)));
        } catch (Throwable t) {
            throw new IOException(Lang.get("services.player.action.run.fail", action.getExecutable(),
                    Utils.getDescription(t)), t);
        }
        return result;
    }

    /**
     * Throws only when the last code has been checked without a match. For example, with codes {0,
     * 3010}, result 3010 matches at i=1 and returns, while result 5 fails at i=1 and throws,
     * reporting 5 and its hex form 5.
     */
    private void assertSuccess(RunCommandInstallAction action, Integer[] successCodes, int result) throws IOException {
        for (int i = 0; i < successCodes.length; i++) {
            int code = successCodes[i];
            if (code == result) {
                break;
            } else if (i == (successCodes.length - 1)) {
                throw new IOException(Lang.get("services.player.action.run.command.error.exit.code",
                        action.getExecutable(), action.getArguments(),
                        result, Integer.toHexString(result)));
            }
        }
    }
}
