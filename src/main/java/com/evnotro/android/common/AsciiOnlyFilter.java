/*
 * Limits text entry to printable ASCII, first decomposing each typed run to NFD and stripping
 * combining marks so accented letters fall back to their base letters; FilterList is a ready array
 * to set on a field.
 */
package com.evnotro.android.common;

import android.os.Build;
import android.text.InputFilter;
import android.text.Spanned;

import java.text.Normalizer;

public class AsciiOnlyFilter implements InputFilter {
  public static InputFilter[] FilterList = new InputFilter[] { new AsciiOnlyFilter() };
  @Override
  public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
    CharSequence ret = null;
    if (start == end) {
      return ret;  // pass for removal of char event
    }
    final String orig = source.subSequence(start, end).toString();
    String clean;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
      clean = Normalizer.normalize(orig, Normalizer.Form.NFD)
        .replaceAll("[\\p{InCombiningDiacriticalMarks}]", "");
    } else {
      clean = orig;
    }
    final boolean ascii = Util.isAsciiOnly(clean);
    // Returning null keeps the typed text unchanged, while "café" is replaced by "cafe", and "€"
    // or a newline, outside 0x20 to 0x7E, is dropped.
    if (ascii && orig.equals(clean)) {
      // is already ascii, pass
    } else if (ascii) {
      // interprable as ascii
      ret = clean;
    } else {
      // drop all non-ascii chars
      ret = Util.dropNonAscii(clean);
    }
    return ret;
  }
}
