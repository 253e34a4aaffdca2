package io.lanvira.sdk

/**
 * App ids registered on the service's staging environment (LanviraImpl picks Staging for them).
 * None are known here, so every app id goes to Production.
 */
internal val stagingAppIds: List<String> = emptyList()
