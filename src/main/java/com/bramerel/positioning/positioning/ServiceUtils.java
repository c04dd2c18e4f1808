/*
 * Checks whether a service with the given class name appears in the activity manager's
 * running-service list. The lookup it uses returns null instead of throwing.
 */
package com.bramerel.positioning.positioning;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class ServiceUtils {

  public static boolean isServiceRunning(Context context, String serviceClassName) {
    final ActivityManager activityManager = (ActivityManager) getSystemService(context,
      Context.ACTIVITY_SERVICE);
    // Integer.MAX_VALUE requests the whole list. The name must exactly match the service's fully
    // qualified class name.
    final List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(
      Integer.MAX_VALUE);
    for (ActivityManager.RunningServiceInfo runningServiceInfo : services) {
      if (runningServiceInfo.service.getClassName().equals(serviceClassName)) {
        return true;
      }
    }
    return false;
  }

  public static Object getSystemService(Context context, String name) {
    if (context == null) {
      return null;
    }
    try {
      // A null context, or any Throwable from the lookup, yields null.
      return context.getApplicationContext().getSystemService(name);
    } catch (Throwable e) {
    }
    return null;
  }
}
