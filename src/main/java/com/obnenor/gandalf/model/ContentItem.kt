/*
 * One content item as Gson reads it. ContentProvider matches its key and tags, and lists that are
 * absent stay empty.
 */
package com.obnenor.gandalf.model

import com.google.gson.annotations.SerializedName

class ContentItem {
    @SerializedName("key")
    lateinit var key: String

    @SerializedName("link")
    lateinit var link: String

    @SerializedName("previews")
    var previews: List<String> = emptyList()

    @SerializedName("tags")
    var tags: List<String> = emptyList()
}
