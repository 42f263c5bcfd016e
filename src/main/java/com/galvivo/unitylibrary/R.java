package com.galvivo.unitylibrary;

public final class R {

    private R() {
    }

    public static final class raw {

        private raw() {
        }

        public static int hive_config = 2131820548;

    }
}
