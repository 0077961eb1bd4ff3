package com.company.product.installer.custom.services;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import org.springframework.stereotype.Component;

/**
 * Tells the installed product's web service on localhost that it is about to be updated or
 * uninstalled.
 */
@Component
public class NotifyProductChangedInstallment {

    /**
     * POST /installer/product-changed with {"update": true|false}; true on a 2xx answer.
     */
    public boolean run(int port, boolean update) throws IOException, InterruptedException {
        // This uses the same 10-second response timeout as JobRunnerChecker; a timeout is thrown,
        // not returned as false.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/installer/product-changed"))
                .timeout(Duration.ofSeconds(10))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("{\"update\": " + update + "}"))
                .build();
        // The body is discarded; only the status decides the result.
        HttpResponse<Void> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.discarding());
        return response.statusCode() / 100 == 2;
    }
}
