/*
 * Install action carrying a target directory and a file name, each held as a string. Its setters
 * return this for chaining, and toString appends the base type text after its own fields.
 */
package com.company.product.installer.services.config.dto.actions;

public class InstallCertificateInstallAction extends InstallAction
{
    /**
     * Each constant equals the name of the field it pairs with; for example, TO_DIR is "toDir".
     */
    public static final String TO_DIR = "toDir";
    public static final String FILE_NAME = "fileName";
    private String toDir;
    private String fileName;

    public String getToDir()
    {
        return toDir;
    }

    public InstallCertificateInstallAction setToDir(String toDir)
    {
        this.toDir = toDir;
        return this;
    }

    public String getFileName()
    {
        return fileName;
    }

    public InstallCertificateInstallAction setFileName(String fileName)
    {
        this.fileName = fileName;
        return this;
    }

    @Override
    public String toString()
    {
        return "InstallCertificateInstallAction{" +
                "\ntoDir='" + toDir + '\'' +
                ",\n fileName='" + fileName + '\'' +
                "} " + super.toString();
    }
}
