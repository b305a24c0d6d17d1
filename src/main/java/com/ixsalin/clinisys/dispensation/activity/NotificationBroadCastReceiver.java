/*
 * Starts ServiceNotification on every broadcast it receives, after logging the call.
 * isMyServiceRunning is a separate static check that looks for a service class among the running
 * services.
 */
package com.ixsalin.clinisys.dispensation.activity;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixsalin.clinisys.dispensation.helper.MessageLog;
import com.ixsalin.clinisys.dispensation.service.ServiceNotification;

import java.util.List;

public class NotificationBroadCastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        MessageLog.MessageDebug(new Exception().getStackTrace(),"TimerTask NotificationBroadCastReceiver");
        context.startService(new Intent(context, ServiceNotification.class));
    }

    /**
     * Returns true only for an entry whose class name equals the given class and whose pid is
     * non-zero. A null list or no match gives false.
     */
    public static boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        if (services != null) {
            for (int i = 0; i < services.size(); ++i) {

                if (serviceClass.getName().equals(services.get(i).service.getClassName())) {
                    if (services.get(i).pid != 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
