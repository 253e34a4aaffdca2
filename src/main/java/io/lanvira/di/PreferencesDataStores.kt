package io.lanvira.di

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStoreFile
import java.util.concurrent.ConcurrentHashMap

/**
 * A preferences file may have only one open DataStore in a process: every holder of one file gets
 * the same store, however many SDK components the process builds.
 */
internal object PreferencesDataStores {
    private val open = ConcurrentHashMap<String, DataStore<Preferences>>()

    fun get(context: Context, name: String): DataStore<Preferences> {
        val file = context.preferencesDataStoreFile(name)
        return open.computeIfAbsent(file.absolutePath) { PreferenceDataStoreFactory.create { file } }
    }
}
