/*
 * Throws ClassCastException when the given reference is not null.
 */
package app.runtime;

public abstract class NullAssert {
   public static void assertNull(Object o) {
      if (o != null) throw new ClassCastException();
   }
}
