/*
 * Sends requests through ApiRequest.executeSync with a client from HttpClientBuilder, and checks
 * that two kinds of failure come back as an error response, each with its own user-facing message.
 * One test removes the active network in the Robolectric ConnectivityManager shadow, so the
 * no-connection message must appear without any connection being tried. The other test uses a host
 * under the reserved .invalid domain, whose name lookup always fails.
 */
package com.zenrirex.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.zenrirex.siddurlib.sync.ApiRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import okhttp3.OkHttpClient;

@RunWith(RobolectricTestRunner.class)
public class ApiCallbacksTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds a new client and an empty parameter set for each request, then blocks until the
     * response is ready.
     */
    private ApiCallbacks.ApiResponse call(String url) {
        return new ApiRequest(context, new HttpClientBuilder("test").build(context), url, new RequestParams()).executeSync();
    }

    @Test
    public void noNetworkSendsNothing() {
        // A null active network is how the shadow reports no connectivity. With no network,
        // loopback port 1 in the URL is never dialled.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ApiCallbacks.ApiResponse response = call("http://127.0.0.1:1/never");
        assertTrue(response.hasError());
        assertEquals("No Internet Connection Found", response.getErrorMessage(context));
    }

    @Test
    public void unknownHostCannotConnect() {
        ApiCallbacks.ApiResponse response = call("http://no-such-host.invalid/login");
        assertTrue(response.hasError());
        assertEquals("Could Not Connect to Server", response.getErrorMessage(context));
    }
}
