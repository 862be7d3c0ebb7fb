/*
 * Holds every setting of a test in mutable fields, with setters that return the same instance so
 * calls can be chained, and serves both the getter and the setter interface. The caret, match
 * level, displacement, pattern and accessibility accessors keep no fields of their own: they read
 * and write whatever ImageMatchSettings object is current, so replacing that object changes all of
 * them at once. The three lists start empty and never become null through these setters. The copy
 * constructor gives an independent copy of most state, but several objects stay shared between
 * copy and source.
 */
package com.applitools.eyes.android.common.config;

import com.applitools.eyes.android.common.AbstractProxySettings;
import com.applitools.eyes.android.common.AccessibilitySettings;
import com.applitools.eyes.android.common.AndroidDeviceInfo;
import com.applitools.eyes.android.common.BatchInfo;
import com.applitools.eyes.android.common.Feature;
import com.applitools.eyes.android.common.ImageMatchSettings;
import com.applitools.eyes.android.common.LazyLoadOptions;
import com.applitools.eyes.android.common.MatchLevel;
import com.applitools.eyes.android.common.Property;
import com.applitools.eyes.android.common.RectangleSize;
import com.applitools.eyes.android.common.ScreenshotMode;
import com.applitools.eyes.android.common.SessionType;
import com.applitools.eyes.android.common.utils.ArgumentGuard;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * The settings of a test. Defaults: new tests are saved, failed ones are not, STRICT matching,
 * a match timeout of 2 s, a stitch overlap of 50 px, a new batch, and no server URL (the SDK's
 * default server is then used). Match level, caret, displacement, pattern and accessibility
 * settings live in the default match settings.
 */
public class Configuration implements IConfigurationGetter, IConfigurationSetter {
    /**
     * Used as the initial mode and as the fallback when setScreenshotMode is given null.
     */
    public static final ScreenshotMode DEFAULT_SCREENSHOT_MODE = ScreenshotMode.DEFAULT;
    public static final int DEFAULT_WAIT_BEFORE_CAPTURE = 100;
    /**
     * Defined through the lazy-load delay constant, so both defaults stay equal if that value
     * changes.
     */
    public static final int DEFAULT_WAIT_BETWEEN_STITCHES = LazyLoadOptions.DEFAULT_DELAY_BETWEEN_SCROLLS;

    /**
     * Milliseconds; only the starting value, since setMatchTimeout stores any int it is given.
     */
    private static final int DEFAULT_MATCH_TIMEOUT = 2000;
    private static final int DEFAULT_STITCH_OVERLAP = 50;

    private boolean saveNewTests = true;
    private boolean saveFailedTests = false;
    /**
     * Each instance starts with its own match settings; the five delegating accessor pairs further
     * down work on whatever object this field holds at the time of the call.
     */
    private ImageMatchSettings defaultMatchSettings = new ImageMatchSettings();
    private int matchTimeout = DEFAULT_MATCH_TIMEOUT;
    private String hostApp;
    private String hostOS;
    private int stitchOverlap = DEFAULT_STITCH_OVERLAP;
    /**
     * The no-argument constructor gives every configuration its own BatchInfo object, while the
     * copy constructor passes the same one on.
     */
    private BatchInfo batch = new BatchInfo();
    private String branchName;
    private String agentId;
    private String parentBranchName;
    private String baselineBranchName;
    private String baselineEnvName;
    private String environmentName;
    /**
     * Boxed so that null can mean the caller never chose a value.
     */
    private Boolean saveDiffs;
    private String appName;
    private String testName;
    private RectangleSize viewportSize;
    private SessionType sessionType;
    private boolean sendDom;
    private String apiKey;
    private URI serverUrl;
    private AbstractProxySettings proxy;
    private boolean hideCaret;
    private boolean forceFullPageScreenshot;
    /**
     * The three lists start empty; setFeatures maps null to an empty list, and the other two are
     * only ever appended to, so none of them becomes null through this class.
     */
    private List<Feature> features = new ArrayList<>();
    private ScreenshotMode screenshotMode = DEFAULT_SCREENSHOT_MODE;
    private Calendar gitMergeBaseTimestamp;
    private boolean nmlScreenshotProvider;
    private List<Property> properties = new ArrayList<>();
    /**
     * Has no setter in this class, so only the object created here, or one passed on by the copy
     * constructor, is ever held.
     */
    private LazyLoadOptions lazyLoadOptions = new LazyLoadOptions();
    private List<AndroidDeviceInfo> mobileDevicesInfo = new ArrayList<>();

    public Configuration() {
    }

    /**
     * A copy that can be changed without touching the source. The batch and proxy objects are
     * shared, so copies stay in the same batch.
     */
    public Configuration(Configuration other) {
        this.saveNewTests = other.saveNewTests;
        this.saveFailedTests = other.saveFailedTests;
        // A new ImageMatchSettings is built from the source's, so calling setMatchLevel or
        // setIgnoreCaret on the copy writes to its own object and leaves the source's level and
        // caret flag as they were.
        this.defaultMatchSettings = new ImageMatchSettings(other.defaultMatchSettings);
        this.matchTimeout = other.matchTimeout;
        this.hostApp = other.hostApp;
        this.hostOS = other.hostOS;
        this.stitchOverlap = other.stitchOverlap;
        this.batch = other.batch;
        this.branchName = other.branchName;
        this.agentId = other.agentId;
        this.parentBranchName = other.parentBranchName;
        this.baselineBranchName = other.baselineBranchName;
        this.baselineEnvName = other.baselineEnvName;
        this.environmentName = other.environmentName;
        this.saveDiffs = other.saveDiffs;
        this.appName = other.appName;
        this.testName = other.testName;
        // Sharing is harmless for the size, the URI and the strings, since RectangleSize has only
        // final fields and URI and String cannot be changed.
        this.viewportSize = other.viewportSize;
        this.sessionType = other.sessionType;
        this.sendDom = other.sendDom;
        this.apiKey = other.apiKey;
        this.serverUrl = other.serverUrl;
        this.proxy = other.proxy;
        this.hideCaret = other.hideCaret;
        this.forceFullPageScreenshot = other.forceFullPageScreenshot;
        // New lists with the same elements, so adding or removing entries on one configuration
        // does not affect the other; the elements themselves are shared.
        this.features = new ArrayList<>(other.features);
        this.screenshotMode = other.screenshotMode;
        // Calendar is mutable, so it is cloned rather than shared; a null timestamp stays null.
        this.gitMergeBaseTimestamp = other.gitMergeBaseTimestamp == null ? null : (Calendar) other.gitMergeBaseTimestamp.clone();
        this.nmlScreenshotProvider = other.nmlScreenshotProvider;
        this.properties = new ArrayList<>(other.properties);
        // Unlike the lists above, the lazy-load options object is the same one in copy and source.
        this.lazyLoadOptions = other.lazyLoadOptions;
        this.mobileDevicesInfo = new ArrayList<>(other.mobileDevicesInfo);
    }

    @Override
    public boolean getSaveNewTests() {
        return saveNewTests;
    }

    @Override
    public Configuration setSaveNewTests(boolean saveNewTests) {
        this.saveNewTests = saveNewTests;
        // Every setter returns this same instance, not a copy, so all calls in a chain change one
        // configuration.
        return this;
    }

    @Override
    public boolean getSaveFailedTests() {
        return saveFailedTests;
    }

    @Override
    public Configuration setSaveFailedTests(boolean saveFailedTests) {
        this.saveFailedTests = saveFailedTests;
        return this;
    }

    @Override
    public ImageMatchSettings getDefaultMatchSettings() {
        return defaultMatchSettings;
    }

    @Override
    public Configuration setDefaultMatchSettings(ImageMatchSettings defaultMatchSettings) {
        // ArgumentGuard checks for null before the field changes, since the caret, match level,
        // displacement, accessibility and pattern accessors call straight into this object.
        ArgumentGuard.notNull(defaultMatchSettings, "defaultMatchSettings");
        this.defaultMatchSettings = defaultMatchSettings;
        return this;
    }

    @Override
    public int getMatchTimeout() {
        return matchTimeout;
    }

    @Override
    public Configuration setMatchTimeout(int matchTimeout) {
        this.matchTimeout = matchTimeout;
        return this;
    }

    @Override
    public String getHostApp() {
        return hostApp;
    }

    @Override
    public Configuration setHostApp(String hostApp) {
        this.hostApp = hostApp;
        return this;
    }

    @Override
    public String getHostOS() {
        return hostOS;
    }

    @Override
    public Configuration setHostOS(String hostOS) {
        this.hostOS = hostOS;
        return this;
    }

    @Override
    public int getStitchOverlap() {
        return stitchOverlap;
    }

    @Override
    public Configuration setStitchOverlap(int stitchOverlap) {
        this.stitchOverlap = stitchOverlap;
        return this;
    }

    @Override
    public BatchInfo getBatch() {
        return batch;
    }

    @Override
    public Configuration setBatch(BatchInfo batch) {
        // Stored as given, null included; no fresh batch is created in its place.
        this.batch = batch;
        return this;
    }

    @Override
    public String getBranchName() {
        return branchName;
    }

    @Override
    public Configuration setBranchName(String branchName) {
        this.branchName = branchName;
        return this;
    }

    @Override
    public String getAgentId() {
        return agentId;
    }

    @Override
    public Configuration setAgentId(String agentId) {
        this.agentId = agentId;
        return this;
    }

    @Override
    public String getParentBranchName() {
        return parentBranchName;
    }

    @Override
    public Configuration setParentBranchName(String parentBranchName) {
        this.parentBranchName = parentBranchName;
        return this;
    }

    @Override
    public String getBaselineBranchName() {
        return baselineBranchName;
    }

    @Override
    public Configuration setBaselineBranchName(String baselineBranchName) {
        this.baselineBranchName = baselineBranchName;
        return this;
    }

    @Override
    public String getBaselineEnvName() {
        return baselineEnvName;
    }

    @Override
    public Configuration setBaselineEnvName(String baselineEnvName) {
        this.baselineEnvName = baselineEnvName;
        return this;
    }

    @Override
    public String getEnvironmentName() {
        return environmentName;
    }

    @Override
    public Configuration setEnvironmentName(String environmentName) {
        this.environmentName = environmentName;
        return this;
    }

    @Override
    public Boolean getSaveDiffs() {
        return saveDiffs;
    }

    @Override
    public Configuration setSaveDiffs(Boolean saveDiffs) {
        this.saveDiffs = saveDiffs;
        return this;
    }

    @Override
    public String getAppName() {
        return appName;
    }

    @Override
    public Configuration setAppName(String appName) {
        this.appName = appName;
        return this;
    }

    @Override
    public String getTestName() {
        return testName;
    }

    @Override
    public Configuration setTestName(String testName) {
        this.testName = testName;
        return this;
    }

    @Override
    public RectangleSize getViewportSize() {
        return viewportSize;
    }

    @Override
    public Configuration setViewportSize(RectangleSize viewportSize) {
        this.viewportSize = viewportSize;
        return this;
    }

    @Override
    public SessionType getSessionType() {
        return sessionType;
    }

    @Override
    public Configuration setSessionType(SessionType sessionType) {
        this.sessionType = sessionType;
        return this;
    }

    @Override
    public boolean getSendDom() {
        return sendDom;
    }

    @Override
    public Configuration setSendDom(boolean sendDom) {
        this.sendDom = sendDom;
        return this;
    }

    @Override
    public boolean getIgnoreCaret() {
        // Comes from the match settings, not from the hideCaret field; the two flags are set
        // independently.
        return defaultMatchSettings.getIgnoreCaret();
    }

    @Override
    public Configuration setIgnoreCaret(boolean ignoreCaret) {
        // Writes into the current match settings object, which a copy made earlier no longer
        // shares.
        defaultMatchSettings.setIgnoreCaret(ignoreCaret);
        return this;
    }

    @Override
    public String getApiKey() {
        return apiKey;
    }

    @Override
    public Configuration setApiKey(String apiKey) {
        this.apiKey = apiKey;
        return this;
    }

    @Override
    public URI getServerUrl() {
        return serverUrl;
    }

    /**
     * Null clears the setting. Trailing slashes are dropped, since request paths are appended to
     * the URL as they are.
     *
     * @throws IllegalArgumentException if the text is not a valid URI.
     */
    @Override
    public Configuration setServerUrl(String serverUrl) {
        if (serverUrl == null) {
            // Null returns to having no URL, the state a new configuration starts in.
            this.serverUrl = null;
        } else {
            // Trimmed first so trailing whitespace cannot hide the slashes; the loop then drops
            // one slash per pass, so "  host/api//  " becomes "host/api".
            String url = serverUrl.trim();
            while (url.endsWith("/")) {
                url = url.substring(0, url.length() - 1);
            }
            this.serverUrl = URI.create(url);
        }
        return this;
    }

    @Override
    public AbstractProxySettings getProxy() {
        return proxy;
    }

    @Override
    public Configuration setProxy(AbstractProxySettings proxy) {
        this.proxy = proxy;
        return this;
    }

    @Override
    public MatchLevel getMatchLevel() {
        // Reads through the current match settings, so after setDefaultMatchSettings it reports
        // the new object's level.
        return defaultMatchSettings.getMatchLevel();
    }

    @Override
    public Configuration setMatchLevel(MatchLevel matchLevel) {
        defaultMatchSettings.setMatchLevel(matchLevel);
        return this;
    }

    @Override
    public boolean getIgnoreDisplacements() {
        return defaultMatchSettings.getIgnoreDisplacements();
    }

    @Override
    public Configuration setIgnoreDisplacements(boolean ignoreDisplacements) {
        defaultMatchSettings.setIgnoreDisplacements(ignoreDisplacements);
        return this;
    }

    @Override
    public boolean getHideCaret() {
        // Its own field, separate from the ignore-caret flag held in the match settings.
        return hideCaret;
    }

    @Override
    public Configuration setHideCaret(boolean hideCaret) {
        this.hideCaret = hideCaret;
        return this;
    }

    @Override
    public AccessibilitySettings getAccessibilityValidation() {
        return defaultMatchSettings.getAccessibilitySettings();
    }

    @Override
    public Configuration setAccessibilityValidation(AccessibilitySettings accessibilityValidation) {
        // Kept in the match settings object, so a later setDefaultMatchSettings call drops this
        // value unless the new object carries one.
        defaultMatchSettings.setAccessibilitySettings(accessibilityValidation);
        return this;
    }

    @Override
    public boolean getEnablePatterns() {
        return defaultMatchSettings.getEnablePatterns();
    }

    @Override
    public Configuration setEnablePatterns(boolean enablePatterns) {
        defaultMatchSettings.setEnablePatterns(enablePatterns);
        return this;
    }

    @Override
    public boolean getForceFullPageScreenshot() {
        return forceFullPageScreenshot;
    }

    @Override
    public Configuration setForceFullPageScreenshot(boolean forceFullPageScreenshot) {
        this.forceFullPageScreenshot = forceFullPageScreenshot;
        return this;
    }

    @Override
    public List<Feature> getFeatures() {
        // Returns the live list, so entries added through it become part of this configuration.
        return features;
    }

    /**
     * Replaces the features set before; no argument (or null) clears them.
     */
    @Override
    public Configuration setFeatures(Feature... features) {
        // The array is copied into a new list, so later writes to the caller's array are not seen;
        // with no arguments the empty array gives an empty list.
        this.features = features == null ? new ArrayList<Feature>() : new ArrayList<>(Arrays.asList(features));
        return this;
    }

    @Override
    public ScreenshotMode getScreenshotMode() {
        return screenshotMode;
    }

    /**
     * Null restores the default mode.
     */
    @Override
    public Configuration setScreenshotMode(ScreenshotMode screenshotMode) {
        this.screenshotMode = screenshotMode != null ? screenshotMode : DEFAULT_SCREENSHOT_MODE;
        return this;
    }

    @Override
    public Calendar getGitMergeBaseTimestamp() {
        return gitMergeBaseTimestamp;
    }

    @Override
    public Configuration setGitMergeBaseTimestamp(Calendar gitMergeBaseTimestamp) {
        // Stored as given, without the clone the copy constructor makes, so later changes to the
        // caller's Calendar are seen here.
        this.gitMergeBaseTimestamp = gitMergeBaseTimestamp;
        return this;
    }

    @Override
    public boolean getNMLScreenshotProvider() {
        return nmlScreenshotProvider;
    }

    @Override
    public Configuration setNMLScreenshotProvider(boolean nmlScreenshotProvider) {
        this.nmlScreenshotProvider = nmlScreenshotProvider;
        return this;
    }

    @Override
    public List<Property> getProperties() {
        // The live list that addProperty appends to; changes made through it reach this
        // configuration.
        return properties;
    }

    @Override
    public void addProperty(Property property) {
        ArgumentGuard.notNull(property, "property");
        // Appended in call order with no duplicate check; unlike the setters this returns nothing,
        // so it cannot be chained.
        properties.add(property);
    }

    @Override
    public LazyLoadOptions getLazyLoadOptions() {
        return lazyLoadOptions;
    }

    /**
     * The Visual Grid devices each test is rendered on.
     */
    public List<AndroidDeviceInfo> getMobileDevicesInfo() {
        // The live list, so devices added through it count the same as those added with
        // addMobileDevice.
        return mobileDevicesInfo;
    }

    public Configuration addMobileDevice(AndroidDeviceInfo deviceInfo) {
        ArgumentGuard.notNull(deviceInfo, "deviceInfo");
        // Order is kept and duplicates are not removed, so adding one device twice lists it twice.
        mobileDevicesInfo.add(deviceInfo);
        return this;
    }
}
