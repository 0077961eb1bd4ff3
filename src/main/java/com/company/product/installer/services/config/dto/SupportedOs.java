/*
 * Describes one supported operating system entry: a name, a display string, a version and two
 * boolean flags, x32 and x64. It is a mutable bean, and toString lists every field on its own
 * line.
 */
package com.company.product.installer.services.config.dto;

public class SupportedOs
{
    private String name;
    private String display;
    private String version;

    /**
     * Both flags are explicitly set to false, which matches the primitive default, so an entry on
     * which setX32 and setX64 are never called reports neither.
     */
    private boolean x32 = false;
    private boolean x64 = false;

    public String getDisplay()
    {
        return display;
    }

    public void setDisplay(String display)
    {
        this.display = display;
    }

    public boolean isX32()
    {
        return x32;
    }

    public void setX32(boolean x32)
    {
        this.x32 = x32;
    }

    public boolean isX64()
    {
        return x64;
    }

    public void setX64(boolean x64)
    {
        this.x64 = x64;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getVersion()
    {
        return version;
    }

    public void setVersion(String version)
    {
        this.version = version;
    }

    @Override
    public String toString()
    {
        return "SupportedOs{" +
                "\nname='" + name + '\'' +
                ",\n display='" + display + '\'' +
                ",\n version='" + version + '\'' +
                ",\n x32=" + x32 +
                ",\n x64=" + x64 +
                '}';
    }
}
