/*
 * Bundles a captured checkpoint, its tag and the compare options into one immutable request.
 * Options carries the step name, the match and mismatch flags, the image match settings, and the
 * source and render id. Every value is stored as given, and none is checked or derived.
 */
package com.applitools.eyes.android.common;

/**
 * A match request: the checkpoint, its tag and the options the server compares it with.
 */
public class MatchWindowData {
    private final AppOutput appOutput;
    private final String tag;
    /**
     * This flag and the one in Options are passed separately, and the constructor does not keep
     * them in step.
     */
    private final boolean ignoreMismatch;
    private final Options options;

    public MatchWindowData(AppOutput appOutput, String tag, boolean ignoreMismatch, Options options) {
        this.appOutput = appOutput;
        this.tag = tag;
        this.ignoreMismatch = ignoreMismatch;
        this.options = options;
    }

    public AppOutput getAppOutput() {
        return appOutput;
    }

    public String getTag() {
        return tag;
    }

    public boolean getIgnoreMismatch() {
        return ignoreMismatch;
    }

    public Options getOptions() {
        return options;
    }

    public static class Options {
        private final String name;
        private final boolean replaceLast;
        private final boolean ignoreMismatch;
        private final boolean ignoreMatch;
        private final boolean forceMismatch;
        private final boolean forceMatch;
        /**
         * Held by reference, so changes made to the settings after the request is built show in
         * it.
         */
        private final ImageMatchSettings imageMatchSettings;
        /**
         * source and renderId may be null; they are stored as given.
         */
        private final String source;
        private final String renderId;

        /**
         * Nine positional arguments, four of them booleans in a row after replaceLast, so swapping
         * two of them compiles but changes the request.
         */
        public Options(String name, boolean replaceLast, boolean ignoreMismatch, boolean ignoreMatch,
                       boolean forceMismatch, boolean forceMatch, ImageMatchSettings imageMatchSettings,
                       String source, String renderId) {
            this.name = name;
            this.replaceLast = replaceLast;
            this.ignoreMismatch = ignoreMismatch;
            this.ignoreMatch = ignoreMatch;
            this.forceMismatch = forceMismatch;
            this.forceMatch = forceMatch;
            this.imageMatchSettings = imageMatchSettings;
            this.source = source;
            this.renderId = renderId;
        }

        public String getName() {
            return name;
        }

        public boolean isReplaceLast() {
            return replaceLast;
        }

        public boolean getIgnoreMismatch() {
            return ignoreMismatch;
        }

        public boolean getIgnoreMatch() {
            return ignoreMatch;
        }

        public boolean getForceMismatch() {
            return forceMismatch;
        }

        public boolean getForceMatch() {
            return forceMatch;
        }

        public ImageMatchSettings getImageMatchSettings() {
            return imageMatchSettings;
        }

        public String getSource() {
            return source;
        }

        public String getRenderId() {
            return renderId;
        }
    }
}
