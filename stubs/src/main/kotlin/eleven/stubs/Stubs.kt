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
            System.setProperty(STARTED, "true")
        }
    }
}
