/*
 * Base data shared by install scripts: the product, installer options, preconditions and the list
 * of install types, plus lookup of an install type by UUID. InstallScript appends this class's
 * toString output after its own sections.
 */
package com.company.product.installer.services.config.dto;

import com.company.product.installer.services.config.dto.conditions.InstallCondition;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public abstract class GenericInstallScript {

  private Product product;

  private InstallerOptions installerOptions;

  private List<? extends InstallCondition> preConditions;

  private List<InstallType> installTypes;

  /**
   * Linear scan that returns the first type whose UUID equals the argument, or null when none
   * match; it throws a NullPointerException when installTypes is unset or an entry has a null
   * UUID, and a null argument matches nothing.
   */
  public InstallType getInstallType(String installTypeUuid) {
    for (InstallType installType : installTypes) {
      if (installType.getUuid().equals(installTypeUuid)) {
        return installType;
      }
    }
    return null;
  }

  public InstallerOptions getInstallerOptions() {
    return installerOptions;
  }

  public void setInstallerOptions(InstallerOptions installerOptions) {
    this.installerOptions = installerOptions;
  }

  public List<InstallType> getInstallTypes() {
    return installTypes;
  }

  public void setInstallTypes(List<InstallType> installTypes) {
    this.installTypes = installTypes;
  }

  public Product getProduct() {
    return product;
  }

  public void setProduct(Product product) {
    this.product = product;
  }

  public List<? extends InstallCondition> getPreConditions() {
    return preConditions;
  }

  /**
   * Returns this typed as GenericInstallScript, so a chain started on a subclass loses the
   * subclass type after this call.
   */
  public GenericInstallScript setPreConditions(List<? extends InstallCondition> preConditions) {
    this.preConditions = preConditions;
    return this;
  }

  @Override
  public String toString() {
    // An unset list prints as "null", since StringUtils.join returns null for a null iterable.
    return "GenericInstallScript{\n" +
        "product=" + product +
        ",\n installerOptions=" + installerOptions +
        ",\n preConditionActions=" + preConditions +
        ",\n installTypes=" + StringUtils.join(installTypes, ",") +
        '}';
  }
}
