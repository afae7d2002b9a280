package de.fendabex.tafel.launcher;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher = 0x7f040006;

        private drawable() {}
    }

    public static final class string {
        public static int app_name = 0x7f080001;
        public static int device_admin_description = 0x7f080009;
        public static int device_admin_label = 0x7f08000a;

        private string() {}
    }

    public static final class xml {
        public static int device_admin = 0x7f0b0000;
        public static int file_paths  = 0x7f0b0001;

        private xml() {}
    }

    public static final class style {
        public static int LauncherTheme = 0x7f090000;

        private style() {}
    }
}
