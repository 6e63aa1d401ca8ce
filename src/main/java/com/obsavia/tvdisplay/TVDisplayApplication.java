/*
 * The application object. It holds the single instance that the rest of the app reaches through
 * TVDisplayApplication.instance or getInstance(), keeps the device's identity (code and name) in
 * the app's preferences beside the cached tasks, heartbeat time and screenshot flags, names the
 * signage server's base URL and configures WorkManager on demand.
 */
package com.obsavia.tvdisplay;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

public class TVDisplayApplication extends Application implements Configuration.Provider {

    private static final String TAG = "TVDisplayApp";
    private static final String KEY_DEVICE_CODE = "device_code";
    private static final String KEY_DEVICE_NAME = "device_name";
    /** Preference that overrides the base URL given in the manifest. */
    public static final String KEY_API_BASE_URL = "api_base_url";
    private static final String META_API_BASE_URL = "com.obsavia.tvdisplay.API_BASE_URL";

    public static TVDisplayApplication instance;

    public static TVDisplayApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Log.i(TAG, "应用启动，设备编码: " + getDeviceCode());
    }

    /** The app's own preferences, the same file that holds the calibration result. */
    public SharedPreferences getSharedPreferences() {
        return getSharedPreferences(OrientationCalibrationActivity.PREFS_NAME, MODE_PRIVATE);
    }

    /** Empty until the device has been activated. */
    public String getDeviceCode() {
        return getSharedPreferences().getString(KEY_DEVICE_CODE, "");
    }

    public String getDeviceName() {
        return getSharedPreferences().getString(KEY_DEVICE_NAME, "");
    }

    public void saveDeviceInfo(String deviceCode, String deviceName) {
        getSharedPreferences().edit()
                .putString(KEY_DEVICE_CODE, deviceCode)
                .putString(KEY_DEVICE_NAME, deviceName)
                .apply();
        Log.i(TAG, "设备已激活: " + deviceCode + " (" + deviceName + ")");
    }

    public void clearDeviceInfo() {
        getSharedPreferences().edit().remove(KEY_DEVICE_CODE).remove(KEY_DEVICE_NAME).apply();
        Log.i(TAG, "设备信息已清除");
    }

    /**
     * The api_base_url preference when set, else the manifest's meta-data; no trailing slash, so
     * relative media paths such as "/media/a.jpg" can be appended.
     */
    public String getApiBaseUrl() {
        String url = getSharedPreferences().getString(KEY_API_BASE_URL, null);
        if (url == null || url.isEmpty()) {
            try {
                ApplicationInfo info = getPackageManager()
                        .getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
                url = info.metaData == null ? null : info.metaData.getString(META_API_BASE_URL);
            } catch (PackageManager.NameNotFoundException e) {
                Log.w(TAG, "无法读取服务器地址配置", e);
            }
        }
        if (url == null) return "";
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
