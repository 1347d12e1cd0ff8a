/*
 * One Handler on the main looper, built when this class loads.
 */
package app.callerid;

import android.os.Handler;
import android.os.Looper;

public final class MainThreadHolder {
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
}
