/*
 * Exercises WindowsShellStrategy and WindowsServiceStrategy directly, without the Spring context,
 * on any OS. One test matches the os.name property against a list of SupportedOs entries, one has
 * the shell strategy report which of two TCP ports are busy, and one writes service JVM arguments
 * from a JSON file into a wrapper ini. The ini test copies its files from ../director, so it must
 * run in the installer folder.
 */
package com.company.product.installer;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.company.product.installer.services.config.dto.SupportedOs;
import com.company.product.installer.services.service.ServiceManagerServiceException;
import com.company.product.installer.services.shell.call.OsSupportedResponse;
import com.company.product.installer.services.shell.windows.WindowsShellStrategy;
import com.company.product.installer.services.shell.windows.winapi.WindowsServiceStrategy;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The parts of the Windows strategies that run without Windows: OS support, ports and the
 * service JVM setup.
 */
class WindowsPartsTest {

    private static final Logger LOGGER = LoggerFactory.getLogger("Main");

    @TempDir
    Path dir;

    private static SupportedOs os(String name, boolean x32, boolean x64) {
        SupportedOs os = new SupportedOs();
        os.setName(name);
        os.setX32(x32);
        os.setX64(x64);
        return os;
    }

    private static void assertSupport(boolean os, boolean bitness, OsSupportedResponse response) {
        assertEquals(os, response.isOsSupported(), "os");
        assertEquals(bitness, response.isBitnessSupported(), "bitness");
    }

    @Test
    void osSupportFollowsTheListedNameAndBitness() throws Exception {
        // without these variables the system counts as 32-bit
        assumeTrue(System.getenv("PROCESSOR_ARCHITECTURE") == null && System.getenv("PROCESSOR_ARCHITEW6432") == null);
        WindowsShellStrategy shell = new WindowsShellStrategy(
                List.of(os("Desktop 10", false, true), os("Server 2019", true, true)), LOGGER);
        String osName = System.getProperty("os.name");
        try {
            // os.name is global to the JVM, hence the restore in finally.
            System.setProperty("os.name", "Desktop 10");
            // Desktop 10 is listed for 64-bit only, so on a 32-bit system the name is supported
            // but the bitness is not.
            assertSupport(true, false, shell.isOsSupported());
            // Lowercase on purpose: the name must match regardless of case, and Server 2019 allows
            // 32-bit.
            System.setProperty("os.name", "server 2019");
            assertSupport(true, true, shell.isOsSupported());
            // An unlisted name gives false for both, even bitness.
            System.setProperty("os.name", "Desktop 8");
            assertSupport(false, false, shell.isOsSupported());
        } finally {
            System.setProperty("os.name", osName);
        }
    }

    @Test
    void portsInUseAreReported() throws Exception {
        int free;
        // Binding port 0 and closing again yields a port that is most likely free.
        try (ServerSocket socket = new ServerSocket(0)) {
            free = socket.getLocalPort();
        }
        try (ServerSocket busy = new ServerSocket(0)) {
            WindowsShellStrategy shell = new WindowsShellStrategy(List.of(), LOGGER);
            // The busy socket stays open during the call; the result lists only ports in use, so
            // the free one must be absent.
            assertEquals(List.of(busy.getLocalPort()), shell.areTcpIpPortsAvailable(List.of(free, busy.getLocalPort())));
        }
    }

    @Test
    void configureJvmAddsTheServiceJvmArgumentsOnce() throws Exception {
        File ini = dir.resolve("director-service.ini").toFile();
        File json = dir.resolve("jvm.json").toFile();
        // a path with non-ASCII letters keeps its UTF-8 form whatever the platform charset
        FileUtils.writeStringToFile(ini, FileUtils.readFileToString(new File("../director/bin/director-service.ini"),
                StandardCharsets.UTF_8) + "wrapper.logfile=C:/Donn\u00e9es/director.log\n", StandardCharsets.UTF_8);
        // Read back so the prefix check compares with exactly what was written.
        String payloadIni = FileUtils.readFileToString(ini, StandardCharsets.UTF_8);
        FileUtils.copyFile(new File("../director/config/jvm.json"), json);
        WindowsServiceStrategy services = new WindowsServiceStrategy(LOGGER);

        services.configureJvm(ini.getPath(), json.getPath(), "director.jvm.args");
        String configured = FileUtils.readFileToString(ini, StandardCharsets.UTF_8);
        // The first call appends only: the old content stays as a prefix, followed by
        // CRLF-separated vmarg lines numbered from 1.
        assertTrue(configured.startsWith(payloadIni));
        assertTrue(configured.contains("\r\nvmarg.1=-Dfile.encoding=UTF-8\r\nvmarg.2=-Djava.net.preferIPv4Stack=true\r\nvmarg.3=-Xm"),
                configured);
        // The JSON under director.jvm.args gives exactly three arguments here.
        assertFalse(configured.contains("vmarg.4"), configured);

        services.configureJvm(ini.getPath(), json.getPath(), "director.jvm.args");
        // A second call leaves an ini that already holds vmarg lines unchanged.
        assertEquals(configured, FileUtils.readFileToString(ini, StandardCharsets.UTF_8), "an ini with vmargs is kept");
        // A missing key is an error even though the ini would be kept as it is.
        assertThrows(ServiceManagerServiceException.class,
                () -> services.configureJvm(ini.getPath(), json.getPath(), "director.jvm.missing"));
    }
}
