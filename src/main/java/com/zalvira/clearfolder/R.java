package com.zalvira.clearfolder;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int btn=0x7f020000;
        public static final int ic_launcher=0x7f020001;
    }
    public static final class id {
        public static final int main_btn_reset_black=0x7f060008;
        public static final int main_btn_reset_white=0x7f060006;
        public static final int main_btn_save_settings=0x7f060009;
        public static final int main_btn_tmrls=0x7f060004;
        public static final int main_edit_black_list=0x7f060007;
        public static final int main_edit_white_list=0x7f060005;
        public static final int main_edt_time=0x7f060003;
        public static final int main_swh_finish_msg=0x7f060002;
        public static final int main_switch_hide_icon=0x7f060001;
        public static final int main_switch_module_enabled=0x7f060000;
    }
    public static final class layout {
        public static final int main=0x7f030000;
        public static final int tmrls=0x7f030001;
    }
    public static final class string {
        public static final int app_about=0x7f040001;
        public static final int app_name=0x7f040000;
        public static final int tmrls=0x7f040002;
    }
    public static final class style {
        public static final int AppTheme=0x7f050000;
    }
}
