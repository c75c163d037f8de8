package com.evnotro.android;

/**
 * Compile-time configuration. The build configuration is fixed as 'Prod',
 * so the flags below evaluate accordingly.
 */
public final class Config {
    /**
     * Every comparison is between two constant strings, so this is always false.
     */
    public static final boolean COPY_DB
        = "Prod".equals("Dev") || "Prod".equals("QA") || "Prod".equals("Dev on QA");
}
