/*
 * Converts install conditions between JSON and their subclasses, choosing the subclass from the
 * object's "type" field; fileContains is the only kind handled in either direction. Deserializing
 * builds the condition from "path" and "token", then adds the type and the common "not",
 * "errorTitle" and "errorText" fields. Serializing writes the concrete class through the shared
 * Gson instance.
 */
package com.company.product.installer.services.config.adapter;

import com.company.product.installer.services.config.dto.conditions.FileContainsCondition;
import com.company.product.installer.services.config.dto.conditions.InstallCondition;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class InstallConditionAdapter implements JsonDeserializer<InstallCondition>, JsonSerializer<InstallCondition> {

  /*
    Json deserializer of install conditions
  */
  @Override
  public InstallCondition deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
    JsonObject object = json.getAsJsonObject();
    JsonElement typeAttr = object.get("type");

    // An unknown or differently cased name throws IllegalArgumentException, and a missing "type"
    // throws a NullPointerException.
    InstallCondition.TYPE type = InstallCondition.TYPE.valueOf(typeAttr.getAsString());

    InstallCondition condition;
    switch (type) {
      case fileContains:
        condition = createFileContainsCondition(object);
        if (condition != null) {
          // All three common fields are required: a missing "not", "errorTitle" or "errorText" key
          // makes its getter call throw, so even a false "not" has to be written out.
          condition.setType(type)
              .setNot(object.get("not").getAsBoolean())
              .setErrorTitle(object.get("errorTitle").getAsString())
              .setErrorText(object.get("errorText").getAsString());
        }
        break;
      default:
        throw new FeatureNotSupportedException("install condition is not supported: " + type);
    }

    return condition;
  }

  /*
      Install condition serializer
   */
  @Override
  public JsonElement serialize(InstallCondition src, Type typeOfSrc, JsonSerializationContext context) {
    Gson gson = SerializationUtils.getSharedGsonInstance();
    Class<? extends InstallCondition> clazz;
    switch (src.getType()) {
      case fileContains:
        clazz = FileContainsCondition.class;
        break;
      default:
        throw new FeatureNotSupportedException("install condition is not supported: " + src.getType());
    }
    // Naming the concrete class makes Gson write FileContainsCondition's own fields as well as the
    // base ones.
    return gson.toJsonTree(src, clazz);
  }
  
  /**
   * Both "path" and "token" must be present as strings, or getAsString throws.
   */
  private InstallCondition createFileContainsCondition(JsonObject object) {
    return new FileContainsCondition()
        .setPath(object.get("path").getAsString())
        .setToken(object.get("token").getAsString());
  }
  
}
