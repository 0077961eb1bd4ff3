/*
 * Opens the installer window and runs it until it closes. The language is applied first so
 * index.html names the right messages script. A full-screen SWT shell with an embedded browser is
 * then built and handed to BrowserFacade, so the page's callbacks exist before webapp/index.html
 * loads. The SWT event loop then runs until the shell is disposed, after which the display is
 * released.
 */
package com.company.product.installer.services.rendering.browser;

import com.company.product.installer.services.config.ConfigurationService;
import com.company.product.services.i18n.Lang;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BrowserService {
    @Autowired
    private ConfigurationService configurationService;

    @Autowired
    private BrowserFacade browserFacade;

    public void start() throws Exception {
        openBrowser();
    }

    private void openBrowser() throws Exception {
        this.browserFacade.applyLanguage(null);

        Display display = new Display();
        Shell shell = new Shell(display, SWT.NONE);

        String productName = this.configurationService.getConfig().getProduct().getName();

        shell.setLayout(new FillLayout());
        shell.setText(Lang.get(configurationService.isUninstalling() ? "main.window.title2" : "main.window.title",
                productName));
        shell.setSize(800, 864);
        // The icon path from the configuration is resolved against the parent of the working
        // directory.
        this.setAppIcon(shell, display, new File("..//" + this.configurationService.getConfig().getProduct().getIcon
                ()));

        shell.setMaximized(true);
        shell.setFullScreen(true);

        Browser browser;
        try {
            browser = new Browser(shell, SWT.NONE);
        } catch (SWTError e) {
            // SWT throws SWTError when no browser engine can be created; it is rethrown as a
            // checked Exception to stop startup.
            throw new Exception("Cannot initialize - a web browser is now available.");
        }
        this.browserFacade.start(shell, browser);

        browser.setMenu(new Menu(browser));

        // The page URL is the working directory's file URI followed by webapp/index.html, the same
        // file applyLanguage rewrites.
        browser.setUrl((new File("")).toURI().toURL() + "webapp/index.html");
        shell.open();
        // let the web application handle the window close request
        shell.addListener(SWT.Close, (e) -> {
            browser.execute("Ext.getCmp(\"mainAppView\").handleClose()");
            // Closing the window is vetoed here; the page decides and exits through its own
            // callbacks, such as closeInstaller.
            e.doit = false;
        });

        // Blocks the calling thread, dispatching SWT events until the shell is disposed.
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }

        display.dispose();
    }

    /**
     * A missing icon file is skipped, and a file that cannot be loaded as an image is only
     * printed, so startup continues.
     */
    private void setAppIcon(Shell shell, Display display, File icon) {
        if (icon.exists()) {
            try {
                shell.setImage(new Image(display, icon.getAbsolutePath()));
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }
}
