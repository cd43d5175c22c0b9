// Stand-in for de.adorsys.android:securestoragelibrary (SecurePreferences), which Maven Central does
// not serve: the app's secure key/value store, kept in a private SharedPreferences file of the app
// (plain values; no key store on this host).
package de.adorsys.android.securestoragelibrary;

import android.content.Context;
import android.content.SharedPreferences;

public final class SecurePreferences {

    private static final String FILE = "secure_preferences";

    private SecurePreferences() {
    }

    private static SharedPreferences store(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /** The value stored under key, or defValue when none is stored. */
    public static String getStringValue(Context context, String key, String defValue) {
        return store(context).getString(key, defValue);
    }

    /** Stores value under key; later reads see it at once. */
    public static void setValue(Context context, String key, String value) {
        store(context).edit().putString(key, value).apply();
    }
}
