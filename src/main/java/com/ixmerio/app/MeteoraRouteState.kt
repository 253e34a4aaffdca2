package com.ixmerio.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.ixmerio.app.data.MeteoraMarketToken
import com.ixmerio.app.data.MeteoraTokenChart
import com.ixmerio.core.stock.ChartRange

class MeteoraRouteState {
    var visible by mutableStateOf(false)
    /**
     * Nonces act as request signals. Each increment is a new value, so observers react even when
     * nothing else changed.
     */
    var filterRequestNonce by mutableStateOf(0)
    var selectedToken by mutableStateOf<MeteoraMarketToken?>(null)
    var chartRange by mutableStateOf(ChartRange.ONE_DAY)
    var chart by mutableStateOf<MeteoraTokenChart?>(null)
    var chartLoading by mutableStateOf(false)
    var chartError by mutableStateOf<String?>(null)
    var chartRefreshNonce by mutableStateOf(0)
    var description by mutableStateOf<String?>(null)
    var descriptionLoading by mutableStateOf(false)
}
