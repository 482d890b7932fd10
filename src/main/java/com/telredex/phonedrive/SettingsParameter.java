/*
 * Stores the app's user settings as typed key-value pairs in one private SharedPreferences file,
 * with one getter and one setter per key. The constructor opens the file and creates a single
 * editor that every setter reuses. Each setter puts one value and calls apply, so the getters see
 * the new value at once while the disk write happens in the background. Each getter supplies its
 * own default for a key that was never written or was erased by cleanPreferences.
 */
package com.telredex.phonedrive;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingsParameter {
    private static final String PREFER_NAME = "SettingsParameter";

    private static final String KEY_VIEW_SETTING = "viewSetting";
    private static final String KEY_SORT_TYPE = "sortType";
    private static final String KEY_SORT_ASCENDING = "sortAscending";
    private static final String KEY_FILE_SHARING = "fileSharing";
    private static final String KEY_HTTP_PORT = "httpPort";
    private static final String KEY_LANGUAGE = "languageSetting";
    private static final String KEY_REMOVE_ADS = "removeAds";
    private static final String KEY_SHOW_INTRO = "showIntro";
    private static final String KEY_LIGHT_MODE = "lightMode";
    private static final String KEY_APP_VERSION = "appVersion";

    SharedPreferences mPreferences;
    /**
     * Shared by every setter. Each put is followed straight away by apply, so no change waits for
     * a later commit.
     */
    SharedPreferences.Editor mEditor;
    Context mContext;

    public SettingsParameter(Context context) {
        this.mContext = context;
        setPreferences();
    }

    /**
     * Opens the file in MODE_PRIVATE under PREFER_NAME. The constructor calls this, so both fields
     * are set before any getter or setter runs.
     */
    private void setPreferences() {
        mPreferences = mContext.getSharedPreferences(PREFER_NAME, Context.MODE_PRIVATE);
        mEditor = mPreferences.edit();
    }

    /**
     * Removes every key, so afterwards each getter returns its default; getHttpPort, for example,
     * returns 8080.
     */
    public void cleanPreferences() {
        mEditor.clear();
        mEditor.apply();
    }

    public void setViewSetting(int setting) {
        mEditor.putInt(KEY_VIEW_SETTING, setting);
        mEditor.apply();
    }

    public int getViewSetting() {
        // Defaults to 1 when the key has never been stored.
        return mPreferences.getInt(KEY_VIEW_SETTING, 1);
    }

    public void setSortType(int type) {
        mEditor.putInt(KEY_SORT_TYPE, type);
        mEditor.apply();
    }

    public int getSortType() {
        return mPreferences.getInt(KEY_SORT_TYPE, 0);
    }

    public void setSortAscending(boolean value) {
        mEditor.putBoolean(KEY_SORT_ASCENDING, value);
        mEditor.apply();
    }

    public boolean getSortAscending() {
        return mPreferences.getBoolean(KEY_SORT_ASCENDING, true);
    }

    public void setFileSharing(boolean value) {
        mEditor.putBoolean(KEY_FILE_SHARING, value);
        mEditor.apply();
    }

    public boolean getFileSharing() {
        return mPreferences.getBoolean(KEY_FILE_SHARING, true);
    }

    public void setHttpPort(int value) {
        mEditor.putInt(KEY_HTTP_PORT, value);
        mEditor.apply();
    }

    public int getHttpPort() {
        // Returns 8080 until a port is stored. SettingsViewAdapter stores only ports from 1 to
        // 65535.
        return mPreferences.getInt(KEY_HTTP_PORT, 8080);
    }

    public void setLanguage(String lang) {
        mEditor.putString(KEY_LANGUAGE, lang);
        mEditor.apply();
    }

    public String getLanguage() {
        // Returns an empty string when no language has been stored.
        return mPreferences.getString(KEY_LANGUAGE, "");
    }

    public void setRemoveAds(boolean value) {
        mEditor.putBoolean(KEY_REMOVE_ADS, value);
        mEditor.apply();
    }

    public boolean getRemoveAds() {
        return mPreferences.getBoolean(KEY_REMOVE_ADS, false);
    }

    public void setShowIntro(boolean value) {
        mEditor.putBoolean(KEY_SHOW_INTRO, value);
        mEditor.apply();
    }

    public boolean getShowIntro() {
        // Returns true until setShowIntro(false) has been stored.
        return mPreferences.getBoolean(KEY_SHOW_INTRO, true);
    }

    public void setLightMode(boolean value) {
        mEditor.putBoolean(KEY_LIGHT_MODE, value);
        mEditor.apply();
    }

    public boolean getLightMode() {
        return mPreferences.getBoolean(KEY_LIGHT_MODE, false);
    }

    public void setAppVersion(String value) {
        mEditor.putString(KEY_APP_VERSION, value);
        mEditor.apply();
    }

    public String getAppVersion() {
        return mPreferences.getString(KEY_APP_VERSION, "");
    }
}
