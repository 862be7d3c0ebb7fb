/*
 * Static factory that builds a RestClient from a base URI and a logger.
 */
package com.applitools.eyes.android.common.network;

import com.applitools.eyes.android.common.logger.Logger;

import java.net.URI;

public class ConnectionFactory {

    public static RestClient create(URI baseUri, Logger logger) {
        return new RestClient(baseUri, logger);
    }

}
