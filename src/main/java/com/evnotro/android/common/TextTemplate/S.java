/*
 * Text styles that mark a range from start to end of a SpannableStringBuilder with Android spans.
 * Each factory returns an IStyle that creates a new span object on every style call, and Multi
 * chains several so one call applies them all. Because spans are made per call, one IStyle
 * instance can style many ranges without an earlier range losing its span.
 */
package com.evnotro.android.common.TextTemplate;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

public class S {

  public static interface IStyle {
    public void style(SpannableStringBuilder o, int s, int e);
  }

  private static class _Multi implements IStyle {
    IStyle[] s;
    public _Multi(IStyle... styles) {
      s = styles;
    }
    @Override
    public void style(SpannableStringBuilder out, int start, int end) {
      // Applied in the order given; an empty Multi leaves the text unchanged.
      for (IStyle i : s) {
        i.style(out, start, end);
      }
    }
  }

  public static IStyle Multi(final IStyle... styles) {
    return new _Multi(styles);
  }

  private static class _Bold implements IStyle {
    public _Bold() {
    }
    @Override
    public void style(SpannableStringBuilder out, int start, int end) {
      final StyleSpan bold = new StyleSpan(Typeface.BOLD);
      out.setSpan(bold, start, end, 0);
    }
  }

  public static IStyle Bold() {
    return new _Bold();
  }


  private static class _Italic implements IStyle {
    public _Italic() {
    }
    @Override
    public void style(SpannableStringBuilder out, int start, int end) {
      final StyleSpan italic = new StyleSpan(Typeface.ITALIC);
      out.setSpan(italic, start, end, 0);
    }
  }

  public static IStyle Italic() {
    return new _Italic();
  }

  private static class _Underline implements IStyle {
    public _Underline() {
    }
    @Override
    public void style(SpannableStringBuilder out, int start, int end) {
      final UnderlineSpan underline = new UnderlineSpan();
      out.setSpan(underline, start, end, 0);
    }
  }

  public static IStyle Underline() {
    return new _Underline();
  }

  private static class _Indent implements IStyle {
    final int i;

    public _Indent(final int dps) {
      i = dps;
    }
    @Override
    public void style(SpannableStringBuilder out, int start, int end) {
      // The dps value reaches the span unchanged, with no density conversion here, and as a
      // paragraph style it indents every line of the paragraphs the range covers.
      final LeadingMarginSpan indent = new LeadingMarginSpan.Standard(i);
      out.setSpan(indent, start, end, 0);
    }
  }

  public static IStyle Indent(final int dps) {
    return new _Indent(dps);
  }


  private static class _Size implements IStyle {
    final float s;

    public _Size(final float proportion) {
      s = proportion;
    }
    @Override
    public void style(SpannableStringBuilder out, int start, int end) {
      // Scales the current text size by the proportion: 1.5f shows it at 150%, 0.5f at half.
      final RelativeSizeSpan size = new RelativeSizeSpan(s);
      out.setSpan(size, start, end, 0);
    }
  }

  public static IStyle Size(final float proportion) {
    return new _Size(proportion);
  }

  private static class _Fg implements IStyle {
    final int c;

    public _Fg(final int color) {
      c = color;
    }
    @Override
    public void style(SpannableStringBuilder out, int start, int end) {
      // The color is an ARGB int, so 0xFFFF0000 is opaque red.
      final ForegroundColorSpan color = new ForegroundColorSpan(c);
      out.setSpan(color, start, end, 0);
    }
  }

  public static IStyle Fg(final int color) {
    return new _Fg(color);
  }
}
