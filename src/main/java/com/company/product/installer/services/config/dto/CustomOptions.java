/*
 * Holder for three string settings: a physical transporter installation path, a version notation
 * and a version-file name. Each setter returns this, so all three can be set in one chained
 * expression, and any of them may stay null.
 */
package com.company.product.installer.services.config.dto;

public class CustomOptions {

  private String physicalTransporterInstallationPath;

  private String physicalTransporterVersionNotation;

  private String transporterVersionFileName;

  public String getPhysicalTransporterInstallationPath() {
    return physicalTransporterInstallationPath;
  }

  public CustomOptions setPhysicalTransporterInstallationPath(String physicalTransporterInstallationPath) {
    this.physicalTransporterInstallationPath = physicalTransporterInstallationPath;
    return this;
  }

  public String getPhysicalTransporterVersionNotation() {
    return physicalTransporterVersionNotation;
  }

  public CustomOptions setPhysicalTransporterVersionNotation(String physicalTransporterVersionNotation) {
    this.physicalTransporterVersionNotation = physicalTransporterVersionNotation;
    return this;
  }

  public String getTransporterVersionFileName() {
    return transporterVersionFileName;
  }

  public CustomOptions setTransporterVersionFileName(String transporterVersionFileName) {
    this.transporterVersionFileName = transporterVersionFileName;
    return this;
  }

  @Override
  public String toString() {
    // Values are printed without quotes, so an empty string shows as nothing and an unset one as
    // "null".
    return "CustomOptions{\n" +
        "physicalTransporterInstallationPath=" + physicalTransporterInstallationPath +
        ",\n physicalTransporterVersionNotation=" + physicalTransporterVersionNotation +
        ",\n transporterVersionFileName=" + transporterVersionFileName +
        '}';
  }
}
