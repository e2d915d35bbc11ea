/*
 * Holds app-wide constants and ad-placement handles, and maps six news sources onto stored
 * preferences. createBannerPlacements fills the placement fields, and MainActivity later reads the
 * interstitial handle from here. The other methods all walk the same six sources in one fixed
 * order. Index i of getAllSourcesAsArray, index i of getSourcesEnabledStateAsArray and the which
 * argument of setSourceVisibilityState all refer to the same source. setSourceVisibilityState
 * writes the visibility and notification flags together, and subscribeToChannels later turns the
 * notification flags into Firebase topic subscriptions.
 */
package de.sytevia.tifosi

import android.content.Context
import com.google.firebase.messaging.FirebaseMessaging
import com.intentsoftware.addapptr.AATKit
import com.intentsoftware.addapptr.PlacementSize

class AppConfig {
    companion object {
        const val team = "Rostock"
        const val appId = "hansa"
        const val tvId= "tvbuli"
        const val leagueId = "liga2"
        const val openDbLeague = "bl2"
        const val openDbSeason = "2022"

        /**
         * Declared var, unlike the constants around it, so it can be replaced at runtime.
         */
        var livetickerUrl = "https://www.sport1.de/team/fc-hansa-rostock/opta_166/live-ticker"
        /**
         * Each placement handle starts at -1 and keeps that value unless createBannerPlacements
         * runs with showAds true.
         */
        var interstitial = -1
        var squareFeedNews = -1
        var squareFeedInsta = -1
        var squareFeedYoutube = -1
        var squareFeedFacebook = -1
        var squareFeedTwitter = -1
        var bannerMatchesProfis = -1
        var bannerTableProfis = -1
        var squareFeedLeagueNews = -1
        var squareFeedHighlights = -1

        //Tabellen / Spiele URLs
        const val tabelleProfis = "http://www.app-vendor.example/club-app/json/tabelle_2liga.json"
        const val tabelleZwote = ""
        const val matchesProfis = ""
        const val matchesZwote = ""

        //Imprint, Privacy url
        const val imprintUrl = "http://www.app-vendor.example/club-app/impressum.htm"
        const val privacyUrl = "http://www.fan-portal.example/datenschutzerklaerung.htm"

        const val interstitialFrequency = -3


        /**
         * Returns without touching any handle when showAds is false, so every placement field
         * stays -1. Otherwise it creates one fullscreen placement, six 300x250 in-feed placements
         * and two 320x53 banners. Each call creates new placements and overwrites the stored
         * handles. squareFeedHighlights is not assigned here.
         */
        fun createBannerPlacements(showAds : Boolean) {
            if (!showAds)
                return

            // This handle is the one MainActivity starts, shows and stops in its resume and pause
            // callbacks.
            interstitial = AATKit.createPlacement("fullscreen", PlacementSize.Fullscreen)

            squareFeedNews = AATKit.createPlacement("InFeedNews", PlacementSize.Banner300x250)
            squareFeedInsta = AATKit.createPlacement("InFeedInsta", PlacementSize.Banner300x250)
            squareFeedTwitter = AATKit.createPlacement("InFeedTwitter", PlacementSize.Banner300x250)
            squareFeedYoutube = AATKit.createPlacement("InFeedYoutube", PlacementSize.Banner300x250)
            squareFeedFacebook = AATKit.createPlacement("InFeedFacebook", PlacementSize.Banner300x250)

            bannerTableProfis = AATKit.createPlacement("BannerTableProfis", PlacementSize.Banner320x53)
            bannerMatchesProfis = AATKit.createPlacement("BannerMatchesProfis", PlacementSize.Banner320x53)

            squareFeedLeagueNews = AATKit.createPlacement("InFeedLigaNews", PlacementSize.Banner300x250)
        }

        /**
         * For each of the six sources, subscribes to its Firebase topic when the stored
         * notification flag is true and unsubscribes when it is false. Calling it again after a
         * preference change brings the topic set in line with the flags. Each flag is read through
         * a fresh Prefs instance, and the order of the six blocks does not matter.
         */
        fun subscribeToChannels(context: Context) {
            if (Prefs(context).hansaNotifications) {
                FirebaseMessaging.getInstance().subscribeToTopic("fc-hansa.de_new");
            } else {
                FirebaseMessaging.getInstance().unsubscribeFromTopic("fc-hansa.de_new");
            }
            if (Prefs(context).sportbuzzerNotification) {
                FirebaseMessaging.getInstance().subscribeToTopic("sportbuzzer_new");
            } else {
                FirebaseMessaging.getInstance().unsubscribeFromTopic("sportbuzzer_new");
            }
            if (Prefs(context).turusNotifications) {
                FirebaseMessaging.getInstance().subscribeToTopic("liga3-online.de_new");
            } else {
                FirebaseMessaging.getInstance().unsubscribeFromTopic("liga3-online.de_new");
            }
            if (Prefs(context).svzNotifications) {
                FirebaseMessaging.getInstance().subscribeToTopic("svz.de_new");
            } else {
                FirebaseMessaging.getInstance().unsubscribeFromTopic("svz.de_new");
            }
            if (Prefs(context).kickerNotifications) {
                FirebaseMessaging.getInstance().subscribeToTopic("kicker_new");
            } else {
                FirebaseMessaging.getInstance().unsubscribeFromTopic("kicker_new");
            }
            if (Prefs(context).ndrNotifications) {
                FirebaseMessaging.getInstance().subscribeToTopic("ndr.de_new");
            } else {
                FirebaseMessaging.getInstance().unsubscribeFromTopic("ndr.de_new");
            }
        }

        /**
         * Display labels of the six sources from string resources, in the fixed source order.
         * These are the same strings NotificationService compares against the incoming source key.
         */
        fun getAllSourcesAsArray(context: Context)
                : Array<String> {
            return arrayOf (
                    context.getString(R.string.pref_push_hansa),
                    context.getString(R.string.pref_push_sportbuzzer),
                    context.getString(R.string.pref_push_turus),
                    context.getString(R.string.pref_push_svz),
                    context.getString(R.string.pref_push_kicker),
                    context.getString(R.string.pref_push_ndr))
        }

        /**
         * Visibility flags in the same order as the labels. For example, position 3 holds
         * svzVisibility and pairs with the pref_push_svz label at position 3.
         */
        fun getSourcesEnabledStateAsArray(context: Context)
                : BooleanArray {
            return booleanArrayOf(
                    Prefs(context).hansaVisibility,
                    Prefs(context).sportbuzzerVisibility,
                    Prefs(context).turusVisibility,
                    Prefs(context).svzVisibility,
                    Prefs(context).kickerVisibility,
                    Prefs(context).ndrVisibility,
            )
        }

        /**
         * Keeps only the labels whose visibility flag is set, preserving the fixed order. A null
         * context yields an empty list. With only the hansa and ndr flags on, the result is two
         * entries: the pref_push_hansa label, then the pref_push_ndr label.
         */
        fun getEnabledSources(context: Context?)
                : ArrayList<String> {
            val list = ArrayList<String>()

            if (context == null)
                return list

            if (Prefs(context).hansaVisibility) {
                list.add(context.getString(R.string.pref_push_hansa))
            }
            if (Prefs(context).sportbuzzerVisibility) {
                list.add(context.getString(R.string.pref_push_sportbuzzer))
            }
            if (Prefs(context).turusVisibility) {
                list.add(context.getString(R.string.pref_push_turus))
            }
            if (Prefs(context).svzVisibility) {
                list.add(context.getString(R.string.pref_push_svz))
            }
            if (Prefs(context).kickerVisibility) {
                list.add(context.getString(R.string.pref_push_kicker))
            }
            if (Prefs(context).ndrVisibility) {
                list.add(context.getString(R.string.pref_push_ndr))
            }
            return  list
        }

        /**
         * Sets both the visibility and notification flags of one source to checked, so hiding a
         * source also turns off its notifications. which uses the 0..5 order of the arrays above,
         * and any other value changes nothing. Topic subscriptions only change when
         * subscribeToChannels next runs.
         */
        fun setSourceVisibilityState(context: Context, which: Int, checked: Boolean){
            when(which) {
                0 -> {
                    Prefs(context).hansaVisibility = checked
                    Prefs(context).hansaNotifications = checked
                }
                1 ->{
                    Prefs(context).sportbuzzerVisibility = checked
                    Prefs(context).sportbuzzerNotification = checked
                }
                2 -> {
                    Prefs(context).turusVisibility = checked
                    Prefs(context).turusNotifications = checked
                }
                3 -> {
                    Prefs(context).svzVisibility = checked
                    Prefs(context).svzNotifications = checked
                }
                4 -> {
                    Prefs(context).kickerVisibility = checked
                    Prefs(context).kickerNotifications = checked
                }
                5 -> {
                    Prefs(context).ndrVisibility = checked
                    Prefs(context).ndrNotifications = checked
                }
            }
        }
    }
}
