/*
 * Gives the user feedback through static helpers: a long toast tinted by outcome, a plain short
 * toast, the default notification sound and a one-shot vibration. They keep no state and work only
 * from the context passed in.
 */
package com.ixsalin.clinisys.dispensation.helper;

import android.content.Context;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.View;
import android.widget.Toast;

/**
 * Messages, sound and vibration for the user. The callers pass application contexts as well as
 * activities, so messages are toasts: green for a success, red for a failure.
 */
public class Alerte {

    public static void getAlerte(Context context, boolean success, String message) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
        // getView returns null for text toasts on recent Android versions. The tint is then
        // skipped and the message still shows untinted.
        View view = toast.getView();
        if (view != null) {
            view.setBackgroundColor(success ? Color.parseColor("#2E7D32") : Color.parseColor("#C62828"));
        }
        toast.show();
    }

    public static void getToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void playSoundNotification(Context context) {
        try {
            // getRingtone can return null when no sound is available. Any exception is logged, so
            // a failure to play does not reach the caller.
            Ringtone ringtone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            if (ringtone != null) {
                ringtone.play();
            }
        } catch (Exception e) {
            MessageLog.CatchMessage(new Exception().getStackTrace(), e);
        }
    }

    public static void vibrate(Context context, long milliseconds) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null) {
            return;
        }
        // VibrationEffect exists only from API 26 (O). Older devices take the deprecated
        // duration-only call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(milliseconds);
        }
    }
}
