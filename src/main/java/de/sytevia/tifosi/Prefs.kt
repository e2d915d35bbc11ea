/*
 * Wraps the app's default SharedPreferences in typed properties, each tied to one string key and a
 * fixed default that is returned while the key has never been written. Getters read straight from
 * the store on every access, so nothing is cached in this object and a fresh Prefs over any
 * context sees the same values. Setters open an editor, write the single value and call apply(),
 * which updates the in-memory store at once and writes to disk asynchronously. The properties fall
 * into per-source notification and visibility switches, general display and analytics switches,
 * Long stamps, one-time dialog flags and purchase state.
 */
package de.sytevia.tifosi

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

class Prefs (context: Context) {

    /**
     * These strings are the names stored on disk; changing one makes values saved under the old
     * name unreachable, and the property falls back to its default.
     */
    private val hansaNotificationsKey = "hansa_notifications"
    private val sportbuzzerNotificationsKey = "sportbuzzer_notifications"
    private val svzNotificationsKey = "svz_notifications"
    private val liga3NotificationsKey = "liga3_notifications"
    private val kickerNotificationsKey = "kicker_notifications"
    private val ndrNotificationsKey = "ndr_notifications"

    private val hansaVisibilityKey = "hansa_visibility"
    private val sportbuzzerVisibilityKey = "sportbuzzer_visibility"
    private val svzVisibilityKey = "svz_visibility"
    private val liga3VisibilityKey = "liga3_visibility"
    private val kickerVisibilityKey = "kicker_visibility"
    private val ndrVisibilityKey = "ndr_visibility"
    private val useExternalBrowserKey = "use_external_browser"
    private val analyticsKey = "analytics"
    private val newsPicturesKey = "news_pictures"
    private val lastAdImpressionKey = "last_ad_impression"

    private val lastUpdateInstaKey = "last_update_insta"
    private val lastUpdateTwitterKey = "last_update_twitter"
    private val lastUpdateFacebookKey = "last_update_facebook"
    private val lastUpdateYoutubeKey = "last_update_youtube"
    private val lastUpdateLeagueNewsKey = "last_update_league_news"
    private val lastUpdateHighlightsKey = "last_update_highlights"

    private val highlightsDialogShownKey = "highlights_dialog_shown"
    private val leagueNewsDialogShownKey = "league_news_dialog_shown"
    private val purchasedNoAdsLifetimeKey = "purchased_no_ads_lifetime"
    private val activeNoAdsSubscriptionKey = "active_no_ads_subscription"
    private val iapDialogShownKey = "iap_dialog_shown"
    private val filterDialogShownKey = "filter_info_dialog_shown"


    /**
     * Public, so other code can read or edit keys directly and bypass the typed defaults below.
     */
    val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    /**
     * Defaults to true, so a fresh install has this source's notifications on until the user turns
     * them off.
     */
    var hansaNotifications: Boolean
        get() {
            return prefs.getBoolean(hansaNotificationsKey, true)
        }

        set(value) {
            prefs.edit().putBoolean(hansaNotificationsKey, value).apply()
        }

    var sportbuzzerNotification: Boolean
        get() {
            return prefs.getBoolean(sportbuzzerNotificationsKey, true)
        }

        set(value) {
            prefs.edit().putBoolean(sportbuzzerNotificationsKey, value).apply()
        }

    /**
     * Backed by the liga3 keys, not a key named after the property; renaming either side changes
     * which stored value this property sees.
     */
    var turusNotifications: Boolean
        get() {
            return prefs.getBoolean(liga3NotificationsKey, false)
        }

        set(value) {
            prefs.edit().putBoolean(liga3NotificationsKey, value).apply()
        }

    /**
     * Defaults to false, so this source's notifications stay off until the user enables them.
     */
    var svzNotifications: Boolean
        get() {
            return prefs.getBoolean(svzNotificationsKey, false)
        }

        set(value) {
            prefs.edit().putBoolean(svzNotificationsKey, value).apply()
        }

    var kickerNotifications: Boolean
        get() {
            return prefs.getBoolean(kickerNotificationsKey, false)
        }

        set(value) {
            prefs.edit().putBoolean(kickerNotificationsKey, value).apply()
        }

    var ndrNotifications: Boolean
        get() {
            return prefs.getBoolean(ndrNotificationsKey, true)
        }

        set(value) {
            prefs.edit().putBoolean(ndrNotificationsKey, value).apply()
        }

    /**
     * Visibility switches all default to true, so every source is shown until the user hides it.
     */
    var hansaVisibility: Boolean
        get() {
            return prefs.getBoolean(hansaVisibilityKey, true)
        }

        set(value) {
            prefs.edit().putBoolean(hansaVisibilityKey, value).apply()
        }

    var sportbuzzerVisibility: Boolean
        get() {
            return prefs.getBoolean(sportbuzzerVisibilityKey, true)
        }

        set(value) {
            prefs.edit().putBoolean(sportbuzzerVisibilityKey, value).apply()
        }

    /**
     * Shares the liga3 naming with turusNotifications; both turus properties read liga3 keys.
     */
    var turusVisibility: Boolean
        get() {
            return prefs.getBoolean(liga3VisibilityKey, true)
        }

        set(value) {
            prefs.edit().putBoolean(liga3VisibilityKey, value).apply()
        }

    var svzVisibility: Boolean
        get() {
            return prefs.getBoolean(svzVisibilityKey, true)
        }

        set(value) {
            prefs.edit().putBoolean(svzVisibilityKey, value).apply()
        }

    var kickerVisibility: Boolean
        get() {
            return prefs.getBoolean(kickerVisibilityKey, true)
        }

        set(value) {
            prefs.edit().putBoolean(kickerVisibilityKey, value).apply()
        }

    var ndrVisibility: Boolean
        get() {
            return prefs.getBoolean(ndrVisibilityKey, true)
        }

        set(value) {
            prefs.edit().putBoolean(ndrVisibilityKey, value).apply()
        }

    /**
     * Defaults to false, so the external browser is used only after the user opts in.
     */
    var useExternalBrowser: Boolean
        get() {
            return prefs.getBoolean(useExternalBrowserKey, false)
        }

        set(value) {
            prefs.edit().putBoolean(useExternalBrowserKey, value).apply()
        }

    /**
     * Defaults to true, so analytics stay allowed until the user switches them off.
     */
    var allowAnalytics: Boolean
        get() {
            return prefs.getBoolean(analyticsKey, true)
        }

        set(value) {
            prefs.edit().putBoolean(analyticsKey, value).apply()
        }

    var loadNewsPictures: Boolean
        get() {
            return prefs.getBoolean(newsPicturesKey, true)
        }

        set(value) {
            prefs.edit().putBoolean(newsPicturesKey, value).apply()
        }

    /**
     * Returns 0 until a value is first stored, so code comparing it with a later time sees a large
     * gap on first run.
     */
    var lastAdImpression: Long
        get() {
            return prefs.getLong(lastAdImpressionKey, 0)
        }

        set(value) {
            prefs.edit().putLong(lastAdImpressionKey, value).apply()
        }

    /**
     * Each lastUpdate stamp defaults to 0L, so before the first write any age check against the
     * current time treats the data as older than any limit.
     */
    var lastUpdateInsta: Long
        get() {
            return prefs.getLong(lastUpdateInstaKey, 0L)
        }

        set(value) {
            prefs.edit().putLong(lastUpdateInstaKey, value).apply()
        }

    var lastUpdateTwitter: Long
        get() {
            return prefs.getLong(lastUpdateTwitterKey, 0L)
        }

        set(value) {
            prefs.edit().putLong(lastUpdateTwitterKey, value).apply()
        }

    var lastUpdateFacebook: Long
        get() {
            return prefs.getLong(lastUpdateFacebookKey, 0L)
        }

        set(value) {
            prefs.edit().putLong(lastUpdateFacebookKey, value).apply()
        }

    var lastUpdateYoutube: Long
        get() {
            return prefs.getLong(lastUpdateYoutubeKey, 0L)
        }

        set(value) {
            prefs.edit().putLong(lastUpdateYoutubeKey, value).apply()
        }

    /**
     * One-time dialog flags start false and only flip when a caller sets them; nothing here resets
     * them afterwards.
     */
    var iapDialogShown: Boolean
        get() {
            return prefs.getBoolean(iapDialogShownKey, false)
        }

        set(value) {
            prefs.edit().putBoolean(iapDialogShownKey, value).apply()
        }

    var lastUpdateLeagueNews: Long
        get() {
            return prefs.getLong(lastUpdateLeagueNewsKey, 0L)
        }

        set(value) {
            prefs.edit().putLong(lastUpdateLeagueNewsKey, value).apply()
        }

    var lastUpdateHighlights: Long
        get() {
            return prefs.getLong(lastUpdateHighlightsKey, 0L)
        }

        set(value) {
            prefs.edit().putLong(lastUpdateHighlightsKey, value).apply()
        }

    var highlightsDialogShown: Boolean
        get() {
            return prefs.getBoolean(highlightsDialogShownKey, false)
        }

        set(value) {
            prefs.edit().putBoolean(highlightsDialogShownKey, value).apply()
        }

    var leagueNewsDialogShown: Boolean
        get() {
            return prefs.getBoolean(leagueNewsDialogShownKey, false)
        }

        set(value) {
            prefs.edit().putBoolean(leagueNewsDialogShownKey, value).apply()
        }

    /**
     * Purchase state is stored as plain booleans that default to false; this class keeps no
     * expiry, so the subscription flag stays as last written until a caller changes it.
     */
    var purchasedLifetimeNoAds: Boolean
        get() {
            return prefs.getBoolean(purchasedNoAdsLifetimeKey, false)
        }

        set(value) {
            prefs.edit().putBoolean(purchasedNoAdsLifetimeKey, value).apply()
        }

    var activeSubscriptionNoAds: Boolean
        get() {
            return prefs.getBoolean(activeNoAdsSubscriptionKey, false)
        }

        set(value) {
            prefs.edit().putBoolean(activeNoAdsSubscriptionKey, value).apply()
        }

    var filterDialogShown: Boolean
        get() {
            return prefs.getBoolean(filterDialogShownKey, false)
        }

        set(value) {
            prefs.edit().putBoolean(filterDialogShownKey, value).apply()
        }
}
