/*
 * Holds app-wide constant values: integer flag and state codes, a date range given as text,
 * display status labels, and the endpoints the app talks to. The discovery screens send their
 * tasks to apiUrl with productGuid as the product_guid parameter. They load a remote picture only
 * when its URL starts with imageBaseUrl.
 */
package com.prirorel.tech2real.config;

public final class Constants {
    public static final int FLAG_YES = 1;
    public static final int FLAG_NO = 0;
    public static final String startDate = "2010-01-01";
    public static final String endDate = "2029-12-31";
    public static final int MODE_SINGLE = 1;
    public static final int CODE_NONE = -1;
    public static final int STATE_IDLE = 0;
    public static final int STATE_ACTIVE = 1;
    public static final int STATE_PENDING = 2;
    public static final int STATE_DONE = 3;
    public static final int INVALID_VALUE = -1;
    public static final String imageBaseUrl = "https://cdn.app.example/";

    public static final String clientId = "tech2real_android";

    public static final String productGuid = "001";

    public static final String STATUS_ON_SITE = "硬见";


    public static final String apkFileName = "tech2real.apk";

    public static final String STATUS_SIGNUP_OPEN = "报名中";
    public static final String STATUS_SIGNUP_CLOSED = "报名结束";
    public static final String STATUS_IN_PROGRESS = "进行中";
    public static final String STATUS_ACTIVITY_ENDED = "活动结束";
    public static final String VERSION_ONE = "1";

    public static String apiHost = "open.app.example";
    public static String openHost = "open.app.example";
    public static String apiUrl = "https://open.app.example/api.htm";
    public static String fileServerUrl = "http://file.app.example";
    public static String himakerUrl = "http://www.app.example";
    public static String webBaseUrl = "http://www.app.example";
    /**
     * Built once when the class initializes, from the value fileServerUrl holds at that moment.
     * Static fields are initialized in textual order, so a derived URL must come after the fields
     * it uses.
     */
    public static String appDownloadUrl = fileServerUrl + "/app/android/";
    public static String testVersionLabel = "内测版";
    public static String inviteVipUrl = himakerUrl + "/m/invite_vip.html?";

    private Constants() {
    }

}
