package com.zenrirex.http;

import android.support.annotation.NonNull;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * The last application interceptor of every client: the request goes on to the network.
 */
class ClientInterceptor implements Interceptor {
    ClientInterceptor(String userAgent) {
    }

    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        return chain.proceed(chain.request());
    }
}
