/*
 * Stand-in for the sign-in library's interceptor that tags each request with the client version.
 * The request goes on unchanged.
 */
package com.bramerel.map.auth;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

public class InjectVersionInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        return chain.proceed(chain.request());
    }
}
