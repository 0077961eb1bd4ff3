package com.company.product.installer.services.hive;

import com.company.product.installer.services.config.dto.InstallScript;
import com.company.product.installer.services.player.dto.InstallTarget;

/**
 * Records installed products: exists returns a product's metadata, update stores it from a target
 * and script, and remove deletes it. Failures are reported as InstallHiveServiceException.
 */
public interface InstallHiveService {

    ProductMetadata exists(String productId) throws InstallHiveServiceException;

    void update(InstallTarget target, InstallScript script, String installTypeUuid) throws InstallHiveServiceException;

    void remove(String productId) throws InstallHiveServiceException;
}
