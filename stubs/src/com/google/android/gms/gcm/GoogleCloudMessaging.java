package com.google.android.gms.gcm;

/**
 * Stand-in for Google Cloud Messaging (play-services-gcm is not served): only the token scope
 * that InstanceID.getToken is asked for.
 */
public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
