package com.zenrirex.siddurlib.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zenrirex.http.HttpClientBuilder;
import com.zenrirex.http.RequestParams;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/** The {"error","data"} envelope of the account server, read from the stand-in's answers. */
@RunWith(RobolectricTestRunner.class)
public class ApiRequestTest {
    private static final String BASE = "http://127.0.0.1:" + StandInServer.PORT + "/";
    private final Context context = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        StandInServer.start(StandInServer.PORT);
    }

    /**
     * Fields are name/value pairs taken two at a time, so the count must be even; for example
     * ("token", "stale") adds one parameter, token=stale.
     */
    private ApiRequest.ApiResponse post(String path, String... fields) {
        RequestParams params = new RequestParams();
        for (int i = 0; i < fields.length; i += 2) {
            params.addParam(fields[i], fields[i + 1]);
        }
        return new ApiRequest(context, new HttpClientBuilder("test").build(context), BASE + path, params).executeSync();
    }

    @Test
    public void invalidTokenAsksToLogIn() {
        ApiRequest.ApiResponse response = post("account/zmanim_push/list", "token", "stale");
        assertTrue(response.hasError());
        assertEquals("You must be logged in to use this feature.", response.getErrorMessage(context));
    }

    @Test
    public void bodyThatIsNotJsonIsAnErrorWithoutText() {
        // No page exists at this path, so the body is not the JSON envelope.
        ApiRequest.ApiResponse response = post("no-such-page");
        assertTrue(response.hasError());
        assertNull(response.getErrorMessage(context));
    }
}
