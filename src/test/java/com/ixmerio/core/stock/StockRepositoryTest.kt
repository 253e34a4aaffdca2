/*
 * Checks that StockRepository publishes a prepared catalog only while the base it was prepared
 * from is still current, and only for bases it issued itself.
 */
package com.ixmerio.core.stock

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class StockRepositoryTest {
    private fun stock(id: String, symbol: String) =
        Stock(StockId(id), symbol, symbol, StockQuote(null, null, null, "USD", null))

    @Test
    fun catalogPreparedFromAnOutdatedBaseIsNotPublished() {
        val repository = StockRepository()
        val base = repository.preparationBase()
        // Both entries share id a. The catalog keeps both in order, while lookup by id returns the
        // later one, B.
        val first = repository.prepareCatalog(listOf(stock("a", "A"), stock("a", "B")), base)
        val second = repository.prepareCatalog(listOf(stock("c", "C")), base)

        assertTrue(repository.publish(first))
        assertEquals(listOf("A", "B"), repository.catalog.value.map { it.symbol })
        assertEquals("B", repository.preparationBase().getStock(StockId("a"))?.symbol)
        // Publishing first made the shared base outdated, so second is refused and the catalog
        // keeps first's list instance.
        assertFalse(repository.publish(second))
        assertSame(first.stocks, repository.catalog.value)
    }

    @Test(expected = IllegalArgumentException::class)
    fun baseFromAnotherRepositoryIsRefused() {
        StockRepository().prepareCatalog(emptyList(), StockRepository().preparationBase())
    }
}
