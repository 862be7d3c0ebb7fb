/*
 * Describes an uploaded VHS for rendering: a content reference with its hash, an initially empty
 * resource list, and metadata that marks the platform as android. Both nested objects are built
 * once in the constructor and exposed through getters, and the hash format is always sha256.
 */
package com.applitools.eyes.android.common;

import java.util.ArrayList;

public class ResourceMap {
    private final VHS vhs;
    /**
     * Starts empty, and getResources returns this same mutable list, so callers add entries to it
     * directly.
     */
    private final ArrayList<Object> resources;
    private final Metadata metadata;

    /**
     * Note the argument order: hash and contentType go to the VHS, while vhsType goes to the
     * metadata.
     */
    public ResourceMap(String hash, String vhsType, String contentType) {
        this.vhs = new VHS(contentType, hash);
        this.resources = new ArrayList<>();
        this.metadata = new Metadata(vhsType);
    }

    public VHS getVhs() {
        return vhs;
    }

    public ArrayList<Object> getResources() {
        return resources;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    private class VHS {
        private final String contentType;
        private final String hashFormat;
        private final String hash;

        public VHS(String contentType, String hash) {
            this.contentType = contentType;
            this.hashFormat = "sha256";
            this.hash = hash;
        }

        public String getContentType() {
            return contentType;
        }

        public String getHashFormat() {
            return hashFormat;
        }

        public String getHash() {
            return hash;
        }
    }

    private class Metadata {
        private final String vhsType;
        private final String platformName;

        public Metadata(String vhsType) {
            this.vhsType = vhsType;
            this.platformName = "android";
        }

        public String getVhsType() {
            return vhsType;
        }

        public String getPlatformName() {
            return platformName;
        }
    }
}
