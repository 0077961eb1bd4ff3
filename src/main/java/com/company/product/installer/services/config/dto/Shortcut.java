/*
 * Describes one shortcut: its display text and description, the executable and the arguments it
 * runs, the folder it goes in, an icon with an index, and flags for elevation, a desktop copy and
 * the uninstaller. It is a mutable bean with a getter and a setter for every field, and toString
 * prints each field on its own line.
 */
package com.company.product.installer.services.config.dto;

public class Shortcut
{
    private String display;
    private String description;
    private String exec;
    private String arguments;
    private String folder;
    /**
     * These flags are primitives, so a flag that is never set reads false rather than null.
     */
    private boolean elevate;
    private boolean desktop;
    private boolean uninstaller;
    private String icon;
    /**
     * Primitive int, so it is 0 when never set; it is stored beside icon exactly as given, with no
     * range check.
     */
    private int iconIndex;

    public boolean isDesktop() {
        return desktop;
    }

    public void setDesktop(boolean desktop) {
        this.desktop = desktop;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getArguments() {
        return arguments;
    }

    public boolean isElevate() {
        return elevate;
    }

    public void setElevate(boolean elevate) {
        this.elevate = elevate;
    }

    public void setArguments(String arguments) {
        this.arguments = arguments;
    }

    public String getDisplay() {
        return display;
    }

    public void setDisplay(String display) {
        this.display = display;
    }

    public String getExec() {
        return exec;
    }

    public void setExec(String exec) {
        this.exec = exec;
    }

    public String getFolder() {
        return folder;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public String getIcon()
    {
        return icon;
    }

    public void setIcon(String icon)
    {
        this.icon = icon;
    }

    public int getIconIndex()
    {
        return iconIndex;
    }

    public void setIconIndex(int iconIndex)
    {
        this.iconIndex = iconIndex;
    }

    public void setUninstaller(boolean uninstaller)
    {
        this.uninstaller = uninstaller;
    }

    public boolean isUninstaller()
    {
        return uninstaller;
    }

    @Override
    public String toString()
    {
        // String fields print as 'null' when unset, while the flags and iconIndex always print a
        // concrete value.
        return "Shortcut{" +
                "\ndisplay='" + display + '\'' +
                ",\n description='" + description + '\'' +
                ",\n exec='" + exec + '\'' +
                ",\n arguments='" + arguments + '\'' +
                ",\n folder='" + folder + '\'' +
                ",\n elevate=" + elevate +
                ",\n desktop=" + desktop +
                ",\n uninstaller=" + uninstaller +
                ",\n icon='" + icon + '\'' +
                ",\n iconIndex=" + iconIndex +
                '}';
    }
}
