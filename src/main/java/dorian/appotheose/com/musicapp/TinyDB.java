package dorian.appotheose.com.musicapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * Keeps lists of strings in the default SharedPreferences, each list stored as JSON under its key.
 */
public class TinyDB {

    private SharedPreferences preferences;

    public TinyDB(Context appContext) {
        preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
    }

    /**
     * Returns the stored list, or an empty list when nothing is stored under the key.
     */
    public ArrayList<String> getListString(String key) {
        return new Gson().fromJson(preferences.getString(key, "[]"), new TypeToken<ArrayList<String>>(){}.getType());
    }

    public void putListString(String key, ArrayList<String> stringList) {
        preferences.edit().putString(key, new Gson().toJson(stringList)).apply();
    }
}
