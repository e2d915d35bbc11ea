/*
 * Declares six feed tabs. Highlights and league news show whole feeds of their own app ids. The
 * other four share AppConfig.appId and each keep one source. Each tab has its own in-feed
 * placement.
 */
package de.sytevia.tifosi.fragment

import de.sytevia.tifosi.AppConfig

/* The news tabs beside Press, each a feed of BaseContentFragment. */

class HighlightsFragment : BaseContentFragment(AppConfig.tvId, null, AppConfig.squareFeedHighlights)

class LeagueNewsFragment : BaseContentFragment(AppConfig.leagueId, null, AppConfig.squareFeedLeagueNews)

/**
 * The source string must equal item.source() exactly for an item to show.
 */
class InstagramFragment : BaseContentFragment(AppConfig.appId, "instagram", AppConfig.squareFeedInsta)

class TwitterFragment : BaseContentFragment(AppConfig.appId, "twitter", AppConfig.squareFeedTwitter)

class FacebookFragment : BaseContentFragment(AppConfig.appId, "facebook", AppConfig.squareFeedFacebook)

class YoutubeFragment : BaseContentFragment(AppConfig.appId, "youtube", AppConfig.squareFeedYoutube)
