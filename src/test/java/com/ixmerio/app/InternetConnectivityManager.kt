package com.ixmerio.app

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowConnectivityManager

/**
 * The test device's network. Robolectric's default network lacks the internet capability, which the
 * SDK reads as offline; here it has it, as a connected device's network does. robolectric.properties
 * installs this shadow for every test.
 */
@Implements(ConnectivityManager::class)
class InternetConnectivityManager : ShadowConnectivityManager() {
    @Implementation
    override fun getNetworkCapabilities(network: Network?): NetworkCapabilities? =
        super.getNetworkCapabilities(network)?.also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }
}
