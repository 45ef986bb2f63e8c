/*
 * Holds the SDK's global run mode, ONLINE by default, and reports whether it is a sandbox or
 * pre-sandbox test mode.
 */
package app.runtime;

public abstract class SdkEnvironment {
   public static Mode mode = Mode.ONLINE;


   public static boolean isSandbox() {
      return mode == Mode.SANDBOX;
   }

   public static boolean isPreSandbox() {
      return mode == Mode.PRE_SANDBOX;
   }

   public static boolean isTestMode() {
      return isPreSandbox() || isSandbox();
   }

   public enum Mode {ONLINE, PRE_SANDBOX, SANDBOX}


}
