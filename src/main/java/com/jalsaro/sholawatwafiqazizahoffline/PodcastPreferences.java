/*
 * Reads the player type from the default shared preferences by its enum name and falls back to
 * STREAM when the key is unset; a stored string that names no PlayerType makes valueOf throw.
 */
package com.jalsaro.sholawatwafiqazizahoffline;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Podcast settings kept in the app's default shared preferences.
 */
public class PodcastPreferences {
    public static final String PREF_PLAYER_TYPE = "player_type";

    public static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return PlayerType.valueOf(prefs.getString(PREF_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
