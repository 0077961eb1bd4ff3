package com.company.product.installer.services.hive;

import com.company.product.installer.services.config.dto.InstallScript;
import com.company.product.installer.services.player.dto.InstallTarget;
import com.company.product.services.i18n.Lang;
import com.company.product.utils.OsUtils;
import com.company.product.utils.WinRegistry;
import com.sun.jna.platform.win32.WinNT;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class InstallHiveServiceImpl implements InstallHiveService
{
    @Autowired
    private Logger logger;

    private static final String VERSION_KEY_NAME = "version";
    private static final int HIVE_VERSION = 1;
    private static final String INSTALLER_HIVE = "/InstallerHive";

    // HKEY_LOCAL_MACHINE root key handle
    private static final int HKEY_LOCAL_MACHINE = 0x80000002;

    /**
     * Every read of this map happens under its own lock, so a lookup and the store that follows it
     * stay atomic across threads.
     */
    private final Map<String, ProductMetadata> metadataMap = Collections.synchronizedMap(new HashMap<>());

    @PostConstruct
    private void init()
    {
        // Runs before the version is written, because the upgrade skips itself once the new hive
        // holds a version value.
        upgradeOldHive();

        try
        {
            final Preferences node = getRootNode();
            node.putInt(VERSION_KEY_NAME, HIVE_VERSION);
            // Flushing the system root writes the version to the backing store; failures are only
            // printed, so startup continues.
            Preferences.systemRoot().flush();
        }
        catch (final Throwable t)
        {
            t.printStackTrace();
        }
    }

    @Override
    public ProductMetadata exists(final String uuid) throws InstallHiveServiceException
    {
        try
        {
            synchronized (metadataMap)
            {
                // Results are cached per uuid, even EMPTY; update and remove drop the uuid's entry.
                ProductMetadata productMetadata = metadataMap.get(uuid);
                if (productMetadata == null)
                {
                    productMetadata = readInstallMetadata(uuid);
                    metadataMap.put(uuid, productMetadata);
                }

                return productMetadata;
            }
        }
        catch (final Throwable t)
        {
            throw new InstallHiveServiceException(t);
        }
    }

    @Override
    public void remove(String uuid) throws InstallHiveServiceException
    {
        try
        {
            Preferences node = getRootNode();
            if (node.nodeExists(uuid))
            {
                node.node(uuid).removeNode();
                node.flush();
            }

            metadataMap.remove(uuid);
            // Logged even when no node existed, so removing an unknown uuid is not an error.
            logger.info(Lang.get("services.hive.metadata.removed", uuid));
        }
        catch (final Throwable t)
        {
            throw new InstallHiveServiceException(t);
        }
    }

    @Override
    public void update(InstallTarget installTarget, InstallScript installScript, String installTypeUuid) throws InstallHiveServiceException
    {
        try
        {
            writeInstallMetadata(installScript.getProduct().getUuid(), installTypeUuid, installTarget.getFolder(), installScript.getProduct().getName(), installScript.getProduct().getVersion(), installScript.getSystem().getLang());
            metadataMap.remove(installScript.getProduct().getUuid());
        }
        catch (final Throwable t)
        {
            throw new InstallHiveServiceException(t);
        }
    }

    private Preferences getRootNode() {
        return Preferences.systemRoot().node(INSTALLER_HIVE);
    }

    private ProductMetadata readInstallMetadata(final String uuid)
    {
        Preferences node = getRootNode();

        try
        {
            if (!node.nodeExists(uuid))
            {
                // A missing node and a store failure both yield the shared EMPTY instance, so
                // callers can compare against it.
                return ProductMetadata.EMPTY;
            }
        }
        catch (final BackingStoreException e)
        {
            e.printStackTrace();
            return ProductMetadata.EMPTY;
        }

        Preferences productNode = node.node(uuid);

        final String installTypeUuid = productNode.get("installTypeUuid", null);
        final String folder = productNode.get("folder", null);
        final String name = productNode.get("name", null);
        final String version = productNode.get("version", null);
        final String locale = productNode.get("locale", null);

        // Name must be present but may be empty; locale may be null. Any other missing or empty
        // field makes the entry count as absent.
        if ((installTypeUuid == null) || (folder == null) || (name == null) || (version == null) || installTypeUuid.isEmpty() || folder.isEmpty() || (version.isEmpty()))
        {
            return ProductMetadata.EMPTY;
        }
        else
        {
            ProductMetadata metadata = ProductMetadata.create(uuid, folder, installTypeUuid, name, version, locale);
            logger.info(Lang.get("services.hive.metadata.found", metadata.toString()));
            return metadata;
        }
    }

    private void writeInstallMetadata(String productUuid, String productInstallTypeUuid, String targetFolder,
                                             String productName, String productVersion, String productLang) throws BackingStoreException
    {
        final Preferences node = getRootNode();
        final Preferences productNode = node.node(productUuid);

        productNode.put("installTypeUuid", productInstallTypeUuid);
        productNode.put("folder", targetFolder);
        productNode.put("name", productName);
        productNode.put("version", productVersion);
        productNode.put("locale", productLang);

        // Flushing the parent also persists the new child node and its five values.
        node.flush();

        logger.info(Lang.get("services.hive.metadata.written", productUuid, productInstallTypeUuid, targetFolder, productName, productVersion));
    }

    /*
        On a 64-bit Windows JVM, copies the Java Prefs hive stored under the
        Wow6432Node registry key into the regular HKLM\SOFTWARE\JavaSoft\Prefs key,
        unless the new key already holds a hive version.
    */
    private void upgradeOldHive() {
        // support only Windows JVM
        if (!OsUtils.isWindows()) return;

        // first check for a 64-bit JVM
        String dataModel = System.getProperty("sun.arch.data.model");
        // Any model string holding "64" counts as a 64-bit JVM; a missing property skips the
        // upgrade.
        boolean isX64Jvm = (dataModel != null && dataModel.contains("64"));
        if (!isX64Jvm) return;

        try {
            // new window registry key in Local Machine
            final String rootKeyLocalMachineNew = "SOFTWARE\\JavaSoft\\Prefs";

            // old window registry key in Local Machine
            final String rootKeyLocalMachineOld = "SOFTWARE\\Wow6432Node\\JavaSoft\\Prefs";

            // check if the new hive already has a version value (in that case, an upgrade has already happened)
            String newHiveValue = WinRegistry.readString(HKEY_LOCAL_MACHINE, "SOFTWARE\\JavaSoft\\Prefs\\/Installer/Hive", VERSION_KEY_NAME, 0);
            // Any existing version value, whatever it is, means a copy already ran, so it is never
            // repeated.
            if (newHiveValue != null) {
                logger.info(Lang.get("services.hive.upgrade.exists"));
                return;
            }

            // get the hive version from the 32-Bit (Wow6432Node) registry
            String oldHiveValue = WinRegistry.readString(HKEY_LOCAL_MACHINE, "SOFTWARE\\Wow6432Node\\JavaSoft\\Prefs\\/Installer/Hive", VERSION_KEY_NAME, WinNT.KEY_WOW64_64KEY);
            // Only an old hive with exactly version "1" is copied; other versions are left alone.
            if ((oldHiveValue != null) && oldHiveValue.equals(Integer.toString(HIVE_VERSION)))
            {
                logger.info(Lang.get("services.hive.upgrade.start"));

                // copy the values from old Java Prefs into the new registry key HKLM\Software\JavaSoft\Prefs
                copyOldJavaPrefsIntoNewKey(rootKeyLocalMachineNew, rootKeyLocalMachineOld);
            }
        } catch (IllegalAccessException | InvocationTargetException e) {
            // Registry access failures are printed and swallowed, so init still writes the new
            // version.
            e.printStackTrace();
        }
    }

    private void copyOldJavaPrefsIntoNewKey(String startKeyNew, String startKeyOld)
            throws InvocationTargetException, IllegalAccessException {
        // copy all the values of the old key into the new registry key
        Map<String, String> attributes = WinRegistry.readStringValues(HKEY_LOCAL_MACHINE, startKeyOld, WinNT.KEY_WOW64_64KEY);
        // The key is created before values are written, so the copy works on an empty target.
        WinRegistry.createKey(HKEY_LOCAL_MACHINE, startKeyNew);
        for (Map.Entry<String, String> attribute : attributes.entrySet()) {
            WinRegistry.writeStringValue(HKEY_LOCAL_MACHINE, startKeyNew, attribute.getKey(),
                    attribute.getValue(), 0);
        }

        // scan and process all the old registry sub-keys and add them into the equivalent new key
        List<String> javaPrefsKeys = WinRegistry.readStringSubKeys(HKEY_LOCAL_MACHINE, startKeyOld, WinNT.KEY_WOW64_64KEY);
        for (String subkey : javaPrefsKeys) {
            // check if this subkey exists in new Prefs at a previous address, in which case we supose this tree node was already added
            Map<String, String> newKeys = WinRegistry.readStringValues(HKEY_LOCAL_MACHINE, (startKeyNew + "\\" + subkey), 0);
            // A sub-key that already holds values in the new tree is skipped whole, including its
            // children, so reruns never overwrite it.
            if (newKeys != null && !newKeys.isEmpty()) continue;

            // recursive call - sub-sub-keys
            copyOldJavaPrefsIntoNewKey(startKeyNew + "\\" + subkey, startKeyOld + "\\" + subkey);
        }
    }
}
