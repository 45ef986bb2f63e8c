package app.runtime;

import android.os.Bundle;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class RequestRegistry {
   /**
    * Shared across threads; as a ConcurrentHashMap it accepts no null keys or values.
    */
   public static final Map pendingRequests = new ConcurrentHashMap();
   public static long timeoutMillis = -1L;

   /**
    * A null requestId makes remove throw NullPointerException. The other arguments are never read.
    */
   public static void removePending(String requestId, int errorCode, String message, Bundle extras) {
      // throws ClassCastException if an entry was still registered for the id
      NullAssert.assertNull(pendingRequests.remove(requestId));
   }
}
