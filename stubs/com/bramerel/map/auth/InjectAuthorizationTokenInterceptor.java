/*
 * Stand-in for the sign-in library's interceptor that adds the signed-in user's token to each
 * request. There is no sign-in here, so the request goes on unchanged.
 */
package com.bramerel.map.auth;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

public class InjectAuthorizationTokenInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        return chain.proceed(chain.request());
    }
}
