/*
 * Builds trees of template elements that, when run, append text to a SpannableStringBuilder using
 * values read from a Template.DataSource and strings resolved from resource ids through the given
 * Context. The static factory methods at the end create the elements. Composite elements (_List,
 * _If, _Fallback, _Style) hold children and run them in order, while leaf elements read variables
 * and format them. The elements here add text only by appending to the shared builder, so
 * _Fallback and _Style can tell what a child wrote by comparing the builder length before and
 * after it runs.
 */
package com.evnotro.android.common.TextTemplate;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import com.evnotro.android.common.DateTimeFormatter;
import com.evnotro.android.driver.R;

import java.util.HashMap;

/**
 * Most nested element classes are private, so code outside builds templates through the static
 * factory methods rather than the constructors.
 */
public class T {
    /**
     * These are all the elements that make up the language for text
     * templates.
     * 
     */
    public static interface IElem {
        /**
         * Appends this element's output to the end of out; src supplies variable values and
         * context turns resource ids into strings.
         */
        public void run(SpannableStringBuilder out, Template.DataSource src, Context context);
    }
    /**
     * Runs its children in array order, so output order equals argument order.
     */
    private static class _List implements IElem {
        final IElem[] elements;

        public _List(IElem... elems) {
            // The varargs array is kept as given, not copied, so changing it after construction
            // changes what runs.
            this.elements = elems;
        }

        @Override
        public void run(SpannableStringBuilder out, Template.DataSource src, Context context) {
            for(IElem ii : elements) {
                ii.run(out, src, context);
            }
        }
    }

    /**
     * The _Plural class represents three variants of a string that get selected depending
     * on an integer.  When run, 0 selects the first value, 1 the second, and everything
     * else is represented by the third value. 
     * 
     */
    private static class _Plural {
    	final String zero=null;
        final int zeroResourceId;
        final String one=null;
        final int oneResourceId;
        final String many=null;
        final int manyResourceId;
        final boolean isResourceBasedStrings;
        /**
         * Strings are looked up only at run time through Context.getString, so the text chosen
         * follows the resources active when the template runs.
         */
        public _Plural(int zeroResId, int oneResId, int manyResId) {
            this.zeroResourceId = zeroResId;
            this.oneResourceId = oneResId;
            this.manyResourceId = manyResId;
            this.isResourceBasedStrings = true;
        }

        /**
         * Selection is by exact value: num 0 picks zeroResourceId, 1 picks oneResourceId, and 2,
         * 17 or -1 all pick manyResourceId, so negative counts read as "many".
         */
        public void run(SpannableStringBuilder out, int num, Context context) {
            if(num == 0) {
                if (isResourceBasedStrings) {
                    out.append(context.getString(zeroResourceId));
                } else {
                out.append(zero);
                }
            } else if(num == 1 ) {
                if (isResourceBasedStrings) {
                    out.append(context.getString(oneResourceId));
                } else {
                out.append(one);
                }
            } else if(num != 0 && num != 1) {
                if (isResourceBasedStrings) {
                    out.append(context.getString(manyResourceId));
                } else {
                out.append(many);
                }
            }
        }
    }
    /**
     * Holds either raw text or a resource id; isResourceBasedStrings records which constructor was
     * used and so which one run reads.
     */
    private static class _Literal implements IElem {
        final String text;
        final int resourceId;
        final boolean isResourceBasedStrings;
        public _Literal(String text) {
            this.text = text;
            this.resourceId = 0;
            this.isResourceBasedStrings = false;
        }
        public _Literal(int resId) {
            this.text = null;
            this.resourceId = resId;
            this.isResourceBasedStrings = true;
        }
        @Override
        public void run(SpannableStringBuilder out, Template.DataSource src, Context context) {
            if (isResourceBasedStrings) {
                out.append(context.getString(resourceId));
            } else {
                out.append(text);
            }
        }
    }
    /**
     * Writes a value wrapped in count-dependent prefix and suffix text, where the count is the
     * same variable read as an int.
     */
    private static class _VarOptionalInt implements IElem {
        final _Plural prefix;
        final ROVar var;
        final _Plural suffix;
        public _VarOptionalInt(_Plural prefix, ROVar var, _Plural suffix) {
            this.prefix = prefix;
            this.var = var;
            this.suffix = suffix;
        }
        @Override
        public void run(SpannableStringBuilder out, Template.DataSource src, Context context) {
            // The variable is read twice, once as a string and once as an int, and both reads must
            // agree for output to appear.
            final String str = src.getAsString(var);
            final int num = src.getInt(var);
            // A count of 0 writes nothing at all, not even the prefix, so inside this element
            // _Plural never reaches its zero branch; e.g. num 3 writes the prefix's many text, the
            // string, then the suffix's many text.
            if(str != null &&  num != 0) {
                // A null prefix or suffix is simply skipped.
                if(prefix != null)
                    prefix.run(out, num, context);
                out.append(str);
                if(suffix != null)
                    suffix.run(out, num, context);
            }
        }
    }
    /**
     * Writes the first non-empty value among vars, optionally wrapped in a prefix and suffix given
     * as raw text or as resource ids.
     */
    private static class _Var implements IElem {
        final String prefix; 
        final ROVar[] vars;
        final String suffix;
        final int prefixResId;
        final int suffixResId;
        final boolean isResourceBasedStrings;
        public _Var(String prefix, ROVar[] vars, String suffix) {
            this.prefix = prefix;
            this.vars = vars;
            this.suffix = suffix;
            this.prefixResId = 0;
            this.suffixResId = 0;
            this.isResourceBasedStrings = false;
        }
        /**
         * Wraps the single variable in an array so run can use the same loop as the first-of case.
         */
        public _Var(String prefix, ROVar var, String suffix) {
            this.prefix = prefix;
            this.vars = new ROVar[] { var };
            this.suffix = suffix;
            this.prefixResId = 0;
            this.suffixResId = 0;
            this.isResourceBasedStrings = false;
        }
        public _Var(int prefixResId, ROVar var, int suffixResId) {
            this.prefix = null;
            this.vars = new ROVar[] { var };
            this.suffix = null;
            this.prefixResId = prefixResId;
            this.suffixResId = suffixResId;
            this.isResourceBasedStrings = true;
        }
        @Override
        public void run(SpannableStringBuilder out, Template.DataSource src, Context context) {
            String r = null;
            // Stops at the first variable whose string is non-empty; e.g. vars a, b, c with a
            // empty and b "Main St" writes "Main St" and never reads c.
            for(ROVar k : vars) {
                r = src.getAsString(k);
                if(!TextUtils.isEmpty(r))
                    break;
            }
            // If every variable was null or empty, nothing is written, so no prefix or suffix is
            // left dangling without a value.
            if(!TextUtils.isEmpty(r)) {
                if(isResourceBasedStrings) {
                    out.append(context.getString(prefixResId));
                } else if(prefix != null) {
                    out.append(prefix);
                }
                out.append(r);
                if(isResourceBasedStrings) {
                    out.append(context.getString(suffixResId));
                } else if(suffix != null) {
                    out.append(suffix);
                }
            }
        }
    }
    private static class _If implements IElem {
        final C.ICondition condition;
        final IElem thenElem;
        final IElem elseElem;
        public _If(C.ICondition cond, IElem thenCase, IElem elseCase) {
            this.condition = cond;
            this.thenElem = thenCase;
            this.elseElem = elseCase;
        }
        @Override
        public void run(SpannableStringBuilder out, Template.DataSource src, Context context) {
            // The condition sees only the data source; a null branch means that case writes
            // nothing.
            if(this.condition.eval(src)) {
                if(thenElem != null) {
                    thenElem.run(out, src, context);
                }
            } else {
                if(elseElem != null) {
                    elseElem.run(out, src, context);
                }
            }
        }
    }
    private static class _Fallback implements IElem {
        final IElem primary;
        final IElem fallback;
        public _Fallback(IElem primary, IElem fallback) {
            this.primary = primary;
            this.fallback = fallback;
        }
        @Override
        public void run(SpannableStringBuilder out, Template.DataSource src, Context context) {
            // Remembering the length lets run tell whether primary wrote anything, since elements
            // only append.
            final int start = out.length();
            if(primary != null)
                primary.run(out, src, context);
            // Fallback runs only when primary appended zero characters, e.g. a Var whose variable
            // is empty or an If whose chosen branch is null.
            if(out.length() == start && fallback != null) {
                fallback.run(out, src, context);
            }
        }
    }

    /**
     * Pairs a value expected in the data with the string resource that _Translate writes in its
     * place.
     */
    public static class Match
    {
        private final String matchId; // found in the data
        private String matchValue;    // insert this string instead
        private int matchValueResId;
        private final boolean isResourceBasedString;

        public Match(final String matchId, final int matchValueResId) {
            this.isResourceBasedString = true;
            this.matchId = matchId;
            this.matchValueResId = matchValueResId;
        }
    }
    private static class _Translate implements IElem {
        final HashMap<String, Match> matchMap;
        final ROVar lookupVar;
        public _Translate(ROVar var, Match... matches) {
            this.lookupVar = var;
            // Because put overwrites, a later Match with the same matchId replaces an earlier one.
            matchMap = new HashMap<String, Match>(matches.length/2);
            for(int ii=0; ii<matches.length; ii++) {
                matchMap.put(matches[ii].matchId, matches[ii]);
            }
        }
        @Override
        public void run(SpannableStringBuilder out, Template.DataSource src, Context context) {
            final String val = src.getAsString(lookupVar);
            // A value with no entry, including a null value, writes nothing; the raw data value
            // itself is never echoed.
            if(matchMap.containsKey(val)) {
                final Match match = matchMap.get(val);
                if (match.isResourceBasedString) {
                    out.append(context.getString(match.matchValueResId));
                } else {
                    out.append(match.matchValue);
                }
            }
        }
    }
    private static class _TimeRangeShort implements IElem {
        final ROVar from;
        final ROVar to;
        public _TimeRangeShort(ROVar from, ROVar to) {
            this.from = from;
            this.to = to;
        }
        @Override
        public void run(SpannableStringBuilder out, Template.DataSource src, Context context) {
            // A variable that is set but empty keeps its empty string rather than becoming null,
            // so it still counts as present in the checks below.
            String fs = null, ts = null;
            if(from != null) {
                fs = src.getAsString(from);
                if(!TextUtils.isEmpty(fs))
                    fs = DateTimeFormatter.convertTo12HourFormat(fs);
            }
            if(to != null) {
                ts = src.getAsString(to);
                if(!TextUtils.isEmpty(ts))
                    ts = DateTimeFormatter.convertTo12HourFormat(ts);
            }
            // Equality is tested after conversion. Equal times write template_at and the time,
            // different times write from, template_dash_pad, to, and a single present time is
            // written alone; each case ends with a space to separate following output.
            if(fs != null) {
                if(ts != null) {
                    if(fs.equals(ts)) {
                        out.append(context.getString(R.string.template_at)).append(fs).append(" ");
                    } else {
                        out.append(fs).append(context.getString(R.string.template_dash_pad)).append(ts).append(" ");
                    }
                } else {
                    out.append(fs).append(" "); 
                }
            } else if(ts != null) {
                out.append(ts).append(" ");
            }
        }
    }
    private static class _TimeRangeLong implements IElem {
        final ROVar from;
        final ROVar to;
        final ROVar date;
        public _TimeRangeLong(ROVar from, ROVar to, ROVar date) {
            this.date = date;
            this.from = from;
            this.to = to;
        }
        @Override
        public void run(SpannableStringBuilder out, Template.DataSource src, Context context) {
            boolean isDateAvailable = false;
            String fs = null, ts = null;
            // tdf is built only when the date string is non-empty, and isDateAvailable guards
            // every later use of it.
            DateTimeFormatter.TemplateDateFormat tdf = null;
            if(date != null)
            {
               final String dts = src.getAsString(date);

                if(!TextUtils.isEmpty(dts))
                {
                	tdf = new DateTimeFormatter.TemplateDateFormat(dts);
                    isDateAvailable = true;
                }
            }

            if(from != null) {
                fs = src.getAsString(from);
                if(!TextUtils.isEmpty(fs))
                    fs = DateTimeFormatter.convertTo12HourFormat(fs);
            }
            if(to != null) {
                ts = src.getAsString(to);
                if(!TextUtils.isEmpty(ts))
                    ts = DateTimeFormatter.convertTo12HourFormat(ts);
            }

            // The date, when present, always comes before the time wording.
            if(isDateAvailable)
            {
                out.append(tdf.toString()).append(" ");
            }

            // Both times equal writes template_at, both different writes
            // template_timerange_between and template_timerange_and_padded around them, only from
            // writes template_timerange_after, only to writes template_timerange_before, each
            // followed by a space.
            if(fs != null) {
                if(ts != null) {
                    if(fs.equals(ts)) {
                        out.append(context.getString(R.string.template_at)).append(fs).append(" ");
                    } else {
                        out.append(context.getString(R.string.template_timerange_between)).append(fs).
                          append(context.getString(R.string.template_timerange_and_padded)).append(ts).append(" ");
                    }
                } else {
                    out.append(context.getString(R.string.template_timerange_after)).append(fs).append(" ");
                }
            } else if(ts != null) {
            	out.append(context.getString(R.string.template_timerange_before)).append(ts).append(" ");
            }
        }
    }
    /**
     * Joins the available address parts on one line, with separators chosen by which parts are
     * present.
     */
    private static class _AddressLine implements IElem {
        final ROVar line1;
        final ROVar line2;
        final ROVar city;
        final ROVar state;
        final ROVar zip;
        public _AddressLine(ROVar line1, ROVar line2, ROVar city, ROVar state, ROVar zip) {
            this.line1 = line1;
            this.line2 = line2;
            this.city = city;
            this.state = state;
            this.zip = zip;
        }
        @Override
        public void run(SpannableStringBuilder out, Template.DataSource src, Context context) {
            // A part is absent when its variable is null or its value is null; an empty string is
            // not null and is still printed with its separator.
            String l1s = null, l2s = null, cs = null, ss = null, zs = null;
            if(line1 != null)
                l1s = src.getAsString(line1);
            if(line2 != null) 
                l2s = src.getAsString(line2);
            if(city != null)
                cs = src.getAsString(city);
            if(state != null)
                ss = src.getAsString(state);
            if(zip != null)
                zs = src.getAsString(zip);

            // Each part adds a separator only if some later part is present, so there is never a
            // trailing comma; e.g. line1 and zip alone give "L1, Z", and city, state and zip give
            // "C, S Z".
            if(l1s != null) {
                out.append(l1s);
                if(l2s != null || cs != null || ss != null || zs != null)
                    out.append(", ");
            }
            if(l2s != null) {
                out.append(l2s);
                if(cs != null || ss != null || zs != null)
                    out.append(", ");
            }
            if(cs != null) {
                out.append(cs);
                if(ss != null || zs != null) {
                    out.append(", ");
                }
            }
            // State and zip are joined by a space rather than a comma.
            if(ss != null) {
                out.append(ss);
                if(zs != null) {
                    out.append(" ");
                }
            }
            if(zs != null)
                out.append(zs);
        }
    }
    /**
     * Lays out the address over several lines: each street line on its own, then city, state and
     * zip on the last line with the same separators as _AddressLine.
     */
    private static class _AddressBlock implements IElem {
        final ROVar line1;
        final ROVar line2;
        final ROVar city;
        final ROVar state;
        final ROVar zip;
        public _AddressBlock(ROVar line1, ROVar line2, ROVar city, ROVar state, ROVar zip) {
            this.line1 = line1;
            this.line2 = line2;
            this.city = city;
            this.state = state;
            this.zip = zip;
        }
        @Override
        public void run(SpannableStringBuilder out, Template.DataSource src, Context context) {
            String l1s = null, l2s = null, cs = null, ss = null, zs = null;
            if(line1 != null)
                l1s = src.getAsString(line1);
            if(line2 != null) 
                l2s = src.getAsString(line2);
            if(city != null)
                cs = src.getAsString(city);
            if(state != null)
                ss = src.getAsString(state);
            if(zip != null)
                zs = src.getAsString(zip);
            // Each street line ends with its own newline, so an address with only line1 set ends
            // in a trailing newline.
            if(l1s != null)
                out.append(l1s).append("\n");
            if(l2s != null)
            out.append(l2s).append("\n");
            if(cs != null) {
                out.append(cs);
                if(ss != null || zs != null) {
                    out.append(", ");
                }
            }
            if(ss != null) {
                out.append(ss);
                if(zs != null) {
                    out.append(" ");
                }
            }
            if(zs != null)
            out.append(zs);
        }
    }

    private static class _Style implements IElem {
        final S.IStyle style;
        final C.ICondition condition;
        final IElem elem;

        public _Style(S.IStyle style, IElem elem) {
            this.style = style;
            this.condition = null;
            this.elem = elem;
        }
        public _Style(C.ICondition cond, S.IStyle style, IElem elem) {
            this.style = style;
            this.condition = cond;
            this.elem = elem;
        }

        @Override
        public void run(SpannableStringBuilder out, Template.DataSource src, Context context) {
            // The condition is evaluated before the child runs, so it sees the same data source
            // state the child does.
            final boolean apply;
            if(this.condition == null) {
                apply = true;
            } else {
                apply = this.condition.eval(src);
            }
            final int start = out.length();
            // The child always runs; the condition only decides whether its output gets styled.
            elem.run(out, src, context);
            if(apply) {
                final int end = out.length();
                // Styling is skipped when the child wrote nothing, so style is never called with
                // an empty start-to-end range.
                if(end != start)
                    style.style(out, start, end);
            }
        }
    }


    // control characters
    static final _Literal lf = new _Literal("\n");


    /**
     * Creates an optional list of elements, if there is only one element
     * given then that element is returned.  In all other cases, an entire
     * list is created.
     */
    static public IElem List(IElem... elems) {
        // Zero elements yield an empty _List that writes nothing.
        final IElem templ;
        if(elems.length == 1) {
            templ = elems[0];
        } else {
            templ = new _List(elems);
        }
        return templ;
    }
    /**
     * Returns the concrete _Plural, which is not an IElem, so it can only serve as the prefix or
     * suffix passed to VarOptionalInt.
     */
    static public _Plural Plural(int zero, int one, int many) {
        return new _Plural(zero, one, many);
    }
    static public IElem Literal(int resId) {
        return new _Literal(resId);
    }
    /**
     * With no prefix or suffix this writes the variable's value, or nothing when it is null or
     * empty.
     */
    static public IElem Var(ROVar var) {
        return new _Var(null, var, null);
    }
    /**
     * Writes the first variable with a non-empty value, see _Var.run.
     */
    static public IElem VarFirstOf(ROVar... vars) {
        return new _Var(null, vars, null);
    }
    static public IElem VarOptionalInt(_Plural prefix, ROVar var, _Plural suffix) {
        return new _VarOptionalInt(prefix, var, suffix);
    }
    /**
     * Prefix and suffix are written only when the variable has a non-empty value; either may be
     * null.
     */
    static public IElem VarOptional(String prefix, ROVar var, String suffix) {
        return new _Var(prefix, var, suffix);
    }
    /**
     * Both ids are resolved through the Context at run time, alongside a non-empty value.
     */
    static public IElem VarOptional(int prefixResId, ROVar var, int suffixResId) {
        return new _Var(prefixResId, var, suffixResId);
    }
    static public IElem If(C.ICondition cond, IElem thenCase, IElem elseCase) {
        return new _If(cond, thenCase, elseCase);
    }
    static public IElem Fallback(IElem primary, IElem fallback) {
        return new _Fallback(primary, fallback);
    }
    /**
     * Each Match maps one data value to a resource string; unmatched values produce no text.
     */
    static public IElem Translate(ROVar var, Match... matches) {
        return new _Translate(var, matches);
    }

    static public IElem TimeRangeShort(ROVar from, ROVar to) {
        return new _TimeRangeShort(from, to);
    }
    static public IElem TimeRangeLong(ROVar from, ROVar to, ROVar date) {
        return new _TimeRangeLong(from, to, date);
    }
    /**
     * Returns the same shared instance on every call; it has only final fields, so it can appear
     * many times in one tree.
     */
    static public IElem LineBreak() {
        return lf;
    }
    static public IElem AddressLine(ROVar line1, ROVar line2, ROVar city, ROVar state, ROVar zip) {
        return new _AddressLine(line1, line2, city, state, zip);
    }
    static public IElem AddressBlock(ROVar line1, ROVar line2, ROVar city, ROVar state, ROVar zip) {
        return new _AddressBlock(line1, line2, city, state, zip);
    }

    /**
     * The elements go through List, so a single element is styled directly without a wrapping
     * _List.
     */
    static public IElem Style(S.IStyle style, IElem... elems) {
        final IElem elem = List(elems);
        return new _Style(style, elem);
    }
    static public IElem Style(C.ICondition cond, S.IStyle style, IElem... elems) {
        final IElem elem = List(elems);
        return new _Style(cond, style, elem);
    }
}
