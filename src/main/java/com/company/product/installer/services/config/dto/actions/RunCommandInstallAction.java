/*
 * Install action describing a command: an executable, a single arguments string, a working
 * directory, a Boolean named useLocalExecutable and an Integer array named successOn. Every field
 * is a reference type and may be null when unset, and the setters return this so they can be
 * chained.
 */
package com.company.product.installer.services.config.dto.actions;

import java.util.Arrays;

public class RunCommandInstallAction extends InstallAction
{
    /**
     * Each string constant equals the name of the field it pairs with; for example, SUCCESS_ON is
     * "successOn".
     */
    public static final String SUCCESS_ON = "successOn";
    public static final String EXECUTABLE = "executable";
    public static final String ARGUMENTS = "arguments";
    public static final String USE_LOCAL_EXECUTABLE = "useLocalExecutable";
    public static final String WORK_DIR = "workDir";
    private String executable;
    private String arguments;
    /**
     * Integer[] rather than int[], so individual elements may be null; the array is stored by
     * reference, not copied.
     */
    private Integer[] successOn;
    /**
     * Boxed Boolean, so null, true and false are three separate states, and unboxing a null value
     * throws NullPointerException.
     */
    private Boolean useLocalExecutable;
    private String workDir;

    public String getWorkDir()
    {
        return workDir;
    }

    public RunCommandInstallAction setWorkDir(String workDir)
    {
        this.workDir = workDir;
        return this;
    }

    public Boolean getUseLocalExecutable()
    {
        return useLocalExecutable;
    }

    public RunCommandInstallAction setUseLocalExecutable(Boolean useLocalExecutable)
    {
        this.useLocalExecutable = useLocalExecutable;
        return this;
    }

    public Integer[] getSuccessOn()
    {
        return successOn;
    }

    public RunCommandInstallAction setSuccessOn(Integer[] successOn)
    {
        this.successOn = successOn;
        return this;
    }

    public String getExecutable()
    {
        return executable;
    }

    public RunCommandInstallAction setExecutable(String executable)
    {
        this.executable = executable;
        return this;
    }

    public String getArguments()
    {
        return arguments;
    }

    public RunCommandInstallAction setArguments(String arguments)
    {
        this.arguments = arguments;
        return this;
    }

    @Override
    public String toString()
    {
        // arguments prints as one quoted string; successOn prints like [0, 1], or as null when
        // unset.
        return "RunCommandInstallAction{" +
                "\nexecutable='" + executable + '\'' +
                ",\n arguments='" + arguments + '\'' +
                ",\n successOn=" + Arrays.toString(successOn) +
                ",\n useLocalExecutable=" + useLocalExecutable +
                ",\n workDir='" + workDir + '\'' +
                "\n} " + super.toString();
    }
}
