/*
 * Reads the user's settings from the default SharedPreferences and turns them into values the app
 * uses: a navigation URI for an address or coordinates, the scanner selection and a numeric scan
 * type derived from it, the scan keep-alive flag, and a font-size factor.
 */
package com.evnotro.android.driver.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

public class Preference {

    private static String encodeUri(String src) {
        // Turns null into "" so the later isEmpty checks and concatenations never insert the text
        // "null".
        return (src==null)?"":Uri.encode(src);
    }

    public static String getNavUri(Context ctx, String lat, String lng, String addr_name, String addr1,
            String addr_city, String addr_state, String addr_zip) {
        // && binds tighter than ||, so this reads !(empty addr1 || ((empty city || empty state) &&
        // empty zip)): a street line is needed, plus either a zip or both city and state. For
        // example, "1 Main", no city and zip "12345" counts as present.
        final boolean addressPresent = !(TextUtils.isEmpty(addr1) || (TextUtils.isEmpty(addr_city) || TextUtils.isEmpty(addr_state)) && TextUtils.isEmpty(addr_zip));
        final boolean geoCodesPresent = !TextUtils.isEmpty(lat) && !TextUtils.isEmpty(lng);

        if (!geoCodesPresent && !addressPresent) {
            return null;
        }

        final SharedPreferences hPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // An unset navType defaults to google_nav, but a stored empty value yields null.
        String navType = hPrefs.getString("navType","google_nav");

        if(navType==null || navType.equals("")) {
            return null;
        }

        addr_name = encodeUri(addr_name);
        addr1 = encodeUri (addr1);
        addr_city = encodeUri (addr_city);
        addr_state = encodeUri (addr_state);
        addr_zip = encodeUri (addr_zip);

        // Without coordinates, the maps form uses 0,0; the google_nav form leaves out ll
        // altogether.
        if (!geoCodesPresent) {
            lat = lng = "0";
        }

        if (navType.equals("maps")) {
            // Gives e.g. "geo:0,0?q=1%20Main,+Springfield,+IL+62701", skipping empty parts.
            final StringBuilder navString = new StringBuilder("geo:"+lat+","+lng+"?q=");
            if (!TextUtils.isEmpty(addr1)) {
                navString.append(addr1 + ",+");
            }
            if (!TextUtils.isEmpty(addr_city)) {
                navString.append(addr_city + ",+");
            }
            if (!TextUtils.isEmpty(addr_state)) {
                navString.append(addr_state + "+");
            }
            if (!TextUtils.isEmpty(addr_zip)) {
                navString.append(addr_zip);
            }
            return navString.toString();
        }

        if (navType.equals("google_nav")) {
            // google_nav needs an address even when coordinates exist.
            if (!addressPresent) {
                return null;
            }
            if (!TextUtils.isEmpty(addr_name)) {
                addr_name = "&title="+addr_name;
            }
            // Empty city, state or zip still leave their separators, e.g. "&q=1%20Main,+,++12345".
            final String addressParam = "&q=" +
                addr1+",+"+addr_city+",+"+addr_state+"+"+addr_zip;
            // Without coordinates the result starts "google.navigation:&title=..." or
            // "google.navigation:&q=...".
            return "google.navigation:"+(geoCodesPresent ? "ll=" + lat + "," + lng : "")+addr_name+addressParam+
            "&entry=w";
        }

        // Any other navType yields null.
        return null;
    }

    public static String getScanner(Context ctx) {
        SharedPreferences hPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return hPrefs.getString("scannerSelection", null);
    }

    public static boolean isScanKeepAlive(Context ctx) {
        SharedPreferences hPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);

        // Only the exact value "yes" turns keep-alive on.
        return "yes".equals(hPrefs.getString("scanKeepAlive", "no"));
    }

    /**
     * Unset or empty gives 1000, "*camera*" gives 1001, "*dwedge*" gives 1003, and any other
     * scanner name gives 1002.
     */
    public static int getScanType(Context ctx) {
        final String scanner = getScanner(ctx);
        if (scanner == null || scanner.length() == 0) {
            return 1000;
        }

        if ("*camera*".equals(scanner))
            return 1001;

        if ("*dwedge*".equals(scanner))
            return 1003;

        return 1002;
    }

    public static float getFontSize(Context ctx) {
        SharedPreferences hPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);

        String fontSize_str = hPrefs.getString("fontSize", "1.0");

        // A stored value that is not a number makes Float.parseFloat throw NumberFormatException;
        // the default is "1.0".
        return Float.parseFloat(fontSize_str);
    }
}
