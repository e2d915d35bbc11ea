/*
 * Describes the getNewsItemsForAppId query for Apollo and converts its answer in both directions.
 * A caller chains builder(), app_id() and build(), and the build step wraps the id into the
 * Variables sent beside QUERY_DOCUMENT. On an answer, responseFieldMapper reads the single list
 * field into Data, and GetNewsItemsForAppId.map reads each element as five nullable strings. The
 * marshallers write the same fields back in the same order, so reading and writing both rely on
 * the one FIELDS list of each class.
 */
package com.amazonaws.amplify.generated.graphql

import com.apollographql.apollo.api.Operation
import com.apollographql.apollo.api.OperationName
import com.apollographql.apollo.api.Query
import com.apollographql.apollo.api.ResponseField
import com.apollographql.apollo.api.ResponseFieldMapper
import com.apollographql.apollo.api.ResponseFieldMarshaller
import com.apollographql.apollo.api.ResponseReader

/**
 * The AppSync query getNewsItemsForAppId (the news items of one app id), in the form the GraphQL
 * code generator gives it.
 */
class GetNewsItemsForAppIdQuery private constructor(private val variables: Variables) :
        Query<GetNewsItemsForAppIdQuery.Data, GetNewsItemsForAppIdQuery.Data, GetNewsItemsForAppIdQuery.Variables> {

    override fun queryDocument() = QUERY_DOCUMENT
    override fun operationId() = OPERATION_ID
    override fun name() = OperationName { "GetNewsItemsForAppId" }
    override fun variables() = variables
    override fun wrapData(data: Data) = data
    /**
     * Reads Data.FIELDS[0] as a list and maps every element object through
     * GetNewsItemsForAppId.map; the field is declared optional, so a missing list leaves
     * newsItemsForAppId null rather than empty.
     */
    override fun responseFieldMapper() = ResponseFieldMapper { reader ->
        Data(reader.readList(Data.FIELDS[0]) { item -> item.readObject { GetNewsItemsForAppId.map(it) } })
    }

    class Builder {
        private var appId: String? = null

        fun app_id(appId: String) = apply { this.appId = appId }

        /**
         * app_id must be set before build, otherwise the !! throws a NullPointerException.
         */
        fun build() = GetNewsItemsForAppIdQuery(Variables(appId!!))
    }

    class Variables(private val appId: String) : Operation.Variables() {
        /**
         * The key must equal the $app_id variable of QUERY_DOCUMENT and the variableName in
         * Data.FIELDS, since Apollo resolves the argument by that name.
         */
        override fun valueMap() = mapOf<String, Any>("app_id" to appId)
    }

    class Data(val newsItemsForAppId: List<GetNewsItemsForAppId>?) : Operation.Data {
        override fun marshaller() = ResponseFieldMarshaller { writer ->
            writer.writeList(FIELDS[0], newsItemsForAppId) { item, listWriter ->
                listWriter.writeObject((item as GetNewsItemsForAppId).marshaller())
            }
        }

        companion object {
            /**
             * Response name and field name are the same, the app_id argument refers to the query
             * variable, and true marks the list as optional.
             */
            val FIELDS = arrayOf(ResponseField.forList("getNewsItemsForAppId", "getNewsItemsForAppId",
                    mapOf("app_id" to mapOf("kind" to "Variable", "variableName" to "app_id")), true, emptyList()))
        }
    }

    /** One news item; the field values stand in the order of FIELDS. */
    class GetNewsItemsForAppId(private val values: List<String?>) {
        fun title() = values[0]
        fun link() = values[1]
        fun source() = values[2]
        fun date() = values[3]
        fun image() = values[4]

        /**
         * Writes values[i] under FIELDS[i], so values needs at least five entries, one per field.
         */
        fun marshaller() = ResponseFieldMarshaller { writer ->
            FIELDS.forEachIndexed { i, field -> writer.writeString(field, values[i]) }
        }

        companion object {
            /**
             * The order here fixes the indexes of the accessors above: title is 0, link 1, source
             * 2, date 3 and image 4.
             */
            val FIELDS = listOf("title", "link", "source", "date", "image").map {
                ResponseField.forString(it, it, null, true, emptyList())
            }

            fun map(reader: ResponseReader) =
                    GetNewsItemsForAppId(FIELDS.map { reader.readString(it) })
        }
    }

    companion object {
        const val OPERATION_ID = "GetNewsItemsForAppId"
        /**
         * The selection set names the same five fields that GetNewsItemsForAppId.FIELDS reads.
         */
        const val QUERY_DOCUMENT = "query GetNewsItemsForAppId(\$app_id: String!) {" +
                " getNewsItemsForAppId(app_id: \$app_id) { title link source date image } }"

        fun builder() = Builder()
    }
}
