/*
 * Gathers device and app facts for the game, mostly through the activity returned by
 * Game.getActivity(): screen size, storage paths and free space, network state, the SIM operator
 * code, a combined checksum of the installed package, and a persistent device ID. The ID path
 * starts at getDeviceUniqueString. It checks a static cache, then a file under the app's files
 * directory, then falls back to generateDeviceID. The result is saved through string2UtfBytes and
 * writeToFile, and read back with readFromFile and utfBytes2String. The cache is static, so every
 * instance and caller in the process shares it.
 */
package com.jalrorel;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;

import com.jalrorel.pelretec.Game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

class s4eDeviceInfo
{
    /**
     * After each getDeviceUniqueString call this holds either an ID that passed isValidID or null.
     * While it holds a valid ID, no file or system lookup runs again in this process.
     */
    private static String getDeviceUniqueString_cache = null;
    
    /**
     * Name of the file that stores the ID, built from a byte array. The file sits in the
     * SHARED_DIR subfolder of the app's files directory.
     */
    private static final String getDeviceUniqueString_FILE = new String( new byte[]{'h','c','D','I','D','k','e','e','p'} );
    /**
     * Subfolder under context.getFilesDir() that holds the ID file. writeToFile creates it on
     * first save.
     */
    private static final String SHARED_DIR = new String( new byte[]{'h','e','r','o','c','r','a','f','t'} );
    
	public int s4eDeviceGetRealWidth()
	{
		// Each call runs the full getScreenSize lookup again, so reading width and height means
		// two separate lookups.
		return getScreenSize().x;
	}

	public int s4eDeviceGetRealHeight()
	{
		return getScreenSize().y;
	}
	
	public String s4eDeviceGetSdCardPath()
	{
	    File f = Environment.getExternalStorageDirectory();
	    if (f != null)
	    {
	        return f.getPath();
	    }
		return null;
	}
	
	public String s4eDeviceExternalFilesDir()
	{
	    // null when external storage is not available
        File f = Game.getActivity().getExternalFilesDir(null);
        if (f != null)
        {
            return f.getPath();
        }
	    return null;
	}
	
	public long s4eDeviceGetCRC()
	{
	    // Stays 0 when any step throws, for example a missing classes.dex entry or an empty
	    // signature array, so 0 means no checksum could be built.
	    long CRC = 0;
		try
		{
			String applicationPackageName = Game.getActivity().getPackageName();
			PackageManager pm = Game.getActivity().getPackageManager();
			ApplicationInfo a = pm.getApplicationInfo(applicationPackageName, 0);

			// Opens the installed APK at sourceDir and takes the CRC stored in the zip entry for
			// classes.dex; it does not compute one over the file bytes.
			ZipFile f = new ZipFile(a.sourceDir);
			ZipEntry ze = f.getEntry("classes.dex");
			long dexcrc = ze.getCrc();
			f.close();

			PackageInfo packageInfo = pm.getPackageInfo(applicationPackageName, PackageManager.GET_SIGNATURES);
			// Only the first signing certificate is hashed; any further signatures are ignored.
			Signature s = packageInfo.signatures[0];
			byte[] sig = s.toByteArray();

			CRC32 crc32 = new CRC32();
			crc32.update(sig, 0, sig.length);
			long sigcrc = crc32.getValue();

			// Packs both 32-bit CRCs into one long, dex CRC in the low half and signature CRC in
			// the high half: dexcrc 0x12345678 and sigcrc 0x9ABCDEF0 give 0x9ABCDEF012345678. If
			// the entry's CRC is unknown, getCrc returns -1 and the OR makes the whole result -1.
			CRC = dexcrc | (sigcrc << 32);

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return CRC;
	}
	
	public String s4eDeviceGetID()
	{
		String ID = getDeviceUniqueString( Game.getActivity() );
		// Maps a null ID to "" so callers always get a string.
		return ID == null ? "" : ID;
	}
	
	public String s4eDeviceGetSMSC()
	{
		String SMSC = null;
		try
        {
            TelephonyManager tm = (TelephonyManager) Game.getActivity().getSystemService( Context.TELEPHONY_SERVICE );
            // Reads the SIM operator code (MCC plus MNC), not an SMS centre number. Any exception,
            // such as no telephony service, leaves the result null.
            SMSC = tm.getSimOperator();
            
            Log.e("SMSC TEST", "SMSC: " + SMSC);
        }
		catch ( Exception e )
		{
		    e.printStackTrace();
		}
		return SMSC;
	}
	
	public String s4eDeviceGetPackageName()
	{
		return Game.getActivity().getPackageName();
	}
	
	public String s4eDeviceGetSysId()
	{
		return Build.MANUFACTURER + " " + Build.MODEL;
	}
	
	public boolean s4eDeviceCheckInternetConnection()
	{
		ConnectivityManager cm = (ConnectivityManager) Game.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// No active network gives false, as does a network that exists but is not connected.
		return (activeNetwork != null) && activeNetwork.isConnected();
	}
	
    /**
     * A true argument measures external storage, false the data partition. The result is in bytes.
     */
    public long s4eDeviceGetFreeSpace(boolean external)
    {
        if(external)
        {
            Log.v("GET FREE SPACE", "External Free Space:");
            return this.getExternalFreeSpace();
        }
        Log.v("GET FREE SPACE", "Internal Free Space:");
        return this.getInternalFreeSpace();
    }
    
    private Point getScreenSize()
	{
	    Log.e("RESOLUTION TEST", "RESOLUTION START");
	    int width = 0;
	    int height = 0;
	    
	    Activity activity = Game.getActivity();
        Display display = activity.getWindowManager().getDefaultDisplay();
	    
	    try
        {
            // getRawWidth and getRawHeight are looked up by reflection. If either is missing or
            // fails, the catch block falls back to getWidth and getHeight.
            Method getRawWidth = Display.class.getMethod("getRawWidth");
            Method getRawHeight = Display.class.getMethod("getRawHeight");

            width = (Integer) getRawWidth.invoke(display);
            height = (Integer) getRawHeight.invoke(display);
            
            // swap sizes if needed
            int orientation = activity.getResources().getConfiguration().orientation;
            // The raw values are swapped so that the longer side follows the current orientation.
            // In portrait, 1920x1080 becomes 1080x1920; in landscape, 1080x1920 becomes 1920x1080.
            // Any other orientation keeps the values as read.
            if (orientation == Configuration.ORIENTATION_PORTRAIT)
            {
                if (width > height)
                {
                    int oldWidth = width;
                    width = height;
                    height = oldWidth;
                }
            }
            else if (orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                if (width < height)
                {
                    int oldWidth = width;
                    width = height;
                    height = oldWidth;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Fallback size from the plain Display getters. These values are not reordered for
            // orientation.
            width = display.getWidth();
            height = display.getHeight();
        }
	    
	    Log.e("RESOLUTION TEST", "RESOLUTION END: SIZE: " + width + " " + height);
	    return new Point(width, height);
	}
    
    private long getExternalFreeSpace()
    {
        File PathDir = Environment.getExternalStorageDirectory();
        return this.getSpaceForFile(PathDir.getPath());
    }
    
    public long getInternalFreeSpace()
    {
        File PathDir = Environment.getDataDirectory();
        return this.getSpaceForFile(PathDir.getPath());
    }
    
    @SuppressWarnings("deprecation")
	private long getSpaceForFile(String PathToFolder)
    {
        StatFs stat = new StatFs(PathToFolder);
        long availableBlocks = stat.getAvailableBlocks();
        // availableBlocks is a long, so the product is taken in long arithmetic and large volumes
        // do not overflow int: 1,000,000 blocks of 4096 bytes give 4,096,000,000.
        long freeSpace = availableBlocks * stat.getBlockSize();
        Log.v("GET FREE SPACE", "freeSpace = " + freeSpace);
        return freeSpace;
    }
	
    /**
     * The ID is looked up in a fixed order: the memory cache, then the file in the app's private
     * files directory, then a newly made ID, which is then written to that file. Keeping the file
     * inside the app directory means no other app can read or replace it. The result is null only
     * when every source fails.
     */
    public static final String getDeviceUniqueString(Context context)
    {
        // The file and generation steps run only when the cache lacks a valid ID.
        if (!isValidID(getDeviceUniqueString_cache))
        {
            // 1) file
            try
            {
                File f = new File( context.getFilesDir().getAbsolutePath() + File.separatorChar + SHARED_DIR, getDeviceUniqueString_FILE);
                if (f.exists())
                {
                    // Read with withLen true to match the two-byte length prefix the save step
                    // writes. A corrupt file makes utfBytes2String return null, which fails
                    // isValidID.
                    getDeviceUniqueString_cache = utfBytes2String(readFromFile(f), true);
                }
                System.out.println("getDeviceUniqueString-file1: " + getDeviceUniqueString_cache );
                
                // A file ID that fails isValidID falls through to generation, and the new value
                // then overwrites the file.
                if (isValidID(getDeviceUniqueString_cache))
                    return getDeviceUniqueString_cache;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            
            // 2) new generate or read
            getDeviceUniqueString_cache = generateDeviceID(context);
            if (isValidID(getDeviceUniqueString_cache))
            {
                // save to file
                try
                {
                    // If this write fails, the ID is still returned from the cache for this
                    // process. A later process finds no file and generates again, which with the
                    // UUID source gives a different value.
                    writeToFile(new File( context.getFilesDir().getAbsolutePath() + File.separatorChar + SHARED_DIR, getDeviceUniqueString_FILE), string2UtfBytes(getDeviceUniqueString_cache, true));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            
            System.out.println("getDeviceUniqueString-final: " + getDeviceUniqueString_cache);
        }
        
        // Resets the cache to null when nothing valid was found, so the next call retries every
        // source.
        return (getDeviceUniqueString_cache = isValidID(getDeviceUniqueString_cache) ? getDeviceUniqueString_cache : null); 
    }
    
    private static final boolean isValidID( String deviceId )
    {
        // Valid means non-null, more than two characters after trimming, and not equal to one
        // fixed value. "ab" fails, while " abc " passes and is kept untrimmed.
        return deviceId != null && deviceId.trim().length() > 2 && !"9774d56d682e549c".equals(deviceId);
    }
    
    /**
     * Tries the sources in a fixed order: telephony device ID, Secure ANDROID_ID, Wi-Fi MAC
     * address, then a random UUID. The first value that passes isValidID wins. A source that
     * throws, such as for a missing permission, is logged and skipped.
     */
    private static final String generateDeviceID(Context context)
    {
        String deviceId = null;
        // 0) get from telephonemanager
        try
        {
            TelephonyManager telephonymanager = (TelephonyManager) context.getSystemService( Context.TELEPHONY_SERVICE );
            deviceId = telephonymanager.getDeviceId();
            System.out.println("getDeviceUniqueString-getDeviceId: " + deviceId );
            if (isValidID(deviceId))
            {
                return deviceId;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        // 1) Get Secured ANDROID_ID
        try
        {
            deviceId = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
            System.out.println("getDeviceUniqueString-ANDROID_ID: " + deviceId );
            if (isValidID(deviceId))
            {
                return deviceId;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        // 2) WIFI mac address
        try
        {
            WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            deviceId = wm.getConnectionInfo().getMacAddress();
            System.out.println("getDeviceUniqueString-WiFi: " + deviceId );
            if (isValidID(deviceId))
            {
                return deviceId;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        // 3) Generate new
        try
        {
            // A random UUID string is 36 characters, so it always passes isValidID. The final null
            // is reached only if this step throws.
            deviceId = UUID.randomUUID().toString();
            System.out.println("getDeviceUniqueString-gen: " + deviceId );
            if (isValidID(deviceId))
            {
                return deviceId;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        return null;
    }

    private static byte[] readFromFile(File f) throws IOException
    {
        RandomAccessFile raf = new RandomAccessFile(f, "r");
        // Reads the whole file in one go; its length is cast to int for the buffer size.
        byte[] data = new byte[(int) raf.length()];
        raf.readFully(data);
        raf.close();
        return data;
    }

    private static void writeToFile(File f, byte[] bytes) throws IOException
    {
        File dir = f.getParentFile();
        // Creates missing parent folders first so that the output stream can open the file.
        if (dir != null && !dir.exists())
            dir.mkdirs();
        if (!f.exists())
            f.createNewFile();
        
        FileOutputStream fos = null;
        
        try
        {
            // Opening a FileOutputStream without append truncates the old content, so the file
            // holds only the new bytes. Errors from close are ignored.
            fos = new FileOutputStream(f);
            fos.write(bytes);
            fos.flush();
        }
        finally
        {
            if (fos != null)
                try
                {
                    fos.close();
                }
                catch (Exception e)
                {
                }
        }
    }
    
    /**
     * writeUTF emits a two-byte big-endian length followed by modified UTF-8, so "abc" becomes 00
     * 03 61 62 63, or 61 62 63 when withLen is false. A null string is encoded as "". Encodings
     * over 65535 bytes make writeUTF throw and leave bytes null.
     */
    public static byte[] string2UtfBytes(final String str, boolean withLen)
    {
        String s = str != null ? str : ""; 
        byte[] bytes = null;
        
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeUTF(s);
            bytes = baos.toByteArray();
            dos.close();
            baos.close();
        }
        catch (IOException e)
        {
        }
        
        if (!withLen)
        {
            byte[] b = new byte[bytes.length - 2];
            System.arraycopy(bytes, 2, b, 0, b.length);
            bytes = b;
        }
        
        return bytes;
    }
    
    public static String utfBytes2String(byte[] bytes, boolean withLen)
    {
        // A null array gives "" rather than null.
        if (bytes == null)
        {
            return "";
        }
        
        if (!withLen)
        {
            // Rebuilds the prefix readUTF expects, high byte then low byte of the length: three
            // bytes get 00 03 in front.
            final int l = bytes.length;
            byte[] b = new byte[bytes.length + 2];
            b[0] = (byte)((l >> 8) & 0xFF);
            b[1] = (byte)(l & 0xFF);
            System.arraycopy(bytes, 0, b, 2, bytes.length);
            bytes = b;
        }
        
        String s = null;
        
        try
        {
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            DataInputStream dis = new DataInputStream(bais);
            // Malformed data makes readUTF throw; the exception is logged and the method returns
            // null.
            s = dis.readUTF();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        
        return s;
    }
}
