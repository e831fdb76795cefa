/*
 * Drives MainActivity under Robolectric by clicking its buttons and advancing the main looper by a
 * set number of milliseconds, then compares a one-line text snapshot of the screen against an
 * expected string. The snapshot holds the timer, the start/pause label, whether Lap and Reset are
 * shown, the ring progress and the lap rows. Before each test, launch builds a fresh activity;
 * view, run and press wrap view lookup, clock advance and clicks. Some tests also check the laps
 * saved in shared preferences and the intent sent by the share menu item.
 */
package apps.softecks.com.stopwatch

import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import apps.softecks.com.stopwatch2.R
import com.google.android.material.progressindicator.CircularProgressIndicator
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private lateinit var activity: MainActivity

    @Before
    fun launch() {
        // This is set before the activity is built, so any animator it starts has zero duration.
        Settings.Global.putFloat(RuntimeEnvironment.getApplication().contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun <T : View> view(id: Int): T = activity.findViewById(id)
    /**
     * Moves Robolectric's clock forward by ms and runs every main-looper task that falls due in
     * that span, so posted timer ticks fire as if that time had passed.
     */
    private fun run(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)
    /**
     * With the default of 0, only tasks that are already due are run after the click.
     */
    private fun press(id: Int, thenRun: Long = 0) = view<View>(id).performClick().also { run(thenRun) }

    /** Times lose their last digit; rows are as LapAdapter binds them. */
    private fun screen(): String {
        // Forcing a layout gives the list its child views, so findViewHolderForAdapterPosition has
        // holders to return for the cast below.
        val list = view<RecyclerView>(R.id.rvLaps).apply { layout(0, 0, 1000, 2000) }
        val rows = (0 until list.adapter!!.itemCount).map { (list.findViewHolderForAdapterPosition(it) as LapAdapter.LapViewHolder).lapTime.text.dropLast(1) }
        val timer = view<TextView>(R.id.tvTimer).text.dropLast(1)
        return "$timer ${view<TextView>(R.id.btnStartPause).text} ${view<View>(R.id.btnLap).isShown} ${view<View>(R.id.btnReset).isShown} " +
            "${view<CircularProgressIndicator>(R.id.circularProgressBar).progress} $rows"
    }

    @Test
    fun launchShowsTheStoppedClock() {
        val toolbar = view<Toolbar>(R.id.toolbar)
        assertEquals("Stopwatch", toolbar.title)
        assertNotNull(toolbar.logo)
        assertNotNull(toolbar.menu.findItem(R.id.action_share))
        assertEquals("00:00:00.0 Start false false 0 []", screen())
    }

    @Test
    fun pauseFreezesTheTimeAndStartResumesFromIt() {
        press(R.id.btnStartPause, 1230)
        assertEquals("00:00:01.2 Pause true true 2 []", screen())
        // While paused, 5000 ms pass but the timer stays at 1.2 s.
        press(R.id.btnStartPause, 5000)
        assertEquals("00:00:01.2 Start true true 2 []", screen())
        press(R.id.btnStartPause, 1000)
        assertEquals("00:00:02.2 Pause true true 3 []", screen())
        // The activity field still refers to the old instance.
        activity.recreate() // as on rotation: the old screen stops
        run(1000)
        // The old screen keeps showing 2.2 s, and its Lap and Reset buttons report that they are
        // not shown.
        assertEquals("00:00:02.2 Pause false false 3 []", screen())
    }

    @Test
    fun minutesCarryAndTheRingRestartsEachMinute() {
        press(R.id.btnStartPause, 61_230)
        // The ring reads 2 both at 1.2 s and at 61.2 s.
        assertEquals("00:01:01.2 Pause true true 2 []", screen())
    }

    @Test
    fun lapsListNewestFirstAndSavedUntilResetClearsAll() {
        press(R.id.btnStartPause, 1000)
        press(R.id.btnLap, 1000)
        press(R.id.btnLap)
        assertEquals("00:00:02.0 Pause true true 3 [00:00:02.0, 00:00:01.0]", screen())
        val prefs = activity.getSharedPreferences("StopwatchPrefs", Context.MODE_PRIVATE)
        // Laps are stored as a string set, so their order is not kept and they are compared as
        // sets.
        assertEquals(setOf("00:00:01.0", "00:00:02.0"), prefs.getStringSet("Laps", null)!!.map { it.dropLast(1) }.toSet())
        press(R.id.btnReset, 1000)
        assertEquals("00:00:00.0 Start false false 0 []", screen())
        // Reset saves an empty set under the key rather than removing it, since the null default
        // is not returned.
        assertEquals(emptySet<String>(), prefs.getStringSet("Laps", null))
        press(R.id.btnStartPause, 500)
        // A new run after a reset counts from zero, and the ring reads 0 at 0.5 s.
        assertEquals("00:00:00.5 Pause true true 0 []", screen())
    }

    @Test
    fun shareSendsTheLapsNewestFirst() {
        fun share(): String? {
            // The share item is fired as if selected, and the chooser intent is then taken from
            // the started-activity queue.
            view<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_share, 0)
            val chooser = shadowOf(activity).nextStartedActivity
            assertEquals("Share Lap Times", chooser.getStringExtra(Intent.EXTRA_TITLE))
            val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(listOf(Intent.ACTION_SEND, "text/plain"), listOf(send.action, send.type))
            return send.getStringExtra(Intent.EXTRA_TEXT)
        }
        assertEquals("Lap Times:\n", share())
        press(R.id.btnStartPause, 1000)
        press(R.id.btnLap, 1000)
        press(R.id.btnLap)
        // dropLast also strips the header's colon, so "Lap Times:" becomes "Lap Times".
        assertEquals(listOf("Lap Times", "00:00:02.0", "00:00:01.0"), share()!!.lines().map { it.dropLast(1) })
    }
}
