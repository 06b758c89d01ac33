package tw.teltario.host;

import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

import org.mozilla.geckoview.AllowOrDeny;
import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoRuntime;
import org.mozilla.geckoview.GeckoRuntimeSettings;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoView;

/**
 * GeckoView 應用：以全螢幕載入網站。
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Static, so an Activity recreated in the same process finds it non-null and reuses it instead
     * of creating a second runtime.
     */
    private static GeckoRuntime runtime;
    private GeckoSession session;
    /**
     * Set true before the dialog is shown and cleared only in its dismiss listener, so back
     * presses or exit links while the dialog is up are ignored.
     */
    private boolean exitDialogShowing = false;
    private static final String EXIT_URI = "teltario://exit";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // 保持螢幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // 隱藏系統列（沉浸式）
        hideSystemUI();

        GeckoView geckoView = findViewById(R.id.geckoview);

        // ── 建立 / 重用 GeckoRuntime ──
        if (runtime == null) {
            GeckoRuntimeSettings.Builder builder = new GeckoRuntimeSettings.Builder();
            // Null when the write failed, and the runtime is then built without a config file.
            String configPath = writeGeckoConfig();
            if (configPath != null) builder.configFilePath(configPath);
            builder.remoteDebuggingEnabled(false);
            runtime = GeckoRuntime.create(getApplicationContext(), builder.build());
        }

        // ── 建立 GeckoSession ──
        session = new GeckoSession();

        // 攔截 teltario://exit 與 teltario://open?url=…
        session.setNavigationDelegate(new GeckoSession.NavigationDelegate() {
            @Override
            public GeckoResult<AllowOrDeny> onLoadRequest(@NonNull GeckoSession session,
                                                          @NonNull LoadRequest request) {
                String target = request.uri;
                // A request with no URI is allowed to load unchanged.
                if (target == null) return GeckoResult.fromValue(AllowOrDeny.ALLOW);

                if (target.startsWith("teltario://")) {
                    // Matched with startsWith, so an exit link carrying a path or query also
                    // triggers the prompt.
                    if (target.startsWith(EXIT_URI)) {
                        showExitConfirmation();
                    } else if (target.startsWith("teltario://open")) {
                        // 格式：teltario://open?url=https%3A%2F%2F...
                        try {
                            String url = Uri.parse(target).getQueryParameter("url");
                            if (url != null && url.startsWith("https://")) {
                                android.content.Intent i = new android.content.Intent(
                                        android.content.Intent.ACTION_VIEW,
                                        Uri.parse(url));
                                i.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                                // If no app can handle the intent, startActivity throws; the catch
                                // swallows it and the request is still denied.
                                startActivity(i);
                            }
                        } catch (Exception ignored) {
                        }
                    }
                    return GeckoResult.fromValue(AllowOrDeny.DENY);
                }
                return GeckoResult.fromValue(AllowOrDeny.ALLOW);
            }
        });

        // 權限處理（Android 系統權限、媒體、內容權限）
        session.setPermissionDelegate(new GeckoSession.PermissionDelegate() {
            @Override
            public void onAndroidPermissionsRequest(@NonNull GeckoSession session,
                                                    @Nullable String[] permissions,
                                                    @NonNull Callback callback) {
                // 舊版 Android 直接授予，否則向使用者請求
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
                    // Below API 23 permissions are granted at install time, so the request is
                    // answered at once without a dialog.
                    callback.grant();
                    return;
                }
                // Holds one callback at a time; onRequestPermissionsResult answers and clears it.
                pendingAndroidPerm = callback;
                ActivityApiHelper.requestPermissions(MainActivity.this,
                        permissions, RC_ANDROID_PERM);
            }

            @Override
            public void onMediaPermissionRequest(@NonNull GeckoSession session,
                                                 @NonNull String uri,
                                                 @Nullable MediaSource[] video,
                                                 @Nullable MediaSource[] audio,
                                                 @NonNull MediaCallback callback) {
                // 只授予麥克風，不授予攝影機
                // Only a page of HOST_URL's own origin (scheme, host and port) gets it.
                Uri host = Uri.parse(BuildConfig.HOST_URL), from = Uri.parse(uri);
                // getPort returns -1 when no port is written, so an explicit :443 on one side and
                // none on the other count as different origins.
                boolean fromHost = host.getScheme().equals(from.getScheme())
                        && host.getHost().equals(from.getHost())
                        && host.getPort() == from.getPort();
                if (fromHost && audio != null && audio.length > 0) {
                    // No video source is granted, and only the first audio source is used, e.g.
                    // with two microphones offered only audio[0] is passed.
                    callback.grant(null, audio[0]);
                } else {
                    callback.reject();
                }
            }

            @NonNull
            @Override
            public GeckoResult<Integer> onContentPermissionRequest(@NonNull GeckoSession session,
                                                                   @NonNull ContentPermission perm) {
                // 自動允許自動播放(4、5)，其他交由提示
                int type = perm.permission;
                if (type == PERMISSION_AUTOPLAY_AUDIBLE
                        || type == PERMISSION_AUTOPLAY_INAUDIBLE) {
                    return GeckoResult.fromValue(ContentPermission.VALUE_ALLOW);
                }
                return GeckoResult.fromValue(ContentPermission.VALUE_PROMPT);
            }
        });

        // Opened on the shared runtime before being attached to the view; the delegates were set
        // above, so the first loadUri already passes through them.
        session.open(runtime);
        geckoView.setSession(session);

        // ── 載入網站 ──
        session.loadUri(BuildConfig.HOST_URL);
    }

    /**
     * Set by onAndroidPermissionsRequest and used once by onRequestPermissionsResult.
     */
    private GeckoSession.PermissionDelegate.Callback pendingAndroidPerm;
    /**
     * Request code that ties a permission result back to pendingAndroidPerm.
     */
    private static final int RC_ANDROID_PERM = 77;

    // ── 結束播放確認對話框 ──
    private void showExitConfirmation() {
        // The flag is read and set inside the posted Runnable, so the check and the show happen
        // together on the UI thread whatever thread calls this.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Returns early while finishing or while a dialog is up, so repeated back presses
                // still show only one dialog.
                if (isFinishing() || exitDialogShowing) return;
                exitDialogShowing = true;
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("確定要離開嗎？")
                        .setMessage("離開後將停止目前播放。")
                        .setPositiveButton("殘忍離開", (dialog, which) -> exitApp())
                        .setNegativeButton("繼續歡唱", (dialog, which) -> dialog.dismiss())
                        .setOnDismissListener(dialog -> {
                            exitDialogShowing = false;
                            // Runs after either button or a cancel, since all of them dismiss the
                            // dialog, restoring immersive mode.
                            hideSystemUI();
                        })
                        .show();
            }
        });
    }

    /**
     * Closes the session, then ends the task, removing it from recents on API 21 and later or
     * finishing the task's activities earlier, then kills the process.
     */
    private void exitApp() {
        if (session != null) {
            session.close();
            session = null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ActivityApiHelper.finishAndRemoveTask(this);
        } else {
            finishAffinity();
        }
        // Killing the process also drops the static runtime, so the next launch builds a fresh
        // one.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * YAML with a top-level prefs key; each entry is indented two spaces, so GECKO_PREFS_LITE,
     * which has no header, can be appended as more entries of the same map.
     */
    private static final String GECKO_PREFS_COMMON =
            "prefs:\n"
                    + "  media.mediasource.vp9.enabled: false\n"
                    + "  media.webm.enabled: false\n"
                    + "  media.av1.enabled: false\n"
                    + "  media.hardware-video-decoding.force-enabled: true\n"
                    + "  media.mediasource.enabled: true\n"
                    + "  browser.sessionhistory.max_total_viewers: 0\n"
                    + "  image.mem.surfacecache.max_size_kb: 16384\n"
                    + "  gfx.canvas.accelerated: true\n";

    /**
     * Appended only when BuildConfig.LITE is true; it sets image.mem.surfacecache.max_size_kb
     * again after the common block's entry.
     */
    private static final String GECKO_PREFS_LITE =
            "  layout.css.devPixelsPerPx: 0.7\n"
                    + "  browser.cache.memory.capacity: 8192\n"
                    + "  image.mem.surfacecache.max_size_kb: 8192\n"
                    + "  general.smoothScroll: false\n"
                    + "  media.autoplay.blocking_policy: 0\n";

    private String writeGeckoConfig() {
        try {
            // FileOutputStream truncates the file, so it is rewritten on each runtime creation and
            // always reflects the current build's LITE flag.
            File f = new File(getFilesDir(), "geckoview-config.yaml");
            OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
            try {
                w.write(GECKO_PREFS_COMMON);
                if (BuildConfig.LITE) w.write(GECKO_PREFS_LITE);
            } finally {
                // Closed on failure too, so a failed write leaks no file handle.
                w.close();
            }
            return f.getAbsolutePath();
        } catch (Exception e) {
            // Any I/O or encoding failure yields null, which onCreate reads as no config file.
            return null;
        }
    }

    private void hideSystemUI() {
        // The LAYOUT flags keep content sized to the full screen when bars appear;
        // IMMERSIVE_STICKY lets a swipe show the bars briefly before they hide again.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only on gaining focus, e.g. when the exit dialog closes or the user returns from another
        // app.
        if (hasFocus) hideSystemUI();
    }

    @Override
    public void onBackPressed() {
        // 返回鍵 → 一律顯示結束確認
        showExitConfirmation();
    }

    @Override
    protected void onDestroy() {
        // exitApp may already have closed and nulled the session; the null check avoids closing it
        // twice, and the static runtime stays open for reuse.
        if (session != null) {
            session.close();
            session = null;
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == RC_ANDROID_PERM && pendingAndroidPerm != null) {
            // An empty result array, which Android delivers when the request is interrupted,
            // counts as denial; results of GRANTED and DENIED also reject, since every entry must
            // be granted.
            boolean ok = grantResults.length > 0;
            for (int r : grantResults) if (r != PackageManager.PERMISSION_GRANTED) ok = false;
            if (ok) pendingAndroidPerm.grant();
            else pendingAndroidPerm.reject();
            // Cleared so that a later result with the same code finds no callback to answer twice.
            pendingAndroidPerm = null;
        }
    }
}
