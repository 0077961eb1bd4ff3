/*
 * Mutable holder for one install job. It carries the operation kind (INSTALL, UPDATE or
 * UNINSTALL), an install type UUID, a target folder and two flags about tolerating pre- and
 * post-install action failures. Setters return this so the values can be chained, and toString
 * prints every field.
 */
package com.company.product.installer.services.player.dto;

public class InstallTarget {
    public enum TYPE {
        INSTALL,
        UPDATE,
        UNINSTALL,
    }

    private TYPE type;
    private String installTypeUuid;
    private String folder;
    /**
     * Both ignore flags default to false until their setters are called. This class only stores
     * them and does not act on them.
     */
    private boolean ignorePreInstallActionFailures;
    private boolean ignorePostInstallActionFailures;

    public TYPE getType() {
        return type;
    }

    /**
     * Like every setter here it returns this, so a target can be built in one expression, e.g. new
     * InstallTarget().setType(TYPE.UPDATE).setFolder(dir).setIgnorePostInstallActionFailures(true).
     */
    public InstallTarget setType(TYPE type) {
        this.type = type;
        return this;
    }

    public String getInstallTypeUuid() {
        return installTypeUuid;
    }

    public InstallTarget setInstallTypeUuid(final String installTypeUuid) {
        this.installTypeUuid = installTypeUuid;
        return this;
    }

    public String getFolder() {
        return folder;
    }

    public InstallTarget setFolder(String folder) {
        this.folder = folder;
        return this;
    }

    public boolean isIgnorePreInstallActionFailures() {
        return ignorePreInstallActionFailures;
    }

    public InstallTarget setIgnorePreInstallActionFailures(boolean ignorePreInstallActionFailures) {
        this.ignorePreInstallActionFailures = ignorePreInstallActionFailures;
        return this;
    }

    public boolean isIgnorePostInstallActionFailures() {
        return ignorePostInstallActionFailures;
    }

    public InstallTarget setIgnorePostInstallActionFailures(boolean ignorePostInstallActionFailures) {
        this.ignorePostInstallActionFailures = ignorePostInstallActionFailures;
        return this;
    }

    @Override
    public String toString() {
        // Puts each field on its own line. The quoted string fields print as 'null' when they are
        // unset.
        return "InstallTarget{\n" +
                "type=" + type + ",\n " +
                "installTypeUuid='" + installTypeUuid + '\'' + ",\n " +
                "folder='" + folder + '\'' + ",\n " +
                "ignorePreInstallActionFailures=" + ignorePreInstallActionFailures + ",\n " +
                "ignorePostInstallActionFailures=" + ignorePostInstallActionFailures +
                '}';
    }
}
