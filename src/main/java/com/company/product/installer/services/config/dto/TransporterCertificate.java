package com.company.product.installer.services.config.dto;

/**
 * The enabled flag is a Boolean, so null means the setting was not given, which is distinct from
 * false.
 */
public class TransporterCertificate {
  private Boolean enabled;

  /**
   * toString prints the path in full, unlike the MasterPassword value.
   */
  private String path;

  public Boolean getEnabled() {
    return enabled;
  }

  public void setEnabled(Boolean enabled) {
    this.enabled = enabled;
  }

  public String getPath() {
    return path;
  }

  public void setPath(String path) {
    this.path = path;
  }

  @Override
  public String toString() {
    return "TransporterCertificate{\n" +
        "enabled=" + enabled +
        ",\n path='" + path + '\'' +
        '}';
  }
}
