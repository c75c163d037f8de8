/*
 * Stores the given field strings as a public array, constructed from subclasses or same-package
 * code.
 */
package com.evnotro.android.common.TextTemplate;

public class Var {
    public String[] fields;
    protected Var(String... fields) {
        this.fields = fields;
    }
}
