/*
 * Starts the ZenveRel activity when the device finishes booting, unless the "RunAtBoot" value in
 * the private "zenverel" preferences is false.
 */
package zenverel.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class BootReceiver extends BroadcastReceiver {
    boolean runAtBoot = false;
    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = context.getSharedPreferences("zenverel",Context.MODE_PRIVATE);
        // Defaults to true, so a device where the preference was never written still starts at
        // boot.
        runAtBoot =  prefs.getBoolean("RunAtBoot", true);
        if (runAtBoot) {
            if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
                Intent startIntent = new Intent(context, ZenveRel.class);
                // NEW_TASK is required to start an activity from a receiver's non-activity
                // context.
                startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(startIntent);
            }
        }
    }
}
