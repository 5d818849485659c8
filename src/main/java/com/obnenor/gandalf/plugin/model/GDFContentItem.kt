/*
 * Flattens a ContentItem for output. Key and link are copied as they are, while previews and tags
 * become JSON strings through getJsonString.
 */
package com.obnenor.gandalf.plugin.model

import com.obnenor.gandalf.model.ContentItem
import com.obnenor.gandalf.plugin.getJsonString

class GDFContentItem(
    val key: String,
    val link: String,
    val previews: String,
    val tags: String
)

internal fun ContentItem.getMapToGDFContentItem(): GDFContentItem {
    return GDFContentItem(
        key,
        link,
        previews.getJsonString(),
        tags.getJsonString()
    )
}
