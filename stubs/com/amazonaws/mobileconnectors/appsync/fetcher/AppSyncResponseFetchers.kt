// Stand-in for the AppSync client's response fetchers (not served): the stand-in only asks the network.
package com.amazonaws.mobileconnectors.appsync.fetcher

enum class AppSyncResponseFetchers { NETWORK_ONLY }
