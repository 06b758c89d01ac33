package tw.teltario.host;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Process;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.GeckoRuntime;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoSession.PermissionDelegate;
import org.mozilla.geckoview.GeckoSession.PermissionDelegate.ContentPermission;
import org.mozilla.geckoview.GeckoSession.PermissionDelegate.MediaSource;
import org.mozilla.geckoview.GeckoView;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * bars() ANDs the decor view's visibility with this mask, so it equals HIDDEN only when all
     * five flags are set; other bits are ignored. For example, with only the two LAYOUT flags set,
     * bars() returns just those bits and assertEquals(HIDDEN, bars()) fails.
     */
    private static final int HIDDEN = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
    /**
     * A load of this address must bring up the exit dialog instead of navigating; the dialog test
     * also shows that a query such as ?from=page still counts as an exit link.
     */
    private static final String EXIT = "teltario://exit";
    /**
     * The activity must request these same permissions, in this order, with request code 77, as
     * androidPermissionsGrantOnlyWhenAllAreGrantedAndOnce asserts.
     */
    private static final String[] PERMS = {"android.permission.RECORD_AUDIO",
            "android.permission.CAMERA"};

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private GeckoSession session;

    /** Records what MainActivity answers Gecko. */
    private static final class Answer
            implements PermissionDelegate.Callback, PermissionDelegate.MediaCallback {
        /**
         * Counters let a test see that an answer was given exactly once, or never; both grant()
         * and grant(video, audio) add to grants.
         */
        int grants, rejects;
        /**
         * Both stay null until grant(video, audio) runs, and a kind passed as null stays null.
         */
        MediaSource video, audio;

        @Override public void grant() { grants++; }

        @Override public void reject() { rejects++; }

        @Override public void grant(MediaSource video, MediaSource audio) {
            grants++;
            this.video = video;
            this.audio = audio;
        }
    }

    @Before
    public void start() throws Exception {
        // Each test is a new process, with no runtime left from another.
        Field runtime = MainActivity.class.getDeclaredField("runtime");
        // set(null, null) works only while the field is static; as an instance field it would
        // throw NullPointerException, and a renamed field makes getDeclaredField throw
        // NoSuchFieldException.
        runtime.setAccessible(true);
        runtime.set(null, null);
        controller = Launch.start();
        activity = controller.get();
        session = sessionOf(activity);
    }

    /**
     * Reads the session through the layout's GeckoView, so it gives whatever session the activity
     * attached, or null if none was set.
     */
    private static GeckoSession sessionOf(MainActivity activity) {
        return ((GeckoView) activity.findViewById(R.id.geckoview)).getSession();
    }

    private int bars() { return activity.getWindow().getDecorView().getSystemUiVisibility() & HIDDEN; }

    private AlertDialog shownDialog() {
        shadowOf(getMainLooper()).idle();
        // getLatestDialog returns the most recent dialog shown anywhere in the test, or null if
        // none was shown, not necessarily one opened by the last call.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String text(TextView view) { return view.getText().toString(); }

    /**
     * Sends PERMS through the session's delegate, then feeds results back as Android would for
     * request code 77; an empty results array is what Android sends when a request is cancelled.
     */
    private Answer askAndroid(int... results) {
        Answer answer = new Answer();
        session.getPermissionDelegate().onAndroidPermissionsRequest(session, PERMS, answer);
        // 77 is not read from the activity; the test that calls this with two grants checks
        // afterwards that the activity really used it.
        activity.onRequestPermissionsResult(77, PERMS, results);
        return answer;
    }

    @Test
    public void launchLoadsHostFullScreenWithConfig() throws Exception {
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(HIDDEN, bars());
        File config = new File(activity.getFilesDir(), "geckoview-config.yaml");
        String yaml = new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8);
        // The file must begin with exactly this two-space indented prefs block, so anything before
        // it, even a blank line, fails the check.
        assertTrue(yaml.startsWith("prefs:\n  media.mediasource.vp9.enabled: false\n"));
        assertFalse(yaml.contains("devPixelsPerPx"));
        assertEquals(config.getAbsolutePath(),
                session.getRuntime().getSettings().getConfigFilePath());
        assertTrue(session.isOpen());
        assertEquals(BuildConfig.HOST_URL, session.getUri());
    }

    @Test
    public void recreateReusesRuntimeAndDestroyClosesOnlySession() throws Exception {
        GeckoRuntime runtime = session.getRuntime();
        controller.recreate();
        // recreate() destroys the old activity and builds a new one, so the old session must be
        // closed while the static runtime carries over.
        GeckoSession next = sessionOf(controller.get());
        assertFalse(session.isOpen());
        assertSame(runtime, next.getRuntime());
        controller.destroy();
        assertFalse(next.isOpen());
        // A new launch after destroy still finds the same runtime, because it lives in the static
        // field that only start() clears.
        assertSame(runtime, sessionOf(Launch.start().get()).getRuntime());
    }

    @Test
    public void exitLinkIsDeniedAndShowsOneDialog() {
        // The stub session asks the activity's navigation delegate, so a denied load leaves getUri
        // at the host URL.
        session.loadUri(EXIT + "?from=page");
        AlertDialog dialog = shownDialog();
        assertTrue(dialog.isShowing());
        assertEquals("確定要離開嗎？", text(dialog.findViewById(androidx.appcompat.R.id.alertTitle)));
        assertEquals("離開後將停止目前播放。", text(dialog.findViewById(android.R.id.message)));
        assertEquals("殘忍離開", text(dialog.getButton(DialogInterface.BUTTON_POSITIVE)));
        assertEquals("繼續歡唱", text(dialog.getButton(DialogInterface.BUTTON_NEGATIVE)));
        // getShownDialogs counts every dialog shown in the test, so a count of 1 means this second
        // exit request stacked no new dialog.
        session.loadUri(EXIT);
        shownDialog();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals(BuildConfig.HOST_URL, session.getUri());
    }

    @Test
    public void backKeyShowsExitDialog() {
        activity.onBackPressed();
        assertTrue(shownDialog().isShowing());
    }

    @Test
    public void leaveClosesSessionFinishesAndKillsProcess() {
        activity.onBackPressed();
        shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(session.isOpen());
        assertTrue(activity.isFinishing());
        // ShadowProcess records killProcess instead of ending the JVM, which lets the test check
        // the kill of its own pid.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void stayDismissesHidesBarsAndAsksAgainLater() {
        session.loadUri(EXIT);
        AlertDialog first = shownDialog();
        // Clearing the flags first shows that pressing stay sets them again, rather than them
        // being left over from launch.
        activity.getWindow().getDecorView().setSystemUiVisibility(0);
        first.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(first.isShowing());
        assertEquals(HIDDEN, bars());
        session.loadUri(EXIT);
        AlertDialog second = shownDialog();
        // Once dismissed, a dialog is not shown again; the next exit request gets a new one.
        assertNotSame(first, second);
        assertTrue(second.isShowing());
        assertTrue(session.isOpen());
    }

    @Test
    public void openLinkHandsOnlyHttpsToOtherAppsAndIsDenied() throws Exception {
        String target = "https://shop.example/item?id=1";
        // The target arrives URL-encoded (https%3A%2F%2F...), so the activity must decode it
        // before starting ACTION_VIEW.
        session.loadUri("teltario://open?url=" + URLEncoder.encode(target, "UTF-8"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(target, started.getDataString());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // An http target, an open link without a url parameter and an unknown teltario host each
        // must start nothing.
        for (String denied : new String[] {"teltario://open?url=http%3A%2F%2Fshop.example%2F",
                "teltario://open", "teltario://other"}) {
            session.loadUri(denied);
            assertNull(denied, shadowOf(activity).getNextStartedActivity());
        }
        assertEquals(BuildConfig.HOST_URL, session.getUri());
        // Ordinary https pages outside the host may still load in the session.
        session.loadUri("https://other.example/");
        assertEquals("https://other.example/", session.getUri());
    }

    @Test
    public void androidPermissionsGrantOnlyWhenAllAreGrantedAndOnce() {
        Answer granted = askAndroid(PERMISSION_GRANTED, PERMISSION_GRANTED);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(77, request.requestCode);
        assertArrayEquals(PERMS, request.requestedPermissions);
        // A second result for the same code, after the first was handled, must not answer Gecko
        // again, so grants stays 1.
        activity.onRequestPermissionsResult(77, PERMS, new int[] {PERMISSION_DENIED});
        assertEquals(1, granted.grants);
        assertEquals(0, granted.rejects);
        assertEquals(1, askAndroid().rejects);
        // One denial among the two results rejects the whole request.
        Answer partly = askAndroid(PERMISSION_GRANTED, PERMISSION_DENIED);
        assertEquals(0, partly.grants);
        assertEquals(1, partly.rejects);
    }

    @Test
    public void mediaGrantsFirstMicrophoneToHostOnly() {
        PermissionDelegate delegate = session.getPermissionDelegate();
        MediaSource[] camera = {new MediaSource()};
        MediaSource[] mics = {new MediaSource(), new MediaSource()};
        Answer answer = new Answer();
        // The address is under HOST_URL, so audio gets the first of the two microphones and video
        // stays null even though a camera was offered.
        delegate.onMediaPermissionRequest(session, BuildConfig.HOST_URL + "room/1", camera, mics,
                answer);
        assertSame(mics[0], answer.audio);
        assertNull(answer.video);
        Answer otherSite = new Answer();
        // Same microphones, but the page is outside HOST_URL, so it is rejected.
        delegate.onMediaPermissionRequest(session, "https://other.example/", null, mics, otherSite);
        assertEquals(0, otherSite.grants);
        assertEquals(1, otherSite.rejects);
        Answer noMic = new Answer();
        // A host page with a null microphone array is rejected, even though a camera is offered.
        delegate.onMediaPermissionRequest(session, BuildConfig.HOST_URL, camera, null, noMic);
        assertEquals(0, noMic.grants);
        assertEquals(1, noMic.rejects);
    }

    @Test
    public void contentAllowsOnlyAutoplay() {
        PermissionDelegate delegate = session.getPermissionDelegate();
        // Types 4 and 5 are the stub's two autoplay constants and must get VALUE_ALLOW; 2 is
        // neither, so it must get VALUE_PROMPT.
        for (int type : new int[] {4, 5, 2}) {
            int expected = type == 2 ? ContentPermission.VALUE_PROMPT : ContentPermission.VALUE_ALLOW;
            assertEquals((Integer) expected, delegate.onContentPermissionRequest(session,
                    new ContentPermission(type)).getValue());
        }
    }

    @Test
    public void focusReturnHidesBarsAgain() {
        activity.getWindow().getDecorView().setSystemUiVisibility(0);
        // Regaining focus alone must set the flags again.
        activity.onWindowFocusChanged(true);
        assertEquals(HIDDEN, bars());
    }
}
