/*
 * Describes one resource to upload: its name, raw bytes, SHA-256 hash and an upload status that
 * starts as Unknown and is changed by callers through setUploadStatus. Identity rests on the hash
 * alone, so two resources with the same sha are equal and hash alike whatever their names or data.
 * removeData drops the bytes but keeps that identity.
 */
package com.applitools.eyes.android.common;

public class GridResource {
    /** A URL to the resource.*/
    private final String name;

    /** The raw content, or null once removed.*/
    private byte[] data;

    /** The SHA 256 hash.*/
    private final String sha;

    /** Holds the upload status of the resource.*/
    private UploadStatus uploadStatus;

    public GridResource(String name, byte[] data, String sha) {
        this.name = name;
        this.data = data;
        this.sha = sha;
        this.uploadStatus = UploadStatus.Unknown;
    }

    public String getName() {
        return name;
    }

    public byte[] getData() {
        return data;
    }

    public String getSha() {
        return sha;
    }

    public UploadStatus getUploadStatus() {
        return uploadStatus;
    }

    public void setUploadStatus(UploadStatus status) {
        this.uploadStatus = status;
    }

    public void removeData() {
        this.data = null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GridResource that = (GridResource) o;
        // The sha must be non-null here; name, data and upload status play no part in equality.
        return sha.equals(that.sha);
    }

    @Override
    public int hashCode() {
        return sha.hashCode();
    }

    @Override
    public String toString() {
        // The byte array is concatenated directly, so it prints the array's type and identity
        // hash, not its contents, or null after removeData.
        return "GridResource{" +
                "name='" + name + '\'' +
                ", data='" + data + '\'' +
                ", sha='" + sha + '\'' +
                ", uploadStatus=" + uploadStatus +
                '}';
    }

    public enum UploadStatus {
        Unknown,
        InProgress,
        Succeeded,
        Failed
    }
}
