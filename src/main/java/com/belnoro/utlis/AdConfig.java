/*
 * Holds app-wide constants: an analytics tracking id, three tokens, string codes for five ad
 * networks, and default settings stored as strings.
 */
package com.belnoro.utlis;

public class AdConfig {

    /**
     * This field is not final, unlike every other field here, so code can replace it at run time.
     */
    public static String analyticsTrackingId = "YOUR_ANALYTICS_TRACKING_ID";

    public static final String MIXPANEL_TOKEN_AMAZON  = "YOUR_MIXPANEL_TOKEN_AMAZON";
    public static final String MIXPANEL_TOKEN_SAMSUNG = "YOUR_MIXPANEL_TOKEN_SAMSUNG";
    public static final String MIXPANEL_TOKEN_GOOGLE  = "YOUR_MIXPANEL_TOKEN_GOOGLE";

    /**
     * The codes "1" to "5" identify one network each and are compared as strings.
     */
    public static final String MILL = "1"  ;
    public static final String MOBFOX = "2"  ;
    public static final String AIRPUSH = "3"  ;
    public static final String INMOBI = "4"  ;
    public static final String SMAATO = "5"  ;


    /**
     * Lists three of the five codes, in the order 1, 4, 2.
     */
    public static final String[] networkIds = new String[] {MILL,INMOBI,MOBFOX};


    public static final String DEFAULT_FLURRY = "YOUR_FLURRY_API_KEY";
    public static final String DEFAULT_EXIT_AD_TIMER = "24";

    public static final String DEFAULT_OVER_AGE_SWITCH = "1";

    public static final String DEFAULT_VIDEO_AD = "0";
    public static final String DEFAULT_EXIT_AD = "0";
    public static final String DEFAULT_MILL = "YOUR_MILLENNIAL_APP_ID";

    public static final String DEFAULT_AIRPUSH = "YOUR_AIRPUSH_APP_ID";

    public static final String DEFAULT_INMOBI = "YOUR_INMOBI_APP_ID";

    public static final String DEFAULT_MOBFOX = "YOUR_MOBFOX_PUBLISHER_ID";

    public static final String DEFAULT_SMAATOID =  "YOUR_SMAATO_AD_SPACE_ID";

    public static final String DEFAULT_SMAATOPUBLISHER = "YOUR_SMAATO_PUBLISHER_ID";

}
