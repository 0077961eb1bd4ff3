/*
 * Contract for install actions that run against a RunActionRequest before or after files are
 * installed. Both phases default to throwing FeatureNotSupportedException, so each action
 * overrides only the phases it supports.
 */
package com.company.product.installer.services.player.local.actions;

import com.company.product.installer.services.player.local.actions.call.RunActionRequest;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;

import java.io.IOException;

public interface Action {
    /**
     * An action that lacks a pre-install phase fails loudly here rather than doing nothing
     * quietly.
     */
    default public void runPreInstall(RunActionRequest request) throws IOException {
        throw new FeatureNotSupportedException("action pre-install mode is not supported");
    }

    default public void runPostInstall(RunActionRequest request) throws IOException {
        throw new FeatureNotSupportedException("action post-install mode is not supported");
    }
}
