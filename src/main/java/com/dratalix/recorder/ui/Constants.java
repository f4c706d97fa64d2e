/*
 * Holds the preference keys and option codes that the UI shares. Each option group pairs a key
 * string with string codes numbered from "0" in declaration order. The same code, such as "2",
 * therefore appears in several groups and means something only beside its key. The remaining keys
 * have no code constants of their own.
 */
package com.dratalix.recorder.ui;

public class Constants {
    /**
     * The codes are positions, not frame rates. Parsing one as a number gives 0 to 6, never 60 or
     * 15.
     */
    public final static String FPS_KEY = "fps";
    public final static String FPS_60 = "0";
    public final static String FPS_50 = "1";
    public final static String FPS_48 = "2";
    public final static String FPS_30 = "3";
    public final static String FPS_25 = "4";
    public final static String FPS_20 = "5";
    public final static String FPS_15 = "6";



    public final static String RESOLUTION_KEY = "resolution";
    public final static String RESOLUTION_4k = "0";
    public final static String RESOLUTION_2k = "1";
    public final static String RESOLUTION_1080p = "2";
    public final static String RESOLUTION_720p = "3";
    public final static String RESOLUTION_480p = "4";



    /**
     * As with frame rates, BITRATE_16 is "0" and BITRATE_2 is "7". The number in each name does
     * not appear in its value.
     */
    public final static String BITRATE_KEY = "bitrate";
    public final static String BITRATE_16 = "0";
    public final static String BITRATE_14 = "1";
    public final static String BITRATE_12 = "2";
    public final static String BITRATE_10 = "3";
    public final static String BITRATE_8 = "4";
    public final static String BITRATE_6 = "5";
    public final static String BITRATE_4 = "6";
    public final static String BITRATE_2 = "7";



    public final static String AUDIO_KEY = "audio";
    public static final String OVERLAY_HIDE = "overlay_hide";
    public static final String OVERLAY_ENABLED = "overlay";
    public static final String SHAKE_ENABLED = "shake_enable";
    public static String TIMER_COUNT = "timer_count";
    public static String TIMER_ENABLED = "timer_enabled";


    public static final String WEBCAM_ENABLED = "webcam_enabled";
    public static final String WEBCAM_START_AUTOMATICALLY = "webcam_start_automatically";

    /**
     * These format codes go with SCREENSHOT_FORMAT_KEY, which is declared further down. They do
     * not go with ORIENTATION_KEY, which follows them.
     */
    public static final String SCREENSHOT_FORMAT_JPEG = "0";
    public static final String SCREENSHOT_FORMAT_PNG = "1";
    public static final String SCREENSHOT_FORMAT_WEBP = "2";
    public static final String ORIENTATION_KEY = "orientation";
    public static final String ORIENTATION_AUTO = "0";
    public static final String ORIENTATION_PORTRAIT = "1";
    public static final String ORIENTATION_LANDSCAPE = "2";

    public static final String SCREENSHOT_FORMAT_KEY = "screenshot_format";
    public static final String SCREENSHOT_QUALITY_KEY = "screenshot_quality";

}
