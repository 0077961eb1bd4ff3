/*
 * Connects the installer's web page, shown in an SWT browser, to the Java services by registering
 * named callbacks that the page's JavaScript can call. start must be called with the shell and
 * browser before the page runs any script, because it stores them and then registers every
 * callback. Each callback turns its JavaScript arguments into Java values (numbers arrive as
 * doubles, text is read with toString) and passes them to the configuration, hive, task, shell or
 * environment services. It returns a string, boolean, number or Gson JSON to the page. Several
 * callbacks catch errors, print them and return null or false instead of throwing. The install
 * type comes from whether product metadata exists in the hive. The chosen locale is written into
 * webapp/index.html so the page loads the matching messages script.
 */
package com.company.product.installer.services.rendering.browser;

import com.company.product.installer.constants.Constants;
import com.company.product.installer.custom.services.JobRunnerChecker;
import com.company.product.installer.custom.services.NotifyProductChangedInstallment;
import com.company.product.installer.services.config.ConfigurationService;
import com.company.product.installer.services.config.EnvironmentService;
import com.company.product.installer.services.config.EnvironmentServiceException;
import com.company.product.installer.services.config.LocalInstallationInfoService;
import com.company.product.installer.services.config.dto.InstallScript;
import com.company.product.installer.services.defaults.WindowsDefaults;
import com.company.product.installer.services.hive.InstallHiveService;
import com.company.product.installer.services.hive.InstallHiveServiceException;
import com.company.product.installer.services.hive.ProductMetadata;
import com.company.product.installer.services.player.dto.InstallTarget;
import com.company.product.installer.services.shell.ShellService;
import com.company.product.installer.services.shell.ShellServiceException;
import com.company.product.installer.services.task.TaskService;
import com.company.product.installer.services.task.TaskStatus;
import com.company.product.installer.services.tasks.installation.InstallationTask;
import com.company.product.installer.services.tasks.installation.InstallationTaskParameters;
import com.company.product.installer.services.tasks.installation.InstallationTaskStatus;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.settings.VersionComparator;
import com.company.product.utils.OsUtils;
import com.company.product.utils.Utils;
import com.google.gson.Gson;

import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.slf4j.Logger;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BrowserFacade {
    @Autowired
    private ConfigurationService configurationService;

    @Autowired
    private WindowsDefaults defaults;

    @Autowired
    private TaskService taskService;

    @Autowired
    private InstallHiveService installHiveService;

    @Autowired
    private ShellService shellService;

    @Autowired
    private JobRunnerChecker jobRunnerChecker;

    @Autowired
    private NotifyProductChangedInstallment notifyProductChangedInstallment;

    @Autowired
    private BeanFactory beanFactory;

    @Autowired
    private LocalInstallationInfoService localInstallationInfoService;

    @Autowired
    private EnvironmentService environmentService;

    @Autowired
    private Logger logger;

    /**
     * Set by start and used by the window-size, position, picker and dialog helpers; it is null
     * until start runs.
     */
    protected Shell shell;

    private Browser browser;

    /**
     * The browser must be stored before createFunctions, because every BrowserFunction is bound to
     * this.browser when it is constructed.
     */
    public void start(Shell shell, Browser browser) {
        this.shell = shell;
        this.browser = browser;

        createFunctions();
    }

    private void createFunctions() {
        // One Gson instance is captured by all the anonymous callbacks below. It serialises
        // metadata and task status and parses the install target.
        Gson gson = new Gson();

        new BrowserFunction(this.browser, "getInstallType") {
            public Object function(Object[] arguments) {
                // Sends the enum constant's name, for example UPDATE. Any exception from
                // getInstallType, such as uninstalling when nothing is installed, reaches the page
                // call.
                return getInstallType().toString();
            }
        };
        new BrowserFunction(this.browser, "compareVersions") {
            public Object function(Object[] arguments) {
                // Expects two version strings; the arguments are not checked, so fewer than two
                // makes the array access throw.
                return VersionComparator.compare(arguments[0].toString(), arguments[1].toString());
            }
        };
        new BrowserFunction(this.browser, "getInstalledProductMetadata") {
            public Object function(Object[] arguments) {
                try {
                    // If the hive lookup throws, the exception is printed and the page gets null
                    // instead of metadata JSON.
                    ProductMetadata md = installHiveService.exists(arguments[0].toString());
                    return gson.toJson(md);
                } catch (InstallHiveServiceException e) {
                    e.printStackTrace();
                }
                return null;
            }
        };
        new BrowserFunction(this.browser, "closeInstaller") {
            public Object function(Object[] arguments) {
                return closeInstaller(arguments);
            }
        };
        new BrowserFunction(this.browser, "closeAndKillInstaller") {
            public Object function(Object[] arguments) {
                return closeAndKillInstaller(arguments);
            }
        };
        new BrowserFunction(this.browser, "getLicenseText") {
            public Object function(Object[] arguments) {
                return getLicenseText();
            }
        };
        new BrowserFunction(this.browser, "setWindowHeight") {
            public Object function(Object[] arguments) {
                // Width is fixed at 800, the same width BrowserService gives the shell. The height
                // arrives as a JavaScript number and is truncated, so 612.7 becomes 612.
                setWindowSize(800, Double.valueOf(arguments[0].toString()).intValue());
                return null;
            }
        };
        new BrowserFunction(this.browser, "setMinimizeScreen") {
            public Object function(Object[] arguments) {
                setMinimizeScreen();
                return null;
            }
        };
        new BrowserFunction(this.browser, "setFullScreen") {
            public Object function(Object[] arguments) {
                setFullScreen();
                return null;
            }
        };
        new BrowserFunction(this.browser, "setWindowPos") {
            public Object function(Object[] arguments) {
                // Arguments are, in order, originX, originY, currentX and currentY, each truncated
                // from a double to an int.
                setWindowPos(Double.valueOf(arguments[0].toString()).intValue(), Double.valueOf(arguments[1]
                        .toString()).intValue(), Double.valueOf(arguments[2].toString()).intValue(),
                        Double.valueOf(arguments[3].toString()).intValue());
                return null;
            }
        };
        new BrowserFunction(this.browser, "openFolderPicker") {
            public Object function(Object[] arguments) {
                // The flag is optional: with no arguments it is false, and only text that
                // Boolean.parseBoolean accepts as "true" (any case) turns it on.
                return openFolderPicker(arguments != null && arguments.length > 0 && Boolean
                        .parseBoolean(arguments[0].toString()));
            }
        };
        new BrowserFunction(this.browser, "openFilePicker") {
            public Object function(Object[] arguments) {
                return openFilePicker(arguments != null && arguments.length > 0 && Boolean
                        .parseBoolean(arguments[0].toString()));
            }
        };
        new BrowserFunction(this.browser, "getConfiguration") {
            public Object function(Object[] arguments) {
                return getConfiguration();
            }
        };
        new BrowserFunction(this.browser, "getEnvironmentInfo") {
            public Object function(Object[] arguments) {
                try {
                    return getEnvironmentInfo();
                } catch (EnvironmentServiceException e) {
                    e.printStackTrace();
                    return null;
                }
            }
        };
        new BrowserFunction(this.browser, "getDefault") {
            public Object function(Object[] arguments) {
                try {
                    // The argument must name a DEFAULT_OPTIONS constant. An unknown name makes
                    // valueOf throw IllegalArgumentException, which this catch does not handle.
                    return defaults.getValue(Constants.DEFAULT_OPTIONS.valueOf(arguments[0].toString()));
                } catch (ShellServiceException e) {
                    e.printStackTrace();
                }
                return null;
            }
        };
        new BrowserFunction(this.browser, "runInstallTask") {
            public Object function(Object[] arguments) {
                try {
                    // The first argument is InstallTarget JSON and the second is install script
                    // text. The task runs under a fixed id that closeAndKillInstaller later uses
                    // to look up its status. Any failure is printed, and the page gets null either
                    // way.
                    InstallTarget installTarget = gson.fromJson(arguments[0].toString(), InstallTarget.class);
                    InstallScript installScript = configurationService.parseConfigFromString(arguments[1].toString());
                    taskService.runTask("8A8380815133EA92015133EA927B0000", beanFactory.getBean
                            (InstallationTask.class), new InstallationTaskParameters(installTarget, installScript));
                } catch (Throwable t) {
                    t.printStackTrace();
                }

                return null;
            }
        };
        new BrowserFunction(this.browser, "getTaskStatus") {
            public Object function(Object[] arguments) {
                String uuid = arguments[0].toString();
                // The page polls with a task id; the status object is returned as JSON.
                return gson.toJson(taskService.getTaskStatus(uuid));
            }
        };
        new BrowserFunction(this.browser, "sendStopSignal") {
            public Object function(Object[] arguments) {
                taskService.sendStopSignal();
                return null;
            }
        };
        new BrowserFunction(this.browser, "areRunningLocalJobs") {
            public Object function(Object[] arguments) {
                try {
                    ProductMetadata metadata = getProductMetadata();
                    // Without metadata nothing is installed yet, so no local jobs can be running.
                    if (metadata == null || ProductMetadata.EMPTY.equals(metadata)) { // first installation
                        return false;
                    }
                    // The director port is read from the installed product's folder; a missing
                    // port means no jobs are checked and the answer is false.
                    Integer directorPort = localInstallationInfoService.getDirectorPort(metadata.getFolder());
                    return directorPort != null && jobRunnerChecker.areRunningJobs(directorPort);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                return false;
            }
        };
        new BrowserFunction(this.browser, "notifyUninstall") {
            public Object function(Object[] arguments) {
                // false selects the uninstall notice, and notifyUpdate below passes true.
                return notifyProductChangeInstallment(false);
            }
        };
        new BrowserFunction(this.browser, "notifyUpdate") {
            public Object function(Object[] arguments) {
                return notifyProductChangeInstallment(true);
            }
        };
        new BrowserFunction(this.browser, "setDefaultLocale") {
            public Object function(Object[] arguments) {
                try {
                    // Expects language_country such as "de_DE", giving Locale("de", "DE"). Text
                    // without an underscore makes result[1] throw, which is caught, so the page
                    // gets false.
                    String[] result = arguments[0].toString().split("_");
                    Locale locale = new Locale(result[0], result[1]);
                    applyLanguage(locale);
                    // Reloads the page so it picks up the messages script that applyLanguage just
                    // wrote into index.html.
                    browser.refresh();
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
        };
        new BrowserFunction(this.browser, "getLocale") {
            public Object function(Object[] arguments) {
                Locale locale = Lang.getDefaultLocale();
                // Uses the same language_country form that setDefaultLocale accepts.
                return locale.getLanguage() + "_" + locale.getCountry();
            }
        };
        new BrowserFunction(this.browser, "logJsError") {
            public Object function(Object[] arguments) {
                // The cast needs a JavaScript string; any other argument type throws
                // ClassCastException before logging.
                String msg = (String) arguments[0];
                logger.error(msg);
                return true;
            }
        };
        new BrowserFunction(this.browser, "logJsWarning") {
            public Object function(Object[] arguments) {
                String msg = (String) arguments[0];
                logger.warn(msg);
                return true;
            }
        };
        new BrowserFunction(this.browser, "logJsInfo") {
            public Object function(Object[] arguments) {
                String msg = (String) arguments[0];
                logger.info(msg);
                return true;
            }
        };
        new BrowserFunction(this.browser, "areTcpIpPortsAvailable") {
            public Object function(Object[] arguments) {
                // The page passes a JavaScript array, which arrives as Object[]. Each element is
                // converted through its text form, and this conversion runs outside the try below.
                Object[] portsToCheck = (Object[]) arguments[0];
                List<Integer> ports = new ArrayList<Integer>(portsToCheck.length);
                for (Object portToCheck : portsToCheck) {
                    ports.add(Integer.valueOf(portToCheck.toString()));
                }

                try {
                    return gson.toJson(shellService.areTcpIpPortsAvailable(ports));
                } catch (Throwable t) {
                    t.printStackTrace();
                    // If the port check fails, the page gets a plain error description instead of
                    // JSON, so it must tell the two kinds of result apart.
                    return Utils.getDescription(t);
                }
            }
        };
        new BrowserFunction(this.browser, "openBrowser") {
            public Object function(Object[] arguments) {
                try {
                    String path = arguments[0].toString();
                    // Any text starting with "http" (https included) is used as a URI, and
                    // anything else is treated as a local file path and turned into a file URI.
                    // The page gets true even if opening fails.
                    URI url = path.startsWith("http") ? URI.create(path) : new File(path).toURI();
                    OsUtils.openBrowserWindow(url);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                return true;
            }
        };
        new BrowserFunction(this.browser, "openInstallationLogFile") {
            public Object function(Object[] arguments) {
                // A fixed log location is opened with the desktop's default handler; failures are
                // printed and true is still returned.
                String path = "c:/install.log";
                try {
                    Desktop.getDesktop().open(new File(path));
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                return true;
            }
        };
        new BrowserFunction(this.browser, "isTransporterIncludedKey") {
            public Object function(Object[] arguments) {
                return isTransporterIncludedKey();
            }
        };
    }

    /**
     * Uses the same metadata and director-port lookup as areRunningLocalJobs. It returns false on
     * a first installation, when no port is recorded, or on any error.
     */
    private boolean notifyProductChangeInstallment(boolean update) {
        try {
            ProductMetadata metadata = getProductMetadata();
            if (metadata == null || ProductMetadata.EMPTY.equals(metadata)) { // first installation
                return false;
            }
            Integer directorPort = localInstallationInfoService.getDirectorPort(metadata.getFolder());
            return directorPort != null && notifyProductChangedInstallment.run(directorPort, update);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Maximised and full-screen states are cleared first so the new size takes effect. The shell
     * is then centred on the screen size reported by AWT: a 1920x1080 screen with an 800x600 shell
     * gives location (560, 240).
     */
    private void setWindowSize(Integer width, Integer height) {
        this.shell.setMaximized(false);
        this.shell.setFullScreen(false);
        this.shell.setSize(width, height);

        Dimension dimension = Toolkit.getDefaultToolkit().getScreenSize();
        this.shell.setLocation((dimension.width - this.shell.getSize().x) / 2, (dimension.height - this.shell.getSize()
                .y) / 2);
    }

    private void setMinimizeScreen() {
        shell.setMinimized(true);
    }

    private void setFullScreen() {
        this.shell.setMaximized(true);
        this.shell.setFullScreen(true);
    }

    /**
     * map converts (currentX, currentY) from shell coordinates to display coordinates. Subtracting
     * the origin places the shell so that its point (originX, originY) sits on that display point.
     * For example, origin (100, 20) with a mapped point of (600, 400) puts the shell at (500,
     * 380).
     */
    private void setWindowPos(Integer originX, Integer originY, Integer currentX, Integer currentY) {
        Point p = this.shell.getDisplay().map(this.shell, null, currentX, currentY);

        this.shell.setLocation(p.x - originX, p.y - originY);
    }

    private Object getConfiguration() {
        return configurationService.getConfigAsString();
    }

    private Object getEnvironmentInfo() throws EnvironmentServiceException {
        return environmentService.getEnvironmentInfo(getInstallType());
    }

    /**
     * If the default target path cannot be read, the filter path stays null. When the flag is set,
     * the product name is appended with a backslash: "D:\Apps" becomes "D:\Apps\Name", and "D:\"
     * becomes "D:\Name". A cancelled dialog returns null unchanged.
     */
    private Object openFolderPicker(boolean addTargetFolderPath) {
        DirectoryDialog dialog = new DirectoryDialog(this.shell, SWT.APPLICATION_MODAL);
        String defaultPath = null;
        try {
            defaultPath = defaults.getValue(Constants.DEFAULT_OPTIONS.TARGET_PATH);
        } catch (ShellServiceException e) {
            e.printStackTrace();
        }
        dialog.setFilterPath(defaultPath);

        String path = dialog.open();
        return (path != null) && addTargetFolderPath ?
                path + (path.endsWith("\\") ? "" : "\\") + configurationService.getConfig().getProduct().getName() :
                path;
    }

    private Object openFilePicker(boolean addTargetFilePath) {
        FileDialog dialog = new FileDialog(this.shell, SWT.APPLICATION_MODAL);

        String defaultPath = null;
        try {
            defaultPath = defaults.getValue(Constants.DEFAULT_OPTIONS.TARGET_PATH);
        } catch (ShellServiceException e) {
            e.printStackTrace();
        }
        dialog.setFilterPath(defaultPath);

        // Only .pem files are offered. The flag appends the product name to the chosen path in the
        // same way as openFolderPicker.
        dialog.setFilterExtensions(new String[] { "*.pem" });

        String path = dialog.open();
        return (path != null) && addTargetFilePath ?
                path + (path.endsWith("\\") ? "" : "\\") + configurationService.getConfig().getProduct().getName() :
                path;
    }

    /**
     * Sends the stop signal, then reads the target directory from the install task that
     * runInstallTask started under the same fixed id. The cast requires that status to be an
     * InstallationTaskStatus. selfdestruct runs only when a target directory is known.
     */
    private Object closeAndKillInstaller(Object[] arguments) {
        taskService.sendStopSignal();

        TaskStatus taskStatus = taskService.getTaskStatus("8A8380815133EA92015133EA927B0000");
        String path = ((InstallationTaskStatus) taskStatus).getTargetDir();
        if (path != null) {
            shellService.selfdestruct(path);
        }

        return null;
    }

    /**
     * The stop signal goes out before System.exit ends the JVM, so the return below is never
     * reached.
     */
    private Object closeInstaller(Object[] arguments) {
        taskService.sendStopSignal();

        System.exit(0);
        return null;
    }

    /**
     * The resource name comes from the current locale, for example license/license_en_US.txt. Only
     * CRLF line breaks are turned into HTML breaks. A missing resource or any read error gives the
     * fixed fallback message.
     */
    private Object getLicenseText() {
        try {
            Locale locale = Lang.getDefaultLocale();
            String localeStr = locale.getLanguage() + "_" + locale.getCountry();
            String name = "license/license_" + localeStr + ".txt";

            InputStream stream = Thread.currentThread().getContextClassLoader().getResourceAsStream(name);
            byte[] bytes = Utils.readFile(stream);

            return (new String(bytes, StandardCharsets.UTF_8)).replaceAll("\r\n", "<br />");
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return "Cannot read the license file.";
    }

    /**
     * Uninstalling with metadata gives UNINSTALL, and uninstalling without it throws
     * FeatureNotSupportedException. Otherwise existing metadata gives UPDATE and none gives
     * INSTALL. A failed hive lookup counts as no metadata.
     */
    public InstallTarget.TYPE getInstallType() {
        InstallScript config = configurationService.getConfig();
        boolean uninstallGoal = configurationService.isUninstalling();
        String productUuid = config.getProduct().getUuid();

        ProductMetadata metadata = null;
        try {
            metadata = installHiveService.exists(productUuid);
        } catch (InstallHiveServiceException e) {
            e.printStackTrace();
        }
        boolean hasValidMetadata = (metadata != null) && !ProductMetadata.EMPTY.equals(metadata);

        InstallTarget.TYPE result;
        if (uninstallGoal) {
            if (!hasValidMetadata) {
                throw new FeatureNotSupportedException(
                        "uninstall was called but the product install metadata is empty (not installed)");
            }
            result = InstallTarget.TYPE.UNINSTALL;
        } else {
            result = hasValidMetadata ? InstallTarget.TYPE.UPDATE : InstallTarget.TYPE.INSTALL;
        }

        return result;
    }

    /**
     * With a null locale, the locale saved in the installed product's metadata is used.
     * useLangSelector is fixed to false, so the fallback is always Constants.DEFAULT_LOCALE rather
     * than the system locale.
     */
    public void applyLanguage(@N Locale locale) {
        boolean useLangSelector = false;

        // 1. Apply desired language
        if (locale == null) {
            ProductMetadata metadata = getProductMetadata();

            Locale savedLocale = metadata.getLocale();
            locale = (savedLocale != null) ? savedLocale : (useLangSelector ? Locale.getDefault() :
                    Constants.DEFAULT_LOCALE);
        }

        String localeStr = locale.getLanguage() + "_" + locale.getCountry();
        // Any locale not in SUPPORTED_LANGUAGES falls back to the default; for example "fr_CA" is
        // replaced unless that exact pair is listed.
        if (!Constants.SUPPORTED_LANGUAGES.contains(localeStr)) {
            locale = Constants.DEFAULT_LOCALE;
        }
        Lang.setDefaultLocale(locale);
        // Recomputed because the check above may have replaced the locale.
        localeStr = locale.getLanguage() + "_" + locale.getCountry();

        try {
            // 2. Rename messages_xx_yy.js in index.html (to load the correct property file)
            File indexFile = new File("webapp/index.html");
            String contents = FileUtils.readFileToString(indexFile, StandardCharsets.UTF_8);
            // Every messages_<non-space>.js reference is rewritten, for example messages_en_US.js
            // becoming messages_de_DE.js. The file path is relative to the working directory, the
            // same base BrowserService uses to load the page. The rewrite only takes effect on the
            // next load or refresh.
            contents = contents.replaceAll("messages_\\S+\\.js", "messages_" + localeStr + ".js");

            FileUtils.writeByteArrayToFile(indexFile, contents.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean isTransporterIncludedKey() {
        InstallScript config = configurationService.getConfig();

        ProductMetadata installedProduct = null;
        try {
            installedProduct = installHiveService.exists(config.getProduct().getUuid());
        } catch (InstallHiveServiceException e) {
            e.printStackTrace();
        }
        // The transporter check is made against the folder recorded for the installed product.
        return configurationService.isTransporterIncludedKey(installedProduct.getFolder());
    }

    /**
     * Returns null when the hive lookup throws. Callers treat both null and ProductMetadata.EMPTY
     * as a first installation.
     */
    private ProductMetadata getProductMetadata() {
        String productUuid = configurationService.getConfig().getProduct().getUuid();
        ProductMetadata metadata = null;
        try {
            metadata = installHiveService.exists(productUuid);
        } catch (InstallHiveServiceException e) {
            e.printStackTrace();
        }
        return metadata;
    }
}
