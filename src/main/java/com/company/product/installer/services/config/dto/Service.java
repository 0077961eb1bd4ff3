/*
 * Only getters and a multi-line toString; nothing here checks that the fields are present or agree
 * with each other, such as jvmSetup being set while its file or path is null.
 */
package com.company.product.installer.services.config.dto;

/**
 * One Windows service of an install type. It has getters only, so instances are filled by
 * deserialization. With jvmSetup, the JVM options at jvmSetupPath in jvmSetupFile are added to
 * serviceConfigFile.
 */
public class Service {

  private String name;

  private String display;

  private String description;

  private String executable;

  private String parameters;

  private String installCmd;

  private String uninstallCmd;

  /**
   * A primitive boolean, unlike the Boolean flags of MasterPassword and TransporterCertificate, so
   * it is never null and an unset value reads as false.
   */
  private boolean jvmSetup;

  private String serviceConfigFile;

  private String jvmSetupFile;

  private String jvmSetupPath;

  public String getName() {
    return name;
  }

  public String getDisplay() {
    return display;
  }

  public String getDescription() {
    return description;
  }

  public String getExecutable() {
    return executable;
  }

  public String getParameters() {
    return parameters;
  }

  public String getInstallCmd() {
    return installCmd;
  }

  public String getUninstallCmd() {
    return uninstallCmd;
  }

  public boolean isJvmSetup() {
    return jvmSetup;
  }

  public String getServiceConfigFile() {
    return serviceConfigFile;
  }

  public String getJvmSetupFile() {
    return jvmSetupFile;
  }

  public String getJvmSetupPath() {
    return jvmSetupPath;
  }

  /**
   * Each field goes on its own line; string fields are wrapped in single quotes, so a null prints
   * as 'null' and an empty string as ''.
   */
  @Override
  public String toString() {
    return "Service{\n" +
        "name='" + name + '\'' +
        ",\n display='" + display + '\'' +
        ",\n description='" + description + '\'' +
        ",\n executable='" + executable + '\'' +
        ",\n parameters='" + parameters + '\'' +
        ",\n installCmd='" + installCmd + '\'' +
        ",\n uninstallCmd='" + uninstallCmd + '\'' +
        ",\n jvmSetup=" + jvmSetup +
        ",\n serviceConfigFile='" + serviceConfigFile + '\'' +
        ",\n jvmSetupFile='" + jvmSetupFile + '\'' +
        ",\n jvmSetupPath='" + jvmSetupPath + '\'' +
        '}';
  }
}
