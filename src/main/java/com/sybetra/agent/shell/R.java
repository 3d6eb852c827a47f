package com.sybetra.agent.shell;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_stat_qdp = 0x7f070062;
        public static int ic_launcher_background = 0x7f070060;
        public static int ic_launcher_foreground = 0x7f070061;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;
    }

    public static final class string {
        private string() {}

        public static int channel_default = 0x7f0d001b;
        public static int shortcut_new_client = 0x7f0d002f;
        public static int shortcut_new_client_long = 0x7f0d0030;
        public static int shortcut_messages = 0x7f0d002d;
        public static int shortcut_messages_long = 0x7f0d002e;
        public static int shortcut_calls = 0x7f0d002b;
        public static int shortcut_calls_long = 0x7f0d002c;
        public static int shortcut_calendar = 0x7f0d0029;
        public static int shortcut_calendar_long = 0x7f0d002a;
    }

    public static final class style {
        private style() {}

        public static int Theme_SybeTra = 0x7f0e010a;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 0x7f100000;
        public static int shortcuts = 0x7f100001;
    }
}
