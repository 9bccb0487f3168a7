package com.crashlytics.android.answers;

import android.content.Context;

import io.fabric.sdk.android.services.common.CommonUtils;
import io.fabric.sdk.android.services.common.IdManager;

import java.util.Map;
import java.util.UUID;

class SessionEventMetadataBuilder
{
    private final Context context;
    private final IdManager b;
    private final String c;
    private final String d;

    public SessionEventMetadataBuilder(Context context, IdManager idManager, String appBuildVersion, String appVersionName)
    {
        this.context = context;
        this.b = idManager;
        this.c = appBuildVersion;
        this.d = appVersionName;
    }

    public SessionEventMetadata a() {
        // Any identifier the map lacks comes out as null and is passed on as null.
        Map<IdManager.DeviceIdentifierType, String> identifiers = this.b.h();
        String deviceModel = this.b.c();
        String osVersion = this.b.b();
        String androidId = identifiers.get(IdManager.DeviceIdentifierType.ANDROID_ID);
        String advertisingId = identifiers.get(IdManager.DeviceIdentifierType.ANDROID_ADVERTISING_ID);
        // Kept as a Boolean object, so null can stand for an unknown value.
        Boolean limitAdTracking = this.b.j();
        String fontToken = identifiers.get(IdManager.DeviceIdentifierType.FONT_TOKEN);
        String sdkId = CommonUtils.m(this.context);
        String deviceType = this.b.d();
        String appIdentifier = this.b.g();
        // A fresh random session id is made on every call, so each metadata object gets its own
        // session.
        String sessionId = UUID.randomUUID().toString();
        // The constructor takes its arguments by position, so this order must match its parameter
        // list.
        return new SessionEventMetadata(deviceModel, sessionId, osVersion, androidId, advertisingId, limitAdTracking, fontToken, sdkId, deviceType, appIdentifier, this.c, this.d);
    }
}
