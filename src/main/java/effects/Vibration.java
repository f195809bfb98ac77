/*
 * Gives one 75-millisecond vibration through the system vibrator service. It uses a one-shot
 * effect at default amplitude on Android 8.0 and later, the duration-only call below that, and
 * does nothing when no vibrator service is returned.
 */
package effects;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

public class Vibration {

    private Context context;

    public Vibration(Context context) {
        this.context = context;
    }

    public void vibrate() {
        Vibrator vb = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vb == null)return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vb.vibrate(VibrationEffect.createOneShot(75, VibrationEffect.DEFAULT_AMPLITUDE));
        }else {
            vb.vibrate(75);
        }
    }

}
