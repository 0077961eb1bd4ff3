/*
 * Install action pairing a target directory with one of two permission levels, RESTRICTED or
 * NORMAL. Its setters chain, and toString appends the base type text.
 */
package com.company.product.installer.services.config.dto.actions;

public class SetFolderPermissionsInstallAction extends InstallAction
{
    public static final String TO_DIR = "toDir";
    /**
     * The constant LEVEL and the nested enum LEVEL share a name. Java keeps fields and types in
     * separate namespaces, so both compile, and the field type below refers to the enum.
     */
    public static final String LEVEL = "level";

    public enum LEVEL {RESTRICTED, NORMAL}

    private LEVEL level;
    private String toDir;

    public LEVEL getLevel()
    {
        return level;
    }

    public SetFolderPermissionsInstallAction setLevel(LEVEL level)
    {
        this.level = level;
        return this;
    }

    public SetFolderPermissionsInstallAction setToDir(String toDir)
    {
        this.toDir = toDir;
        return this;
    }

    public String getToDir()
    {
        return toDir;
    }

    @Override
    public String toString()
    {
        return "SetFolderPermissionsInstallAction{" +
                "\nlevel=" + level +
                ",\n toDir='" + toDir + '\'' +
                "} " + super.toString();
    }
}
