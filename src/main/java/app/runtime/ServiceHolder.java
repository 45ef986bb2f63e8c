/*
 * Static slots shared process-wide for one service connection, its bound flag and a weakly held
 * context.
 */
package app.runtime;

import android.content.ServiceConnection;

import java.lang.ref.WeakReference;

public abstract class ServiceHolder {
   public static ServiceConnection serviceConnection;
   public static boolean bound;
   public static WeakReference contextRef;
}
