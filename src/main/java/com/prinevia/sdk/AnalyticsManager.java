/*
 * Lazily created singleton that decides which analytics uploads to start, based on a level read
 * from SdkPreferences. On startup at level 2 it sends device information and, when the network is
 * up, runs AppConfig. Outside startup, any nonzero level sends the operation log built by the
 * shared LogCollector. When a device-info or log upload fails, its request JSON is written to a
 * timestamped file in an analytics cache directory under the app's files dir. listCacheFiles
 * enumerates that directory.
 */
package com.prinevia.sdk;

import android.content.Context;
import android.provider.Settings;

import com.prinevia.paysdk.utils.Utils;

import java.io.File;

public class AnalyticsManager {

    private static AnalyticsManager instance;

    private AnalyticsManager() {
    }

    public synchronized static AnalyticsManager getInstance() {
        if (instance == null) {
            instance = new AnalyticsManager();
        }
        return instance;
    }

    /**
     * Defaults to 2 until init reads the stored value, so getLevel called before init reports the
     * startup-upload level.
     */
    private int level = 2;

    public int getLevel() {
        return level;
    }

    public void init(Context ctx, boolean isStartup) {
        if(ctx == null)
            return;
        if (ctx != null) {
            level = SdkPreferences.getInstance(ctx).getVersion();
        }

        if (isStartup) {
            // Startup uploads run only at level 2; any other level sends nothing at startup.
            if(getInstance().getLevel() == 2){
                sendDeviceInfo(ctx);
                sendCachedData(ctx);
            }
        }
        else {
            // Outside startup, every level except 0 sends the operation log.
            if(getInstance().getLevel() != 0){
                sendOperationLogs(ctx);
            }
        }
    }

    private void sendDeviceInfo(Context ctx) {
        DeviceInfoTask task = new DeviceInfoTask(ctx) {
            @Override
            protected void onStart() {
                super.onStart();
            }

            @Override
            protected void onSuccess(Void result) {
                super.onSuccess(result);
            }

            @Override
            protected void onError(NetworkException e) {
                super.onError(e);
                if (request != null) {
                    // save this request to file cache
                    DeviceInfo.writeFile(request.toString(), newCachePath(context));
                }
            }
        };
        task.execute();
    }

    private void sendCachedData(Context ctx) {
        if (DeviceInfo.isNetworkAvailable(ctx)) {
            new AppConfig(ctx) {

            }.execute();
        }
    }

    private void sendOperationLogs(Context ctx) {
        LogCollector collector = LogCollector.getInstance();
        // Fills the shared collector's identity fields before serialising, so the JSON carries
        // this device's ids next to whatever entries were collected. This method does not clear
        // those entries.
        collector.appId = Utils.getAppId(ctx);
        collector.deviceId = Settings.Secure.getString(
                ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        collector.macAddress = Utils.getMacAddress(ctx);
        collector.imei = Utils.getIMEI(ctx);

        AnalyzeTask task = new AnalyzeTask(ctx) {
            @Override
            protected void onStart() {
                super.onStart();
            }

            @Override
            protected void onSuccess(Void result) {
                super.onSuccess(result);
            }

            @Override
            protected void onError(NetworkException e) {
                super.onError(e);
                DeviceInfo.writeFile(request.toString(), newCachePath(context));
            }
        };
        task.execute(collector.toJson());
    }

    private static String newCachePath(Context ctx) {
        File parent = ctx.getFilesDir();
        File f = new File(parent, "com.prinevia.paysdk/cache/analytics/");
        if (f != null && !f.exists()) {
            f.mkdirs();
        }
        // Each file is named by the current millisecond time, giving a path such as
        // <filesDir>/com.prinevia.paysdk/cache/analytics/<millis>.
        return f.getAbsolutePath() + File.separator + System.currentTimeMillis();
    }

    public static File[] listCacheFiles(Context ctx) {
        File parent = ctx.getFilesDir();
        File f = new File(parent, "com.prinevia.paysdk/cache/analytics/");
        if (f != null && f.exists()) {
            return f.listFiles();
        }
        // Returns null, not an empty array, when the cache directory has never been created.
        return null;
    }
}
