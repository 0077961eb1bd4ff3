/*
 * Describes one registry value to write: a root, a value type, a path, a key name, the value as
 * text and a boxed 64-bit flag. It exposes only getters, and toString lists every field on its own
 * line.
 */
package com.company.product.installer.services.config.dto;

public class RegistryEntry
{
    /**
     * Only one root constant is defined, so an entry's root is either that constant or null.
     */
    public enum REGISTRY_ROOT
    {
        HKLM
    }

    public enum REGISTRY_KEY_TYPE
    {
        DWORD,
        QWORD,
        STRING
    }

    private REGISTRY_ROOT root;
    private REGISTRY_KEY_TYPE type;
    private String path;
    private String key;
    private String value;
    private Boolean auto64bit;

    public REGISTRY_KEY_TYPE getType()
    {
        return type;
    }

    public REGISTRY_ROOT getRoot()
    {
        return root;
    }

    public String getPath()
    {
        return path;
    }

    public String getKey()
    {
        return key;
    }

    public String getValue()
    {
        return value;
    }

    public Boolean getAuto64bit()
    {
        return auto64bit;
    }

    @Override
    public String toString()
    {
        return "RegistryEntry{" +
                "\nroot=" + root +
                ",\n type=" + type +
                ",\n path='" + path + '\'' +
                ",\n key='" + key + '\'' +
                ",\n value='" + value + '\'' +
                ",\n auto64bit=" + auto64bit +
                '}';
    }
}
