/*
 * Wraps Android system services and Build fields to report device identity, platform details and
 * storage state. Instance methods read through the TelephonyManager fetched once in the
 * constructor, while the static ones need no Context.
 */
package com.dallario.tpan.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;

import java.io.File;

public final class PhoneUtil {
    private Context mContext;
    private TelephonyManager telephonyMgr;

    public PhoneUtil(Context context) {
        mContext = context;
        telephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public final String getDeviceId() {
        return telephonyMgr.getDeviceId();
    }

    /**
     * Falls back from the telephony id to the Wi-Fi MAC address, then to the device name plus the
     * current time, which differs on each call. The chosen string is passed to HashUtil.
     */
    public final String getDeviceGUID() {
        String sid = telephonyMgr.getDeviceId();

        if (sid == null) {
            WifiManager wifiMgr = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifiMgr.getConnectionInfo();
            if (info != null) {
                sid = info.getMacAddress();
            }

            if (sid == null) {
                sid = Build.DEVICE + System.currentTimeMillis();
            }
        }

        return HashUtil.GenSHA1FromString(sid);
    }

    public final String getSimSerialNumber() {
        return telephonyMgr.getSimSerialNumber();
    }

    public final String getPhoneNumber() {
        return telephonyMgr.getLine1Number();
    }

    public final static int getSDKVersion() {
        return Build.VERSION.SDK_INT;
    }

    public final static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public final static String getProductname() {
        return Build.PRODUCT;
    }

    /**
     * Walks up to the nearest existing ancestor, because StatFs needs a real path. Multiplying by
     * the long block size keeps the byte count from overflowing int.
     */
    public final static long getAvailableSize(File file) {
        File parent = file;
        while (!parent.exists()) {
            parent = parent.getParentFile();
        }

        final StatFs stat = new StatFs(parent.getAbsolutePath());
        long blockSize = stat.getBlockSize();
        return stat.getAvailableBlocks() * blockSize;
    }

    public final static boolean checkSdcard() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }
}
