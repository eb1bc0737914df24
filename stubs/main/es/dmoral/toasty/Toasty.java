package es.dmoral.toasty;

import android.content.Context;
import android.widget.Toast;

/**
 * Stand-in for the Toasty library, which no registry here serves: info gives a plain Toast.
 */
public class Toasty {

    public static Toast info(Context context, int message, int duration) {
        // A plain Toast here; Toasty's info adds its own icon and tint.
        return Toast.makeText(context, message, duration);
    }
}
