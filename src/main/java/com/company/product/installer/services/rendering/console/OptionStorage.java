/*
 * Holds the long names and the Option definitions that the console installer parses. ALL_COMMANDS
 * becomes a mutually exclusive, required group in ConsoleService, while ALL_OPTIONS are free
 * modifiers. The handlers test for both kinds by the long-name constants here, which
 * CommandLine.hasOption accepts just as it accepts short names. Descriptions are read from Lang
 * once, when the class is initialized.
 */
package com.company.product.installer.services.rendering.console;

import com.company.product.services.i18n.Lang;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;

/**
 * Stores commands and options
 * 
 */
public class OptionStorage {

	/**
	 * Long names are the keys the rest of the code checks with hasOption. Renaming one changes
	 * both the accepted --flag and every check that uses the constant.
	 */
	public static final String HELP = "help";

	public static final String ACCEPT_EULA = "eula-accept";

	public static final String RELEASE_NOTES = "release-notes";

	public static final String IGNORE_PRE_INSTALL_ACTION_FAILURES = "ignore-pre-install-action-failures";
	public static final String IGNORE_SINGLE_INSTANCE = "single-instance-ignore";
	public static final String IGNORE_SINGLE_INSTANCE_SHORT = "sii";

	public static final String INSTALL_FULL = "install-full";
	public static final String INSTALL_MT = "install-mt";
	public static final String INSTALL_TRANSPORTER = "install-transporter";
	public static final String UPDATE = "update";


	/**
	 * Both of these options are declared with hasArg() in ALL_OPTIONS. A value is therefore
	 * required after --master-pass or -b and after --cert or -ct, and the handlers read it with
	 * getOptionValue.
	 */
	public static final String MASTER_PASSWORD_TO_CREATE_KEY = "master-pass";
	public static final String TRANSPORTER_CERTIFICATE = "cert";

	/**
	 * Each create() call returns the built Option and resets the shared static state of
	 * OptionBuilder, so the chains must run one after another, as they do in these static
	 * initializers. The short names h, f, m, t and u appear in the help next to the long names.
	 */
	public static final List<Option> ALL_COMMANDS = CollectionUtils.arl(

			OptionBuilder
			// OptionBuilder keeps its state in static fields,
			// so this chain works by side effects
			.withLongOpt(HELP)
			.withDescription(Lang.get("cmd.help.cmt"))
			.create("h")

			,

			OptionBuilder.withLongOpt(INSTALL_FULL)
			.withDescription(Lang.get("cmd.install.full.cmt"))
			.create("f")

			,

			OptionBuilder.withLongOpt(INSTALL_MT).
			withDescription(Lang.get("cmd.install.mt.cmt"))
			.create("m")

			,

			OptionBuilder.withLongOpt(INSTALL_TRANSPORTER).
			withDescription(Lang.get("cmd.install.transporter.cmt"))
			.create("t")

			,

			OptionBuilder.withLongOpt(UPDATE)
			.withDescription(Lang.get("cmd.update.cmt"))
			.create("u")

	);

	/**
	 * All available options.
	 */
	@SuppressWarnings("static-access")
	public static final List<Option> ALL_OPTIONS = CollectionUtils.arl(

			OptionBuilder.withLongOpt(ACCEPT_EULA)
			.withDescription(Lang.get("cmd.accept.eula"))
			.create("ea")

			,
			OptionBuilder.withLongOpt(RELEASE_NOTES)
			.withDescription(Lang.get("cmd.release-notes"))
			.create("n")

			,

			OptionBuilder.withLongOpt(IGNORE_PRE_INSTALL_ACTION_FAILURES)
			.withDescription(Lang.get("cmd.ignore.pre.install.action.failures"))
			.create("ipiaf")
			
			,

			OptionBuilder.withLongOpt(IGNORE_SINGLE_INSTANCE)
			.withDescription(Lang.get("cmd.ignore.single.instance"))
			.create(IGNORE_SINGLE_INSTANCE_SHORT)
			
			,

			OptionBuilder.withLongOpt(TRANSPORTER_CERTIFICATE)
			.hasArg()
			.withDescription(Lang.get("cmd.accept.transporter.certificate"))
			.create("ct")
			
			,

			OptionBuilder.withLongOpt(MASTER_PASSWORD_TO_CREATE_KEY)
			.hasArg()
			.withDescription(Lang.get("cmd.setup.master.password.cmt"))
			.create("b")

	);

}
