/*
 * Wraps one named SharedPreferences file: reads return the default when the key is absent, and
 * putString returns an uncommitted editor that the caller must apply or commit.
 */
package com.brinerio.Utils;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {
    private final SharedPreferences p;

    public Preferences(Context context, String name, int mode) {
        p = context.getSharedPreferences(name, mode);
    }

    public String getString(String key, String def) {
        return p.getString(key, def);
    }

    public SharedPreferences.Editor putString(String key, String value) {
        return p.edit().putString(key, value);
    }
}
