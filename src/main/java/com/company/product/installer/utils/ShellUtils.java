/*
 * Runs an external program with a time limit and turns a watchdog kill into a localized timeout
 * error that keeps the exit value of the killed process.
 */
package com.company.product.installer.utils;

import com.company.product.services.core.annotations.N;
import com.company.product.services.i18n.Lang;

import java.io.File;
import java.io.IOException;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteException;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.lang3.ArrayUtils;

public class ShellUtils {

    public static int shellExec(String executable, @N File workDir, String params, int waitTime, Integer[] successExitCodes) throws IOException {
        CommandLine cmdLine = new CommandLine(executable);
        // addArguments splits params on spaces and honours quotes, so one string can carry several
        // arguments.
        cmdLine.addArguments(params);

        DefaultExecutor executor = new DefaultExecutor();
        executor.setWorkingDirectory(workDir);

        // Any exit code not in successExitCodes makes execute throw ExecuteException instead of
        // returning.
        executor.setExitValues(ArrayUtils.toPrimitive(successExitCodes));

        // ExecuteWatchdog counts in milliseconds, so a waitTime of 5000 kills the child after five
        // seconds.
        ExecuteWatchdog watchdog = new ExecuteWatchdog(waitTime);
        executor.setWatchdog(watchdog);

        try {
            return executor.execute(cmdLine);
        } catch (ExecuteException e) {
            if (watchdog.killedProcess()) {
                throw new ExecuteException(Lang.get("services.util.shell.exec.timeout", waitTime),
                        e.getExitValue());
            }
            throw e;
        }
    }
}
