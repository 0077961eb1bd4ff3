/*
 * Install action that carries only an array of file name strings. setFiles keeps the caller's
 * array itself, so later changes to it are visible here, and toString prints it with
 * Arrays.toString.
 */
package com.company.product.installer.services.config.dto.actions;

import java.util.Arrays;

public class ReplaceTokensInstallAction extends InstallAction
{
    public static final String FILES = "files";
    private String[] files;

    public ReplaceTokensInstallAction setFiles(String[] files)
    {
        this.files = files;
        return this;
    }

    public String[] getFiles()
    {
        return files;
    }

    @Override
    public String toString()
    {
        return "ReplaceTokensInstallAction{" +
                "\nfiles=" + Arrays.toString(files) +
                "\n} " + super.toString();
    }
}
