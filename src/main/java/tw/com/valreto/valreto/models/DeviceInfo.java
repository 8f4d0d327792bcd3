/*
 * Collects display size and density, status-bar height, device identity, OS version and available
 * memory into static fields, and writes the page size into DimensionInfo.layout and a manufacturer
 * flag into AppInfo. DimensionInfo.updateDimensionInfo then scales layout and fonts from that page
 * size, falling back to defaults for any side still zero.
 */
package tw.com.valreto.valreto.models;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import tw.com.valreto.valreto.Main;

public class DeviceInfo {
    public static String platform = "android";
    public static float displayDensity;
    public static int barheight;
    public static long RAMSize;
    public static String uniqueID;
    public static String manufacturer;
    public static String brand;
    public static String model;
    public static String ID;
    public static int sdkVersion;
    public static String system;
    public static String systemVersion;

    public static void getDeviceInfo(Context c) {
        DisplayMetrics metrics = c.getResources().getDisplayMetrics();
        displayDensity = metrics.density;
        DimensionInfo.layout.pageWidth = metrics.widthPixels;
        DimensionInfo.layout.pageHeight = metrics.heightPixels;

        // Resource metrics can report zero, so the size is then read from the activity's default
        // display. This path needs Main.mActivity to be set. API 13 and later use getSize, and
        // older levels use getWidth and getHeight.
        if (DimensionInfo.layout.pageWidth == 0 || DimensionInfo.layout.pageHeight == 0) {
            if (android.os.Build.VERSION.SDK_INT >= 13) {
                WindowManager wm = Main.mActivity.getWindowManager();
                Display display = wm.getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                DimensionInfo.layout.pageWidth = size.x;
                DimensionInfo.layout.pageHeight = size.y;
            } else {
                WindowManager wm = Main.mActivity.getWindowManager();
                Display display = wm.getDefaultDisplay();
                DimensionInfo.layout.pageWidth = display.getWidth();
                DimensionInfo.layout.pageHeight = display.getHeight();
            }
            // The density fallback of 1 is applied only when the size also had to come from the
            // display.
            if (displayDensity == 0) {
                displayDensity = 1;
            }
        }

        Resources res = c.getResources();
        // If the framework has no status_bar_height dimen, barheight keeps its previous value,
        // which is 0 on first run.
        int barheightId = res.getIdentifier("status_bar_height", "dimen", "android");
        if (barheightId > 0) barheight = res.getDimensionPixelSize(barheightId);

        uniqueID = Settings.Secure.getString(c.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        manufacturer = Build.MANUFACTURER;
        // Set true only for these three manufacturers, compared case-insensitively.
        AppInfo.noMetaReader = manufacturer.equalsIgnoreCase("xiaomi") || manufacturer.equalsIgnoreCase("asus") || manufacturer.equalsIgnoreCase("huawei");

        brand = Build.BRAND;
        model = Build.MODEL;

        // This relies on barheight having been read above. For example, on a notched device at SDK
        // 27 with height 2160 and bar 80, the page height becomes 2080.
        if (AppInfo.isNotch && Build.VERSION.SDK_INT <= 27) {
            DimensionInfo.layout.pageHeight -= barheight;
        }

        int navibarheight = 0;
        int navibarheightId = res.getIdentifier("navigation_bar_height", "dimen", "android");
        if (navibarheightId > 0) navibarheight = res.getDimensionPixelSize(navibarheightId);

        // navibarheight stays 0 when the dimen is missing, so the page height is then unchanged.
        // The height grows only on Xiaomi at SDK 17 or later, when the force_fsg_nav_bar global
        // setting is nonzero.
        if (manufacturer.equalsIgnoreCase("xiaomi") && android.os.Build.VERSION.SDK_INT >= 17) {
            boolean force_fsg_nav_bar = Settings.Global.getInt(c.getContentResolver(),
                    "force_fsg_nav_bar", 0) != 0;
            if (force_fsg_nav_bar) {
                DimensionInfo.layout.pageHeight += navibarheight;
            }
        }
        ID = Build.BOARD;
        system = "Android";
        systemVersion = Build.VERSION.RELEASE;
        sdkVersion = Build.VERSION.SDK_INT;
        ActivityManager activityManager = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);

        // This is the memory currently available in bytes, not the device's total RAM.
        RAMSize = memoryInfo.availMem;
    }
}
