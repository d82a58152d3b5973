// Stand-in for Baidu Mobile Statistics' StatService (in place of mtj-sdk, which lacks autoTrace):
// records the user's consent, the tracing choice and the user id, and sends nothing.
package com.baidu.mobstat;

import android.content.Context;

public class StatService {
    private static boolean authorized;
    private static boolean autoTrace;
    private static boolean autoTraceOption;
    private static String userId;

    public static void setAuthorizedState(Context context, boolean authorized) {
        StatService.authorized = authorized;
    }

    public static void autoTrace(Context context, boolean autoTrace, boolean option) {
        StatService.autoTrace = autoTrace;
        StatService.autoTraceOption = option;
    }

    public static void setUserId(Context context, String userId) {
        StatService.userId = userId;
    }
}
