package net.galrobex.test;

/**
 * Resource ids.
 */
public final class R {

    private R() {}

    public static final class drawable {
        public static int ic_stat = 0x7f040009;
        public static int hvasspro_logo = 0x7f040000;
        public static int ic_call = 0x7f040001;
        public static int ic_call_end = 0x7f040008;
        public static int ic_videocam = 0x7f04000a;
        private drawable() {}
    }

    public static final class color {
        public static int text = 0x7f020019;
        public static int bg = 0x7f020004;
        public static int bg_2 = 0x7f020005;
        public static int bg_3 = 0x7f020006;
        public static int line = 0x7f020014;
        public static int muted = 0x7f020015;
        public static int graa = 0x7f020009;
        public static int amber_ink = 0x7f020001;
        public static int hp_pink = 0x7f020010;
        public static int hp_bg = 0x7f02000c;
        public static int hp_surface = 0x7f020011;
        public static int hp_surface_2 = 0x7f020012;
        public static int hp_surface_3 = 0x7f020013;
        public static int hp_ink = 0x7f02000d;
        public static int hp_ink_soft = 0x7f02000e;
        public static int hp_muted = 0x7f02000f;
        public static int amber = 0x7f020000;
        public static int rod = 0x7f020018;
        public static int gul = 0x7f02000b;
        public static int gron = 0x7f02000a;
        private color() {}
    }

    public static final class string {
        public static int app_name = 0x7f090001;
        public static int perms_title = 0x7f090009;
        private string() {}
    }

    public static final class style {
        public static int HP = 0x7f0a0000;
        private style() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        private mipmap() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f0c0000;
        private xml() {}
    }
}
