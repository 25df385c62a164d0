/*
 * Stand-in for Google Cloud Messaging (play-services-gcm is not served here). It is not Google's
 * push service: register() makes a registration id from the app's package and the sender ids, so
 * the same app and sender always get the same id. Only the members the app calls are here.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class GoogleCloudMessaging {

    private final String packageName;

    private GoogleCloudMessaging(String packageName) {
        this.packageName = packageName;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getPackageName());
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IOException("MISSING_SENDER");
        }
        String key = packageName + "/" + String.join(",", senderIds);
        // No network request is made, unlike the library's register, which blocks on Google's
        // servers and can fail offline.
        return "APA91" + UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }
}
