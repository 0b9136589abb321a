/*
 * Enumerates analytics event kinds, each holding an optional short code. Only the Android activity
 * and fragment lifecycle constants carry one, and every such code is a two-letter group prefix, an
 * underscore and three letters.
 */
package analytics;

public enum AnalyticsEvent {

    SDK_PING(null),

    KOIN_INIT(null),
    KOIN_INDEX(null),
    KOIN_MODULES_LOAD(null),
    KOIN_EAGER_CREATE(null),
    KOIN_GET(null),
    KOIN_CREATE(null),
    KOIN_PARAM(null),
    KOIN_SCOPE_CREATE(null),
    KOIN_SCOPE_DROP(null),
    KOIN_ERROR(null),

    ERROR(null),

    UNKNOWN(null),
    IGNORE(null),

    /**
     * Activity codes start with aa_; the fragment codes below use af_.
     */
    ANDROID_ACTIVITY_CREATED("aa_cre"),
    ANDROID_ACTIVITY_STARTED("aa_sta"),
    ANDROID_ACTIVITY_RESUMED("aa_res"),
    ANDROID_ACTIVITY_PAUSED("aa_pau"),
    ANDROID_ACTIVITY_STOPPED("aa_sto"),
    ANDROID_ACTIVITY_SAVE_INSTANCE("aa_sav"),
    ANDROID_ACTIVITY_DESTROYED("aa_des"),

    ANDROID_FRAGMENT_ATTACHED("af_att"),
    ANDROID_FRAGMENT_CREATED("af_cre"),
    ANDROID_FRAGMENT_STARTED("af_sta"),
    ANDROID_FRAGMENT_RESUMED("af_res"),
    ANDROID_FRAGMENT_PAUSED("af_pau"),
    ANDROID_FRAGMENT_STOPPED("af_sto"),
    ANDROID_FRAGMENT_VIEW_CREATED("af_vcr"),
    ANDROID_FRAGMENT_DETACHED("af_det"),
    ANDROID_FRAGMENT_DESTROYED("af_des");

    /** Short code for Android lifecycle events; null for the others. */
    public final String code;

    /**
     * Stores the code passed by each constant, so constants declared with null keep a null code.
     */
    AnalyticsEvent(final String code) {
        this.code = code;
    }

    public final String getCode() {
        return code;
    }


}
