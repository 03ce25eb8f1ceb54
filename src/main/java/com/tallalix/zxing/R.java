package com.tallalix.zxing;

public final class R
{

    public static final class layout
    {
        public static final int activity_capture = 0x7f040020;
        public static final int activity_result = 0x7f04002a;
    }

    public static final class drawable
    {
        public static final int qr_code_bg = 0x7f020079;
        public static final int scan_line = 0x7f02007c;
        public static final int shadow = 0x7f02008b;
    }

    public static final class id
    {
        public static final int capture_container = 0x7f0d0081;
        public static final int capture_crop_view = 0x7f0d0083;
        public static final int capture_mask_bottom = 0x7f0d0085;
        public static final int capture_mask_left = 0x7f0d0086;
        public static final int capture_mask_right = 0x7f0d0087;
        public static final int capture_mask_top = 0x7f0d0082;
        public static final int capture_preview = 0x7f0d0080;
        public static final int capture_scan_line = 0x7f0d0084;
        public static final int decode = 0x7f0d0004;
        public static final int decode_failed = 0x7f0d0005;
        public static final int decode_succeeded = 0x7f0d0006;
        public static final int quit = 0x7f0d000c;
        public static final int restart_preview = 0x7f0d000d;
        public static final int result_image = 0x7f0d00a3;
        public static final int result_text = 0x7f0d00a4;
        public static final int return_scan_result = 0x7f0d000e;
    }

    public static final class string
    {
        public static final int app_name = 0x7f070033;
    }

    public static final class raw
    {
        public static final int beep = 0x7f060000;
    }

}
