/*
 * Settings for one install folder: a name, a skip-update flag, lists of directories and files to
 * skip on update, a list of always-included entries and a copy-to folder. Only setSkipUpdateFiles
 * and setAlwaysInclude return this; the other setters return void, so only those two can appear
 * mid-chain.
 */
package com.company.product.installer.services.config.dto;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class InstallFolder {
    private String name;

    /**
     * A primitive boolean, so it reads false when never set.
     */
    private boolean skipUpdate;

    /**
     * Lists are stored and returned as given, not copied, so changes made through a caller's
     * reference show up here.
     */
    private List<String> skipUpdateDirs;

    private List<String> skipUpdateFiles;

    private List<String> alwaysInclude;

    private String copyToFolder;

    public InstallFolder setSkipUpdateFiles(List<String> skipUpdateFiles) {
        this.skipUpdateFiles = skipUpdateFiles;
        return this;
    }

    public List<String> getAlwaysInclude() {
        return alwaysInclude;
    }

    public InstallFolder setAlwaysInclude(List<String> alwaysInclude) {
        this.alwaysInclude = alwaysInclude;
        return this;
    }

    public List<String> getSkipUpdateFiles() {
        return skipUpdateFiles;
    }

    public List<String> getSkipUpdateDirs() {
        return skipUpdateDirs;
    }

    public void setSkipUpdateDirs(List<String> skipUpdateDirs) {
        this.skipUpdateDirs = skipUpdateDirs;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isSkipUpdate() {
        return skipUpdate;
    }

    public void setSkipUpdate(boolean skipUpdate) {
        this.skipUpdate = skipUpdate;
    }

    public String getCopyToFolder() {
        return copyToFolder;
    }

    public void setCopyToFolder(String copyToFolder) {
        this.copyToFolder = copyToFolder;
    }

  @Override
  public String toString() {
    // Each list is joined with commas, and an unset list prints as "null".
    return "InstallFolder{\n" +
        "name='" + name + '\'' +
        ",\n skipUpdate=" + skipUpdate +
        ",\n skipUpdateDirs=" + StringUtils.join(skipUpdateDirs, ",") +
        ",\n skipUpdateFiles=" + StringUtils.join(skipUpdateFiles, ",") +
        ",\n alwaysInclude=" + StringUtils.join(alwaysInclude, ",") +
        ",\n copyToFolder=" + copyToFolder +
        '}';
  }
}
