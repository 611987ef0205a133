/*
 * Holds app-wide constants: storage path fragments, logging and feature flags, screen size
 * holders, the API base URL, search and message type codes, image upload values and activity
 * request codes. SCREEN_WIDTH and SCREEN_HEIGHT are mutable statics that start at 0 and must be
 * set at runtime before anything sizes itself by them. CommonDialog.setView, for instance,
 * multiplies SCREEN_WIDTH by DIALOG_SCALE.
 */
package com.pelredor.neo.dataobj;

public class Constant {
    /**
     * Directory names built from DIR, for example "/pelredor/pelredor_images". They carry no root,
     * so callers must prepend a base path.
     */
    public static final String DIR = "/pelredor";
    public static final String DIR_IMAGE = DIR + "/pelredor_images";
    public static final String DIR_SAVE = DIR + "/pelredor_downloads";
    public static final String DIR_UPLOAD = DIR + "/pelredor_upload";
    public static final String ERROR_LOG = "/errorlog.txt";

    public static final boolean LOG = false;
    public static final boolean isTechIPO = false;

    /**
     * Not final, and 0 until assigned. A dialog sized before assignment gets width 0.
     */
    public static int SCREEN_WIDTH = 0;
    public static int SCREEN_HEIGHT = 0;
    /**
     * Fraction of SCREEN_WIDTH used for dialog width. For example, a width of 1080 gives 864.
     */
    public static final float DIALOG_SCALE = 0.8f;

    public static final String BASE_URL = "http://api.sample.example/";
    /**
     * Several ids packed into one comma-separated string. Callers must split it or search it.
     */
    public static final String ALLOW_UID = "4e76a64ffe01ce60a4000000,4e82bd5bfe01ce7133000000,500cbdacaf301d54a400029a,4edef592e13823271e000029,4e7884dffe01ce6f72000000";

    public static final int CLOUD_SEARCH_MY = 1;
    public static final int CLOUD_SEARCH_FOLLOW = 2;
    public static final int CLOUD_MATCH = 3;

    public static final int MSG_TYPE_COMMON = 0;
    public static final int MSG_TYPE_FANS = 1;
    public static final int MSG_TYPE_PRT = 2;

    /**
     * Prefix for receiver action names, completed by appending a suffix.
     */
    public static final String RECEIVER_PREFIX = "com.pelredor.neo.receiver.";

    public static final String TOKEN = "pelredor-auth-token";

    public static final int UPDATE_TYPE_ANDROID = 1;

    public static final float TOAST_HEIGHT_SCALE = -0.2f;

    public static final String IMG_AVATAR = "1";
    public static final String IMG_TAG = "2";
    public static final String IMG_CON = "3";
    public static final String IMAGE_SUFIX = ".jpeg";
    public static final String TEMP_IMAGE = "pelredor.jpg";
    public static final int IMAGE_UPLOAD_MAX_WIDTH = 1280;

    /**
     * Distinct request codes, so a result handler can tell a camera result from an album result.
     */
    public static final int GET_IMAGE_VIA_CAMERA = 1001;
    public static final int GET_IMAGE_VIA_ALBUM = 1002;

    public static final String EVERNOTE_HOST = "sandbox.evernote.com";
    public static final String EVERNOTE_CONSUMER_KEY = "YOUR_EVERNOTE_CONSUMER_KEY";
    public static final String EVERNOTE_CONSUMER_SECRET = "YOUR_EVERNOTE_CONSUMER_SECRET";
}
