/*
 * Result of an environment check, built only through its two factories because the constructor is
 * private. valid() marks success with no title or message and no confirmation option, while
 * invalid(...) stores the given error title and text in title and message along with the
 * confirmation flag.
 */
package com.company.product.installer.services.config.dto;

public class EnvironmentInfo extends GenericInstallScript {

  private boolean valid;

  private boolean canProceedWithConfirmation;

  private String title;

  private String message;

  public static EnvironmentInfo valid() {
    return new EnvironmentInfo(true, false, null, null);
  }

  public static EnvironmentInfo invalid(boolean canProceedWithConfirmation, String errorTitle, String errorText) {
    return new EnvironmentInfo(false, canProceedWithConfirmation, errorTitle, errorText);
  }

  private EnvironmentInfo(boolean valid, boolean canProceedWithConfirmation, String title, String message) {
    this.valid = valid;
    this.canProceedWithConfirmation = canProceedWithConfirmation;
    this.title = title;
    this.message = message;
  }

}
