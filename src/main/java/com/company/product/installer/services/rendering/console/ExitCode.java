/*
 * Defines the numeric process exit statuses that the console installer passes to System.exit, from
 * 0 for success up to 17. Most handler checks map to a code of their own. Code 9 also covers
 * unexpected exceptions and an installation task that ends in any state other than SUCCEEDED.
 */
package com.company.product.installer.services.rendering.console;

/**
 * Exit codes of the console installer.
 */
public class ExitCode {

	/**
	 * Only this value signals success. start() exits with whatever value handle() returns.
	 */
	public final static int CODE_OK = 0;
	public final static int CODE_BAD_COMMAND = 1;
	public final static int CODE_NO_ADMIN_PERMISSION = 2;
	public final static int CODE_WRONG_OS = 3;
	public final static int CODE_NO_PRODUCT = 4;
	public final static int CODE_GREATER_VERSION = 5;
	public final static int CODE_SAME_VERSION = 6;
	public final static int CODE_UPDATE_NOT_ALLOWED = 7;
	public final static int CODE_BUILD_UPDATE_NOT_ALLOWED = 8;
	public final static int CODE_GENERIC_ERROR = 9;
	public final static int CODE_ALREADY_INSTALLED = 10;
	public final static int CODE_NO_EULA_OPTION = 11;
	public final static int CODE_MAINTENANCE_HAS_ENDED = 12;
	public final static int CODE_ALREADY_RUNNING = 13;
	public final static int CODE_OLDER_VERSION = 14;
	public final static int CODE_NO_RELEASE_NOTES_OPTION = 15;
	public final static int CODE_TRANSPORTER_CERTIFICATE_INVALID = 16;
	public final static int CODE_MASTER_PASSWORD_INVALID = 17;

}
