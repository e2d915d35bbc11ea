// Stand-in for the AppSync client's call (not served): POSTs the query document and its variables as
// JSON on a thread of its own and maps the answer's "data" through the query's own response mapper.
package com.apollographql.apollo

import com.amazonaws.mobileconnectors.appsync.fetcher.AppSyncResponseFetchers
import com.apollographql.apollo.api.Operation
import com.apollographql.apollo.api.Response
import com.apollographql.apollo.api.ResponseField
import com.apollographql.apollo.api.ResponseReader
import com.apollographql.apollo.api.ScalarType
import com.apollographql.apollo.exception.ApolloException
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

class GraphQLCall<D : Operation.Data, T, V : Operation.Variables>(
        private val apiUrl: String, private val operation: Operation<D, T, V>) {

    abstract class Callback<T> {
        abstract fun onResponse(response: Response<T>)
        abstract fun onFailure(e: ApolloException)
    }

    /**
     * The fetcher is ignored and this same call is returned, whereas Apollo's responseFetcher
     * returns a new call that uses the given fetcher; here every call goes to the network.
     */
    fun responseFetcher(fetcher: AppSyncResponseFetchers) = this

    fun enqueue(callback: Callback<T>) {
        thread {
            val response = try {
                val connection = URL(apiUrl).openConnection() as HttpURLConnection
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                val request = JSONObject().put("query", operation.queryDocument())
                        .put("variables", JSONObject(operation.variables().valueMap()))
                connection.outputStream.use { it.write(request.toString().toByteArray()) }
                val data = JSONObject(connection.inputStream.bufferedReader().readText()).optJSONObject("data")
                Response.builder<T>(operation)
                        .data(data?.let { operation.wrapData(operation.responseFieldMapper().map(JsonReader(it))) })
                        .build()
            } catch (e: Exception) {
                callback.onFailure(ApolloException("Failed to execute the query", e))
                return@thread
            }
            callback.onResponse(response)
        }
    }
}

/** Reads the fields of a JSON object, or the items of a JSON array, as the generated mappers ask. */
private class JsonReader(private val json: Any?) : ResponseReader, ResponseReader.ListItemReader {
    private fun value(field: ResponseField) = (json as JSONObject).opt(field.responseName()).takeUnless { it == JSONObject.NULL }

    override fun readString(field: ResponseField) = value(field)?.toString()
    override fun readInt(field: ResponseField) = (value(field) as Number?)?.toInt()
    override fun readLong(field: ResponseField) = (value(field) as Number?)?.toLong()
    override fun readDouble(field: ResponseField) = (value(field) as Number?)?.toDouble()
    override fun readBoolean(field: ResponseField) = value(field) as Boolean?
    override fun <T> readObject(field: ResponseField, reader: ResponseReader.ObjectReader<T>) =
            value(field)?.let { reader.read(JsonReader(it)) }
    override fun <T> readList(field: ResponseField, reader: ResponseReader.ListReader<T>) =
            value(field)?.let { JsonReader(it).readList(reader) }
    /**
     * Custom-scalar and conditional fields throw UnsupportedOperationException here; Apollo's own
     * reader maps custom scalars through registered adapters and reads conditional fields.
     */
    override fun <T> readCustomType(field: ResponseField.CustomTypeField): T = throw UnsupportedOperationException()
    override fun <T> readConditional(field: ResponseField, reader: ResponseReader.ConditionalTypeReader<T>): T =
            throw UnsupportedOperationException()

    override fun readString() = json?.toString()
    override fun readInt() = (json as Number?)?.toInt()
    override fun readLong() = (json as Number?)?.toLong()
    override fun readDouble() = (json as Number?)?.toDouble()
    override fun readBoolean() = json as Boolean?
    override fun <T> readCustomType(scalarType: ScalarType): T = throw UnsupportedOperationException()
    override fun <T> readObject(reader: ResponseReader.ObjectReader<T>) = reader.read(this)
    override fun <T> readList(reader: ResponseReader.ListReader<T>) =
            (json as JSONArray).let { list -> List(list.length()) { reader.read(JsonReader(list.opt(it))) } }
}
