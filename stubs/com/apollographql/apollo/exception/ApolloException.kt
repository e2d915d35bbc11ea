// Stand-in for the AppSync client's failure type (not served).
package com.apollographql.apollo.exception

class ApolloException(message: String, cause: Throwable?) : Exception(message, cause)
