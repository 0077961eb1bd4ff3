/*
 * Holds two flags, set once by the constructor and only read through getters, telling whether an
 * operating system and its bitness are each supported.
 */
package com.company.product.installer.services.shell.call;

public class OsSupportedResponse {

	private boolean osSupported;
	private boolean bitnessSupported;

	public OsSupportedResponse(boolean osSupported, boolean bitnessSupported) {
		this.osSupported = osSupported;
		this.bitnessSupported = bitnessSupported;
	}

	public boolean isOsSupported() {
		return osSupported;
	}

	public boolean isBitnessSupported() {
		return bitnessSupported;
	}
}
