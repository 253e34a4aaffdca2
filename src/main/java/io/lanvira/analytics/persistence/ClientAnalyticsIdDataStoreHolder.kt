package io.lanvira.analytics.persistence

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStoreFile

/**
 * Opens the preferences file that holds the client analytics id. A file may have only one open
 * DataStore in a process, so the component keeps one holder (scoped).
 */
public class ClientAnalyticsIdDataStoreHolder(context: Context) {
    private val dataStore: DataStore<Preferences> =
        PreferenceDataStoreFactory.create { context.preferencesDataStoreFile("lanvira_client_analytics_id") }

    fun getDataStore(): DataStore<Preferences> = dataStore
}
