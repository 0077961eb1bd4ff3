/*
 * Abstract base for install actions that stores only the action kind, one of six enum constants;
 * subclasses add their own fields and print them before this class's text.
 */
package com.company.product.installer.services.config.dto.actions;

public abstract class InstallAction
{
    public enum TYPE {run, replaceTokens, replaceJsonTokens, installCertificate, installMasterKey, setFolderPermissions}

    private TYPE type;

    public TYPE getType()
    {
        return type;
    }

    /**
     * Returns InstallAction, so a chain that continues after setType can reach only base-class
     * methods.
     */
    public InstallAction setType(TYPE type)
    {
        this.type = type;
        return this;
    }

    @Override
    public String toString()
    {
        return "InstallAction{" +
                "\ntype=" + type +
                '}';
    }
}
