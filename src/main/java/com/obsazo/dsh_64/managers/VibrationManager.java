/*
 * Gives a short haptic pulse on the current activity's device, behind a static on/off switch that
 * starts on and can be set or toggled.
 */
package com.obsazo.dsh_64.managers;

import android.content.Context;
import android.os.Vibrator;

public class VibrationManager {

    private static boolean isActive = true;

    public static void setActive(boolean i_Status) {
        isActive = i_Status;
    }

    public static void toggleActive() {
        isActive = !isActive;
    }

    public static boolean isActive() {
        return isActive;
    }

    /**
     * Does nothing when the switch is off or when the device reports no vibrator.
     */
    public static void vibrate()
    {
        if(isActive)
        {
            // vibrating an android device
            Vibrator v = (Vibrator) RefManager.getInstance().getCurrentActivity().getSystemService(Context
                    .VIBRATOR_SERVICE);
            if(v.hasVibrator())
            {
                // for  10 milliseconds
                v.vibrate(10);
            }
        }
    }
}
