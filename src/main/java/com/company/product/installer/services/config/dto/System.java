/*
 * Holds two settings, lang and mt, each boxed so it can stay null; both setters return this for
 * chaining, and toString prints each setting on its own line.
 */
package com.company.product.installer.services.config.dto;

public class System
{
    private String lang;
    private Boolean mt;

    public Boolean getMt()
    {
        return mt;
    }

    public System setMt(Boolean mt)
    {
        this.mt = mt;
        return this;
    }

    public String getLang()
    {
        return lang;
    }

    public System setLang(String lang)
    {
        this.lang = lang;
        return this;
    }

    @Override
    public String toString()
    {
        return "System{" +
                "\nlang='" + lang + '\'' +
                ",\n mt=" + mt +
                '}';
    }
}
