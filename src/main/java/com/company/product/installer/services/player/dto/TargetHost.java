/*
 * Mutable connection details for a remote host: name, port and credentials. The setters chain by
 * returning this, and toString hides the password.
 */
package com.company.product.installer.services.player.dto;

public class TargetHost {
    private String hostname;
    /**
     * Defaults to 0 until setPort is called. No range is checked.
     */
    private int port;
    private String username;
    /**
     * Held as plain text in this object. Only toString hides it.
     */
    private String password;

    public String getHostname() {
        return hostname;
    }

    public TargetHost setHostname(String hostname) {
        this.hostname = hostname;
        return this;
    }

    public int getPort() {
        return port;
    }

    public TargetHost setPort(int port) {
        this.port = port;
        return this;
    }

    public String getUsername() {
        return username;
    }

    public TargetHost setUsername(String username) {
        this.username = username;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public TargetHost setPassword(String password) {
        this.password = password;
        return this;
    }

    /**
     * A null password prints as bare null, and any other value prints as '****'. The output
     * therefore shows whether a password is set but never its length.
     */
    @Override
    public String toString() {
        // The password is masked, so logging this object never writes the credential out.
        return "TargetHost{\n" +
                "hostname='" + hostname + '\'' + ",\n " +
                "port=" + port + ",\n " +
                "username='" + username + '\'' + ",\n " +
                "password=" + (password == null ? null : "'****'") +
                '}';
    }
}
