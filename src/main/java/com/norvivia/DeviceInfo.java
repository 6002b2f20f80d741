package com.norvivia;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

final class DeviceInfo {
    static DeviceInfo instance = new DeviceInfo();
    private DeviceCache cache = new DeviceCache();
    boolean storageEnabled = true;

    static DeviceInfo getInstance() {
        return instance;
    }

    final int getTabletFlag(Context context) {
        if (this.cache.tabletFlag != -1) {
            return this.cache.tabletFlag;
        }

        int shortSide = this.getShortSide(context);

        if (shortSide > 640) {
            this.cache.tabletFlag = 1;
        } else {
            this.cache.tabletFlag = 0;
        }

        return this.cache.tabletFlag;
    }

    // Replaces the first "[...]" span of the text with the given replacement.
    static String replaceBracketSpan(String div, String replace) {
        String result = div;
        int openIndex = div.indexOf(91);

        if (openIndex < 0) {
            return result;
        }

        int closeIndex = div.indexOf(93, openIndex);

        if (closeIndex + 1 <= 0) {
            return result;
        }

        return div.replace(div.substring(openIndex, 1 + closeIndex), replace);
    }

    static Location getLastLocation(Context context) {
        Location location = null;

        try {
            location = ((LocationManager)(context.getSystemService("location"))).getLastKnownLocation("network");
        } catch(Exception e) {
            logError(e);
        }

        return location;
    }

    static boolean isWifiEnabled(Context context) {
        boolean enabled;
        if (context != null) {
            try {
                int wifiState = ((WifiManager)context.getSystemService("wifi")).getWifiState();
                if (wifiState == 3) {
                    enabled = true;
                } else {
                    enabled = false;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                enabled = false;
            }
        } else {
            enabled = false;
        }
        return enabled;
    }

    static String getOsVersion() {
        String version;
        try {
            version = Build.VERSION.RELEASE;
        } catch (Exception e) {
            e.printStackTrace();
            version = "";
        }
        return version;
    }

    // Builds an id from the last 14 hex digits of the MD5 of the zero-padded device id plus a checksum byte.
    final String getUniqueId(Context context) {
        if (this.cache.uniqueId != null) {
            return this.cache.uniqueId;
        }

        String deviceId = readDeviceId(context);
        int idLength = deviceId == null ? 0 : deviceId.length();
        String padding = "";
        int index;
        for (index = 0; index < 16 - idLength; ++index) {
            padding = padding + "0";
        }

        String paddedId = deviceId == null ? padding : padding + deviceId;
        String hash = md5Hex(paddedId.getBytes());
        String hashTail = hash.substring(hash.length() - 14, hash.length());
        this.cache.uniqueId = hashTail + Long.toHexString(crc16(hashTail.getBytes(), 14) & 0xFFL);

        return this.cache.uniqueId;
    }

    private static String md5Hex(byte[] buffer) {
        String hex;
        try {
            hex = DeviceInfo.toHex(MessageDigest.getInstance("MD5").digest(buffer));
        } catch(NoSuchAlgorithmException e) {
            hex = null;
        }

        return hex;
    }

    // Lower-case hex, two digits per byte.
    static String toHex(byte[] buffer) {
        StringBuffer hex = new StringBuffer();
        int length = buffer.length;
        int index;

        for(index = 0; index < length; ++index) {
            byte current = buffer[index];
            int nibble = current >>> 4 & 15;
            int count = 0;
            do {
                if(nibble >= 0 && nibble <= 9) {
                    hex.append(((char)(nibble + 48)));
                } else {
                    hex.append(((char)(nibble - 10 + 97)));
                }

                nibble = current & 15;
                ++count;
            }
            while(count <= 1);
        }

        return hex.toString();
    }

    // CRC-16 (polynomial 0x1021) over the first bytes of the buffer, returned as an unsigned value.
    private static long crc16(byte[] buffer, int max) {
        int[] table = new int[256];
        int index;
        for(index = 0; index < 256; ++index) {
            int value = index << 8;

            int bit;
            for(bit = 0; bit < 8; ++bit) {
                if((32768 & value) != 0) {
                    value = value << 1 & 65535 ^ 4129;
                }
                else {
                    value = value << 1 & 65535;
                }
            }

            table[index] = value;
        }

        int offset = 0;
        int crc = 0;

        while(true) {
            int remaining = max - 1;
            if(max == 0) {
                return crc >= 0 ? ((long)crc) : 4294967295L + crc + 1L;
            }

            if(buffer[offset] != 36) {
                max = remaining;
            } else {
                char[] chunk = new char[31];
                char[] marker = new char[31];
                marker[30] = '\u0000';
                System.arraycopy("$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$", 0, marker, 0, 30);
                System.arraycopy(buffer, offset, chunk, 0, 30);
                chunk[30] = '\u0000';

                if(!Arrays.equals(chunk, marker)) {
                    offset += 150;
                    max = remaining - 150;
                } else {
                    max = remaining;
                }
            }

            crc = crc << 8 ^ table[(((byte)((int)((crc >= 0 ? crc : crc + 4294967295L + 1L) / 256L & 255L))) ^ buffer[offset]) & 255];
            ++offset;
        }
    }

    private static String readDeviceId(Context context) {
        String deviceId;
        try {
            deviceId = ((TelephonyManager)context.getSystemService("phone")).getDeviceId();
        } catch (Exception e) {
            e.printStackTrace();
            deviceId = "";
        }
        return deviceId;
    }

    static String getModel() {
        return Build.MODEL;
    }

    static boolean writeFile(Context context, String fileName, byte[] data) {
        boolean result = true;
        if (context != null && data != null && data.length > 0) {
            if (DeviceInfo.fileExists(context.getFilesDir().getPath(), fileName)) {
                DeviceInfo.deleteFile(context, context.getFilesDir().getPath() + "/" + fileName);
            }

            FileOutputStream fileOutputStream = null;
            try {
                fileOutputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                fileOutputStream.write(data);
            }
            catch (Exception e) {
                DeviceInfo.logError(e);
                result = false;
            }
            finally {
                try {
                    fileOutputStream.close();
                }
                catch (Exception e2) {
                    DeviceInfo.logError(e2);
                    return false;
                }
            }
        }
        return result;
    }

    static boolean writeFileToDir(Context context, String dirPath, String fileName, byte[] data) {
        boolean result = true;
        if (context != null && data != null && data.length > 0) {
            FileOutputStream fileOutputStream = null;
            try {
                File file = new File(dirPath);
                if (!file.isDirectory()) {
                    file.mkdirs();
                }

                file = new File(dirPath, fileName);
                if (file.exists()) {
                    file.delete();
                }

                file.createNewFile();
                fileOutputStream = new FileOutputStream(file);
                fileOutputStream.write(data);
            }
            catch (Exception e) {
                DeviceInfo.logError(e);
                result = false;
            }
            finally {
                try {
                    if (fileOutputStream != null) {
                        fileOutputStream.close();
                    }
                }
                catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
        else {
            result = false;
        }

        return result;
    }

    static byte[] readFile(String dirPath, String fileName) {
        FileInputStream fileInputStream = null;
        byte[] data = null;
        try {
            File file = new File(dirPath, fileName);
            fileInputStream = new FileInputStream(file);
            data = new byte[fileInputStream.available()];
            fileInputStream.read(data);
        }
        catch (Exception e) {
            DeviceInfo.logError(e);
        }
        finally {
            try {
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
            }
            catch (Exception e2) {
            }
        }
        return data;
    }

    static boolean fileExists(String dirPath, String fileName) {
        boolean ret;
        if ((new File(dirPath + "/" + fileName)).exists()) {
            ret = true;
        } else {
            ret = false;
        }
        return ret;
    }

    static boolean deleteFile(Context context, String filePath) {
        boolean ret = false;
        if (context != null) {
            File file = new File(filePath);
            if (file.isFile()) ret = file.delete();
        }
        return ret;
    }

    final int getShortSide(Context context) {
        if (this.cache.shortSide == -1) {
            this.cache.shortSide = context.getResources().getDisplayMetrics().widthPixels;
            this.cache.longSide = context.getResources().getDisplayMetrics().heightPixels;
            if (this.cache.shortSide > this.cache.longSide) {
                int tempWidth = this.cache.shortSide;
                this.cache.shortSide = this.cache.longSide;
                this.cache.longSide = tempWidth;
            }
        }
        return this.cache.shortSide;
    }

    final int getLongSide(Context context) {
        if (this.cache.shortSide == -1) {
            this.cache.shortSide = context.getResources().getDisplayMetrics().widthPixels;
            this.cache.longSide = context.getResources().getDisplayMetrics().heightPixels;
            if (this.cache.shortSide > this.cache.longSide) {
                int tempWidth = this.cache.shortSide;
                this.cache.shortSide = this.cache.longSide;
                this.cache.longSide = tempWidth;
            }
        }
        return this.cache.longSide;
    }

    static InputStream openAsset(Context ctx, String filePath) throws Exception {
        InputStream ret = null;
        if (ctx != null && filePath != null) {
            ret = ctx.getAssets().open(filePath);
        }
        return ret;
    }

    static Drawable loadDrawable(Context aty, String filePath) {
        Drawable stockDrawable = null;
        InputStream open = null;
        try {
            open = openAsset(aty, filePath);
            stockDrawable = Drawable.createFromStream(open, "src");
        } catch (Exception e) {
            logError(e);
        } finally {
            if (open != null) {
                try {
                    open.close();
                } catch (Exception e2) {
                    logError(e2);
                }
            }
        }
        return stockDrawable;
    }

    static String generateRandomNumber() {
        return String.format("%d", Integer.valueOf((int) (Math.random() * 1.0E8d)));
    }

    private static void logError(Exception exception) {
        if (exception != null) {
            Log.e("", exception.getMessage());
        }
    }

    static String readStream(InputStream inputStream) {
        String line;
        String result;
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream), 8192);
        StringBuilder sb = new StringBuilder();
        try {
            while (true) {
                line = reader.readLine();
                if (line == null) {
                    break;
                }
                sb.append(line);
            }
            result = sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
            result = null;
        } finally {
            try {
                inputStream.close();
            } catch (IOException e2) {
                e2.printStackTrace();
                return null;
            }
        }
        return result;
    }

    final boolean isExternalStorageAvailable() {
        return this.storageEnabled && Environment.getExternalStorageState().equals("mounted");
    }

    final String getStorageDir(Context context) {
        String storageDir;
        if (isExternalStorageAvailable()) storageDir = Environment.getExternalStorageDirectory().toString() + "/com/norvivia";
        else storageDir = context.getFilesDir().getPath();
        return storageDir;
    }

    final class DeviceCache {
        int tabletFlag = -1;
        String uniqueId = null;
        int shortSide = -1;
        int longSide = -1;
    }
}
