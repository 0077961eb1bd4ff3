/*
 * Sets up logging, then, unless the ignore-single-instance option is passed, locks installer.lock
 * in the temp folder and exits with the already-running code when another installer holds it. Only
 * then is a Spring context built from this package, and control passes to the console or browser
 * service. The OK exit code follows when that service returns.
 */
package com.company.product.installer;

import com.company.product.installer.services.logging.LoggingServiceImpl;
import com.company.product.installer.services.rendering.browser.BrowserService;
import com.company.product.installer.services.rendering.console.ConsoleService;
import com.company.product.installer.services.rendering.console.ExitCode;
import com.company.product.installer.services.rendering.console.OptionStorage;
import com.company.product.services.i18n.Lang;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Starts the installer: the console with options, the window without.
 */
public class Installer {

    /**
     * Held for the life of the JVM; the operating system frees it when the process ends.
     */
    private static FileLock instanceLock;

    public static void main(String[] args) throws Exception {
        LoggingServiceImpl.setup();

        // contains matches whole arguments, so the flag counts only as a separate argument spelled
        // exactly with one dash (short form) or two (long form).
        List<String> argList = Arrays.asList(args);
        boolean ignoreSingleInstance = argList.contains("-" + OptionStorage.IGNORE_SINGLE_INSTANCE_SHORT)
                || argList.contains("--" + OptionStorage.IGNORE_SINGLE_INSTANCE);
        if (!ignoreSingleInstance) {
            // Installers whose java.io.tmpdir differs use different lock files and do not exclude
            // each other.
            instanceLock = lockSingleInstance(Paths.get(System.getProperty("java.io.tmpdir"), "installer.lock"));
            if (instanceLock == null) {
                System.out.println(Lang.get("installer.already.running"));
                System.exit(ExitCode.CODE_ALREADY_RUNNING);
            }
        }

        AnnotationConfigApplicationContext context =
                new AnnotationConfigApplicationContext(Installer.class.getPackageName());
        // The ignore flag is itself an argument, so passing only that flag still selects the
        // console.
        if (args.length > 0) {
            context.getBean(ConsoleService.class).start(args);
        } else {
            context.getBean(BrowserService.class).start();
        }
        System.exit(ExitCode.CODE_OK);
    }

    /**
     * Returns null when another installer holds the lock file.
     */
    static FileLock lockSingleInstance(Path lockFile) throws IOException {
        // The channel is left open on success because closing it would release the lock.
        FileChannel channel = FileChannel.open(lockFile, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        try {
            FileLock lock = channel.tryLock();
            if (lock == null) {
                channel.close();
            }
            return lock;
        } catch (OverlappingFileLockException e) {
            channel.close();
            return null;
        }
    }
}
