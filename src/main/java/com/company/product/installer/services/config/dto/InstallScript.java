/*
 * A full install script: adds system, ports, autocreate, call-home, custom-option, master-password
 * and transporter-certificate sections to the shared base data. Only setCallHome returns this; the
 * other setters return void. getInstallType is overridden to handle a null UUID first, and
 * toString prints these sections followed by the base class's output.
 */
package com.company.product.installer.services.config.dto;

public class InstallScript extends GenericInstallScript {

  private System system;

  private Ports ports;

  private Autocreate autocreate;

  private CallHome callHome;

  private CustomOptions customOptions;

  private MasterPassword masterPassword;

  private TransporterCertificate transporterCertificate;

  public CallHome getCallHome() {
    return callHome;
  }

  public InstallScript setCallHome(CallHome callHome) {
    this.callHome = callHome;
    return this;
  }

  public System getSystem() {
    return system;
  }

  public void setSystem(System system) {
    this.system = system;
  }

  public CustomOptions getCustomOptions() {
    return customOptions;
  }

  public void setCustomOptions(CustomOptions customOptions) {
    this.customOptions = customOptions;
  }

  public Autocreate getAutocreate() {
    return autocreate;
  }

  public void setAutocreate(Autocreate autocreate) {
    this.autocreate = autocreate;
  }

  public Ports getPorts() {
    return ports;
  }

  public void setPorts(Ports ports) {
    this.ports = ports;
  }

  public MasterPassword getMasterPassword() {
    return masterPassword;
  }

  public void setMasterPassword(MasterPassword masterPassword) {
    this.masterPassword = masterPassword;
  }

  public TransporterCertificate getTransporterCertificate() {
    return transporterCertificate;
  }

  public void setTransporterCertificate(TransporterCertificate transporterCertificate) {
    this.transporterCertificate = transporterCertificate;
  }

  @Override
  public InstallType getInstallType(String installTypeUuid) {
    // A null UUID returns null at once without touching the list, so it cannot fail when
    // installTypes is unset; a non-null UUID still throws on an unset list or on an entry with a
    // null UUID, as the base method does.
    if (installTypeUuid != null) {
      for (InstallType installType : getInstallTypes()) {
        if (installType.getUuid().equals(installTypeUuid)) {
          return installType;
        }
      }
    }
    return null;
  }

  @Override
  public String toString() {
    // Ending with super.toString() puts the product, options, preconditions and install types
    // after these sections.
    return "InstallScript{\n" +
        "system=" + system +
        ",\n ports=" + ports +
        ",\n autocreate=" + autocreate +
        ",\n masterPassword=" + masterPassword +
        ",\n transporterCertificate=" + transporterCertificate +
        ",\n callHome=" + callHome +
        ",\n customOptions=" + customOptions +
        "} " + super.toString();
  }
}
