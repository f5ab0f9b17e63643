/*
 * Reports display metrics, classifies the device as phone or tablet, builds a persistent device
 * identifier and measures how far the local clock is from a remote server's clock. The identifier
 * methods share the static universalDeviceID, which is cached in memory and stored in private
 * SharedPreferences under one key. Whichever of getHardwareDeviceID or getRandomUUID first stores
 * a value therefore fixes the ID returned by both from then on. getOpenUDID tries the hardware ID
 * first and falls back to a random UUID when that gives null. The clock check runs synchronously,
 * or on an AsyncTask that hands the result to a listener.
 */
package com.ralvavan.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.ralvavan.framework.utils.view.DensityUtils;
import com.ralvavan.utils.crypto.MD5;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public class DeviceUtils {

    private static final String PREF_NAME = "AFDeviceUtilsData";
    private static final String PREF_DEVICE_ID_KEY = "deviceID";
    /**
     * Process-wide cache of the identifier. Once it is non-null, neither ID method reads
     * preferences or hardware again.
     */
    private static String universalDeviceID = null;

    //========================
    // Getter
    //========================
    
    /**
     * Get the density from the device
     *
     * @param context
     * @return the density
     */
    public static int getDensity(Context context)
    {
            return context.getResources().getDisplayMetrics().densityDpi;
    }

    /**
     * Get the screen size
     **/
    public static Point getDisplaySize(Context context) {

        Point size = new Point();
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int apiLevel = Build.VERSION.SDK_INT;
        // API 13 is where Display.getSize appeared; older levels read width and height separately.
        if (apiLevel < 13) {
            size.x = display.getWidth();
            size.y = display.getHeight();
        }
        else {
            display.getSize(size); 
        }
        return size;
    }
    
    /**
     * Get the screen size
     *
     * @param context
     * @return
     * @deprecated Use new referential coordinates
     */
    @Deprecated
    public static Rect getScreenPixelSize(Context context)
    {
        // The rectangle always starts at 0,0, so its right and bottom equal the pixel width and
        // height.
        return new Rect(0,0,context.getResources().getDisplayMetrics().widthPixels,context.getResources().getDisplayMetrics().heightPixels);
    }

    /**
     * Get device diagonal in inches
     *
     * @param context
     * @return
     */
    public static float getDeviceDiagonalInches(@NonNull Context context){
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int widthPx = displayMetrics.widthPixels;
        int heightPx = displayMetrics.heightPixels;
        float xdpi = displayMetrics.xdpi;
        float ydpi = displayMetrics.ydpi;

        // Width and height in inches
        float widthInches = widthPx / xdpi;
        // For example, 1080 by 1920 px at 420 dpi on both axes gives 2.571 by 4.571 inches, whose
        // diagonal is about 5.245 inches.
        float heightInches = heightPx / ydpi;
        //calculate the diagonal in inches
        return (float)Math.sqrt(heightInches * heightInches + widthInches * widthInches);
    }

    // =======================
    // Get DeviceID Methods
    // =======================

    public static String getWifiMacAdress(Context context) {
        WifiManager wifiMan = (WifiManager) context.getSystemService(
                Context.WIFI_SERVICE);
        WifiInfo wifiInf = wifiMan.getConnectionInfo();
        return wifiInf.getMacAddress();
    }

    public static String getTelephonyDeviceID(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getDeviceId();
    }

    /**
     * Returns the device's hardware device ID (MD5 of the telephony device ID, or else of the wifi MAC address)
     *
     * @param context
     * @return
     */
    public static String getHardwareDeviceID(Context context)
    {

        // Preferences are read only while the in-memory value is null; a value already set by
        // getRandomUUID is returned as is.
        if (universalDeviceID == null) {

            universalDeviceID = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(PREF_DEVICE_ID_KEY, null);

            if (universalDeviceID == null) {

                // Get telephony device ID
                boolean hasTelephonyDPermission = ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
                // Without READ_PHONE_STATE the telephony step is skipped entirely and the MAC
                // address is tried next.
                if (hasTelephonyDPermission) {
                    String deviceID = getTelephonyDeviceID(context);

                    // A null or empty telephony ID is ignored so that it never becomes a hash of
                    // an empty string.
                    if ((deviceID != null) && (!deviceID.contentEquals(""))) {
                        String id            =    MD5.getHashString(deviceID);
                        universalDeviceID    =    new String(id);
                    }
                }

                // Fall back to wifi mac address
                if (universalDeviceID == null) {
                    String macAdress = getWifiMacAdress(context);

                    // Null, empty and this specific MAC value are all rejected, so none of them
                    // can become the stored ID.
                    if ((macAdress != null) && (!macAdress.contentEquals("")) && (!macAdress.equalsIgnoreCase("02:00:00:00:00:00"))) {
                        String id = MD5.getHashString(macAdress);
                        universalDeviceID =    new String(id);
                    }
                    else {
                        // When both sources fail, the method returns null and saves nothing, so
                        // the next call tries the hardware sources again.
                        universalDeviceID = null;
                    }
                }

                // Save the universal device ID
                if (universalDeviceID != null) {
                    // commit writes synchronously, so the ID is on disk before the method returns.
                    SharedPreferences.Editor e = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
                    e.putString(PREF_DEVICE_ID_KEY, universalDeviceID);
                    e.commit();
                }
            }
        }

        return universalDeviceID;
    }

    public static String getRandomUUID(Context context) {
        // The preference is shared with getHardwareDeviceID, so a hashed hardware ID saved earlier
        // is returned here instead of a UUID.
        if (universalDeviceID == null) {
            universalDeviceID = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(PREF_DEVICE_ID_KEY, null);

            // A random UUID is generated only when neither memory nor preferences hold a value,
            // and it is stored at once so it stays stable across launches.
            if (universalDeviceID == null) {
                universalDeviceID =  UUID.randomUUID().toString();
            
                // Save the universal device ID
                SharedPreferences.Editor e = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
                e.putString(PREF_DEVICE_ID_KEY, universalDeviceID);
                e.commit();
            }
        }
        return universalDeviceID;
    }

    public static String getOpenUDID(Context context) {
        // getRandomUUID cannot return null, so this method always yields an ID, either a hardware
        // hash or a UUID.
        String openUDID = getHardwareDeviceID(context);
        if (openUDID == null)
            openUDID = getRandomUUID(context);
        return openUDID;
    }

    public static SharedPreferences getReadableSharedPrefs(Context context, String appPackagePrefix, String sharedPrefsName) {

        SharedPreferences sharedPreferences = null;

        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(0);

        int nbPackages = packages.size();
        int index = 0;
        // Installed packages are scanned in the order PackageManager returns them, and the loop
        // stops at the first one whose prefix matches and whose context opens. The result is null
        // when none qualifies.
        while (sharedPreferences == null && index < nbPackages) {
            ApplicationInfo packageInfo = packages.get(index);
            if (packageInfo.packageName.startsWith(appPackagePrefix)) {
                try {
                    // A package that cannot be opened only logs its stack trace, and the loop
                    // moves on to the next package.
                    Context anotherContext = context.createPackageContext(packageInfo.packageName, Context.CONTEXT_INCLUDE_CODE);
                    sharedPreferences = anotherContext.getSharedPreferences(sharedPrefsName, Context.MODE_WORLD_READABLE);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
            index++;
        }

        return sharedPreferences;
    }

    @SuppressLint("NewApi")
    public static DeviceType getDeviceType(Context context){
        DeviceType toReturn = DeviceType.PHONE;

        // Devices below Honeycomb are always phones and Honeycomb to before Ice Cream Sandwich are
        // always tablets; only later levels check the screen.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            toReturn = DeviceType.PHONE;
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH ) {
            toReturn = DeviceType.TABLET;
        }
        else{
            Configuration config = context.getResources().getConfiguration();
            // With a smallest width of 600 dp or more the device is a tablet and from 480 dp it is
            // the middle type, so 533 dp gives TWENNER_TABLET and 360 dp gives PHONE.
            if (config.smallestScreenWidthDp >= 600)
                toReturn = DeviceType.TABLET;
            else if (config.smallestScreenWidthDp >= 480){
                toReturn = DeviceType.TWENNER_TABLET;
            }
        }

        return toReturn;
    }

    @SuppressLint("NewApi")
    public static boolean isPhone(Context context){
        // Only PHONE counts, so TABLET and TWENNER_TABLET both give false.
        return getDeviceType(context) == DeviceType.PHONE;
    }

    /**
     * Get the screen with in real dp (whatever is current orientation).
     * Useful to identify between handset and tablet
     * @return
     */
    public static int getSmallestScreenWithDP(Context context){
        int smallestScreenWidthDp = 0;
        // Below Honeycomb MR2 the smaller of the two display dimensions in pixels is converted to
        // dp, so 480 by 800 px uses 480 px whatever the orientation.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = getDisplaySize(context);
            int screenWidthPx = Math.min(size.x, size.y) ;
            smallestScreenWidthDp = DensityUtils.pxToDp(screenWidthPx);
        }
        else {
            Configuration config = context.getResources().getConfiguration();
            smallestScreenWidthDp = config.smallestScreenWidthDp;
        }
        return smallestScreenWidthDp;
    }
    
    public static boolean isInPortrait(Context context) {
    	Configuration config = context.getResources().getConfiguration();
    	
    	return config.orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Each constant carries an int code, which toString reads instead of the constant's name.
     */
    public static enum DeviceType {
        NONE(-1),
        PHONE(0),
        TABLET(1),
        TWENNER_TABLET(2);

        private int _type;

        DeviceType(int type){
            this._type = type;
        }

        @Override
        public String toString() {
            String toReturn = "None";

            switch (_type){
                case 0:
                    toReturn = "Phone";
                    break;
                case 1 :
                    toReturn = "Tablet";
            }

            return toReturn;
        }
    }

    /**
     * Check if device has low memory
     * @return true if max memory is less than 1.05 times the total memory, false otherwise
     */
    public static boolean hasLowMemory(){
        Runtime rt = Runtime.getRuntime();
        // maxMemory over totalMemory near 1 means the heap has already grown close to its limit.
        // For example, 256 MB over 248 MB is about 1.032, which is below 1.05, so the result is
        // true.
        if(((float)rt.maxMemory() / (float)rt.totalMemory()) < 1.05 )
            return true;
        else
            return false;
    }
    
    /**
    * Check the different between the server date and local date, and pass the time in ms
    * difference between local and server to the listener
    */
   public static void getNetworkDateDifferenceAsync(final OnCheckDateDifferenceListener listener) {
   	
   	AsyncTask<Void, Void, Long> asyncTask = new AsyncTask<Void, Void, Long>() {

			@Override
			protected Long doInBackground(Void... params) {
				// A failed check leaves this at 0, so the listener cannot tell an error from
				// clocks that agree.
				Long timeDifference = 0L;
				
				try {
					timeDifference = getNetworkDateDifferenceSync();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				
				return timeDifference;
			}
			
			@Override
			protected void onPostExecute(Long result) {
				super.onPostExecute(result);
				// onPostExecute runs on the main thread, so the listener is called there; a null
				// listener just discards the result.
				if(listener != null)
					listener.onDateDifferenceChecked(result);
			}
		};
   	asyncTask.execute();
   }
   	
       /**
        * Get the different between the server date and local date synchronously
        * @return the time in ms difference between local and server
        */
   	public static Long getNetworkDateDifferenceSync() {

       	HttpURLConnection connection = null;
   		Long timeDifference = 0L;
   		
           try {
               // A HEAD request to a fixed host is enough, because only the Date response header
               // is read.
               URL url = new URL("http://s3.amazonaws.com");
               connection = (HttpURLConnection) url.openConnection();
               connection.setRequestMethod("HEAD");
               connection.connect();

               // The Date header ends in GMT. Swapping it for +0000 gives the z pattern a numeric
               // offset to parse. A missing header makes getHeaderField return null, which throws,
               // is caught below, and leaves the result at 0.
               String dateHeader = connection.getHeaderField("Date").replace("GMT", "+0000");
               SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z",Locale.US);
               dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
               Date d = dateFormat.parse(dateHeader);
               
               Date currentLocalDate = new Date();
               
   			// The result is server time minus local time. A server at 12:00:05 and a local clock
   			// at 12:00:00 give +5000 ms, meaning the local clock is behind.
   			timeDifference = d.getTime() - currentLocalDate.getTime();
   			
   			Log.d("AnnotationManager", "Received Amazon WS date, time diff: "+timeDifference+", server: "+dateFormat.format(d)+", local: "+dateFormat.format(currentLocalDate));
           } catch (Exception e) {
           	e.printStackTrace();
           } finally {
               // The connection is closed in finally, so it is released whether parsing succeeded
               // or threw.
               if (connection != null) {
           		try {
   					connection.disconnect();
   				} catch (Exception e2) {
   					e2.printStackTrace();
   				}
               }
           }
           
           
           // Any exception, whether network, header or parsing, leaves the value at its initial 0.
           return timeDifference;
   	}

    /**
     * Receives the server minus local difference in milliseconds; on failure it receives 0.
     */
    public interface OnCheckDateDifferenceListener {
        public void onDateDifferenceChecked(long timeDiff);
    }
}
