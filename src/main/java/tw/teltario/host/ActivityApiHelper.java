/*
 * Wraps two MainActivity calls marked for API 21 and 23; MainActivity makes each call only after
 * an SDK_INT check for that level.
 */
package tw.teltario.host;

// 需較新 API 等級的 Activity 呼叫包裝。
final class ActivityApiHelper {
    private ActivityApiHelper() {}

    @androidx.annotation.RequiresApi(21)
    static void finishAndRemoveTask(MainActivity act) { act.finishAndRemoveTask(); }

    @androidx.annotation.RequiresApi(23)
    static void requestPermissions(MainActivity act, String[] perms, int code) {
        act.requestPermissions(perms, code);
    }
}
