package io.lanvira.appconfig

/**
 * The app's config, fetched once and then kept in memory; a failure is not kept, so the next call
 * asks again.
 */
public interface AppConfigRepository {
    suspend fun loadAppConfig(): Result<AppConfig>
}
