/*
 * Launches MainActivity through setup() with all stubs started. Checks that it reaches RESUMED
 * under IxmeRioApplication with its intro frame shown, then destroys it and settles so no frame
 * stays pending for later tests.
 */
package com.ixmerio.app

import androidx.lifecycle.Lifecycle
import eleven.stubs.Stubs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun launchesToResumedAndShowsItsFirstFrames() {
        Stubs.startAll()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        settle()

        assertEquals(Lifecycle.State.RESUMED, activity.lifecycle.currentState)
        assertTrue(activity.application is IxmeRioApplication)
        assertTrue(activity.introFrameShown)
        controller.pause().stop().destroy()
        settle()
    }
}
