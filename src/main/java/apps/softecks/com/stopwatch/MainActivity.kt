/*
 * Runs a stopwatch screen. Start/pause launches a main-thread coroutine that recomputes the
 * elapsed time from the system clock every 10 ms and updates the timer text and a circular
 * progress ring. A lap copies the displayed time into a newest-first list that backs the
 * LapAdapter, and each lap or reset saves that list to shared preferences. The buttons and the
 * loop share isRunning, elapsedTime and stopwatchJob. A toolbar menu item shares the laps as plain
 * text.
 */
package apps.softecks.com.stopwatch

import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.edit
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import apps.softecks.com.stopwatch2.R
import com.google.android.material.progressindicator.CircularProgressIndicator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    private lateinit var toolbar: Toolbar
    private lateinit var circularProgressBar: CircularProgressIndicator
    private lateinit var tvTimer: TextView
    private lateinit var btnStartPause: Button
    private lateinit var btnLap: Button
    private lateinit var btnReset: Button
    private lateinit var rvLaps: RecyclerView
    private lateinit var lapAdapter: LapAdapter

    /**
     * The update loop checks this on every pass, so setting it false ends the loop at its next
     * iteration.
     */
    private var isRunning = false
    /**
     * Milliseconds accumulated across runs; it keeps its value while paused so the next start
     * resumes from it, and only resetStopwatch sets it back to zero.
     */
    private var elapsedTime = 0L
    private var stopwatchJob: Job? = null
    /**
     * Newest lap first; LapAdapter holds this same list, so every change here must be followed by
     * an adapter notify call.
     */
    private val laps = mutableListOf<String>()

    // SharedPreferences instance
    private val sharedPreferences by lazy {
        getSharedPreferences("StopwatchPrefs", MODE_PRIVATE)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Initialize views
        toolbar = findViewById(R.id.toolbar)
        circularProgressBar = findViewById(R.id.circularProgressBar)
        tvTimer = findViewById(R.id.tvTimer)
        btnStartPause = findViewById(R.id.btnStartPause)
        btnLap = findViewById(R.id.btnLap)
        btnReset = findViewById(R.id.btnReset)
        rvLaps = findViewById(R.id.rvLaps)

        // Initialize RecyclerView
        lapAdapter = LapAdapter(laps)
        rvLaps.layoutManager = LinearLayoutManager(this)
        rvLaps.adapter = lapAdapter

        // Set up button click listeners
        btnStartPause.setOnClickListener { toggleStopwatch() }
        btnLap.setOnClickListener { recordLap() }
        btnReset.setOnClickListener { resetStopwatch() }

        // Set up toolbar menu
        toolbar.inflateMenu(R.menu.menu_main)
        toolbar.title = "Stopwatch"
        toolbar.setLogo(R.mipmap.ic_launcher)
        toolbar.setOnMenuItemClickListener { menuItem ->
            when (menuItem.itemId) {
                R.id.action_share -> {
                    shareLaps()
                    true
                }
                else -> false
            }
        }
    }

    override fun onDestroy() {
        // The loop runs in its own CoroutineScope, so it must be cancelled here to stop it from
        // updating this activity's views.
        stopwatchJob?.cancel()
        super.onDestroy()
    }

    private fun toggleStopwatch() {
        if (!isRunning) {
            // Start the stopwatch
            btnStartPause.text = "Pause"
            btnLap.visibility = View.VISIBLE
            btnReset.visibility = View.VISIBLE
            isRunning = true

            // Shift the start time back by the time already elapsed so a resumed run continues
            val startTime = SystemClock.elapsedRealtime() - elapsedTime

            // Launch a coroutine to update the stopwatch display
            stopwatchJob = CoroutineScope(Dispatchers.Main).launch {
                // Time comes from elapsedRealtime on each pass rather than from adding up delays,
                // so late ticks don't make the display drift.
                while (isRunning) {
                    elapsedTime = SystemClock.elapsedRealtime() - startTime
                    tvTimer.text = formatTime(elapsedTime)
                    // For example, at 90,500 ms: 90500 % 60000 = 30500, and 30500 / 600.0 = 50.8,
                    // which truncates to 50, so the ring is half full against the indicator's
                    // default maximum of 100.
                    val progress = ((elapsedTime % 60000) / 600.0).toInt() // Fills once per minute
                    circularProgressBar.setProgressCompat(progress, true)
                    delay(10) // Update every 10ms
                }
            }
        } else {
            // Pause the stopwatch
            btnStartPause.text = "Start"
            isRunning = false
            // Cancelling the job as well as clearing the flag stops it during its delay, and
            // elapsedTime keeps the last value the loop wrote.
            stopwatchJob?.cancel()
        }
    }

    private fun recordLap() {
        // The lap takes the displayed string rather than formatting elapsedTime, so it matches
        // exactly what the user saw.
        val lapTime = tvTimer.text.toString()
        // Inserting at index 0 and notifying only that position puts the newest lap at the top
        // with an insert animation.
        laps.add(0, lapTime)
        lapAdapter.notifyItemInserted(0)
        rvLaps.smoothScrollToPosition(0)
        saveLaps()
    }

    private fun resetStopwatch() {
        isRunning = false
        elapsedTime = 0L
        // The loop also runs on the main thread, so once it is cancelled here it cannot overwrite
        // the zeroed display set below.
        stopwatchJob?.cancel()
        tvTimer.text = "00:00:00.00"
        circularProgressBar.setProgressCompat(0, true)
        btnStartPause.text = "Start"
        btnLap.visibility = View.GONE
        btnReset.visibility = View.GONE
        laps.clear()
        // Every row is removed at once, so the whole list is notified.
        lapAdapter.notifyDataSetChanged()
        saveLaps()
    }

    private fun formatTime(ms: Long): String {
        // For example, 3,725,430 ms gives hundredths 430 / 10 = 43, seconds 3725 % 60 = 5, minutes
        // 62 % 60 = 2 and hours 1, which formats as 01:02:05.43; hours are not wrapped.
        val hundredths = (ms % 1000) / 10
        val seconds = (ms / 1000) % 60
        val minutes = (ms / 60000) % 60
        val hours = ms / 3600000
        return String.format("%02d:%02d:%02d.%02d", hours, minutes, seconds, hundredths)
    }

    private fun shareLaps() {
        // With no laps, the shared text is just the "Lap Times:" header.
        val lapText = laps.joinToString("\n")
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, "Lap Times:\n$lapText")
        }
        startActivity(Intent.createChooser(shareIntent, "Share Lap Times"))
    }

    private fun saveLaps() {
        sharedPreferences.edit {
            // toSet stores an unordered set, so identical lap strings are kept only once and the
            // newest-first order is not part of what is saved.
            putStringSet("Laps", laps.toSet())
        }
    }
}
