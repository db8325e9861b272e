/*
 * Holds one int, string.app_name; private constructors block instantiating either class.
 */
package com.tencent.bugly.nativecrashreport;

public final class R {
    private R() {
    }

    public static final class string {
        public static int app_name = 2131492869;

        private string() {
        }
    }

}
