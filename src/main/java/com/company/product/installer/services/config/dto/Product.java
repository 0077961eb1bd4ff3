/*
 * Holds descriptive data about one installable product: identity, version and build strings,
 * vendor and contact details, several link strings, a release date and the list of operating
 * systems it supports. Values go in through setters and come out through getters, with nothing
 * validated or derived, so every field may be null. toString renders the data as a multi-line text
 * block.
 */
package com.company.product.installer.services.config.dto;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class Product
{
    /**
     * Identity and versioning fields are plain strings with no format check, so a version such as
     * "1.2" and a build such as "345" are stored exactly as given.
     */
    private String uuid;
    private String version;
    private String build;
    private String name;
    private String description;
    private String url;
    private String copyright;
    private String company;
    private String companyFull;
    private String phone;
    private String icon;
    private String helpLink;
    private String supportLink;
    private String salesEmail;
    private String contact;
    private String comment;
    private String systemRequirementsLink;
    private String productReleaseNotesLink;
    private String productPrivacyPolicyLink;
    private String transporterInformationLink;
    /**
     * Boxed Long, so an absent release date stays null rather than becoming 0; this class does not
     * fix the unit of the number.
     */
    private Long releaseDate;
    /**
     * Held by reference: the getter returns this same list, so changes a caller makes to it show
     * up in this object.
     */
    private List<SupportedOs> supportedOs;

    public String getSystemRequirementsLink()
    {
        return systemRequirementsLink;
    }

    public void setSystemRequirementsLink(String systemRequirementsLink)
    {
        this.systemRequirementsLink = systemRequirementsLink;
    }

    public String getProductReleaseNotesLink()
    {
        return productReleaseNotesLink;
    }

    public void setProductReleaseNotesLink(String productReleaseNotesLink)
    {
        this.productReleaseNotesLink = productReleaseNotesLink;
    }

    public String getBuild()
    {
        return build;
    }

    public void setBuild(String build)
    {
        this.build = build;
    }

    public List<SupportedOs> getSupportedOs()
    {
        return supportedOs;
    }

    public void setSupportedOs(List<SupportedOs> supportedOs)
    {
        this.supportedOs = supportedOs;
    }

    public String getUuid()
    {
        return uuid;
    }

    /**
     * Returns this so setUuid, setVersion and setName can be chained, e.g. new
     * Product().setUuid(u).setVersion(v).setName(n); the other setters in this class return void
     * and cannot be chained.
     */
    public Product setUuid(String uuid)
    {
        this.uuid = uuid;
        return this;
    }

    public String getVersion()
    {
        return version;
    }

    public Product setVersion(String version)
    {
        this.version = version;
        return this;
    }

    public String getName()
    {
        return name;
    }

    public Product setName(String name)
    {
        this.name = name;
        return this;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getUrl()
    {
        return url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public String getCopyright()
    {
        return copyright;
    }

    public void setCopyright(String copyright)
    {
        this.copyright = copyright;
    }

    public String getCompany()
    {
        return company;
    }

    public void setCompany(String company)
    {
        this.company = company;
    }

    public String getIcon()
    {
        return icon;
    }

    public void setIcon(String icon)
    {
        this.icon = icon;
    }

    /**
     * companyFull, helpLink, supportLink, salesEmail, contact, comment, releaseDate,
     * productPrivacyPolicyLink and transporterInformationLink have getters but no setters in this
     * class.
     */
    public String getCompanyFull()
    {
        return companyFull;
    }

    public String getPhone()
    {
        return phone;
    }

    public void setPhone(String phone)
    {
        this.phone = phone;
    }

    public String getHelpLink()
    {
        return helpLink;
    }

    public String getSupportLink()
    {
        return supportLink;
    }

    public String getSalesEmail()
    {
        return salesEmail;
    }

    public String getContact()
    {
        return contact;
    }

    public String getComment()
    {
        return comment;
    }

    public Long getReleaseDate()
    {
        return releaseDate;
    }

    public String getProductPrivacyPolicyLink()
    {
        return productPrivacyPolicyLink;
    }

    public String getTransporterInformationLink()
    {
        return transporterInformationLink;
    }

    @Override
    public String toString()
    {
        // Each field is written as name='value' on its own line, and a null string prints as
        // 'null'; phone does not appear in this output. StringUtils.join yields null for a null
        // list, so the line reads supportedOs=null. An empty list yields an empty string, and each
        // element contributes its own multi-line SupportedOs text, separated by commas.
        return "Product{\n" +
                "uuid='" + uuid + '\'' +
                ",\n version='" + version + '\'' +
                ",\n build='" + build + '\'' +
                ",\n name='" + name + '\'' +
                ",\n description='" + description + '\'' +
                ",\n url='" + url + '\'' +
                ",\n copyright='" + copyright + '\'' +
                ",\n company='" + company + '\'' +
                ",\n companyFull='" + companyFull + '\'' +
                ",\n icon='" + icon + '\'' +
                ",\n helpLink='" + helpLink + '\'' +
                ",\n supportLink='" + supportLink + '\'' +
                ",\n salesEmail='" + salesEmail + '\'' +
                ",\n contact='" + contact + '\'' +
                ",\n comment='" + comment + '\'' +
                ",\n systemRequirementsLink='" + systemRequirementsLink + '\'' +
                ",\n productReleaseNotesLink='" + productReleaseNotesLink + '\'' +
                ",\n productPrivacyPolicyLink='" + productPrivacyPolicyLink + '\'' +
                ",\n transporterInformationLink='" + transporterInformationLink + '\'' +
                ",\n releaseDate=" + releaseDate +
                ",\n supportedOs=" + StringUtils.join(supportedOs, ",") +
                '}';
    }
}
