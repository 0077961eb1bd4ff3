/*
 * Copies a Shortcut's display name, target, arguments, folder, description, icon and elevation and
 * uninstaller flags into fields at construction, and adds the folder the shortcut file goes into
 * plus the install folder; with no setters, each instance keeps the values it was built with.
 */
package com.company.product.installer.services.shell.model;

import com.company.product.installer.services.config.dto.Shortcut;

import java.io.File;

/**
 * This class is the extended version of {@link Shortcut} with the two extended file definitions (containing folder and install folder).
 */
public class ShortcutDefinition {

	private File shortcutFileFolder;
	private File installFolder;

	private String icon;
	private int iconIndex;

	private String display;
	private String description;
	private String exec;
	private String arguments;
	private String folder;

	private boolean elevate;

	private final boolean uninstaller;

	/**
	 * All Shortcut values are read here at once, so later changes to sc do not reach this
	 * definition, and a null sc throws NullPointerException before any field is set.
	 */
	public ShortcutDefinition(File shortcutFileFolder, File installFolder, Shortcut sc) {
		this.installFolder = installFolder;
		this.shortcutFileFolder = shortcutFileFolder;
		this.display = sc.getDisplay();
		this.exec = sc.getExec();
		this.arguments = sc.getArguments();
		this.folder = sc.getFolder();
		this.description = sc.getDescription();
		this.elevate = sc.isElevate();
		this.uninstaller = sc.isUninstaller();
		this.icon = sc.getIcon();
		this.iconIndex = sc.getIconIndex();
	}

	public String getDescription() {
		return description;
	}

	public File getShortcutFileFolder() {
		return shortcutFileFolder;
	}

	public File getInstallFolder() {
		return installFolder;
	}

	public String getDisplay() {
		return display;
	}

	public String getExec() {
		return exec;
	}

	public String getArguments() {
		return arguments;
	}

	public String getFolder() {
		return folder;
	}

	public boolean isElevate() {
		return elevate;
	}

	public String getIcon() {
		return icon;
	}

	public int getIconIndex() {
		return iconIndex;
	}

	public boolean isUninstaller() {
		return uninstaller;
	}
}
