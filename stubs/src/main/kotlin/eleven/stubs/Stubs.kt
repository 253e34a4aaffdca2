package eleven.stubs

/**
 * Starts every stand-in. Tests and AppStart call startAll() before they launch the app.
 */
object Stubs {
    /**
     * Set once the servers run. A system property is one per JVM, while Robolectric may load this
     * class again in another sandbox class loader, whose second start would find the ports taken.
     */
    private const val STARTED = "eleven.stubs.started"

    @JvmStatic
    fun startAll() {
        synchronized(System.getProperties()) {
            if (System.getProperty(STARTED) != null) return
            LanviraService.start()
            MarketBackend.start()
            // The Ethereum node the SDK's read calls go to (Mainnet): LanviraWallets on MarketBackend.
            System.getProperty("lanvira.eth.rpc.1") ?: System.setProperty("lanvira.eth.rpc.1", "http://127.0.0.1:${MarketBackend.PORT}/ethereum/rpc")
            System.setProperty(STARTED, "true")
        }
    }
}
