/*
 * Turns a configuration RegistryEntry into a registry value description through the static
 * factory, the only way to get an instance since the constructor is private; root, type, path, key
 * and value are copied once and only read afterwards.
 */
package com.company.product.installer.services.shell.model;

import com.company.product.installer.services.config.dto.RegistryEntry;

public class RegistryKeyDefinition {

	public enum REGISTRY_ROOT {
		HKLM
	};

	public enum REGISTRY_KEY_TYPE {
		DWORD,
		QWORD,
		STRING
	}

	private REGISTRY_ROOT root;
	private REGISTRY_KEY_TYPE type;
	private String path;
	private String key;
	private String value;

	public static RegistryKeyDefinition create(RegistryEntry entry) {
		RegistryKeyDefinition rkd = new RegistryKeyDefinition();

		rkd.path = entry.getPath();
		rkd.key = entry.getKey();
		rkd.value = entry.getValue();
		// valueOf matches by constant name, so an entry root other than HKLM, or a type other than
		// DWORD, QWORD or STRING, throws IllegalArgumentException and no definition is returned.
		rkd.root = REGISTRY_ROOT.valueOf(entry.getRoot().name());
		rkd.type = REGISTRY_KEY_TYPE.valueOf(entry.getType().name());

		return rkd;
	}

	private RegistryKeyDefinition() {
		super();
	}

	public REGISTRY_KEY_TYPE getType() {
		return type;
	}

	public REGISTRY_ROOT getRoot() {
		return root;
	}

	public String getPath() {
		return path;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}
