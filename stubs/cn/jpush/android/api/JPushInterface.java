/*
 * Stand-in for the push SDK's JPushInterface (cn.jpush.android.api): a small stand-in written
 * from the project's calls. Push itself is a server-side service; this only gives the app its
 * registration id, created once per install and kept in the app's SharedPreferences.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class JPushInterface {

    private static final String PREFS = "push_registration";
    private static final String KEY_ID = "registration_id";

    private JPushInterface() {
    }

    /**
     * The registration id of this install: 32 lower-case hex digits made on the first call and
     * returned unchanged afterwards (until the app's data is cleared).
     */
    public static synchronized String getRegistrationID(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_ID, null);
        if (id == null || id.isEmpty()) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_ID, id).commit();
        }
        return id;
    }
}
