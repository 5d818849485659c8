package com.obnenor.gandalf.utils

import com.google.gson.Gson
import com.obnenor.gandalf.utils.extensions.parseJsonString
import java.io.File

/**
 * Keeps each object as a JSON file named after its key in [directory].
 */
open class FileStorage(private val directory: String) {
    private val gson = Gson()

    /**
     * Null when the file is missing or does not hold valid JSON.
     */
    fun <T> load(classOfT: Class<T>, fileName: String): T? {
        val file = File(directory, fileName)
        if (!file.exists()) return null
        return gson.parseJsonString(file.readText(), classOfT)
    }

    fun save(data: Any, fileName: String) {
        File(directory).mkdirs()
        File(directory, fileName).writeText(gson.toJson(data))
    }
}

infix fun String.appendPath(path: String): String = this + File.separator + path
