/* Part of the small replacement for the old Aria download API (see Aria): keeps the application context. */
package com.arialyy.aria.util;

import android.content.Context;

public class Utils {

    static Context context;

    public static void init(Context context) {
        Utils.context = context.getApplicationContext();
    }
}
