/*
 * Converts install actions between JSON and the action subclasses, picking the subclass from the
 * string in the object's "type" field. Deserializing maps that string to InstallAction.TYPE and
 * hands the object to one private create method per kind, which reads the fields by hand; the type
 * is then set on the result. Serializing goes the other way: it maps the stored type back to the
 * concrete class and lets the shared Gson instance write that class's fields. Both switches must
 * list the same kinds, or an action that can be read cannot be written back.
 */
package com.company.product.installer.services.config.adapter;

import com.company.product.installer.services.config.dto.actions.InstallAction;
import com.company.product.installer.services.config.dto.actions.InstallCertificateInstallAction;
import com.company.product.installer.services.config.dto.actions.InstallMasterKeyInstallAction;
import com.company.product.installer.services.config.dto.actions.ReplaceJsonTokensInstallAction;
import com.company.product.installer.services.config.dto.actions.ReplaceTokensInstallAction;
import com.company.product.installer.services.config.dto.actions.RunCommandInstallAction;
import com.company.product.installer.services.config.dto.actions.SetFolderPermissionsInstallAction;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class InstallActionAdapter implements JsonDeserializer<InstallAction>, JsonSerializer<InstallAction> {

  /*
    JSON deserializer of install actions
   */
  @Override
  public InstallAction deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
    // getAsJsonObject throws if the element is not a JSON object, and a missing "type" key gives
    // null here, so the getAsString call below then throws a NullPointerException.
    JsonObject object = json.getAsJsonObject();
    JsonElement typeAttr = object.get("type");

    // valueOf matches the exact constant name, case included, and throws IllegalArgumentException
    // for any other string, e.g. "Run" where the constant is run.
    InstallAction.TYPE type = InstallAction.TYPE.valueOf(typeAttr.getAsString());

    InstallAction action;
    switch (type) {
      case run:
        action = createRunCommandAction(object);
        break;
      case replaceTokens:
        action = createReplaceTokensAction(object);
        break;
      case replaceJsonTokens:
        action = createReplaceJsonTokensAction(object);
        break;
      case installCertificate:
        action = createInstallCertificateAction(object);
        break;
      case installMasterKey:
        action = createInstallMasterKeyAction(object);
        break;
      case setFolderPermissions:
        action = createSetFolderPermissionsAction(object);
        break;
      // Reached only for a TYPE constant that has no case above.
      default:
        throw new FeatureNotSupportedException("install action is not supported: " + type);
    }

    // The create methods never set the type themselves, and serialize switches on getType(), so
    // without this step a deserialized action could not be serialized again.
    if (action != null) {
      action.setType(type);
    }
    
    return action;
  }

  /*
      Serializer of install action
   */
  @Override
  public JsonElement serialize(InstallAction src, Type typeOfSrc, JsonSerializationContext context) {
    Gson gson = SerializationUtils.getSharedGsonInstance();
    Class<? extends InstallAction> clazz;

    switch (src.getType()) {
      case run:
        clazz = RunCommandInstallAction.class;
        break;
      case replaceTokens:
        clazz = ReplaceTokensInstallAction.class;
        break;
      case replaceJsonTokens:
        clazz = ReplaceJsonTokensInstallAction.class;
        break;
      case installCertificate:
        clazz = InstallCertificateInstallAction.class;
        break;
      case installMasterKey:
        clazz = InstallMasterKeyInstallAction.class;
        break;
      case setFolderPermissions:
        clazz = SetFolderPermissionsInstallAction.class;
        break;
      default:
        throw new FeatureNotSupportedException("install action is not supported: " + src.getType());
    }

    // Passing the concrete class rather than the declared type makes Gson write the fields
    // declared on that subclass, not only those of InstallAction.
    return gson.toJsonTree(src, clazz);
  }

  /*
    Creates replace JSON tokens action from json
   */
  private InstallAction createReplaceJsonTokensAction(JsonObject object) {
    // "files" is required and must be an array of strings; a missing key gives null here, and an
    // explicit JSON null is a JsonNull, so both fail on getAsJsonArray.
    JsonArray filesRaw = object.get("files").getAsJsonArray();
    String[] files = new String[filesRaw.size()];
    for (int i = 0; i < filesRaw.size(); i++) {
      files[i] = filesRaw.get(i).getAsString();
    }

    JsonObject mappingsRaw = object.get("mappings").getAsJsonObject();
    Map<String, String> mappings = new HashMap<>(mappingsRaw.size());
    for (Map.Entry<String, JsonElement> entry : mappingsRaw.entrySet()) {
      // Keys are lowercased, so keys that differ only in case collapse into one entry and the
      // later one wins, e.g. {"Host":"a","HOST":"b"} becomes {host=b}; every value must be a JSON
      // primitive or getAsString throws.
      mappings.put(entry.getKey().toLowerCase(), entry.getValue().getAsString());
    }

    return new ReplaceJsonTokensInstallAction()
        .setFiles(files)
        .setMappings(mappings);
  }

  /*
     Creates replace tokens action from json
  */
  private InstallAction createReplaceTokensAction(JsonObject object) {
    // Same file-list rules as the JSON variant, but no mappings are read.
    JsonArray filesRaw = object.get("files").getAsJsonArray();
    String[] files = new String[filesRaw.size()];
    for (int i = 0; i < filesRaw.size(); i++) {
      files[i] = filesRaw.get(i).getAsString();
    }
    return new ReplaceTokensInstallAction()
        .setFiles(files);
  }

  /*
      Creates run command action from json
   */
  private InstallAction createRunCommandAction(JsonObject object) {

    JsonElement successOnElement = object.get("successOn");
    // A missing "successOn" is allowed and leaves the codes null; an explicit JSON null is a
    // JsonNull, not Java null, and would throw on getAsJsonArray.
    JsonArray successOnRaw = successOnElement == null ? null : successOnElement.getAsJsonArray();
    Integer[] successOn = null;
    // An empty array is treated like a missing one, so the result is null, never a zero-length
    // array: [] gives null, [0, 1] gives {0, 1}; a non-numeric entry makes getAsInt throw.
    if (successOnRaw != null && successOnRaw.size() != 0) {
      successOn = new Integer[successOnRaw.size()];
      for (int i = 0; i < successOnRaw.size(); i++) {
        successOn[i] = successOnRaw.get(i).getAsInt();
      }
    }

    // A missing "useLocalExecutable" means false and a missing "workDir" means null, while
    // "executable" and "arguments" below are required and throw when absent.
    JsonElement useLocalExecutable = object.get("useLocalExecutable");
    JsonElement workDir = object.get("workDir");

    return new RunCommandInstallAction()
        .setExecutable(object.get("executable").getAsString())
        .setArguments(object.get("arguments").getAsString())
        .setUseLocalExecutable(useLocalExecutable != null && useLocalExecutable.getAsBoolean())
        .setWorkDir(workDir == null ? null : workDir.getAsString())
        .setSuccessOn(successOn);
  }

  /*
      Creates install certificate action from json
   */
  private InstallAction createInstallCertificateAction(JsonObject object) {

    // Both "toDir" and "fileName" are required; a missing key yields null and the getAsString call
    // on it throws.
    return new InstallCertificateInstallAction()
        .setToDir(object.get("toDir").getAsString())
        .setFileName(object.get("fileName").getAsString());
  }

  /*
      Creates install master key action from json
   */
  private InstallAction createInstallMasterKeyAction(JsonObject object) {

    // Reads the same two required keys as the certificate action; only the class built differs.
    return new InstallMasterKeyInstallAction()
        .setToDir(object.get("toDir").getAsString())
        .setFileName(object.get("fileName").getAsString());
  }

  /*
      Creates set folder permissions action from json
   */
  private InstallAction createSetFolderPermissionsAction(JsonObject object) {
    // Enum.valueOf is case-sensitive and throws IllegalArgumentException when "level" names no
    // LEVEL constant; a missing "level" throws a NullPointerException first.
    SetFolderPermissionsInstallAction.LEVEL level = Enum.valueOf(SetFolderPermissionsInstallAction.LEVEL.class,
        object.get("level").getAsString());

    return new SetFolderPermissionsInstallAction()
        .setToDir(object.get("toDir").getAsString())
        .setLevel(level);
  }


}
