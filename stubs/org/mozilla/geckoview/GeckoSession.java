// Plain stand-in for GeckoView's GeckoSession, which no registry here serves: it renders no page.
// loadUri asks the navigation delegate, as Gecko does for a page's navigation, and shows only an
// address that it allows.
package org.mozilla.geckoview;

import android.util.Log;

public class GeckoSession {
    private GeckoRuntime runtime;
    private NavigationDelegate navigationDelegate;
    private PermissionDelegate permissionDelegate;
    private String uri;

    /**
     * Unlike GeckoView, which throws IllegalStateException when opening a session that is already
     * open, this stub simply replaces the runtime.
     */
    public void open(GeckoRuntime runtime) { this.runtime = runtime; }

    public void close() { runtime = null; }

    public boolean isOpen() { return runtime != null; }

    public GeckoRuntime getRuntime() { return runtime; }

    public void loadUri(String target) {
        AllowOrDeny answer = navigationDelegate == null ? AllowOrDeny.ALLOW
                : navigationDelegate.onLoadRequest(this,
                        new NavigationDelegate.LoadRequest(target)).getValue();
        Log.i("GeckoSession", "load " + target + ": " + answer);
        if (answer == AllowOrDeny.ALLOW) uri = target;
    }

    /** The address the session shows. */
    public String getUri() { return uri; }

    public void setNavigationDelegate(NavigationDelegate delegate) { navigationDelegate = delegate; }

    public void setPermissionDelegate(PermissionDelegate delegate) { permissionDelegate = delegate; }

    public PermissionDelegate getPermissionDelegate() { return permissionDelegate; }

    public interface NavigationDelegate {
        GeckoResult<AllowOrDeny> onLoadRequest(GeckoSession session, LoadRequest request);

        class LoadRequest {
            public final String uri;

            LoadRequest(String uri) { this.uri = uri; }
        }
    }

    public interface PermissionDelegate {
        int PERMISSION_AUTOPLAY_INAUDIBLE = 4;
        int PERMISSION_AUTOPLAY_AUDIBLE = 5;

        void onAndroidPermissionsRequest(GeckoSession session, String[] permissions,
                                         Callback callback);

        void onMediaPermissionRequest(GeckoSession session, String uri, MediaSource[] video,
                                      MediaSource[] audio, MediaCallback callback);

        GeckoResult<Integer> onContentPermissionRequest(GeckoSession session,
                                                        ContentPermission perm);

        interface Callback {
            void grant();

            void reject();
        }

        interface MediaCallback {
            void grant(MediaSource video, MediaSource audio);

            void reject();
        }

        /**
         * GeckoView's MediaSource carries a device id, name, source and type; this one holds
         * nothing, so tests can tell sources apart only by identity.
         */
        class MediaSource {
        }

        class ContentPermission {
            public static final int VALUE_ALLOW = 1;
            public static final int VALUE_PROMPT = 3;

            public final int permission;

            public ContentPermission(int permission) { this.permission = permission; }
        }
    }
}
