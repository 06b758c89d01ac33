/*
 * Builds and sets up MainActivity as a launcher would: it asks the package manager for the launch
 * intent of the app's own package and creates whatever activity class that intent names. start()
 * is shared with MainActivityTest, and run() prints the address that the GeckoView session ends up
 * on.
 */
package tw.teltario.host;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.GeckoView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app as Android does, from the manifest's launcher entry: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @SuppressWarnings("unchecked")
    static ActivityController<MainActivity> start() throws ClassNotFoundException {
        // getLaunchIntentForPackage gives null when the manifest declares no launcher activity,
        // and the next line would then throw NullPointerException.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        Class<? extends Activity> activity =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, post-create, resume and visible, so the layout and its
        // session exist on return. If the launcher names another class, this unchecked cast still
        // passes, and the ClassCastException comes later, where a caller takes get() as
        // MainActivity.
        return Robolectric.buildActivity((Class<MainActivity>) activity, intent).setup();
    }

    @Test
    public void run() throws ClassNotFoundException {
        // Sends Android Log output, including the stub session's load lines, to standard output.
        ShadowLog.stream = System.out;
        GeckoView view = start().get().findViewById(R.id.geckoview);
        System.out.println("Loaded " + view.getSession().getUri());
    }
}
