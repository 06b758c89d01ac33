// Plain stand-in for GeckoView's GeckoRuntime, which no registry here serves: it starts no engine.
package org.mozilla.geckoview;

import android.content.Context;

public class GeckoRuntime {
    private final GeckoRuntimeSettings settings;

    private GeckoRuntime(GeckoRuntimeSettings settings) { this.settings = settings; }

    public static GeckoRuntime create(Context context, GeckoRuntimeSettings settings) {
        return new GeckoRuntime(settings);
    }

    public GeckoRuntimeSettings getSettings() { return settings; }
}
