/*
 * Copies a user-picked content image into app-private storage and returns a content URI served by
 * this app's FileProvider, and later maps such URIs back to their files. importPickedImage encodes
 * the pick with AndroidTokenArtworkEncoder, decodes the Base64 result, and names the file by its
 * SHA-256 hash. It writes through a temporary file and a rename, checks the size, then builds the
 * URI. localArtworkFile and hasDurableAccess reverse this through ownedArtworkFileName, so the
 * directory, authority, name pattern and size range must stay the same on both sides.
 */
package com.ixmerio.app.tokenlaunch

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.security.MessageDigest
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

object TokenLaunchArtworkStore {
    private const val DIRECTORY = "token_artwork"
    private const val PROVIDER_PATH = "token_artwork"
    /**
     * Exactly 64 lowercase hex digits plus .jpg, which is the name the digest join in
     * importPickedImage produces.
     */
    private val FILE_NAME = Regex("[a-f0-9]{64}\\.jpg")

    suspend fun importPickedImage(
        context: Context,
        pickedUri: Uri
    ): String = withContext(Dispatchers.IO) {
        // Any non-content pick, such as a file URI, throws IllegalArgumentException before
        // anything is read.
        require(pickedUri.scheme == "content")
        val appContext = context.applicationContext
        val encoded = AndroidTokenArtworkEncoder(appContext.contentResolver).encode(
            pickedUri.toString()
        )
        val bytes = Base64.getDecoder().decode(encoded.base64)
        // A cancelled caller stops here, before any disk write.
        currentCoroutineContext().ensureActive()
        // Files are named after the SHA-256 of their content, so identical images share one file.
        val fileName = "${
            MessageDigest.getInstance("SHA-256").digest(bytes)
                .joinToString(separator = "") { "%02x".format(it.toInt() and 0xFF) }
        }.jpg"
        val directory = File(appContext.filesDir, DIRECTORY)
        check(directory.isDirectory || directory.mkdirs()) {
            "Unable to keep token image."
        }
        val file = File(
            directory,
            fileName
        )
        // An existing file with this hash already holds identical bytes, so the write is skipped.
        if (!file.isFile) {
            // The temporary file is in the same directory, so the final name only appears through
            // the rename and is never seen half-written.
            val temporary = File.createTempFile("incoming-", ".jpg", directory)
            try {
                temporary.outputStream().use { output ->
                    output.write(bytes)
                }
                currentCoroutineContext().ensureActive()
                // A failed rename is accepted when the target now exists, for example when a
                // concurrent import of the same image finished first.
                if (!temporary.renameTo(file) && !file.isFile) {
                    error("Unable to keep token image.")
                }
            } finally {
                // After a successful rename this delete does nothing; after a failure it removes
                // the leftover.
                temporary.delete()
            }
        }
        // Size must be 4 to 2,097,152 bytes (2 × 1024 × 1024), the same range localArtworkFile
        // accepts.
        check(file.isFile && file.length() in 4..2_097_152L) {
            "Unable to keep token image."
        }
        FileProvider.getUriForFile(
            appContext,
            authority(appContext),
            file
        ).toString()
    }

    fun hasDurableAccess(context: Context, imageUri: String): Boolean {
        return localArtworkFile(context, imageUri) != null
    }

    /**
     * Returns null for a URI this app does not own, a missing file, or a size outside the accepted
     * range.
     */
    fun localArtworkFile(context: Context, imageUri: String): File? {
        val fileName = ownedArtworkFileName(imageUri, context.packageName) ?: return null
        return File(File(context.applicationContext.filesDir, DIRECTORY), fileName)
            .takeIf { it.isFile && it.length() in 4..2_097_152L }
    }

    private fun authority(context: Context): String = "${context.packageName}.token-artwork"

    // Accepts only content URIs served by this app's own artwork provider.
    internal fun ownedArtworkFileName(imageUri: String, packageName: String): String? {
        // Any exception while parsing becomes null.
        return runCatching {
            val uri = Uri.parse(imageUri)
            if (
                uri.scheme != "content" ||
                uri.authority != "$packageName.token-artwork" ||
                uri.query != null ||
                uri.fragment != null ||
                uri.pathSegments.size != 2 ||
                uri.pathSegments[0] != PROVIDER_PATH ||
                !FILE_NAME.matches(uri.pathSegments[1])
            ) {
                return@runCatching null
            }
            uri.pathSegments[1]
        }.getOrNull()
    }
}
