/*
 * Wraps one private SharedPreferences file with a typed getter and setter for each saved value, so
 * callers never handle the keys. Each setter opens its own editor and ends with apply, which
 * updates memory at once and writes to disk in the background. A read right after a set therefore
 * sees the new value. The only state an instance keeps is the SharedPreferences handle, so
 * instances made from any context read and write the same values.
 */
package com.ixnenex.liltrips.preferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The signed-in user's profile and the app's small saved state, kept in one SharedPreferences
 * file. A string that was never saved reads as null.
 */
public class LilTripPreferences {

    /**
     * The file name on disk. Renaming it would leave every user with empty settings.
     */
    private static final String PREFERENCES_NAME = "LilTripPreferences";

    /**
     * These key strings are what is stored in the file. Changing one loses any value saved under
     * the old key.
     */
    private static final String KEY_LOGGED_IN = "isLoggedIn";
    private static final String KEY_USER_LOCAL_LANGUAGE = "userLocalLanguage";
    private static final String KEY_USER_PHONE_NUMBER = "userPhoneNumber";
    private static final String KEY_USER_ROLE = "userRole";
    private static final String KEY_USER_OBJECT_ID = "userObjectID";
    private static final String KEY_USER_FULL_NAME = "userFullName";
    private static final String KEY_USER_INST_ID = "userInstId";
    private static final String KEY_CURRENT_TRIP_ID = "currentTripId";
    private static final String KEY_CURRENT_TRIP_TYPE = "currentTripType";
    private static final String KEY_TRIP_ID_FOR_LIST = "tripIdForList";
    private static final String KEY_INSTRUCTION_SHOWN = "instructionShown";

    /**
     * Within a process the platform returns one SharedPreferences object per file name, so all
     * instances of this class share it.
     */
    private SharedPreferences sharedPreferences;

    public LilTripPreferences(Context context) {
        sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    private void putString(String key, String value) {
        // apply writes to disk asynchronously and returns no result, so a failed disk write is
        // never reported here.
        sharedPreferences.edit().putString(key, value).apply();
    }

    private void putBoolean(String key, boolean value) {
        sharedPreferences.edit().putBoolean(key, value).apply();
    }

    public boolean isLoggedIn() {
        // Reads false until setLoggedIn(true) has been called.
        return sharedPreferences.getBoolean(KEY_LOGGED_IN, false);
    }

    public void setLoggedIn(boolean loggedIn) {
        putBoolean(KEY_LOGGED_IN, loggedIn);
    }

    /**
     * The language code ("" for English, "kn", "te", "ta", "hi"), or null when none was saved.
     */
    public String getUserLocalLanguage() {
        // null means no language was ever saved, which is different from "" for English, so
        // callers can tell an unset language from English.
        return sharedPreferences.getString(KEY_USER_LOCAL_LANGUAGE, null);
    }

    public void setUserLocalLanguage(String language) {
        // Passing null to putString removes the key, so the getter returns null again afterwards.
        putString(KEY_USER_LOCAL_LANGUAGE, language);
    }

    public String getUserPhoneNumber() {
        return sharedPreferences.getString(KEY_USER_PHONE_NUMBER, null);
    }

    public void setUserPhoneNumber(String phoneNumber) {
        putString(KEY_USER_PHONE_NUMBER, phoneNumber);
    }

    /**
     * "5" driver, "6" helper, "7" transport head, "2" and "3" teachers.
     */
    public String getUserRole() {
        // Stored and returned as a string code, never as a number.
        return sharedPreferences.getString(KEY_USER_ROLE, null);
    }

    public void setUserRole(String role) {
        putString(KEY_USER_ROLE, role);
    }

    public String getUserObjectID() {
        return sharedPreferences.getString(KEY_USER_OBJECT_ID, null);
    }

    public void setUserObjectID(String objectID) {
        putString(KEY_USER_OBJECT_ID, objectID);
    }

    public String getUserFullName() {
        return sharedPreferences.getString(KEY_USER_FULL_NAME, null);
    }

    public void setUserFullName(String fullName) {
        putString(KEY_USER_FULL_NAME, fullName);
    }

    public String getUserInstId() {
        return sharedPreferences.getString(KEY_USER_INST_ID, null);
    }

    public void setUserInstId(String instituteId) {
        putString(KEY_USER_INST_ID, instituteId);
    }

    /**
     * The trip whose location is being shared, saved by LocationBroadcastJob.
     */
    public String getCurrentTripId() {
        return sharedPreferences.getString(KEY_CURRENT_TRIP_ID, null);
    }

    public void setCurrentTripId(String tripId) {
        putString(KEY_CURRENT_TRIP_ID, tripId);
    }

    public String getCurrentTripType() {
        return sharedPreferences.getString(KEY_CURRENT_TRIP_TYPE, null);
    }

    public void setCurrentTripType(String tripType) {
        putString(KEY_CURRENT_TRIP_TYPE, tripType);
    }

    /**
     * The server trip id of the trip opened from a branch's trip list.
     */
    public String getTripIdForList() {
        return sharedPreferences.getString(KEY_TRIP_ID_FOR_LIST, null);
    }

    public void setTripIdForList(String tripId) {
        putString(KEY_TRIP_ID_FOR_LIST, tripId);
    }

    public boolean isInstructionShown() {
        // Reads false until setInstructionShown(true) has been called, so a fresh install or
        // cleared app data starts at false.
        return sharedPreferences.getBoolean(KEY_INSTRUCTION_SHOWN, false);
    }

    public void setInstructionShown(boolean shown) {
        putBoolean(KEY_INSTRUCTION_SHOWN, shown);
    }
}
