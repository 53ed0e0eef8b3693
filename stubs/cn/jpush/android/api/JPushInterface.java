/*
 * Stand-in for JPush's Android client (not served). init registers the device and hands its registration id to the
 * app's receiver declared for RECEIVER_MESSAGE, as the service does once registered; the alias set for each
 * sequence is kept until deleteAlias removes it; stopPush stops the push.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class JPushInterface {
    public static final String ACTION_RECEIVER_MESSAGE = "cn.jpush.android.intent.RECEIVER_MESSAGE";
    public static final String EXTRA_REGISTRATION_ID = "cn.jpush.android.REGISTRATION_ID";

    private static final Map<Integer, String> ALIASES = new HashMap<>();
    private static String registrationId;
    private static boolean stopped;

    public static void init(Context context) {
        if (registrationId == null) {
            registrationId = UUID.randomUUID().toString().replace("-", "");
        }
        stopped = false;
        context.sendBroadcast(new Intent(ACTION_RECEIVER_MESSAGE).setPackage(context.getPackageName())
                .putExtra(EXTRA_REGISTRATION_ID, registrationId));
    }

    public static void setAlias(Context context, int sequence, String alias) {
        ALIASES.put(sequence, alias);
    }

    public static void deleteAlias(Context context, int sequence) {
        ALIASES.remove(sequence);
    }

    /** The alias set under this sequence, or null. */
    public static String getAlias(int sequence) {
        return ALIASES.get(sequence);
    }

    public static void stopPush(Context context) {
        stopped = true;
    }

    public static boolean isPushStopped(Context context) {
        return stopped;
    }
}
