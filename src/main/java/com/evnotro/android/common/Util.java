/*
 * Small static helpers: ASCII checks used by text filtering, location accuracy rounding, presized
 * string sets, cache temp file naming, file copying, and string list and blank checks. They share
 * no state besides two compiled regex patterns.
 */
package com.evnotro.android.common;

import android.content.Context;
import android.location.Location;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.evnotro.android.driver.model.ORDERSContentProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;

// Misc utility functions.
public final class Util {

	/** Note: This pattern will match non-ascii chars with accents that
   *        can be composewd to ascii, because the composition only
   *        composes to longer characters, not to ascii. Round trip
   *        with Noramlizer to get decomposition too.
   */
	static final Pattern nonAsciiChar = Pattern.compile("[^\\x20-\\x7E]");
	/**
	 * Matches only a non-empty run of printable ASCII from space to tilde, so "" and any tab or
	 * newline fail.
	 */
	static final Pattern asciiOnly = Pattern.compile("^[\\x20-\\x7E]+$");

  public static boolean isAsciiOnly(final String s) {
    return asciiOnly.matcher(s).matches();
  }
  
  public static String dropNonAscii(final String s) {
    return nonAsciiChar.matcher(s).replaceAll("");
  }
	
  /** Returns the accuracy of this location, rounded to an Integer,
   *  and always reported as metres.
   */
  public static int getAccuracyAsInt(final Location loc) {
    float acc = loc.getAccuracy();
    // Readings below one metre, including the 0 Location gives when it has no accuracy, become 1;
    // 12.5 then rounds to 13.
    if (acc < 1) {
      acc = 1f;
    }
    return Math.round(acc);
  }

	public static HashSet<String> makeSet(final String[] keys) {
		int cap = keys.length;
		final double hs_load_factor = 3.0/4;
		// capacity large enough to hold all keys at the default load factor
	   cap = (int)Math.ceil(cap / hs_load_factor);
	   // Six keys give ceil(6 / 0.75) = 8, so adding them causes no rehash; duplicate keys
	   // collapse into one entry.
	   final HashSet<String> set = new HashSet<String>(cap);
	   Collections.addAll(set, keys);
	   return set;
	}

  public static File makeTempFile(final Context context,
          final ORDERSContentProvider.SystemData sys, final String usage) {
    File dir = null;
    final String state = Environment.getExternalStorageState();
    // The external cache is used only when storage is mounted and its directory is available, else
    // the internal cache; equal usage and sys.id always map to the same file.
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      dir = context.getExternalCacheDir();
    }
    if (dir == null) {
      dir = context.getCacheDir();
    }
    return new File(dir, usage + sys.id + ".tmp");
  }

  public static void copyFile(final File sourceFile, final File destFile) throws IOException {
    if (!destFile.exists()) {
      final boolean newFile = destFile.createNewFile();
      if (!newFile) {
        Log.e("Dtr4Drv-Util", "Strange results copying file.");
      }
    }
    FileInputStream sourceStream = null;
    FileChannel source = null;
    FileOutputStream destStream = null;
    FileChannel destination = null;

    try {
      sourceStream = new FileInputStream(sourceFile);
      source = sourceStream.getChannel();
      destStream = new FileOutputStream(destFile);
      destination = destStream.getChannel();
      // FileOutputStream truncates an existing destination before the source is transferred from
      // position 0; the finally block closes channels and streams even when copying throws.
      destination.transferFrom(source, 0, source.size());
    } finally {
      if (source != null) {
        source.close();
      }
      if (destination != null) {
        destination.close();
      }
      if (sourceStream != null) {
        sourceStream.close();
      }
      if (destStream != null) {
        destStream.close();
      }
    }
  }

  public static List<String> StringList(final String val) {
    final List<String> lst = new ArrayList<String>(1);
    lst.add(val);
    return lst;
  }

  public static boolean isStringEmpty(final String code) {
    // trim strips leading and trailing whitespace, so null, "" and "   " all count as empty.
    return (code == null) || TextUtils.isEmpty(code.trim());
  }
}
