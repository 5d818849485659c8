package com.obnenor.gandalf.core

import com.obnenor.gandalf.model.ContentItem

/**
 * Serves the context's content: [content] maps a group key to its items in server order.
 */
internal class ContentProvider {
    var content: Map<String, List<ContentItem>>? = null

    /**
     * Items of the group with the given key that carry every one of [tags].
     */
    fun getContentList(groupKey: String, contentKey: String, tags: List<String>): List<ContentItem> =
        content?.get(groupKey).orEmpty().filter { it.key == contentKey && it.tags.containsAll(tags) }

    /**
     * Throws NoSuchElementException when the group has no item with this key.
     */
    fun getEarliestContent(groupKey: String, contentKey: String): ContentItem =
        getContentList(groupKey, contentKey, emptyList()).first()

    fun getLatestContent(groupKey: String, contentKey: String): ContentItem =
        getContentList(groupKey, contentKey, emptyList()).last()
}
