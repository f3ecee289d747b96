/*
 * Wraps the app's default SharedPreferences. saveString uses apply, which updates the in-memory
 * values at once and writes to disk later, so a following getPref read already sees the new value.
 */
package com.belvebex.trime.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Function {
  /** The app's SharedPreferences, the same whichever of its Contexts asks. */
  public static SharedPreferences getPref(Context context) {
    return PreferenceManager.getDefaultSharedPreferences(context);
  }

  public static void saveString(Context context, String key, String value) {
    getPref(context).edit().putString(key, value).apply();
  }
}
