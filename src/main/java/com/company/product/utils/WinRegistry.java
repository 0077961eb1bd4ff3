package com.company.product.utils;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registry strings through jna-platform. hkey is a root key handle such as 0x80000002
 * (HKEY_LOCAL_MACHINE); wow64 is OR-ed into the access mask: 0, or 256 (KEY_WOW64_64KEY) for the
 * 64-bit view. A key or value that does not exist reads as null. Win32 failures throw the unchecked
 * Win32Exception; the checked exceptions are declared for the callers that catch them.
 */
public class WinRegistry {

	/**
	 * Static helpers only.
	 */
	private WinRegistry() {
	}

	public static String readString(int hkey, String key, String value, int wow64)
		throws IllegalAccessException, InvocationTargetException {

		WinReg.HKEY root = new WinReg.HKEY(hkey);
		// The existence check comes first, so a missing key or value returns null instead of
		// failing in the read.
		if (!Advapi32Util.registryValueExists(root, key, value, wow64)) {
			return null;
		}
		return Advapi32Util.registryGetStringValue(root, key, value, wow64);
	}

	/**
	 * Only the string values of the key, by name.
	 */
	public static Map<String, String> readStringValues(int hkey, String key, int wow64)
		throws IllegalAccessException, InvocationTargetException {

		WinReg.HKEY root = new WinReg.HKEY(hkey);
		// Null for a missing key; an empty map for a key without string values.
		if (!Advapi32Util.registryKeyExists(root, key, wow64)) {
			return null;
		}

		Map<String, String> values = new HashMap<>();
		for (Map.Entry<String, Object> value : Advapi32Util.registryGetValues(root, key, wow64).entrySet()) {
			// Values that come back as other types, such as DWORD numbers or multi-string arrays,
			// are left out.
			if (value.getValue() instanceof String) {
				values.put(value.getKey(), (String) value.getValue());
			}
		}
		return values;
	}

	public static List<String> readStringSubKeys(int hkey, String key, int wow64)
		throws IllegalAccessException, InvocationTargetException {

		WinReg.HKEY root = new WinReg.HKEY(hkey);
		if (!Advapi32Util.registryKeyExists(root, key, wow64)) {
			return null;
		}
		// Arrays.asList gives a fixed-size list; add and remove throw.
		return Arrays.asList(Advapi32Util.registryGetKeys(root, key, wow64));
	}

	/**
	 * Creates the key and any missing parent keys.
	 */
	public static void createKey(int hkey, String key)
		throws IllegalAccessException, InvocationTargetException {

		// No wow64 flag here, so the key is created in the process's default registry view.
		Advapi32Util.registryCreateKey(new WinReg.HKEY(hkey), key);
	}

	public static void writeStringValue(int hkey, String key, String name, String value, int wow64)
		throws IllegalAccessException, InvocationTargetException {

		// Creates or overwrites the value. The key must already exist; createKey makes it.
		Advapi32Util.registrySetStringValue(new WinReg.HKEY(hkey), key, name, value, wow64);
	}
}
