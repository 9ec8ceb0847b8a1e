package com.lorsalin.lguplususimlib;

public final class R {

    private R() {}

    public static final class string {

        private string() {}

        public static final int app_name = 2131099650;
    }
}
