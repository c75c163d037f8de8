/*
 * Wraps a root element built with T and, on each run, renders it into a new
 * SpannableStringBuilder, so one Template can be reused across data sources.
 */
package com.evnotro.android.common.TextTemplate;

import android.content.Context;
import android.text.SpannableStringBuilder;

public class Template {
    T.IElem templ = null;
    public Template(T.IElem ... elements) {
        templ = T.List(elements);
    }
    public static interface DataSource {
        boolean getBool(Var var);
        int getInt(Var var);
        String getAsString(Var var);
    }

    public SpannableStringBuilder run(DataSource ds, Context context) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        templ.run(sb, ds, context);
        return sb;
    }
}
