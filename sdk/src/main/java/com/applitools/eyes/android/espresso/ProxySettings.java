/*
 * Exposes four public constructors that pass the proxy address, with an optional port and an
 * optional user name and password, straight to AbstractProxySettings, which stores and uses them.
 */
package com.applitools.eyes.android.espresso;

import com.applitools.eyes.android.common.AbstractProxySettings;

/**
 * The proxy through which the SDK reaches the server.
 */
public class ProxySettings extends AbstractProxySettings {

    public ProxySettings(String ip) {
        super(ip);
    }

    public ProxySettings(String ip, int port) {
        super(ip, port);
    }

    public ProxySettings(String ip, String username, String password) {
        super(ip, username, password);
    }

    public ProxySettings(String ip, int port, String username, String password) {
        super(ip, port, username, password);
    }
}
