/*
 * Sends one GET with a ten-second timeout through a new HttpClient and rejects any non-2xx status.
 * It then parses the body with the shared Gson into a JsonObject and reads its running count.
 */
package com.company.product.installer.custom.services;

import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import org.springframework.stereotype.Component;

/**
 * Asks the installed product's web service on localhost whether any of its jobs are running.
 */
@Component
public class JobRunnerChecker {

    /**
     * GET /installer/running-jobs answers {"running": n}; true when n is above 0.
     */
    public boolean areRunningJobs(int port) throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/installer/running-jobs"))
                .timeout(Duration.ofSeconds(10))
                .GET()
                .build();
        HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        // Integer division keeps the status class: 204 gives 2 and passes, 302 gives 3 and throws.
        if (response.statusCode() / 100 != 2) {
            throw new IOException("running jobs request failed with HTTP " + response.statusCode());
        }
        JsonObject body = SerializationUtils.getSharedGsonInstance().fromJson(response.body(), JsonObject.class);
        // A body without running makes get return null, so this line then throws
        // NullPointerException.
        return body.get("running").getAsInt() > 0;
    }
}
