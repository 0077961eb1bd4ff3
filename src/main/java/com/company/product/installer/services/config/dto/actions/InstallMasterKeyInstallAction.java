/*
 * Install action carrying a target directory and a file name, both plain strings. Its setters
 * return this so they can be chained, and toString puts its own fields ahead of the base type
 * text.
 */
package com.company.product.installer.services.config.dto.actions;

public class InstallMasterKeyInstallAction extends InstallAction
{
    /**
     * Each constant's value matches the field name it pairs with; FILE_NAME, for instance, is
     * "fileName".
     */
    public static final String TO_DIR = "toDir";
    public static final String FILE_NAME = "fileName";
    private String toDir;
    private String fileName;

    public String getToDir()
    {
        return toDir;
    }

    public InstallMasterKeyInstallAction setToDir(String toDir)
    {
        this.toDir = toDir;
        return this;
    }

    public String getFileName()
    {
        return fileName;
    }

    public InstallMasterKeyInstallAction setFileName(String fileName)
    {
        this.fileName = fileName;
        return this;
    }

    @Override
    public String toString()
    {
        return "InstallMasterKeyInstallAction{" +
                "\ntoDir='" + toDir + '\'' +
                ",\n fileName='" + fileName + '\'' +
                "} " + super.toString();
    }
}
