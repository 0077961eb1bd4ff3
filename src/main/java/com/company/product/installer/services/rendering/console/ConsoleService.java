/*
 * Runs the console installer. It builds the command-line options from OptionStorage, parses the
 * arguments, and passes the parsed line to a fixed chain of handlers that fill in the install
 * script and then run an install or an update. A handler returns null to pass control to the next
 * one, or an exit code that ends the chain. The chosen code is printed and becomes the JVM exit
 * status. Any exception along the way ends the process with CODE_GENERIC_ERROR.
 */
package com.company.product.installer.services.rendering.console;

import com.company.product.installer.services.config.ConfigurationService;
import com.company.product.installer.services.config.dto.InstallScript;
import com.company.product.installer.services.hive.InstallHiveServiceException;
import com.company.product.installer.services.rendering.console.handlers.RunInstallOptionHandler;
import com.company.product.installer.services.rendering.console.handlers.RunUpdateOptionHandler;
import com.company.product.installer.services.rendering.console.handlers.SetMasterPasswordOptionHandler;
import com.company.product.installer.services.rendering.console.handlers.SetTransporterCertificateOptionHandler;
import com.company.product.installer.services.shell.ShellService;
import com.company.product.installer.services.shell.ShellServiceException;
import com.company.product.installer.services.task.TaskServiceException;
import com.company.product.services.i18n.Lang;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ConsoleService {

	@Autowired
    private Logger logger;
    
    @Autowired
    private RunInstallOptionHandler runInstallOptionHandler;

    @Autowired
    private RunUpdateOptionHandler runUpdateOptionHandler;
    
    @Autowired
    private SetTransporterCertificateOptionHandler setTransporterCertificateOptionHandler;
    
    @Autowired
    private SetMasterPasswordOptionHandler setMasterPasswordOptionHandler;
    
    @Autowired
    private ConfigurationService configurationService;
    
    @Autowired
    private ShellService shellService;

    /**
     * This method never returns normally, because both the success path and the catch block end in
     * System.exit. Code placed after a call to start() does not run.
     */
    public void start(String[] args) throws ParseException {

        Options options = constructOptions();

        try {
            CommandLineParser parser = new DefaultParser();
            // Parsing throws a ParseException when no command from the required group is given, or
            // when two commands are combined, for example -h -f. That exception is caught below
            // and reported as CODE_GENERIC_ERROR.
            CommandLine line = parser.parse(options, args);

            // handle commands
            int code = handle(line, options);
            System.out.println("Exit code: " + code);
            System.exit(code);

        } catch (Exception e) {
            // This catch covers parse errors and any exception thrown by the admin check, the
            // config lookup or the handlers. The stack trace goes to standard error and the
            // process exits with 9.
            e.printStackTrace();
            System.out.println("Exit code: " + ExitCode.CODE_GENERIC_ERROR);
            System.exit(ExitCode.CODE_GENERIC_ERROR);
        }
    }

    /**
     * All commands go into one required OptionGroup, so exactly one of help, install-full,
     * install-mt, install-transporter or update must appear. The modifiers in ALL_OPTIONS are
     * added as ordinary optional options, and each handler checks only the ones it needs.
     */
    private Options constructOptions() {
        // create Options object
        Options options = new Options();

        // create the option group for commands
        OptionGroup group = new OptionGroup();
        group.setRequired(true);
        // add command options
        for (final Option command : OptionStorage.ALL_COMMANDS) {
            group.addOption(command);
        }
        // commands are required
        options.addOptionGroup(group);

        // add all (optional) options by default, but only validate command-specific
        // mandatory options for each command
        for (final Option option : OptionStorage.ALL_OPTIONS) {
            options.addOption(option);
        }

        return options;
    }

    /**
     * Decides the exit code. Help ends processing at once, and a master password without
     * install-transporter is refused with CODE_BAD_COMMAND. Otherwise admin rights are required
     * before the config is loaded and handed through the handlers in a fixed order.
     */
    private int handle(CommandLine line, Options options) throws ShellServiceException, InstallHiveServiceException, InterruptedException, TaskServiceException {
        int count = line.getOptions().length;
        if(count == 0 || line.hasOption(OptionStorage.HELP)) {
            printHelp(options);
            return ExitCode.CODE_OK;


        /* the master password is only accepted together with the transporter installation */
        } else if (!line.hasOption(OptionStorage.INSTALL_TRANSPORTER) && line.hasOption(OptionStorage.MASTER_PASSWORD_TO_CREATE_KEY)){
            return ExitCode.CODE_BAD_COMMAND;
        } else {
        	
        	// The admin check comes before the config is loaded and before any handler is called,
        	// so a run without admin rights exits with 2 and no handler runs.
        	if(!shellService.hasAdminPermissions()) {
        		System.err.println(Lang.get("services.console.no.admin"));
        		return ExitCode.CODE_NO_ADMIN_PERMISSION;
        	}
        	
            // The same InstallScript instance is passed to every handler. The certificate and
            // master-password values stored by the first two handlers are therefore what the
            // install or update handler later runs with.
            InstallScript installScript = configurationService.getConfig();
            Integer result = null;
            
            // Order matters here. The two setting handlers return null when their option is absent
            // or valid, and a code only when it is present but invalid. They must run before the
            // install and update handlers that consume the script.
            result = setTransporterCertificateOptionHandler.handle(installScript, line);
            if (result != null) {
                return result;
            }

            result = setMasterPasswordOptionHandler.handle(installScript, line);
            if (result != null) {
                return result;
            }
            
            result = runInstallOptionHandler.handle(installScript, line);
            if (result != null) {
                return result;
            }

            result = runUpdateOptionHandler.handle(installScript, line);
            if (result != null) {
                return result;
            }
        }

        // Reached only when every handler returned null.
        return ExitCode.CODE_BAD_COMMAND;
    }

    private void printHelp(Options options) {
        HelpFormatter formatter = new HelpFormatter();
        // "installer" is the command name shown in the usage line. The help lists the commands and
        // options, followed by a closing line from Lang.
        formatter.printHelp("installer", options);
        System.out.println();
        System.out.println(Lang.get("help.last.line"));
    }
}
