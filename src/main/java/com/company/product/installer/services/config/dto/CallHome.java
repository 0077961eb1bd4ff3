/*
 * Holder for one autosendBundles flag, set through the constructor or the chaining setter; as a
 * Boolean it may be null, and unboxing a null into a boolean throws a NullPointerException.
 */
package com.company.product.installer.services.config.dto;

public class CallHome {

  private Boolean autosendBundles;

  public CallHome(Boolean autosendBundles) {
    this.autosendBundles = autosendBundles;
  }

  public Boolean getAutosendBundles() {
    return autosendBundles;
  }

  public CallHome setAutosendBundles(Boolean autosendBundles) {
    this.autosendBundles = autosendBundles;
    return this;
  }

  @Override
  public String toString() {
    return "CallHome{\n" +
        "autosendBundles=" + autosendBundles +
        '}';
  }
}
