/*
 * Copies the matrix through copyTokenLaunchQrCode and keeps copying true while the copy runs. On
 * success it sets copied, and any other failure shows a toast.
 */
package com.ixmerio.app.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.ixmerio.app.wallet.QrCodeMatrix

import java.util.concurrent.CancellationException

internal suspend fun copyLaunchQrCode(
    context: Context,
    matrix: QrCodeMatrix,
    copying: MutableState<Boolean>,
    copied: MutableState<Boolean>
) {
    copying.value = true
    try {
        copyTokenLaunchQrCode(context, matrix)
        // copied is set only after the copy call returns without throwing, and it is never reset
        // here.
        copied.value = true
    } catch (error: CancellationException) {
        // Let coroutine cancellation propagate instead of showing a copy failure.
        throw error
    } catch (_: Exception) {
        Toast.makeText(context, "Couldn't copy QR code", Toast.LENGTH_SHORT).show()
    } finally {
        // Runs on every exit, including cancellation, so copying is never left true.
        copying.value = false
    }
}
