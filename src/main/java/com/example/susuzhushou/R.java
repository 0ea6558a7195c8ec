package com.example.susuzhushou;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int colorAccent=0x7f040002;
        public static final int colorPrimary=0x7f040000;
        public static final int colorPrimaryDark=0x7f040001;
    }
    public static final class drawable {
        public static final int btn_update_style=0x7f020000;
        public static final int ic_launcher=0x7f020001;
        public static final int welcome=0x7f020002;
    }
    public static final class id {
        public static final int alphaBar=0x7f070008;
        public static final int alphaTxt=0x7f070007;
        public static final int btn_check_update=0x7f070014;
        public static final int colorLayout=0x7f070004;
        public static final int currentSelection=0x7f070001;
        public static final int permBtn=0x7f07000d;
        public static final int previewView=0x7f070000;
        public static final int progress_bar_update=0x7f070013;
        public static final int scrollView=0x7f070002;
        public static final int sizeBar=0x7f070006;
        public static final int sizeTxt=0x7f070005;
        public static final int splash_image=0x7f07000e;
        public static final int startBtn=0x7f07000b;
        public static final int stopBtn=0x7f07000c;
        public static final int strokeBar=0x7f07000a;
        public static final int strokeTxt=0x7f070009;
        public static final int styleContainer=0x7f070003;
        public static final int tv_current_version=0x7f070011;
        public static final int tv_last_check=0x7f070012;
        public static final int tv_update_log=0x7f070010;
        public static final int tv_update_version=0x7f07000f;
    }
    public static final class layout {
        public static final int act_main=0x7f030000;
        public static final int activity_splash=0x7f030001;
        public static final int dialog_update=0x7f030002;
        public static final int update_area=0x7f030003;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
    }
    public static final class style {
        public static final int AppTheme=0x7f060000;
    }
}
