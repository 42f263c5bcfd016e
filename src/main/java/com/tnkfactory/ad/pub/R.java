package com.tnkfactory.ad.pub;

public final class R {
    private R() {
    }

    public static final class attr {
        public static int placement_id = 2130969440;

        private attr() {
        }
    }

    public static final class drawable {
        public static int btn_close_shape = 2131231000;
        public static int btn_close_timer = 2131231001;
        public static int btn_pause = 2131231002;
        public static int btn_play = 2131231003;
        public static int btn_video_play = 2131231008;
        public static int btn_video_volume = 2131231009;
        public static int btn_vol_off = 2131231010;
        public static int btn_vol_on = 2131231011;

        private drawable() {
        }
    }

    public static final class string {
        public static int app_name = 2131886626;

        private string() {
        }
    }

    public static final class styleable {
        public static int AdView_placement_id = 0;
        public static int[] AdView = {R.attr.placement_id};

        private styleable() {
        }
    }
}
