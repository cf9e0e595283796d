/*
 * Puts Android calls that exist only from API level 26 (O) behind static methods marked
 * @TargetApi. Each is a one-line pass-through to the platform constructor or method, so the
 * running SDK level must be checked before calling any of them, or older devices fail to find the
 * method.
 */
package zenverel.mobile;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

public final class ApiHelper {

    public static void marker() { }
    public static void marker1() { }


    @TargetApi(Build.VERSION_CODES.O)
    public static NotificationChannel newNotificationChannel(String channelID, CharSequence name, int importance) {
        return new NotificationChannel(channelID, name, importance);
    }

    @TargetApi(Build.VERSION_CODES.O)
    public static Notification.Builder newNotificationBuilder(Context ctx, String channelID) {
        return new Notification.Builder(ctx, channelID);
    }


    /**
     * On API 26 and later, a service started this way must call startForeground soon after it
     * starts, or the platform stops it.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static ComponentName startForegroundService(ZenveRel ctx, Intent intent) {
        return ctx.startForegroundService(intent);
    }

    /**
     * The flags overload of registerReceiver only exists from API 26; flags are passed unchanged
     * to the platform.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static Intent registerReceiver(ZenveRel ctx, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return ctx.registerReceiver(receiver, filter, flags);
    }


}
