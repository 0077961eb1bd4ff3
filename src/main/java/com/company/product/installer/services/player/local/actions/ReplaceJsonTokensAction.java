/*
 * Post-install step that rewrites values in JSON files found by wildcard paths under the target
 * directory. Each pattern is resolved to matching files in its parent folder. visit then walks
 * each parsed object and swaps the value of any key named in the mappings for the token's
 * substituted value from ConfigurationService. A file is written back only if visit reports a
 * change.
 */
package com.company.product.installer.services.player.local.actions;

import com.company.product.installer.services.config.ConfigurationService;
import com.company.product.installer.services.config.ConfigurationServiceException;
import com.company.product.installer.services.config.dto.InstallScript;
import com.company.product.installer.services.config.dto.actions.ReplaceJsonTokensInstallAction;
import com.company.product.installer.services.player.local.actions.call.RunActionRequest;
import com.company.product.services.i18n.Lang;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ReplaceJsonTokensAction implements Action {
    @Autowired
    private ConfigurationService configurationService;

    @Autowired
    private Logger logger;

    @Override
    public void runPostInstall(RunActionRequest request) throws IOException {
        ReplaceJsonTokensInstallAction action = (ReplaceJsonTokensInstallAction)request.getAction();
        String[] files = action.getFiles();

        Gson gson = SerializationUtils.getSharedGsonInstance();

        for (String path : files) {
            logger.info(Lang.get("services.player.action.replace.json.process.path", path));
            try {
                File fullPath = new File(request.getTargetDir(), path);
                File dir = fullPath.getParentFile();
                String maskOrName = fullPath.getName();

                FileFilter fileFilter = new WildcardFileFilter(maskOrName, IOCase.INSENSITIVE);
                File[] filesResolved = dir.listFiles(fileFilter);
                // listFiles returns null when the folder is missing, is not a directory or cannot
                // be read. That pattern is then skipped with a warning and the rest still run.
                if (filesResolved == null) {
                    logger.warn(Lang.get("services.player.action.replace.json.process.empty"));
                    continue;
                }

                for (File file : filesResolved) {
                    // An empty file parses to null, which visit treats as unchanged, so the file
                    // is left as it is.
                    JsonObject object = gson.fromJson(FileUtils.readFileToString(file, StandardCharsets.UTF_8), JsonObject.class);
                    boolean changed = visit(object, action.getMappings(), request.getInstallScript());
                    if (changed) {
                        // Serialising with the shared Gson instance rewrites the whole file in its
                        // format, not just the replaced values.
                        String result = gson.toJson(object);
                        FileUtils.writeStringToFile(file, result, StandardCharsets.UTF_8);
                    }
                    logger.info(Lang.get("services.player.action.replace.json.process.success", changed));
                }
            } catch (ConfigurationServiceException e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * Recursive walk that returns true if any value anywhere below element was replaced.
     * Primitives and nulls are ignored, and so are primitive array items.
     */
    private boolean visit(JsonElement element, Map<String, String> mappings, InstallScript installScript) throws ConfigurationServiceException {
        boolean replaced = false;
        if (element instanceof JsonObject) {
            for (Map.Entry<String, JsonElement> entry : ((JsonObject) element).entrySet()) {
                // Keys are lowercased before lookup, so mapping keys must be lowercase to match.
                // For example, "DbPassword" and "dbpassword" both hit the mapping key
                // "dbpassword".
                String entryKey = entry.getKey().toLowerCase();
                if (mappings.containsKey(entryKey)) {
                    String token = mappings.get(entryKey);
                    String value = configurationService.getSubstitutedValue(token, installScript, true);
                    // The whole value becomes a JSON string, even if it was an object, number or
                    // array. A replaced object's children are not visited.
                    entry.setValue(new JsonPrimitive(value));
                    replaced = true;
                } else if (entry.getValue() instanceof JsonObject || entry.getValue() instanceof JsonArray) {
                    boolean replacedNow = visit(entry.getValue(), mappings, installScript);
                    if (replacedNow) {
                        replaced = true;
                    }
                }
            }
        } else if (element instanceof JsonArray) {
            for (JsonElement item : ((JsonArray) element)) {
                if (item instanceof JsonObject || item instanceof JsonArray) {
                    boolean replacedNow = visit(item, mappings, installScript);
                    if (replacedNow) {
                        replaced = true;
                    }
                }
            }
        }
        return replaced;
    }
}
