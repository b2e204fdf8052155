/*
 * Two string stores share one interface: app-private SharedPreferences that persist, and a
 * concurrent map that lasts only for the process.
 */
package com.garsavan.internal.storage

import android.content.Context
import java.util.concurrent.ConcurrentHashMap

/** Key-value storage; storing null removes the key. */
interface LocalStorage {
    fun getString(key: String): String?
    fun putString(key: String, value: String?)
}

class LocalStorageImpl(context: Context) : LocalStorage {
    private val preferences = context.getSharedPreferences("garsavan", Context.MODE_PRIVATE)

    override fun getString(key: String): String? = preferences.getString(key, null)

    override fun putString(key: String, value: String?) {
        // apply updates memory at once and writes to disk in the background; a null value removes
        // the key.
        preferences.edit().putString(key, value).apply()
    }
}

/** Lasts only for the life of the process. */
class InMemoryLocalStorage : LocalStorage {
    private val values = ConcurrentHashMap<String, String>()

    override fun getString(key: String): String? = values[key]

    override fun putString(key: String, value: String?) {
        // ConcurrentHashMap takes no null values, so null becomes a removal.
        if (value == null) values.remove(key) else values[key] = value
    }
}
