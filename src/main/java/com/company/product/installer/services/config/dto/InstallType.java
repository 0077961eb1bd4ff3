/*
 * One install type, identified by a UUID, listing its services, folders, files, shortcuts,
 * registry entries, build ranges marked as noUpdateFor, and pre- and post-install actions. Only
 * getters are defined, and each returns the stored list itself, so a caller that changes a
 * returned list changes this object.
 */
package com.company.product.installer.services.config.dto;

import com.company.product.dto.BuildRange;
import com.company.product.installer.services.config.dto.actions.InstallAction;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class InstallType {

  private String uuid;

  private List<Service> services;

  private List<InstallFolder> folders;

  private List<InstallFile> files;

  private List<Shortcut> shortcuts;

  private List<BuildRange> noUpdateFor;

  /**
   * The wildcard lets the list hold any InstallAction subclass, but nothing except null can be
   * added through that type.
   */
  private List<? extends InstallAction> preInstallActions;

  private List<? extends InstallAction> postInstallActions;

  private List<RegistryEntry> registry;

  public List<RegistryEntry> getRegistry() {
    return registry;
  }

  public List<BuildRange> getNoUpdateFor() {
    return noUpdateFor;
  }

  public List<Shortcut> getShortcuts() {
    return shortcuts;
  }

  public List<InstallFolder> getFolders() {
    return folders;
  }

  public List<InstallFile> getFiles() {
    return files;
  }

  public String getUuid() {
    return uuid;
  }

  public List<Service> getServices() {
    return services;
  }

  public List<? extends InstallAction> getPreInstallActions() {
    return preInstallActions;
  }

  public List<? extends InstallAction> getPostInstallActions() {
    return postInstallActions;
  }

  @Override
  public String toString() {
    // Each list is joined with commas using its elements' toString, and an unset list prints as
    // "null".
    return "InstallType{\n" +
        "uuid='" + uuid + '\'' +
        ",\n services=" + StringUtils.join(services, ",") +
        ",\n folders=" + StringUtils.join(folders, ",") +
        ",\n files=" + StringUtils.join(files, ",") +
        ",\n shortcuts=" + StringUtils.join(shortcuts, ",") +
        ",\n noUpdateFor=" + StringUtils.join(noUpdateFor, ",") +
        ",\n preInstallActions=" + StringUtils.join(preInstallActions, ",") +
        ",\n postInstallActions=" + StringUtils.join(postInstallActions, ",") +
        ",\n registry=" + StringUtils.join(registry, ",") +
        '}';
  }
}
