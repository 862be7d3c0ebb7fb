/*
 * Gathers what one render request needs: device info, a full-page flag, rendering service details,
 * agent and test ids, and two hashes that are filled in later. toString builds the request body by
 * hand as a JSON string, so updateVhsSha and updateResourceMapSha must run before it; until they
 * do, both hashes appear as the quoted text null.
 */
package com.applitools.eyes.android.common;

public class RenderRequestInfo {
    private AndroidDeviceInfo androidDeviceInfo;
    private boolean isFullpage;
    private String resourceSha;
    private RenderingInfo renderingInfo;
    private String agentId;
    private String vhsSha;
    private String testId;

    /**
     * Both hash fields stay null after construction; they are set through the two update methods.
     */
    public RenderRequestInfo(AndroidDeviceInfo androidDeviceInfo, boolean isFullpage, RenderingInfo renderingInfo, String agentId, String testId) {
        this.androidDeviceInfo = androidDeviceInfo;
        this.isFullpage = isFullpage;
        this.renderingInfo = renderingInfo;
        this.agentId = agentId;
        this.testId = testId;
    }

    /**
     * Sets the hash that is sent as resources.vhs.hash.
     */
    public void updateVhsSha(String sha) {
        this.vhsSha = sha;
    }

    /**
     * Sets the hash that is sent as snapshot.hash.
     */
    public void updateResourceMapSha(String sha) {
        this.resourceSha = sha;
    }

    public String getVhsSha() {
        return vhsSha;
    }

    public String getResourceSha() {
        return resourceSha;
    }

    @Override
    public String toString() {
        // renderingInfo, its results URL, androidDeviceInfo, and the device's orientation and
        // version must all be non-null, because toString is called on them. Some values are fixed:
        // renderId is a literal null, height and width are 0, sendDom is false and renderer is
        // empty. target is "full-page" when isFullpage is set and "viewport" otherwise.
        return "{" +
                "\"webhook\": " + "\"" + renderingInfo.getResultsUrl().toString() + "\"," +
                "\"stitchingService\": " + "\"" + renderingInfo.getStitchingServiceUrl() + "\"," +
                "\"renderId\": " + null + "," +
                "\"platform\": {" +
                "\"name\": \"android\"," +
                "\"type\": \"native\"" +
                "}," +
                "\"renderInfo\": {" +
                "\"vhsType\": " + "\"" + androidDeviceInfo.getVhsType() + "\"," +
                "\"target\": " + (isFullpage ? "\"full-page\"" : "\"viewport\"") + "," +
                "\"height\": 0," +
                "\"width\": 0," +
                "\"androidDeviceInfo\": {" +
                "\"name\": " + "\"" + androidDeviceInfo.getDeviceName() + "\"," +
                "\"screenOrientation\": " + "\"" + androidDeviceInfo.getScreenOrientation().toString() + "\"," +
                "\"version\": " + "\"" + androidDeviceInfo.getVersion().toString() + "\"" +
                "}" +
                "}," +
                "\"resources\": {" +
                "\"vhs\": {" +
                "\"contentType\": " + "\"x-applitools-vhs/" + androidDeviceInfo.getVhsType() + "\"," +
                "\"hash\": " + "\"" + vhsSha + "\"," +
                "\"hashFormat\": \"sha256\"" +
                "}" +
                "}," +
                "\"agentId\": " + "\"" + agentId + "\"," +
                "\"snapshot\": {" +
                "\"hashFormat\": \"sha256\"," +
                "\"hash\": " + "\"" + resourceSha + "\"" +
                "}," +
                "\"options\": {}," +
                "\"scriptHooks\": {}," +
                "\"testId\": " + "\"" + testId + "\"," +
                "\"sendDom\": false," +
                "\"renderer\": \"\"" +
                "}";
    }
}
