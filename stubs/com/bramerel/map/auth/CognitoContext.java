/*
 * Stand-in for the maker's sign-in library, which is not available here. It signs nobody in: it
 * only keeps the app id it was given, so that a caller can see which overload reached it.
 */
package com.bramerel.map.auth;

import android.content.Context;

public final class CognitoContext {

    /**
     * The app id of the last initCognito call; null after the overload without credentials.
     */
    public static volatile String appId;

    public static void initCognito(Context context) {
        appId = null;
    }

    public static void initCognito(Context context, String appId, String secret) {
        CognitoContext.appId = appId;
    }
}
