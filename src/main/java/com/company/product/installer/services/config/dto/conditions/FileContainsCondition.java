/*
 * Holds a condition that names a file path and a token, on top of the type, negation flag and
 * error texts kept by InstallCondition. Its own setters return FileContainsCondition so calls can
 * be chained, and toString appends the parent's fields.
 */
package com.company.product.installer.services.config.dto.conditions;

public class FileContainsCondition extends InstallCondition {
    public static final String PATH = "path";
    public static final String TOKEN = "token";

    private String path;
    private String token;

    public String getPath() {
        return path;
    }

    public FileContainsCondition setPath(String path) {
        this.path = path;
        return this;
    }

    public String getToken() {
        return token;
    }

    public FileContainsCondition setToken(String token) {
        this.token = token;
        return this;
    }

    @Override
    public String toString() {
        return "FileContainsCondition{\n" +
                "path='" + path + '\'' +
                ",\n token='" + token + '\'' +
                "} " + super.toString();
    }
}
