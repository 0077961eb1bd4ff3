/*
 * Checks BrowserFacade's install-type and language answers on installers started per call, and two
 * HTTP clients against a local server that is started before each test on a free port. The
 * server's one handler records each request as "METHOD path body" and replies with whatever the
 * status and answer fields hold at that moment, so a test changes the reply by assigning them
 * between calls. The recorded product is forgotten before and after each test, so install-type
 * results depend only on what the test itself records.
 */
package com.company.product.installer;

import static org.junit.jupiter.api.Assertions.*;

import com.company.product.installer.constants.Constants;
import com.company.product.installer.custom.services.JobRunnerChecker;
import com.company.product.installer.custom.services.NotifyProductChangedInstallment;
import com.company.product.installer.services.player.dto.InstallTarget;
import com.company.product.installer.services.rendering.browser.BrowserFacade;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * What the window's page asks BrowserFacade (install type, language), and the
 * two clients of the installed product's web service against a server started here.
 */
class BrowserAndClientsTest {

    @TempDir
    Path dir;

    private HttpServer server;
    /**
     * volatile because the handler runs on a server thread while the test thread assigns these
     * fields.
     */
    private volatile int status = 200;
    private volatile String answer = "";
    /**
     * Appended under its own lock from handler threads; the tests read it after the client calls
     * have returned.
     */
    private final List<String> requests = new ArrayList<>();

    @BeforeEach
    @AfterEach
    void notInstalled() throws Exception {
        TestInstaller.forgetProduct();
    }

    @BeforeEach
    void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which the tests read back through getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/installer", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (requests) {
                requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + body);
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            // An empty answer sends -1, meaning no body; a length of 0 would instead announce a
            // chunked body.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    private InstallTarget.TYPE installType(boolean uninstall) throws Exception {
        if (uninstall) {
            // A JVM-wide property, cleared in finally even when the facade throws, so no later
            // test sees an uninstall request.
            System.setProperty("installer.doUninstall", "true");
        }
        // Each call starts and closes its own installer, so the facade sees the current property
        // and the recorded product.
        try (TestInstaller installer = new TestInstaller(dir)) {
            return installer.bean(BrowserFacade.class).getInstallType();
        } finally {
            System.clearProperty("installer.doUninstall");
        }
    }

    @Test
    void installTypeFollowsTheHiveAndTheUninstallFlag() throws Exception {
        assertEquals(InstallTarget.TYPE.INSTALL, installType(false));
        assertThrows(FeatureNotSupportedException.class, () -> installType(true), "nothing to uninstall");
        // With nothing recorded, install is chosen and uninstall throws; once a FULL 5.1.0.2000
        // install is recorded, the same calls give UPDATE and UNINSTALL.
        TestInstaller.recordProduct("5.1.0.2000", TestInstaller.FULL, dir.toFile());
        assertEquals(InstallTarget.TYPE.UPDATE, installType(false));
        assertEquals(InstallTarget.TYPE.UNINSTALL, installType(true));
    }

    @Test
    void applyLanguageSetsTheLocaleAndThePageMessages() throws Exception {
        // A relative path, so the page is read from the working directory; finally restores its
        // text and the default locale.
        File index = new File("webapp/index.html");
        String page = FileUtils.readFileToString(index, StandardCharsets.UTF_8);
        Locale locale = Lang.getDefaultLocale();
        try (TestInstaller installer = new TestInstaller(dir)) {
            FileUtils.writeStringToFile(index, page.replace("messages_en_US.js", "messages_de_DE.js"), StandardCharsets.UTF_8);
            // Both the page and the locale are first set to German, so the fallback visibly
            // changes each of them.
            Lang.setDefaultLocale(Locale.GERMANY);

            // an unsupported language falls back to the default
            installer.bean(BrowserFacade.class).applyLanguage(Locale.FRANCE);
            assertEquals(Constants.DEFAULT_LOCALE, Lang.getDefaultLocale());
            // The original text, which names messages_en_US.js, is back, so the page was rewritten
            // to the default language.
            assertEquals(page, FileUtils.readFileToString(index, StandardCharsets.UTF_8));
        } finally {
            FileUtils.writeStringToFile(index, page, StandardCharsets.UTF_8);
            Lang.setDefaultLocale(locale);
        }
    }

    @Test
    void runningJobsClientReadsTheCount() throws Exception {
        JobRunnerChecker checker = new JobRunnerChecker();
        int port = server.getAddress().getPort();
        answer = "{\"running\": 2}";
        assertTrue(checker.areRunningJobs(port));
        answer = "{\"running\": 0}";
        assertFalse(checker.areRunningJobs(port));
        // The GET carries no body, so the recorded line ends with a space.
        assertEquals("GET /installer/running-jobs ", requests.get(0));
        status = 500;
        // A 500 reply must surface as IOException rather than as a count of zero.
        assertThrows(IOException.class, () -> checker.areRunningJobs(port));
    }

    @Test
    void productChangedClientPostsUpdateOrUninstall() throws Exception {
        NotifyProductChangedInstallment notify = new NotifyProductChangedInstallment();
        int port = server.getAddress().getPort();
        assertTrue(notify.run(port, true));
        assertTrue(notify.run(port, false));
        for (int i = 0; i < 2; i++) {
            String request = requests.get(i);
            assertTrue(request.startsWith("POST /installer/product-changed "), request);
            String body = request.substring("POST /installer/product-changed ".length());
            // The body is JSON whose update flag matches the argument: true on the first call and
            // false on the second.
            assertEquals(i == 0, JsonParser.parseString(body).getAsJsonObject().get("update").getAsBoolean());
        }
        status = 404;
        // A failed post is reported as false rather than thrown.
        assertFalse(notify.run(port, true));
    }
}
