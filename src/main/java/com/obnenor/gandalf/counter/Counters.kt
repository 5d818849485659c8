/*
 * Counts events, impressions and clicks per key in the GLOBAL, VERSION and SESSION scopes. Each
 * value is stored in CounterStorage under section.SCOPE.key.
 */
package com.obnenor.gandalf.counter

enum class EventCounterType { GLOBAL, VERSION, SESSION }

enum class ImpressionCounterType { GLOBAL, VERSION, SESSION }

enum class ClickCounterType { GLOBAL, VERSION, SESSION }

/**
 * Counts occurrences per key in every scope of [T] at once; each scope is reset on its own.
 */
abstract class Counter<T : Enum<T>> internal constructor(
    private val storage: CounterStorage,
    kind: String,
    private val types: Array<T>
) {
    /**
     * Taken at construction, so the section depends on the order in which counters of one kind are
     * created.
     */
    private val section = storage.newSection(kind)

    /**
     * For example, event0.SESSION.app_open. The dot after the section keeps a reset of event1 from
     * matching keys of event10.
     */
    private fun prefix(type: T) = "$section.${type.name}."

    fun incrementAll(key: String) = storage.increment(types.map { prefix(it) + key })

    fun value(key: String, type: T): Int = storage.get(prefix(type) + key)

    fun resetAll(type: T) = storage.removeAll(prefix(type))
}

class EventCounter(storage: CounterStorage) :
    Counter<EventCounterType>(storage, "event", EventCounterType.values())

class ImpressionCounter(storage: CounterStorage) :
    Counter<ImpressionCounterType>(storage, "impression", ImpressionCounterType.values())

class ClickCounter(storage: CounterStorage) :
    Counter<ClickCounterType>(storage, "click", ClickCounterType.values())
