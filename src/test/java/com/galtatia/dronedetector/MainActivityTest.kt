/*
 * Drives MainActivity through Compose semantics under Robolectric with native graphics. It checks
 * what the UI changes outside itself: the engine's state and config, the dataset folder, toasts,
 * and started services and activities. Every test starts the activity through launch. tearDown
 * stops the engine, clears the microphone source and closes the scenario, so no capture or
 * activity outlives a test. Texts come from resources through s where possible; tab labels, the
 * refresh text and the selection readouts are matched literally.
 */
package com.galtatia.dronedetector

import android.content.Context
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.os.Looper
import android.media.AudioManager
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.geometry.Offset
import android.view.View
import android.view.ViewGroup
import com.galtatia.dronedetector.ui.SpectrumGlSurfaceView
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galtatia.dronedetector.audio.DetectionService
import com.galtatia.dronedetector.ui.MainActivity
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    /**
     * An empty rule, since ActivityScenario starts the activity, not the rule.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private lateinit var scenario: ActivityScenario<MainActivity>

    private fun s(id: Int, vararg args: Any) = app.getString(id, *args)

    private fun launch() {
        // AndroidViewModelFactory keeps the first test's Application in a static field.
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // Waits for the first composition, so the lookups that follow find their nodes.
        rule.waitForIdle()
    }

    /**
     * By default the node is scrolled into view first; the tab labels are clicked without
     * scrolling.
     */
    private fun click(text: String, scroll: Boolean = true) =
        rule.onNodeWithText(text).apply { if (scroll) performScrollTo() }.performClick()

    /**
     * Polls for a node with this text; fetchSemanticsNodes returns an empty list rather than
     * failing while no such node exists.
     */
    private fun waitFor(text: String, timeoutMs: Long = 10_000) =
        rule.waitUntil(timeoutMs) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @After
    fun tearDown() {
        app.engine.stop()
        ShadowAudioRecord.clearSource()
        // A test can fail before launch, which leaves scenario unset.
        if (::scenario.isInitialized) scenario.close()
    }

    @Test
    fun startAsksForTheMicThenShowsTheMainScreen() {
        // The App singleton must have built its alerter and dataset before any activity starts.
        assertNotNull(App.instance.alerter)
        assertNotNull(App.instance.dataset)
        launch()
        // Without the microphone permission, the activity first shows the grant prompt.
        rule.onNodeWithText(s(R.string.perm_grant)).performClick()
        scenario.onActivity { a ->
            val req = shadowOf(a).lastRequestedPermission
            assertTrue(android.Manifest.permission.RECORD_AUDIO in req.requestedPermissions)
            grantMic()
            // An all-zero result array reports every permission as granted, since
            // PERMISSION_GRANTED is 0.
            a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, IntArray(req.requestedPermissions.size))
        }
        rule.onNodeWithText(s(R.string.title_main)).assertIsDisplayed()
        rule.onNodeWithText(s(R.string.version_label, BuildConfig.VERSION_NAME)).assertIsDisplayed()
        rule.onNodeWithText(s(R.string.status_idle)).assertIsDisplayed()
        // This label opens the Explore view, and the next one returns to the monitoring view with
        // its Start button.
        click("频率配置", scroll = false)
        rule.onNodeWithText(s(R.string.explore_title)).assertIsDisplayed()
        click("实时监测", scroll = false)
        rule.onNodeWithText(s(R.string.btn_start)).assertIsDisplayed()
    }

    /**
     * Builds an input AudioDeviceInfo by setting its hidden port fields, so it carries this id,
     * name and type and offers only 16 kHz mono.
     */
    private fun mic(id: Int, name: String, type: Int): AudioDeviceInfo {
        val d = AudioDeviceInfoBuilder.newBuilder().setType(type).build()
        val port = ReflectionHelpers.getField<Any>(d, "mPort")
        val handle = ReflectionHelpers.callConstructor(
            Class.forName("android.media.AudioHandle"), ReflectionHelpers.ClassParameter.from(Int::class.java, id),
        )
        ReflectionHelpers.setField(port, "mHandle", handle)
        ReflectionHelpers.setField(port, "mName", name)
        ReflectionHelpers.setField(port, "mRole", 1)
        ReflectionHelpers.setField(port, "mSamplingRates", intArrayOf(16000))
        ReflectionHelpers.setField(port, "mChannelMasks", intArrayOf(AudioFormat.CHANNEL_IN_MONO))
        ReflectionHelpers.setField(port, "mChannelIndexMasks", IntArray(0))
        ReflectionHelpers.setField(port, "mType", AudioDeviceInfo.convertDeviceTypeToInternalInputDevice(type))
        return d
    }

    @Test
    fun usbMicIsPreferredAndRefreshFallsBackToTheOther() {
        val am = shadowOf(app.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
        val usb = mic(7, "USB Mic", AudioDeviceInfo.TYPE_USB_DEVICE)
        // The USB mic is listed second, so selecting it shows a preference rather than list order.
        am.setInputDevices(listOf(mic(1, "Built-in", AudioDeviceInfo.TYPE_BUILTIN_MIC), usb))
        grantMic()
        launch()
        // Each entry shows the device name, a middle dot and the device's kind.
        rule.onNodeWithText("USB Mic · " + s(R.string.mic_usb)).assertIsDisplayed()
        scenario.onActivity { a -> assertEquals(7, viewModel(a).selectedMicId.value) }
        am.removeInputDevice(usb, false)
        // After the removal, refreshing must drop the selected USB mic and select the built-in
        // one, id 1.
        click("Обновить список")
        rule.onNodeWithText("Built-in · " + s(R.string.mic_builtin)).assertIsDisplayed()
        scenario.onActivity { a -> assertEquals(1, viewModel(a).selectedMicId.value) }
    }

    /**
     * A provider on the activity returns the same MainViewModel the screen uses.
     */
    private fun viewModel(a: MainActivity) =
        ViewModelProvider(a)[com.galtatia.dronedetector.ui.MainViewModel::class.java]

    @Test
    fun startListensDetectsTheRotorAndStopGoesIdle() {
        // With ML off, detection rests on the FFT score alone.
        app.engine.config = app.engine.config.copy(useMl = false)
        feedMic(harmonicPcm(120.0, 16000))
        grantMic()
        launch()
        // Before start, two readouts show 0 Hz; once detection runs, neither does.
        assertEquals(2, rule.onAllNodesWithText("0 Hz").fetchSemanticsNodes().size)
        click(s(R.string.btn_start))
        waitFor(s(R.string.status_listening))
        // Pressing Start also launches DetectionService.
        assertEquals(DetectionService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        waitFor(s(R.string.status_detected))
        val st = app.engine.state.value
        assertTrue(st.isRunning && st.isDroneDetected)
        assertEquals(120.0, st.bpfHz, 4.0)
        assertTrue(st.rms > 0 && st.fftScore > 0.5)
        assertTrue(rule.onAllNodesWithText("0 Hz").fetchSemanticsNodes().isEmpty())
        click(s(R.string.btn_stop))
        waitFor(s(R.string.status_idle))
        assertFalse(app.engine.state.value.isRunning)
        // Stopping cancels the capture, which is no error to show.
        assertNull(app.engine.state.value.errorMsg)
    }

    @Test
    fun settingsChangeTheEngineConfig() {
        // ML starts off, so clicking the first toggle must turn it on.
        app.engine.config = app.engine.config.copy(useMl = false)
        grantMic()
        launch()
        val before = app.engine.config
        // The first slider is the threshold.
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[0].performScrollTo()
            .performSemanticsAction(SemanticsActions.SetProgress) { it(0.2f) }
        assertEquals(0.2, app.engine.config.threshold, 0.01)
        // fMin is compared exactly because the slider copies every other field of the current
        // config.
        assertEquals(before.fMin, app.engine.config.fMin, 0.0)
        // The first toggleable node has to be the ML switch for the next check to pass.
        rule.onAllNodes(isToggleable())[0].performScrollTo().performClick()
        assertTrue(app.engine.config.useMl)
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp")
    fun tabletShowsBothPanesAndItsSettingsReachTheEngine() {
        grantMic()
        launch()
        // On a wide screen, Explore shows beside the main pane, so the tab label that opens it is
        // gone.
        rule.onNodeWithText(s(R.string.explore_title)).assertExists()
        rule.onNodeWithText("频率配置").assertDoesNotExist()
        rule.onNodeWithText(s(R.string.title_main)).assertIsDisplayed()
        rule.onNodeWithText(s(R.string.version_label, BuildConfig.VERSION_NAME)).assertIsDisplayed()
        // On this layout the second slider is fMin; its value passes through as Hz, the Float
        // widened to Double.
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[1].performScrollTo()
            .performSemanticsAction(SemanticsActions.SetProgress) { it(100f) }
        assertEquals(100.0, app.engine.config.fMin, 0.01)
    }

    @Test
    fun helpOpensAndCloses() {
        grantMic()
        launch()
        click(s(R.string.btn_help))
        rule.onNodeWithText(s(R.string.help_title)).assertIsDisplayed()
        // Closing the help dialog removes its title from the tree.
        rule.onNodeWithText(s(R.string.help_close)).performClick()
        rule.onNodeWithText(s(R.string.help_title)).assertDoesNotExist()
    }

    /** Runs the detector on a rotor tone for about 4 s of audio, then opens Explore. */
    private fun recordThenExplore() {
        click("实时监测", scroll = false)
        click(s(R.string.btn_start))
        // Waits for 16 spectrogram rows, so there is recorded audio and spectrum to explore.
        rule.waitUntil(10_000) { app.engine.spectrogramRing.size() >= 16 }
        // Stop runs before the view switch, so Explore opens on a finished session.
        click(s(R.string.btn_stop))
        click("频率配置", scroll = false)
    }

    private fun launchWithTone() {
        feedMic(harmonicPcm(120.0, 16000))
        grantMic()
        launch()
    }

    @Test
    fun exploreShowsThreeViewsAndADragSelects() {
        launchWithTone()
        recordThenExplore()
        // A fresh Explore view has no selection.
        rule.onNodeWithText(s(R.string.explore_selection_none)).assertExists()
        // The title's bounds anchor the drag: it starts 40 px below the title and moves 180 px
        // right and 160 px down in 300 ms.
        val title = rule.onNodeWithText(s(R.string.explore_title)).fetchSemanticsNode().boundsInRoot
        rule.onRoot().performTouchInput {
            swipe(Offset(title.left + 120f, title.bottom + 40f), Offset(title.left + 300f, title.bottom + 200f), 300)
        }
        // A selection adds time and frequency readouts, matched by literal substrings.
        rule.onNodeWithText("Время:", substring = true).assertExists()
        rule.onNodeWithText("Частота:", substring = true).assertExists()
        click(s(R.string.explore_btn_clear))
        rule.onNodeWithText(s(R.string.explore_selection_none)).assertExists()
        // The canvas 3D view shows the GL hint; the GL view then shows the axes label and puts a
        // SpectrumGlSurfaceView in the window.
        click(s(R.string.explore_3d_canvas))
        rule.onNodeWithText(s(R.string.gl_hint)).assertExists()
        click(s(R.string.explore_3d_gl))
        rule.onNodeWithText(s(R.string.label_3d_axes)).assertExists()
        scenario.onActivity { a -> assertNotNull(findGlView(a.window.decorView)) }
    }

    /**
     * Searches the view tree depth-first for the first SpectrumGlSurfaceView; returns null when
     * there is none.
     */
    private fun findGlView(v: View): View? = v as? SpectrumGlSurfaceView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findGlView(g.getChildAt(it)) } }

    private fun save(button: Int, confirm: Boolean) {
        // Clearing old toasts leaves only this save's result to read.
        ShadowToast.reset()
        click(s(button))
        rule.onNodeWithText(s(R.string.label_dialog_title)).assertIsDisplayed()
        // Confirm saves; cancel closes the dialog without writing anything.
        rule.onNodeWithText(s(if (confirm) R.string.label_save else R.string.label_cancel)).performClick()
        rule.waitForIdle()
    }

    private fun waitForSaved() {
        // onDone comes through the main looper, which Compose's idling does not run here.
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); ShadowToast.getTextOfLatestToast() != null }
        // A good save's toast contains ok=true, and an empty one contains error=empty.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("ok=true"))
    }

    /**
     * File names in the dataset folder; empty when the folder does not exist yet.
     */
    private fun clips() = File(app.dataset.rootPath()).listFiles()?.map { it.name }.orEmpty()

    @Test
    fun saveWritesAClipThatShareSends() {
        launchWithTone()
        click("频率配置", scroll = false)
        // Before any recording, the save fails at once with error=empty and writes nothing.
        save(R.string.explore_btn_last_3s, confirm = true)
        assertTrue(ShadowToast.getTextOfLatestToast().contains("error=empty"))
        assertTrue(clips().isEmpty())
        recordThenExplore()
        // Cancelling the dialog writes no files.
        save(R.string.explore_btn_last_3s, confirm = false)
        assertTrue(clips().isEmpty())
        // A saved clip is one .wav and one .json file.
        save(R.string.explore_btn_last_3s, confirm = true)
        waitForSaved()
        assertEquals(setOf("wav", "json"), clips().map { it.substringAfterLast('.') }.toSet())
        // The last 5 s count from the session's start, as the recorded audio does.
        save(R.string.explore_btn_last_5s, confirm = true)
        waitForSaved()
        // Two saves make two pairs, so four files.
        assertEquals(4, clips().size)
        // Share opens a chooser whose wrapped intent carries two content URIs rather than file
        // paths.
        click(s(R.string.explore_btn_share))
        scenario.onActivity { a ->
            val chooser = shadowOf(a).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            @Suppress("DEPRECATION")
            val sent = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            @Suppress("DEPRECATION")
            val uris = sent.getParcelableArrayListExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!
            assertEquals(2, uris.size)
            assertTrue(uris.all { it.scheme == "content" })
        }
    }
}
