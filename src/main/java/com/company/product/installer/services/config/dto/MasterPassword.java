package com.company.product.installer.services.config.dto;

/**
 * The enabled flag is a Boolean, so null means the setting was not given, which is distinct from
 * false.
 */
public class MasterPassword {
  private Boolean enabled;

  /**
   * The value is kept as given; toString masks it as *** and prints null only when it is unset.
   */
  private String value;

  public Boolean getEnabled() {
    return enabled;
  }

  public void setEnabled(Boolean enabled) {
    this.enabled = enabled;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  /**
   * The value is a password, so only whether it is set is printed.
   */
  @Override
  public String toString() {
    return "MasterPassword{\n" +
        "enabled=" + enabled +
        ",\n value=" + (value == null ? "null" : "***") +
        '}';
  }
}
