// Stand-in for the AWS AppSync client, which is not served: only the members the app calls. Its calls
// POST the query to the ApiUrl of the app's AppSync configuration (res/raw/awsconfiguration.json).
package com.amazonaws.mobileconnectors.appsync

import com.amazonaws.mobile.config.AWSConfiguration
import com.apollographql.apollo.GraphQLCall
import com.apollographql.apollo.api.Operation
import com.apollographql.apollo.api.Query

class AWSAppSyncClient private constructor(private val apiUrl: String) {

    fun <D : Operation.Data, T, V : Operation.Variables> query(query: Query<D, T, V>) = GraphQLCall(apiUrl, query)

    class Builder {
        private var configuration: AWSConfiguration? = null

        fun awsConfiguration(configuration: AWSConfiguration) = apply { this.configuration = configuration }

        fun build() = AWSAppSyncClient(configuration!!.optJsonObject("AppSync").getString("ApiUrl"))
    }

    companion object {
        fun builder() = Builder()
    }
}
