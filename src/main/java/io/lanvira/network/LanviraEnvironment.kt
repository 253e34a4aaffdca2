package io.lanvira.network

/**
 * The service an app id belongs to (LanviraImpl picks Staging for the ids in stagingAppIds).
 */
public enum class LanviraEnvironment {
    Staging,
    Production,
}

/**
 * The service's address is not in the code: the system property lanvira.url sets it, for both
 * environments, and by default it is the stand-in on this machine (stubs/, eleven.stubs.LanviraService).
 */
private const val SERVICE_URL_PROPERTY = "lanvira.url"
private const val DEFAULT_SERVICE_URL = "http://127.0.0.1:8789"

/**
 * The origin of the service's embedded-wallet page, without a trailing slash; also sent as the
 * Origin header where the service asks for it.
 */
public fun LanviraEnvironment.originUrl(): String = System.getProperty(SERVICE_URL_PROPERTY) ?: DEFAULT_SERVICE_URL

/**
 * The REST API's base; resource paths ("apps/{appId}", "wallets/…") are relative to it, so it
 * ends with "/".
 */
public fun baseUrl(env: LanviraEnvironment): String = "${env.originUrl()}/api/v1/"
