/*
 * Binds the createShortcut routine of the native library loaded under the name selfdestruct, using
 * JNA's Unicode Win32 options. The function mapper in customOptions maps each Java method to a
 * stdcall-decorated export, and falls back to the standard Win32 mapping when that export is
 * missing.
 */
package com.company.product.installer.services.shell.windows.winapi;

import com.sun.jna.LastErrorException;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIFunctionMapper;
import com.sun.jna.win32.W32APIOptions;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public interface Goodies32 extends StdCallLibrary {

	public static final Map customOptions = new HashMap() {

		{

			/*
			 Every method must have W/A character set (unicode/ascii) designation,
			 or special options must be set to declare the default character width.
			 */

			putAll(W32APIOptions.UNICODE_OPTIONS);
			put(Library.OPTION_FUNCTION_MAPPER, new W32APIFunctionMapper(true) {
				@Override public String getFunctionName(NativeLibrary library, Method method) {

					String name = method.getName();

					try {

						// For createShortcut, which has seven parameters, this looks up
						// _createShortcutW@28: the byte count is four per parameter, and a name
						// that already ends in W or A gets no extra suffix.
						name =
							library.getFunction("_" + name + (name.endsWith("W") || name.endsWith("A") ? "" : "W")
								+ "@" + method.getParameterTypes().length * 4, 1).getName();
						return name;
					} catch (UnsatisfiedLinkError e) {
						return super.getFunctionName(library, method);
					}


				}
			});

		}


	};
	public static final Goodies32 INSTANCE = (Goodies32)Native.loadLibrary("selfdestruct", Goodies32.class, customOptions);
	public int createShortcut(String shortcutName, String pathToProgramFolder, int showWindow,
							  String workingDirectory, String targetPath, String description,
							  String icon)

		throws LastErrorException;

}
