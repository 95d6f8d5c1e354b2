/*
 * Vibrates the device for the given number of milliseconds.
 */
package com.garsatix.kutou.android.common;

import android.content.Context;
import android.os.Vibrator;

public class TipHelper {

    public static void Vibrate(Context context, long milliseconds) {
        Vibrator vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Does nothing when the system gives no vibrator service.
        if (vib != null)
            vib.vibrate(milliseconds);
    }
}
