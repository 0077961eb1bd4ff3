/*
 * Holds one allowUpdate flag with only a getter; as a primitive boolean it is false unless set.
 */
package com.company.product.installer.services.config.dto;

public class InstallerOptions {

  private boolean allowUpdate;

  public boolean isAllowUpdate() {
    return allowUpdate;
  }

  @Override
  public String toString() {
    return "InstallerOptions{\n" +
        "allowUpdate=" + allowUpdate +
        '}';
  }
}
