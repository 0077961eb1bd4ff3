package com.company.product.installer.services.shell.windows.winapi;

import com.sun.jna.LastErrorException;
import com.sun.jna.Native;
import com.sun.jna.win32.StdCallLibrary;

/**
 * Missing methods in com.sun.jna.platform.win32.Shell32
 */
public interface Shell32Custom extends StdCallLibrary {

	/**
	 * Loads shell32.dll with the default JNA options, so method names must match the exports
	 * exactly.
	 */
	Shell32Custom INSTANCE = Native.loadLibrary("shell32.dll", Shell32Custom.class);

	/**
	 * Tests whether the current user is a member of the Administrators group.
	 *
	 * @return true if the current user is an administrator, false otherwise.
	 */
	boolean IsUserAnAdmin() throws LastErrorException;

}
