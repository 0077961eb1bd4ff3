package com.company.product.installer.services.config.dto;

/**
 * One file to install, named relative to the data files folder and the target folder.
 */
public class InstallFile {

  /**
   * There is no setter; only deserialization fills the name.
   */
  private String name;

  public String getName() {
    return name;
  }

  @Override
  public String toString() {
    return "InstallFile{\n" +
        "name='" + name + '\'' +
        '}';
  }
}
