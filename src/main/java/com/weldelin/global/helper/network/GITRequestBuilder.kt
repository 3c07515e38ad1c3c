package com.weldelin.global.helper.network

import com.weldelin.global.helper.app.GsonManager

/**
 * Builds the parts that the loaders and senders hand to NetworkManager: the URL and the JSON body.
 */
class GITRequestBuilder {

    /**
     * Without a base, build() gives a relative URL such as "user/profile?auth=abc&version_code=57",
     * which Fuel resolves against FuelManager.basePath (ListURLs.BASE_URL_API). With a base it gives
     * base + "/" + url, an absolute URL that Fuel takes as it is. Query values go in unencoded, in
     * the order they were added; Fuel quotes what a URL cannot carry.
     */
    class UrlBuilder(private val base: String? = null) {

        private var url: String = ""
        private val queries = mutableListOf<Pair<String, String>>()

        fun setUrl(url: String): UrlBuilder {
            this.url = url
            return this
        }

        /**
         * The session token goes in as the auth query, as in ListURLs.PAGE_URLS.
         */
        fun setToken(token: String): UrlBuilder = appendUrlQuery(KEY_AUTH, token)

        fun appendUrlQuery(key: String, value: String): UrlBuilder {
            queries.add(key to value)
            return this
        }

        fun build(): String {
            val path = if (base == null) url else base.removeSuffix("/") + "/" + url.removePrefix("/")
            if (queries.isEmpty()) return path
            return path + "?" + queries.joinToString("&") { "${it.first}=${it.second}" }
        }

        companion object {
            private const val KEY_AUTH = "auth"
        }
    }

    /**
     * The body is the entity as JSON through GsonManager.gson, so camelCase fields become
     * snake_case keys (gcmId gives "gcm_id").
     */
    class PostBuilder<E> {

        private var params: E? = null

        fun setParams(params: E): PostBuilder<E> {
            this.params = params
            return this
        }

        fun build(): String = GsonManager.gson.toJson(params)
    }
}
