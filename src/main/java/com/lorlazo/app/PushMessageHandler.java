package com.lorlazo.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.lorlazo.app1180.R;
import com.zenrirex.app.AppConfig;
import com.zenrirex.gcm.GcmDelegate;
import com.zenrirex.http.HttpClientBuilder;
import com.zenrirex.http.RequestParams;
import com.zenrirex.util.Logger;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The app's push work: its sender id, the token sent to the app's server, and the notification
 * a message shows.
 */
public class PushMessageHandler implements GcmDelegate {
    private static final String CHANNEL_ID = "push";
    private OkHttpClient client;

    @Override
    public String getSenderId(Context context) {
        return MyApplication.getConfig(context).senderId;
    }

    /** A message's "title" (else the app's name) and "message" in a notification that opens the app. */
    @Override
    public void handleMessage(Context context, String from, Bundle data) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.push_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent open = new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String title = data.getString("title");
        String message = data.getString("message");
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_push)
                .setContentTitle(title != null ? title : context.getString(R.string.app_name))
                .setContentText(message)
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        manager.notify((int) System.currentTimeMillis(), builder.build());
    }

    /** Posts the token to the app's server (blocking); true if the server accepted it. */
    @Override
    public boolean sendTokenToServer(Context context, String token, boolean override) {
        if (client == null) {
            client = new HttpClientBuilder(AppConfig.userAgent).build(context);
        }
        RequestParams params = new RequestParams();
        params.addParam("token", token, true);
        params.addParam("platform", "android");
        params.addParam("override", override ? 1 : 0);
        Request request = new Request.Builder().url(MyApplication.getConfig(context).serverUrl + "push/register")
                .post(params.toRequestBody()).build();
        try (Response response = client.newCall(request).execute()) {
            return response.isSuccessful();
        } catch (IOException e) {
            Logger.error("PushMessageHandler", "Token not sent", e);
            return false;
        }
    }
}
