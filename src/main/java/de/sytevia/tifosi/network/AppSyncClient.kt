/*
 * Builds one AWSAppSyncClient on the first get and keeps it in a static field. Later calls return
 * that client and ignore the context they pass.
 */
package de.sytevia.tifosi.network

import android.content.Context
import com.amazonaws.mobile.config.AWSConfiguration
import com.amazonaws.mobileconnectors.appsync.AWSAppSyncClient

/** Gives the app's one AppSync client, configured by res/raw/awsconfiguration.json. */
class AppSyncClient {
    fun get(context: Context): AWSAppSyncClient? {
        if (client == null) {
            client = AWSAppSyncClient.builder().awsConfiguration(AWSConfiguration(context)).build()
        }
        return client
    }

    companion object {
        private var client: AWSAppSyncClient? = null
    }
}
