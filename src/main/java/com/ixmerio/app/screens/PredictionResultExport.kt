/*
 * Renders a prediction result to a PNG and either saves it to the device's pictures or hands it to
 * a share intent. Both public functions do their file work on the IO dispatcher and go through
 * writeResultPng, which renders a fresh bitmap, encodes it into the given stream and recycles it.
 * Saving uses MediaStore with a pending flag on Android Q and later, and an app-specific external
 * Pictures subfolder before that. Sharing writes a cache file, exposes it through a FileProvider
 * authority and grants the receiving app read access.
 */
package com.ixmerio.app.screens

import android.content.ClipData
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun savePredictionResult(
  context: Context,
  result: PredictionResultData,
) {
  withContext(Dispatchers.IO) {
    val filename = result.resultFileName()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      val values = ContentValues().apply {
        put(MediaStore.Images.Media.DISPLAY_NAME, filename)
        put(MediaStore.Images.Media.MIME_TYPE, "image/png")
        put(
          MediaStore.Images.Media.RELATIVE_PATH,
          "${Environment.DIRECTORY_PICTURES}/Eleven",
        )
        // The entry stays pending, hidden from other apps, until the PNG is fully written and the
        // flag is cleared below.
        put(MediaStore.Images.Media.IS_PENDING, 1)
      }
      val resolver = context.contentResolver
      val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        ?: throw IllegalArgumentException("Unable to create the result image.")
      try {
        requireNotNull(resolver.openOutputStream(uri)).use { output ->
          context.writeResultPng(result, output)
        }
        // Clearing drops the earlier columns so the update only flips IS_PENDING to 0.
        values.clear()
        values.put(MediaStore.Images.Media.IS_PENDING, 0)
        check(resolver.update(uri, values, null, null) == 1) {
          "Unable to finish saving the result image."
        }
      } catch (error: Throwable) {
        // Any failure, including a failed stream open or update check, removes the half-written
        // entry before rethrowing.
        resolver.delete(uri, null, null)
        throw error
      }
    } else {
      val directory = File(
        requireNotNull(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)),
        "Eleven",
      )
      check(directory.exists() || directory.mkdirs()) {
        "Unable to create the Pictures folder."
      }
      FileOutputStream(File(directory, filename)).use { output ->
        context.writeResultPng(result, output)
      }
    }
  }
}

suspend fun sharePredictionResultOnX(
  context: Context,
  data: PredictionResultData,
) {
  val imageUri = withContext(Dispatchers.IO) {
    val directory = File(context.cacheDir, "prediction_results")
    check(directory.exists() || directory.mkdirs()) {
      "Unable to prepare the result image."
    }
    // createTempFile gives each share its own file name, and a failed write deletes it below.
    val temp = File.createTempFile("eleven-result-", ".png", directory)
    try {
      FileOutputStream(temp).use { output ->
        context.writeResultPng(data, output)
      }
    } catch (error: Throwable) {
      temp.delete()
      throw error
    }
    FileProvider.getUriForFile(
      context,
      "${context.packageName}.prediction-results",
      temp,
    )
  }

  val share = Intent(Intent.ACTION_SEND).apply {
    type = "image/png"
    putExtra(Intent.EXTRA_STREAM, imageUri)
    // The URI is also set as ClipData so that the read grant flag covers it for the receiving app.
    clipData = ClipData.newUri(
      context.contentResolver,
      "Eleven result",
      imageUri,
    )
    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
  }
  // The specific app package is tried first; if it can't be started, startActivity throws and the
  // chooser is shown instead.
  try {
    context.startActivity(
      Intent(share).setPackage("com.twitter.android"),
    )
  } catch (_: Exception) {
    context.startActivity(
      Intent.createChooser(share, "Share on X"),
    )
  }
}

private fun Context.writeResultPng(
  result: PredictionResultData,
  output: OutputStream,
) {
  val bitmap = renderPredictionResultBitmap(
    context = this,
    result = result,
  )
  try {
    check(
      bitmap.compress(
        Bitmap.CompressFormat.PNG,
        100,
        output,
      ),
    ) {
      "Unable to encode the result image."
    }
  } finally {
    // Recycled even when encoding fails, since the bitmap is rendered anew for every write.
    bitmap.recycle()
  }
}

private fun PredictionResultData.resultFileName(): String {
  // Example: finishedAtMillis null falls back to now, and marketSymbol "BTC/USD" becomes "BTCUSD",
  // giving Eleven-BTCUSD-yyyyMMdd-HHmmss.png; Locale.US keeps the digits ASCII.
  val timestamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US)
    .format(Date(finishedAtMillis ?: System.currentTimeMillis()))
  val symbol = marketSymbol
    .filter(Char::isLetterOrDigit)
    .ifEmpty { "Market" }
  return "Eleven-$symbol-$timestamp.png"
}
