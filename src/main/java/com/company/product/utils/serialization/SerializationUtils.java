package com.company.product.utils.serialization;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class SerializationUtils {

    /**
     * Plain Gson without type adapters, so the adapters can serialize through it without
     * recursing.
     */
    private static final Gson SHARED_GSON = new GsonBuilder().disableHtmlEscaping().create();

    /**
     * Gson instances are thread-safe, so one instance serves all callers.
     */
    public static Gson getSharedGsonInstance() {
        return SHARED_GSON;
    }

    public static GsonBuilder createGsonSerializer() {
        // A fresh builder on each call, so registering adapters never changes the shared instance.
        return new GsonBuilder();
    }
}
