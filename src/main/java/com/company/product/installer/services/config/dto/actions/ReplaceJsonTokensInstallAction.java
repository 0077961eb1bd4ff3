/*
 * Install action naming a set of files and a string-to-string mapping, both held by reference
 * rather than copied; its setters return this so they can be chained.
 */
package com.company.product.installer.services.config.dto.actions;

import java.util.Arrays;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ReplaceJsonTokensInstallAction extends InstallAction
{
    public static final String FILES = "files";
    public static final String MAPPINGS = "mappings";
    private String[] files;
    private Map<String, String> mappings;

    public Map<String, String> getMappings()
    {
        return mappings;
    }

    public ReplaceJsonTokensInstallAction setMappings(Map<String, String> mappings)
    {
        this.mappings = mappings;
        return this;
    }

    public ReplaceJsonTokensInstallAction setFiles(String[] files)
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
        return "ReplaceJsonTokensInstallAction{" +
                "\nfiles=" + Arrays.toString(files) +
                ",\n mapping=" + StringUtils.join(mappings == null ? null : mappings.entrySet(), ",") +
                "\n} " + super.toString();
    }
}
