/*
 * Walks the token launch wizard opened from the Community tab of a signed-in MainActivity. Each
 * test instance clears FileProvider's static cache and then signs in with its own email while
 * being constructed. Helpers wait up to 30 s of wall time, settling the main looper between
 * checks, and act on semantics nodes: tap by content description, type through the SetText action.
 * openWizardWithArtwork answers the image picker with a generated PNG; fillSteps fills name,
 * symbol and description up to the Create token step, and only the symbol chtms completes a
 * launch.
 */
package com.ixmerio.app

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import androidx.core.content.FileProvider
import org.robolectric.shadows.ShadowToast

/** Token launch jobs: the wizard from the Community tab, its debug preview launch and confirmation. */
@RunWith(RobolectricTestRunner::class)
class TokenLaunchTest {
    /**
     * nanoTime keeps each test's user apart; aSavedDraftComesBackAfterARestart signs in again with
     * the same email to reach the same saved draft.
     */
    private val email = "launch-${System.nanoTime()}@example.com"

    // FileProvider keeps each authority's roots for the JVM; every test has its own files folder.
    init {
        // Runs before activity below is launched, as Kotlin runs property initializers and init
        // blocks in the order they are written.
        ReflectionHelpers.getStaticField<MutableMap<*, *>>(FileProvider::class.java, "sCache").clear()
    }

    /**
     * A var so a test can swap in a relaunched activity.
     */
    private var activity = launchSignedIn(email)

    /**
     * Unlike awaitApp it settles without moving the clock by a set step, and gives up after 30 s.
     */
    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out" }
            settle()
            Thread.sleep(20)
        }
    }

    private fun tap(description: String) {
        await { activity.described(description) != null }
        requireNotNull(activity.described(description)).click()
    }

    private fun type(field: String, text: String) {
        await { activity.described(field) != null }
        // Calls the node's SetText action directly; it throws if the field has no such action.
        requireNotNull(requireNotNull(activity.described(field)).config.getOrNull(SemanticsActions.SetText)?.action)(AnnotatedString(text))
        settle()
    }

    /** Opens the wizard and answers the device's image picker with a small PNG. */
    private fun openWizardWithArtwork() {
        tap("Community")
        tap("Launch a token")
        tap("Choose image")
        val picked = Uri.parse("content://media.picker/image/1")
        // A 64 by 64 RGB image encoded as PNG in memory.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "png", it) }
        // When the app opens the picked URI, the shadow resolver returns these bytes.
        shadowOf(activity.contentResolver).registerInputStreamSupplier(picked) { ByteArrayInputStream(png.toByteArray()) }
        // Choose image must have started a GET_CONTENT request; its intent is answered below with
        // RESULT_OK and the picked URI.
        val request = requireNotNull(shadowOf(activity).nextStartedActivityForResult)
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(picked))
        // The check throws as soon as any toast appears, with its text, so a rejected image fails
        // fast instead of timing out.
        await { check(ShadowToast.getTextOfLatestToast() == null) { ShadowToast.getTextOfLatestToast() }; activity.described("Change image") != null }
        tap("Next")
    }

    private fun fillSteps(symbol: String) {
        openWizardWithArtwork()
        type("Token name", "Christmas")
        type("Ticker symbol", symbol)
        tap("Next")
        type("Token description", "A token for the holidays")
        tap("Next")
        // Step 4 needs no input; this Next reaches step 5, where Create token shows.
        tap("Next")
        await { activity.described("Create token") != null }
    }

    private fun launchPreview() {
        fillSteps("chtms")
        tap("Create token")
        await { activity.shows("Christmas is live") }
    }

    @Test
    fun goesThroughTheStepsWithNameSymbolDescriptionAndArtwork() {
        fillSteps("XMAS")
        // Any symbol other than chtms is refused with the not-available message.
        assertTrue(activity.shows("Step 5 of 5"))
        // Any symbol but the preview's is refused, as the real submit is not in this build.
        tap("Create token")
        await { activity.shows("Token launching isn't available yet.") }
    }

    @Test
    fun anEmptyNameIsRefused() {
        openWizardWithArtwork()
        type("Ticker symbol", "XMAS")
        tap("Next")
        // Next with an empty name stays on step 2 and shows the name error.
        assertTrue(activity.shows("Enter a token name.") && activity.shows("Step 2 of 5"))
    }

    @Test
    fun thePreviewLaunchReachesItsConfirmation() {
        launchPreview()
        // The confirmation shows the symbol upper-cased after a dollar sign and the preview
        // token's mint address.
        assertTrue(activity.shows("\$CHTMS") && activity.shows("Xs3oZwbHvqis4NYcf4YKWmEia2eC84wSiVrcYcTqpH8"))
    }

    @Test
    fun theQrIsCopiedAsAnImage() {
        launchPreview()
        tap("Copy QR code")
        await { activity.described("QR code copied") != null }
        // The clip holds a content URI from the token-qr FileProvider authority, backed by a file
        // under cacheDir/token_qr.
        val clip = activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).uri
        assertEquals("com.ixmerio.app.token-qr", clip.authority)
        val bytes = java.io.File(activity.cacheDir, "token_qr/${clip.lastPathSegment}").readBytes()
        // Bytes 1 to 3 of a PNG file's signature read "PNG".
        assertEquals("PNG", String(bytes, 1, 3))
    }

    @Test
    fun theExplorerLinkOpens() {
        launchPreview()
        tap("View token page")
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        // The link matches the rule in TokenLaunchRulesTest: the market data URL plus /explorer.
        assertEquals("${BuildConfig.MARKET_DATA_URL}/explorer", opened.dataString)
    }

    @Test
    fun aSavedDraftComesBackAfterARestart() {
        launchPreview()
        // The relaunch uses a new controller and the same email; the saved preview token then
        // shows as Open Christmas on the Community tab.
        activity.finish()
        activity = launchSignedIn(email, Robolectric.buildActivity(MainActivity::class.java))
        tap("Community")
        await { activity.described("Open Christmas") != null }
    }

    @Test
    fun backAndClose() {
        openWizardWithArtwork()
        // The first back returns one step, to the artwork step; the second leaves the wizard.
        activity.onBackPressedDispatcher.onBackPressed()
        settle()
        assertTrue(activity.described("Change image") != null)
        activity.onBackPressedDispatcher.onBackPressed()
        await { activity.described("Launch a token") != null }
        tap("Launch a token")
        tap("Close launch")
        await { activity.described("Launch a token") != null }
    }
}
