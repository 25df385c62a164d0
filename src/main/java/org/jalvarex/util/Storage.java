/*
 * Keeps this app's settings and identity values in one private SharedPreferences file, with a
 * getter and setter per key. Each setter opens an editor, writes one key and commits before
 * returning, and each getter supplies its own fallback when the key was never written. The weekly
 * calendar is saved as the text that Arrays.toString produces and parsed back into day numbers.
 * The parsed calendar is cached in a static field on Constants, which getWeeklyCalender fills and
 * setWeeklyCalender clears.
 */
package org.jalvarex.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.Calendar;

public class Storage {

    /**
     * Assigned once in the constructor; every accessor reads and writes through this handle.
     */
    private SharedPreferences preferences;

    //Preference Keys
    private static final String appName = "APP_NAME";
    private static final String appId = "APP_ID";
    private static final String companyId = "COMP_ID";
    private static final String userId = "USER_ID";
    private static final String dayStart = "DAY_START";
    private static final String dayEnd = "DAY_END";
    private static final String weeklyCalender = "WEEKLY_CALENDER";
    // Used both as the preference key and as the default value
    private static final String locationPostUrl = "http://www.tracker.example/Handlers/GpsInformation.ashx";
    private static final String enableLoging = "ENABLE_LOGGING";
    private static final String GPSINTERVAL = "GPS_INTERVAL";
    private static final String pushRegistrationSentStatus = "PUSH_REGISTRATION_SENT_STATUS";
    private static final String deviceId = "DEVICE_ID";
    private static final String msisdn = "USER_MSISDN";
    private static final String userName = "USER_NAME";
    private static final String LocationServiceStatus = "LOCATION_SERVICE_STATUS";
    private static final String appFolderName = "APP_FOLDER_NAME";
    private static final String pushRegistrationID = "PUSH_REGISTRATION_ID";
    //END Preference Keys

    public Storage(Context context) {
        // The file name is fixed, so every instance works on the same file whichever Context it is
        // given, and MODE_PRIVATE keeps the file to this app.
        this.preferences = context.getSharedPreferences("GOBIZMO_CONSTANTS", Context.MODE_PRIVATE);
    }

    public String getAppName() {
        // Falls back to "gobizmo" until setAppName runs; getAppFolderName uses the same fallback.
        return this.preferences.getString(this.appName, "gobizmo");
    }

    public void setAppName(String appName) {
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putString(this.appName, appName);
        // commit() writes before returning, so a get right after this call sees the new value.
        editor.commit();
    }

    public String getAppId() {
        // Returns null until a value is stored, as the other ID and user getters below do, so
        // callers must allow for null.
        return this.preferences.getString(this.appId, null);
    }

    public void setAppId(String appId) {
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putString(this.appId, appId);
        editor.commit();
    }

    public String getCompanyId() {
        return this.preferences.getString(this.companyId, null);
    }

    public void setCompanyId(String companyId) {
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putString(this.companyId, companyId);
        editor.commit();
    }

    public String getUserId() {
        return this.preferences.getString(this.userId, null);
    }

    public void setUserId(String userId) {
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putString(this.userId, userId);
        editor.commit();
    }

    public String getAppFolderName() {
        return this.preferences.getString(this.appFolderName, "gobizmo");
    }

    public void setAppFolderName(String appFolderName) {
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putString(this.appFolderName, appFolderName);
        editor.commit();
    }

    public String getDayStart() {
        // Times are four-digit text such as "0930"; setDayStart stores whatever string it is given
        // without checking its form.
        return this.preferences.getString(this.dayStart, "0930");
    }

    public void setDayStart(String dayStart) {
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putString(this.dayStart, dayStart);
        editor.commit();
    }

    public String getDayEnd() {
        return this.preferences.getString(this.dayEnd, "1830");
    }

    public void setDayEnd(String dayEnd) {
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putString(this.dayEnd, dayEnd);
        editor.commit();
    }

    // Parses the "[a, b, c]" form written by setWeeklyCalender and caches the result
    public Integer[] getWeeklyCalender() {
        // Once a stored calendar has been parsed, this static copy is returned until
        // setWeeklyCalender stores a new value.
        if (Constants.weekly_calender_value != null) {
            // The cached array itself is returned, so changing its elements changes what later
            // calls return.
            return Constants.weekly_calender_value;
        }
        Integer[] data;
        String weekly_calender_string = this.preferences.getString(this.weeklyCalender, null);
        if (weekly_calender_string != null) {
            // Drops the first and last characters, the brackets: "[2, 3, 4]" becomes "2, 3, 4".
            // The stored text must therefore be in the form written by setWeeklyCalender.
            String inner = weekly_calender_string.substring(1, weekly_calender_string.length() - 1).trim();
            // "[]" (no day enabled) reads back as an empty array.
            String[] temp = inner.length() == 0 ? new String[0] : inner.split(",");
            data = new Integer[temp.length];
            for (int loop = 0; loop < temp.length; loop++) {
                // trim removes the space that follows each comma, so " 3" parses as 3; any part
                // that is not an integer throws NumberFormatException.
                data[loop] = Integer.parseInt(temp[loop].trim());
            }
            // Only a stored calendar is cached; the default path below builds a new array on every
            // call.
            Constants.weekly_calender_value = data;
        } else {
            // With nothing stored, Monday to Saturday (Calendar values 2 to 7) are returned and
            // Sunday (1) is left out.
            data = new Integer[]{Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY,
                    Calendar.FRIDAY, Calendar.SATURDAY};
        }
        return data;
    }

    public void setWeeklyCalender(Integer[] weeklyCalender) {
        SharedPreferences.Editor editor = this.preferences.edit();
        // Arrays.toString turns {MONDAY, FRIDAY} into "[2, 6]", the form getWeeklyCalender parses.
        editor.putString(this.weeklyCalender, Arrays.toString(weeklyCalender));
        editor.commit();
        // Clearing the cache after the commit makes the next getWeeklyCalender read and parse the
        // new value rather than return the old array.
        Constants.weekly_calender_value = null;
    }

    public String getLocationPostUrl() {
        // The URL constant serves as both key and fallback, so until a URL is set this returns
        // that constant.
        return this.preferences.getString(this.locationPostUrl, this.locationPostUrl);
    }

    public void setLocationPostUrl(String locationPostUrl) {
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putString(this.locationPostUrl, locationPostUrl);
        editor.commit();
    }

    public boolean isEnableLoging() {
        return this.preferences.getBoolean(this.enableLoging, false);
    }

    public void setEnableLoging(boolean enableLoging) {
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putBoolean(this.enableLoging, enableLoging);
        editor.commit();
    }

    public long getGPSInterval() {
        // Falls back to 600000 when unset. The value is read with getLong, so it must have been
        // written as a long, which setGPSInterval does.
        return this.preferences.getLong(this.GPSINTERVAL, 600000L);
    }

    public void setGPSInterval(long gpsInterval) {
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putLong(this.GPSINTERVAL, gpsInterval);
        editor.commit();
    }

    public boolean isEnabledLocationService() {
        // Stored under the LOCATION_SERVICE_STATUS key; false until
        // setEnabledLocationService(true) runs.
        return this.preferences.getBoolean(this.LocationServiceStatus, false);
    }

    public void setEnabledLocationService(boolean enableLocationService) {
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putBoolean(this.LocationServiceStatus, enableLocationService);
        editor.commit();
    }

    public boolean isRegisteredForPush() {
        // Defaults to false, so on a fresh install the push registration counts as not yet sent.
        return this.preferences.getBoolean(this.pushRegistrationSentStatus, false);
    }

    public void setRegisteredForPush(boolean registeredForPush) {
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putBoolean(this.pushRegistrationSentStatus, registeredForPush);
        editor.commit();
    }

    public String getDeviceId() {
        return this.preferences.getString(this.deviceId, null);
    }

    public void setDeviceId(String deviceId) {
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putString(this.deviceId, deviceId);
        editor.commit();
    }

    public String getUserMSISDN() {
        return this.preferences.getString(this.msisdn, null);
    }

    public void setUserMSISDN(String msisdn) {
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putString(this.msisdn, msisdn);
        editor.commit();
    }

    public String getUserName() {
        return this.preferences.getString(this.userName, null);
    }

    public void setUserName(String userName) {
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putString(this.userName, userName);
        editor.commit();
    }

    public String getPushRegistrationId(){
        // Unlike the other ID getters, this returns an empty string rather than null when nothing
        // is stored.
        return this.preferences.getString(this.pushRegistrationID, "");
    }

    public void setPushRegistrationId(String regid){
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putString(this.pushRegistrationID, regid);
        editor.commit();
    }
}
