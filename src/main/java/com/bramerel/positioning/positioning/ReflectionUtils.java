package com.bramerel.positioning.positioning;

/**
 * Contains utilities for Java Reflection API
 */
public final class ReflectionUtils {


  /**
   * Invokes zero argument method on {@param instance} by {@param name} and casts to a int
   */
  public static int invokeIntMethod(Object instance, String name) throws Exception {
    // Only public methods are found. A non-int result fails the cast, and exceptions from the
    // method arrive wrapped by invoke.
    return (int) instance.getClass().getMethod(name).invoke(instance);
  }
}
