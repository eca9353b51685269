/*
 * Reads and writes integers in one fixed, app-private preferences file.
 */
package com.telnovik.game.util;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {

	public static int getInt(Context context,String key){
		final SharedPreferences preference = context.getSharedPreferences("com.example.chinesechessmaster", Context.MODE_PRIVATE);
		// A key that was never written reads as -1.
		return preference.getInt(key, -1);
	}
	
	public static void putInt(Context context, String key, int value) {
		final SharedPreferences preferences = context.getSharedPreferences("com.example.chinesechessmaster",
				Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(key, value);
		// commit writes to disk before returning, so a following getInt sees the value.
		editor.commit();
	}
}
