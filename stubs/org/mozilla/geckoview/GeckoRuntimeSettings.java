// Plain stand-in for GeckoView's GeckoRuntimeSettings, which no registry here serves.
package org.mozilla.geckoview;

public class GeckoRuntimeSettings {
    private String configFilePath;
    /**
     * The flag is stored but, unlike GeckoView's class, has no getter here.
     */
    private boolean remoteDebuggingEnabled;

    public String getConfigFilePath() { return configFilePath; }

    public static class Builder {
        private final GeckoRuntimeSettings settings = new GeckoRuntimeSettings();

        public Builder configFilePath(String path) { settings.configFilePath = path; return this; }

        public Builder remoteDebuggingEnabled(boolean enabled) {
            settings.remoteDebuggingEnabled = enabled;
            return this;
        }

        public GeckoRuntimeSettings build() { return settings; }
    }
}
