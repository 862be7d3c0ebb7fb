/*
 * Holds a proxy's address, port and optional credentials as read-only values. The three shorter
 * constructors delegate to the four-argument one, which is the only place that validates input and
 * assigns fields.
 */
package com.applitools.eyes.android.common;

import com.applitools.eyes.android.common.utils.ArgumentGuard;

public abstract class AbstractProxySettings {

    private String ip;
    private String username;
    private String password;
    private int port;

    /**
     * When no port is given, 8888 is used, both here and in the credentials constructor.
     */
    public AbstractProxySettings(String ip) {
        this(ip, 8888);
    }

    public AbstractProxySettings(String ip, int port) {
        this(ip, port, null, null);
    }

    public AbstractProxySettings(String ip, String username, String password) {
        this(ip, 8888, username, password);
    }

    /**
     * Throws through ArgumentGuard on a null ip before any field is set; username and password may
     * be null, and the port is stored as given.
     */
    public AbstractProxySettings(String ip, int port, String username, String password) {
        ArgumentGuard.notNull(ip, "ip");

        this.ip       = ip;
        this.port     = port;
        this.username = username;
        this.password = password;
    }

    public String getIp() {
        return ip;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public int getPort() {
        return port;
    }
}
