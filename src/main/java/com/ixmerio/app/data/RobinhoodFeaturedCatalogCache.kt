/*
 * Keeps one featured catalog per backend on disk, wrapped in a JSON envelope that holds a format
 * version, the backend's key and the catalog. Writes bound the catalog, encode it, stage it in a
 * temporary file next to the target and then move it over the old entry. Reads check the size, the
 * envelope fields and the catalog's age before returning the catalog. Both run on the IO
 * dispatcher under one mutex, so within an instance reads and writes never interleave.
 */
package com.ixmerio.app.data

import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class RobinhoodFeaturedCatalogCache(
  directory: File,
  backendUrl: String,
  private val now: () -> Long = System::currentTimeMillis
) {
  private val backend = validatedRobinhoodBackend(backendUrl)
  /**
   * The lowercase hex SHA-256 of the validated backend URL names the file and is also stored
   * inside it, so each backend gets its own file and an entry written for another backend is
   * rejected on read.
   */
  private val backendKey = MessageDigest.getInstance("SHA-256")
    .digest(backend.toByteArray(Charsets.UTF_8))
    .joinToString("") { "%02x".format(it) }
  private val file = File(directory, "robinhood-featured-$backendKey.json")
  private val mutex = Mutex()

  suspend fun read(): JSONObject? = withContext(Dispatchers.IO) {
    mutex.withLock {
      // A missing, damaged, foreign or stale entry reads as absent.
      try {
        currentCoroutineContext().ensureActive()
        if (!file.isFile) return@withLock null
        // This cheaply skips empty or oversized files; the loop below still enforces the limit
        // because the file can grow between this check and the read.
        if (file.length() !in 1L..MAX_BYTES) return@withLock null
        val bytes = ByteArrayOutputStream()
        file.inputStream().use { input ->
          val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
          while (true) {
            currentCoroutineContext().ensureActive()
            val read = input.read(buffer)
            if (read < 0) break
            // A failed require throws, and the generic catch below turns that into null.
            require(bytes.size() + read <= MAX_BYTES)
            bytes.write(buffer, 0, read)
          }
        }
        val envelope = JSONObject(String(bytes.toByteArray(), Charsets.UTF_8))
        require(envelope.getInt("cacheVersion") == 1 && envelope.getString("backendKey") == backendKey)
        val catalog = boundedRobinhoodFeaturedCatalog(envelope.getJSONObject("catalog"))
        val receivedAt = LiveMarketDataParser.catalog(catalog).receivedAt.toEpochMilli()
        (now() - receivedAt).takeIf { it in 0L until MAX_METADATA_AGE_MILLIS } ?: return@withLock null
        catalog
      } catch (cancelled: CancellationException) {
        throw cancelled
      } catch (error: Exception) {
        null
      }
    }
  }

  suspend fun write(source: JSONObject) {
    withContext(Dispatchers.IO) {
      mutex.withLock {
        var temporary: File? = null
        try {
          currentCoroutineContext().ensureActive()
          val catalog = boundedRobinhoodFeaturedCatalog(source)
          val encoded = JSONObject()
            .put("cacheVersion", 1)
            .put("backendKey", backendKey)
            .put("catalog", catalog)
            .toString()
            .toByteArray(Charsets.UTF_8)
          require(encoded.size <= MAX_BYTES)
          val parent = requireNotNull(file.parentFile)
          require(parent.isDirectory || parent.mkdirs())
          // The temporary file sits in the target's directory so the move stays on one file
          // system, where an atomic rename is possible.
          val created = File.createTempFile("robinhood-featured-", ".tmp", parent)
          temporary = created
          created.writeBytes(encoded)
          currentCoroutineContext().ensureActive()
          // Fall back to a plain replace where the file system cannot move atomically.
          try {
            Files.move(
              created.toPath(),
              file.toPath(),
              StandardCopyOption.ATOMIC_MOVE,
              StandardCopyOption.REPLACE_EXISTING
            )
          } catch (unsupported: AtomicMoveNotSupportedException) {
            Files.move(created.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
          }
        } catch (cancelled: CancellationException) {
          throw cancelled
        } catch (error: Exception) {
        } finally {
          // After a successful move the temporary path no longer exists, so this only removes a
          // leftover when an earlier step threw.
          temporary?.delete()
        }
      }
    }
  }

  private companion object {
    const val MAX_BYTES = 1024 * 1024
    /**
     * Seven days in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000.
     */
    const val MAX_METADATA_AGE_MILLIS = 7L * 24 * 60 * 60 * 1000
  }
}
