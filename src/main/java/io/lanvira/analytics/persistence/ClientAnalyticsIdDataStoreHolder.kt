package io.lanvira.analytics.persistence

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import io.lanvira.di.PreferencesDataStores

/**
 * Opens the preferences file that holds the client analytics id. Every holder of the file shares
 * one store (PreferencesDataStores).
 */
public class ClientAnalyticsIdDataStoreHolder(context: Context) {
    private val dataStore: DataStore<Preferences> = PreferencesDataStores.get(context, "lanvira_client_analytics_id")

    fun getDataStore(): DataStore<Preferences> = dataStore
}
