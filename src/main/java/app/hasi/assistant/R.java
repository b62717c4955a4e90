package app.hasi.assistant;

public final class R {
    private R() {}

    public static final class drawable {
        public static int bubble_face = 0x7f010000;
        public static int bubble_face_brace = 0x7f010001;
        public static int bubble_face_fired = 0x7f010002;
        public static int bubble_face_thinking = 0x7f010003;
        public static int hasi_fox_mono = 0x7f010004;
        public static int hasi_mascote = 0x7f010005;
        public static int ic_dismiss = 0x7f010006;
        public static int ic_launcher_background = 0x7f010007;
        public static int ic_launcher_foreground = 0x7f010008;
        public static int ic_launcher_monochrome = 0x7f010009;
        public static int ic_mic = 0x7f01000a;
        public static int ic_remote = 0x7f01000b;
        public static int ic_stop = 0x7f01000c;
        public static int ms_add = 0x7f01000d;
        public static int ms_arrow_back = 0x7f01000e;
        public static int ms_arrow_forward = 0x7f01000f;
        public static int ms_arrow_upward = 0x7f010010;
        public static int ms_attach_file = 0x7f010011;
        public static int ms_build_circle = 0x7f010012;
        public static int ms_chat_bubble = 0x7f010013;
        public static int ms_check = 0x7f010014;
        public static int ms_chevron_right = 0x7f010015;
        public static int ms_close = 0x7f010016;
        public static int ms_content_copy = 0x7f010017;
        public static int ms_content_paste = 0x7f010018;
        public static int ms_description = 0x7f010019;
        public static int ms_error = 0x7f01001a;
        public static int ms_expand_less = 0x7f01001b;
        public static int ms_expand_more = 0x7f01001c;
        public static int ms_forum = 0x7f01001d;
        public static int ms_graphic_eq = 0x7f01001e;
        public static int ms_image = 0x7f01001f;
        public static int ms_keyboard_hide = 0x7f010020;
        public static int ms_mic = 0x7f010021;
        public static int ms_more_vert = 0x7f010022;
        public static int ms_open_in_full = 0x7f010023;
        public static int ms_photo_camera = 0x7f010024;
        public static int ms_refresh = 0x7f010025;
        public static int ms_shield_person = 0x7f010026;
        public static int ms_terminal = 0x7f010027;
        public static int ms_tune = 0x7f010028;
        public static int ms_volume_off = 0x7f010029;
        public static int ms_volume_up = 0x7f01002a;
        public static int ms_warning = 0x7f01002b;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f020000;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f030000;
        public static int hasi_control_plane_url = 0x7f030001;
        public static int service_description = 0x7f030002;
        public static int service_label = 0x7f030003;

        private string() {}
    }

    public static final class xml {
        public static int accessibility_config = 0x7f040000;
        public static int network_security_config = 0x7f040001;

        private xml() {}
    }
}
