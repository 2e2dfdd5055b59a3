// Stand-in for the Baidu push SDK's PushManager (a device push service; not on any registry here). It
// connects to nothing: it records the last arguments it was given so a test can read them.
package com.baidu.android.pushservice;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public final class PushManager {
    /** Arguments of the last startWork call; startWorkCount counts the calls. */
    public static Context lastStartContext;
    public static int lastLoginType;
    public static String lastApiKey;
    public static int startWorkCount;
    /** Notification builders registered through setNotificationBuilder, by style number. */
    public static final Map<Integer, CustomPushNotificationBuilder> notificationBuilders =
            new HashMap<Integer, CustomPushNotificationBuilder>();

    private PushManager() {
    }

    public static synchronized void startWork(Context context, int loginType, String apiKey) {
        lastStartContext = context;
        lastLoginType = loginType;
        lastApiKey = apiKey;
        startWorkCount++;
    }

    public static synchronized void setNotificationBuilder(Context context, int id,
            CustomPushNotificationBuilder builder) {
        notificationBuilders.put(id, builder);
    }
}
