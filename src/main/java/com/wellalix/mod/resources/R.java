package com.wellalix.mod.resources;

/**
 * Resource IDs of the compiled application resources.
 */
public final class R {

    private R() {}

    public static final class string {
        public static final int app_name = 0x7f0c01dd;
        private string() {}
    }

    public static final class raw {
        public static final int hive_config = 0x7f0b0001;
        private raw() {}
    }

    public static final class integer {
        public static final int google_play_services_version = 0x7f08002f;
        private integer() {}
    }
}
