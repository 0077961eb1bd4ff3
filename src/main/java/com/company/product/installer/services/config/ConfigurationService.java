/*
 * Loads the installer's JSON script once at startup and answers questions about the run: the
 * install or uninstall mode and the production flag come from system properties, and the parsed
 * InstallScript is kept for the bean's lifetime. One Gson instance is built in init with adapters
 * for the InstallAction and InstallCondition hierarchies. It also parses scripts from text and
 * serializes the config back, so those calls need init to have run. Token substitution resolves
 * $-delimited dotted paths against an InstallScript through reflective getter calls, and
 * replaceTokensInFile applies it to a file in place.
 */
package com.company.product.installer.services.config;

import com.company.product.installer.services.config.adapter.InstallActionAdapter;
import com.company.product.installer.services.config.adapter.InstallConditionAdapter;
import com.company.product.installer.services.config.dto.InstallScript;
import com.company.product.installer.services.config.dto.actions.InstallAction;
import com.company.product.installer.services.config.dto.conditions.InstallCondition;
import com.company.product.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.annotation.PostConstruct;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class ConfigurationService {

    private Gson gson;
    protected InstallScript config;
    protected RUN_TYPE runType;

    public enum RUN_TYPE {
        INSTALL,
        UNINSTALL
    }

    @PostConstruct
    private void init() throws IOException {
        String typeStr = System.getProperty("installer.doUninstall");
        // Only a value Boolean.parseBoolean accepts as true (case-insensitive "true") selects
        // UNINSTALL; a missing or empty property, or any other text such as "yes", keeps INSTALL.
        runType = (typeStr == null || typeStr.isEmpty()) ? RUN_TYPE.INSTALL : (Boolean.parseBoolean
                (typeStr) ? RUN_TYPE.UNINSTALL : RUN_TYPE.INSTALL);
        String path = System.getProperty("installer.config");
        // The default path is relative, so it resolves against the working directory; a missing or
        // unreadable file throws IOException out of init and so fails creation of this bean.
        try (InputStream is = new FileInputStream(path == null ? "native/win32/installer.json" :
                path)) {
            InputStreamReader isr = new InputStreamReader(is, StandardCharsets.UTF_8);
            gson = new GsonBuilder()
                    .registerTypeHierarchyAdapter(InstallAction.class, new InstallActionAdapter())
                    .registerTypeHierarchyAdapter(InstallCondition.class, new
                            InstallConditionAdapter())
                    .disableHtmlEscaping()
                    .create();

            config = gson.fromJson(isr, InstallScript.class);
        }
    }

    public InstallScript parseConfigFromString(String text) {
        return gson.fromJson(text, InstallScript.class);
    }

    public boolean isUninstalling() {
        return RUN_TYPE.UNINSTALL.equals(runType);
    }

    public boolean isProduction() {
        String val = System.getProperty("installer.production");
        // Production is the default: only a set value other than case-insensitive "true" turns it
        // off.
        return val == null || Boolean.parseBoolean(val);
    }

    public InstallScript getConfig() {
        return config;
    }

    public void replaceTokensInFile(File file, InstallScript installScript, boolean convertSlashes)
            throws ConfigurationServiceException {
        try {
            if (!file.exists()) {
                throw new ConfigurationServiceException("File does not exist: " + file.getAbsolutePath());
            }
            // The whole file is read and rewritten as UTF-8 with append false, so it is
            // overwritten in place; any failure, including the missing-file exception above, is
            // wrapped again in a ConfigurationServiceException.
            String content = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
            String result = getSubstitutedValue(content, installScript, convertSlashes);
            FileUtils.writeStringToFile(file, result, StandardCharsets.UTF_8, false);
        } catch (Throwable t) {
            throw new ConfigurationServiceException(t);
        }
    }

    public String getSubstitutedValue(String val, InstallScript installScript, boolean convertSlashes)
            throws ConfigurationServiceException {
        if (val != null && val.contains("$")) {
            // Even-indexed chunks are literal text and odd ones are paths: "v$product.version$!"
            // splits into ["v", "product.version", "!"] and the middle chunk becomes
            // getProduct().getVersion(). A path resolving to null is copied back without its
            // dollar signs, and a chunk with no matching getter throws, so "cost $5" fails because
            // "get5" does not exist.
            String[] chunks = val.split("\\$");
            StringBuilder result = new StringBuilder(10);
            int i = 0;
            for (String path : chunks) {
                String v = (i++ % 2 == 0 ? path : getValueByPath(path, installScript, convertSlashes));
                if (v == null) {
                    result.append(path);
                } else {
                    result.append(v);
                }
            }
            return result.toString();

        } else {
            return val;
        }
    }

    public String getValueByPath(String path, InstallScript installScript, boolean
            convertSlashes) throws ConfigurationServiceException {
        try {
            boolean convertMd5 = false;
            // The md5: prefix is matched case-insensitively and stripped before the path is
            // walked; the hash is applied to the resolved string before slashes are converted.
            if(path.toLowerCase().startsWith("md5:")){
                path = path.substring(4);
                convertMd5 = true;
            }
            String[] chunks = path.split("\\.");
            Class clazz = null;
            Object that = installScript;
            // Each dot-separated segment calls the public no-argument method "get" plus the
            // capitalized segment on the current object, so "product.uuid" calls getProduct() then
            // getUuid() and is-prefixed accessors are not found. A null part-way through throws,
            // while a null at the end returns null.
            for (String s : chunks) {
                clazz = that != null ? that.getClass() : null;
                if (clazz == null) {
                    throw new ConfigurationServiceException("invalid configuration attribute " +
                            "path: " + path);
                }
                Method m = clazz.getMethod("get" + StringUtils.capitalize(s));
                that = m.invoke(that);
            }
            if (that == null) {
                return null;
            } else {
                String result = that.toString();
                if(convertMd5){
                    result = Utils.md5(result);
                }
                return convertSlashes ? result.replace("\\", "/") : result;
            }
        } catch (Throwable t) {
            throw new ConfigurationServiceException(t);
        }
    }

    public String getConfigAsString() {
        return gson.toJson(config);
    }

    public boolean isTransporterIncludedKey(String targetDirPath) {
        try {
            targetDirPath = targetDirPath.replace("\\", "/");
            // Backslashes are first turned into forward slashes; the file counts as including a
            // key only when longer than 36 bytes, and a missing file or any read error gives
            // false.
            String idPath = targetDirPath + "/" + "transporter" + "/" + "bhsvc.id";
            Path path = Paths.get(idPath);
            if (!path.toFile().exists()) {
                return false;
            } else {
                byte[] data = Files.readAllBytes(path);
                if (data.length <= 36) {
                    return false;
                } else {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

}
