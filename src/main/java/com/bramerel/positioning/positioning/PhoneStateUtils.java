/*
 * Static helpers that query Android system services for the device's API level, Wi-Fi, network,
 * GPS and GNSS status. Each method fetches its service through ServiceUtils.getSystemService and
 * turns a missing service into a fixed result (a code, null, false or a GpsState) rather than an
 * exception. Permission checks all go through isPermissionDenied, and the API-level branches
 * through getSdkVersion. No state is kept between calls.
 */
package com.bramerel.positioning.positioning;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresPermission;
import androidx.core.content.ContextCompat;

import com.bramerel.positioning.positioning.model.state.GpsState;

import java.util.List;

public class PhoneStateUtils {

    /**
     * Get sdk version.
     *
     * @return the apiLevel of current device
     */
    public static int getSdkVersion() {
        int sdkVersion;
        // Reads SDK_INT; if that throws anything, the string SDK field is parsed instead.
        try {
            sdkVersion = Build.VERSION.SDK_INT;
        } catch (Throwable e) {
            sdkVersion = Integer.parseInt(Build.VERSION.SDK);
        }
        return sdkVersion;
    }




    /**
     * Tries to make wifi usable.
     *
     * @return 0 if wifi is usable, 1 if there is no wifi manager, 2 if a permission is missing,
     *         3 if wifi could not be enabled
     */
    @RequiresPermission(allOf = {
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.CHANGE_WIFI_STATE
    })
    public static int enableWifi(@NonNull Context context) {
        // Both Wi-Fi permissions are checked before the service is fetched; if either is denied,
        // the result is 2.
        if (!isPermissionDenied(context, Manifest.permission.ACCESS_WIFI_STATE)
                && !isPermissionDenied(context, Manifest.permission.CHANGE_WIFI_STATE)) {
            WifiManager wm = (WifiManager) ServiceUtils.getSystemService(context, Context.WIFI_SERVICE);
            if (wm == null) {
                return 1;
            }
            boolean isEnabled = wm.isWifiEnabled();
            // With Wi-Fi off, on API 18 and later, scan-always mode also counts as usable, and no
            // attempt is made to turn Wi-Fi on.
            if (!isEnabled && getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                isEnabled = wm.isScanAlwaysAvailable();
            }
            if (!isEnabled) {
                // Only reached when neither check passed; the result of the enable request decides
                // between 0 and 3.
                isEnabled = wm.setWifiEnabled(true);
            }
            if (isEnabled) {
                return 0;
            } else {
                return 3;
            }
        }
        return 2;
    }

    /**
     * Get active network info.
     *
     * @param context the context of application
     * @return the active network info of current device
     */
    public static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) ServiceUtils.getSystemService(
                context,
                Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager gives null; otherwise the returned info may itself be null
        // when no network is active.
        if (cm == null) {
            return null;
        }
        return cm.getActiveNetworkInfo();
    }

    @RequiresPermission(allOf = {
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    })
    public static GpsState getGpsState(Context context) {
        // Checks run in order: a service with a GPS provider, then runtime permissions on API 23
        // and later, then the provider switch before API 19, and otherwise the system location
        // mode.
        try {
            LocationManager locationManager = (LocationManager)ServiceUtils.getSystemService(context, Context.LOCATION_SERVICE);
            if (locationManager == null) {
                return GpsState.GPS_NO_GPS_PROVIDER;
            } else {
                List<String> providers = locationManager.getAllProviders();
                if (providers.size() != 0 && providers.contains(LocationManager.GPS_PROVIDER)) {
                    // Either location permission being denied is enough to report no permission.
                    if (getSdkVersion() >= Build.VERSION_CODES.M && (
                        isPermissionDenied(context, Manifest.permission.ACCESS_FINE_LOCATION)
                            || isPermissionDenied(context, Manifest.permission.ACCESS_COARSE_LOCATION))) {
                        return GpsState.GPS_NO_GPS_PERMISSION;
                    } else if (getSdkVersion() < Build.VERSION_CODES.KITKAT) {
                        return !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? GpsState.GPS_OFF : GpsState.GPS_HIGH_ACCURACY;
                    } else {
                        // If the setting cannot be read, the default treats location as off.
                        int modeType = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
                        if (modeType == Settings.Secure.LOCATION_MODE_OFF) {
                            return GpsState.GPS_OFF;
                        } else if (modeType == Settings.Secure.LOCATION_MODE_BATTERY_SAVING) {
                            return GpsState.GPS_MODE_SAVING;
                        } else {
                            // Any mode other than off, battery saving or sensors only, such as
                            // high accuracy, reports GPS_HIGH_ACCURACY.
                            return modeType == Settings.Secure.LOCATION_MODE_SENSORS_ONLY ? GpsState.GPS_SENSORS_ONLY : GpsState.GPS_HIGH_ACCURACY;
                        }
                    }
                } else {
                    return GpsState.GPS_NO_GPS_PROVIDER;
                }
            }
        } catch (SecurityException e) {
            return GpsState.GPS_NO_GPS_PERMISSION;
        }
    }

    /**
     * is network available.
     *
     * @param context the context of application
     * @return True if network is available, false otherwise
     */
    public static boolean isNetworkAvailable(Context context) {
        // A null context or no active network info both give false.
        if (context != null) {
            NetworkInfo info = getActiveNetworkInfo(context);
            if (info != null) {
                return info.isAvailable();
            }
        }

        return false;
    }

    public static boolean isPermissionDenied(@NonNull final Context context, @NonNull final String permission) {
        // True only for an explicit PERMISSION_DENIED result.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_DENIED;
    }

    public static boolean isGnssSupported(Context context) {
        // Below API 24 the answer is always false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocationManager locationManager = (LocationManager) ServiceUtils.getSystemService(context, Context.LOCATION_SERVICE);
            int gnssYearOfHardware = 0;
            try {
                // The method is called by reflection; any exception leaves the year at 0, so
                // failure and a reported year of 0 both return false.
                gnssYearOfHardware = ReflectionUtils.invokeIntMethod(locationManager, "getGnssYearOfHardware");
            } catch (Exception ignored) {
            }
            return gnssYearOfHardware != 0;
        } else {
            return false;
        }
    }

}
