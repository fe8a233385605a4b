/*
 * Shows a full-screen SOS alert over the lock screen for the events held in SosPendingStore,
 * vibrating and pulsing only while the activity is resumed. Each incoming intent is merged into
 * the store, and bindUi renders the sender names, up to three avatars and a meta line taken from
 * the first item. A draggable knob either dismisses every event or opens the app through a deep
 * link carrying the first event's fields; both paths cancel the matching tagged notifications,
 * clear the store and finish. Between onStart and onStop a receiver drops single events handled
 * from the notification shade, then re-renders or finishes once none remain.
 */
package com.zalvovo.app

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

class SosIncomingCallActivity : AppCompatActivity() {

    /**
     * Actions for broadcasts about one event handled in the shade; on Android 13 and later the
     * receiver is registered as not exported, so other apps' broadcasts do not reach it.
     */
    companion object {
        const val ACTION_SOS_OPENED_FROM_SHADE = "com.zalvovo.app.SOS_OPENED_FROM_SHADE"
        const val ACTION_SOS_SHADE_DISMISSED = "com.zalvovo.app.SOS_SHADE_DISMISSED"
    }

    private val shadeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                ACTION_SOS_OPENED_FROM_SHADE -> {
                    // A missing or blank eventId is ignored; otherwise the id is trimmed before
                    // the store and notification tags are matched against it.
                    val id = intent.getStringExtra("eventId")?.trim().orEmpty()
                    if (id.isEmpty()) return
                    SosPendingStore.removeEventId(id)
                    cancelNotificationsForEventIds(listOf(id))
                    refreshOrFinish()
                }
                ACTION_SOS_SHADE_DISMISSED -> {
                    val id = intent.getStringExtra("eventId")?.trim().orEmpty()
                    if (id.isEmpty()) return
                    SosPendingStore.removeEventId(id)
                    cancelNotificationsForEventIds(listOf(id))
                    refreshOrFinish()
                }
            }
        }
    }

    private var vibrator: Vibrator? = null
    private var pulseView: View? = null
    /**
     * Cleared by stopPulseAnimation so the self-scheduling pulse loop stops re-arming itself.
     */
    private var pulseAnimationActive = false

    private var sliderContainer: FrameLayout? = null
    private var sliderKnob: View? = null

    /**
     * Knob positions in pixels, set by setupSlider once layout has measured the container and
     * knob.
     */
    private var sliderMinX = 0f
    private var sliderMaxX = 0f
    private var centerKnobX = 0f

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_sos_incoming_call)

        // On API 27 and later the activity-level calls replace the window flags used below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
            )
        }

        // Added on every API level, because the newer branch above does not set it.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        vibrator = obtainVibrator()
        pulseView = findViewById(R.id.sos_pulse_view)

        sliderContainer = findViewById(R.id.sos_slider_container)
        sliderKnob = findViewById(R.id.sos_slider_knob)

        // The store must be filled before bindUi, which reads only from the store.
        readPayloadFromIntent(intent)
        bindUi()

        // Posted so it runs after layout; before that, container.width and knob.width are zero.
        sliderContainer?.post { setupSlider() }
    }

    override fun onStart() {
        super.onStart()
        val filter = IntentFilter().apply {
            addAction(ACTION_SOS_SHADE_DISMISSED)
            addAction(ACTION_SOS_OPENED_FROM_SHADE)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(shadeReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            registerReceiver(shadeReceiver, filter)
        }
    }

    override fun onStop() {
        try {
            // Any exception here, such as one from a receiver that was never registered, is
            // swallowed so onStop still completes.
            unregisterReceiver(shadeReceiver)
        } catch (_: Exception) {
        }
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        // Vibration and pulse run only while resumed and are stopped again in onPause.
        startSosVibration()
        startPulseAnimation()
    }

    override fun onPause() {
        stopSosVibration()
        stopPulseAnimation()
        super.onPause()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return this intent. The payload is merged, so the
        // screen can list several pending events.
        setIntent(intent)
        readPayloadFromIntent(intent)
        bindUi()
        sliderContainer?.post { setupSlider() }
    }

    /**
     * Finishes once the store is empty; otherwise it re-renders and re-centres the knob for the
     * remaining events.
     */
    private fun refreshOrFinish() {
        if (SosPendingStore.allItems().isEmpty()) {
            finish()
            return
        }
        bindUi()
        sliderContainer?.post { setupSlider() }
    }

    /**
     * Returns null if the service lookup throws, and startSosVibration then does nothing.
     */
    private fun obtainVibrator(): Vibrator? =
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val mgr = getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
                mgr.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            }
        } catch (_: Exception) {
            null
        }

    private fun readPayloadFromIntent(intent: Intent?) {
        intent ?: return
        SosPendingStore.mergeFromIntent(intent)
    }

    private fun bindUi() {
        val items = SosPendingStore.allItems()

        // If there are no items, or every name is empty, the joined line is empty and the fallback
        // string is shown.
        val namesLine = items.joinToString(", ") { it.senderName }
        findViewById<TextView>(R.id.sos_comma_names).text =
            if (namesLine.isEmpty()) getString(R.string.sos_connection_fallback) else namesLine

        val avatarRow = findViewById<LinearLayout>(R.id.sos_avatar_row)
        bindAvatarRow(avatarRow, items)

        val meta = findViewById<TextView>(R.id.sos_meta)
        val first = items.firstOrNull()
        val metaLines = mutableListOf<String>()
        // Meta comes only from the first item. Location needs both lat and lng to be non-blank.
        // With several items the count replaces the event id, e.g. two items give "location · time
        // · count".
        if (first != null) {
            val lat = first.lat?.takeIf { it.isNotBlank() }
            val lng = first.lng?.takeIf { it.isNotBlank() }
            if (lat != null && lng != null) {
                metaLines += getString(R.string.sos_meta_location_pair, lat, lng)
            }
            val ts = first.timestamp?.takeIf { it.isNotBlank() }
            if (ts != null) {
                metaLines += getString(R.string.sos_meta_time, ts)
            }
            if (items.size > 1) {
                metaLines += getString(R.string.sos_meta_multi_count, items.size)
            } else if (first.eventId.isNotBlank()) {
                // With a single item, at most the first 12 characters of its event id are shown.
                metaLines += getString(R.string.sos_meta_event, first.eventId.take(12))
            }
        }
        // The meta view is hidden when no line applies, including when the store is empty.
        if (metaLines.isNotEmpty()) {
            meta.visibility = View.VISIBLE
            meta.text = metaLines.joinToString(" · ")
        } else {
            meta.visibility = View.GONE
            meta.text = ""
        }
    }

    /**
     * Draws up to three 44dp avatars, each overlapping the one before by 14dp, plus an overflow
     * badge for the rest. For example, five items give three avatars and a badge formatted with 2.
     */
    private fun bindAvatarRow(container: LinearLayout, items: List<SosPendingStore.Item>) {
        container.removeAllViews()
        if (items.isEmpty()) {
            container.visibility = View.GONE
            return
        }
        container.visibility = View.VISIBLE
        val density = resources.displayMetrics.density
        val size = (44 * density).toInt()
        val overlap = (14 * density).toInt()
        val show = items.take(3)
        show.forEachIndexed { index, item ->
            val iv = ImageView(this)
            val lp = LinearLayout.LayoutParams(size, size)
            if (index > 0) {
                lp.marginStart = -overlap
            }
            iv.layoutParams = lp
            iv.scaleType = ImageView.ScaleType.CENTER_CROP
            // Elevation grows with the index (4, 8, 12), so each later avatar sits above the one
            // before; the badge at 24 sits above them all.
            iv.elevation = 4f + index * 4f
            val pad = (2 * density).toInt()
            iv.setPadding(pad, pad, pad, pad)
            iv.setBackgroundResource(R.drawable.bg_avatar_ring)
            // A null or blank URL falls back to the launcher icon, circle-cropped the same way.
            val url = item.avatarUrl?.trim()?.takeIf { it.isNotEmpty() }
            if (url != null) {
                Glide.with(this)
                    .load(url)
                    .apply(RequestOptions().circleCrop())
                    .placeholder(R.mipmap.ic_launcher_round)
                    .error(R.mipmap.ic_launcher_round)
                    .into(iv)
            } else {
                Glide.with(this)
                    .load(R.mipmap.ic_launcher_round)
                    .apply(RequestOptions().circleCrop())
                    .into(iv)
            }
            container.addView(iv)
        }
        val extra = (items.size - show.size).coerceAtLeast(0)
        if (extra > 0) {
            val tv = TextView(this)
            val lp = LinearLayout.LayoutParams(size, size)
            lp.marginStart = -overlap
            tv.layoutParams = lp
            tv.elevation = 24f
            tv.gravity = Gravity.CENTER
            tv.setBackgroundResource(R.drawable.bg_sos_overflow)
            tv.setTextColor(0xFFE0E0E0.toInt())
            tv.textSize = 15f
            tv.text = getString(R.string.sos_overflow_plus, extra)
            container.addView(tv)
        }
    }

    /**
     * Recomputes the bounds and resets the knob to the centre on every call, then replaces the
     * touch listener. For example, at density 2 with a 300px container and a 60px knob: min 12,
     * max 228, centre 120.
     */
    private fun setupSlider() {
        val container = sliderContainer ?: return
        val knob = sliderKnob ?: return
        val pad = 6 * resources.displayMetrics.density
        sliderMinX = pad
        // The floor keeps max at least min in a narrow container; otherwise coerceIn would throw
        // on a reversed range.
        sliderMaxX = (container.width - knob.width - pad).coerceAtLeast(sliderMinX)
        centerKnobX = (sliderMinX + sliderMaxX) / 2f
        knob.x = centerKnobX

        // Captured by the listener. Dragging uses screen-space rawX because the knob's own
        // coordinates shift as it moves.
        var downRawX = 0f
        var downX = 0f
        knob.setOnTouchListener { view, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downRawX = event.rawX
                    downX = view.x
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    val delta = event.rawX - downRawX
                    view.x = (downX + delta).coerceIn(sliderMinX, sliderMaxX)
                    true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // The floor of 1 avoids division by zero when min equals max.
                    val range = (sliderMaxX - sliderMinX).coerceAtLeast(1f)
                    val t = (view.x - sliderMinX) / range
                    // Left end dismisses, right end opens the app, otherwise snap back to the center.
                    when {
                        // With the example bounds, t < 0.24 means x below about 63.8px and t >
                        // 0.76 means x above about 176.2px; anything between animates back to 120.
                        t < 0.24f -> dismissAllOnUi()
                        t > 0.76f -> openMainAppWithSosDeepLink()
                        else -> {
                            view.animate().x(centerKnobX).setDuration(220).start()
                        }
                    }
                    true
                }
                else -> false
            }
        }
    }

    private fun dismissAllOnUi() {
        // Ids are read before clear() empties the store.
        cancelNotificationsForEventIds(SosPendingStore.allItems().map { it.eventId })
        SosPendingStore.clear()
        stopSosVibration()
        stopPulseAnimation()
        finish()
    }

    /**
     * Resets the view to scale 1 and alpha 0.45, then repeatedly grows it to 1.55 while fading it
     * to 0.1 over 1400ms.
     */
    private fun startPulseAnimation() {
        val v = pulseView ?: return
        pulseAnimationActive = true
        v.animate().cancel()
        v.scaleX = 1f
        v.scaleY = 1f
        v.alpha = 0.45f

        // Each cycle schedules the next through post from its end action, not by direct recursion,
        // and stops once the flag is false or the activity is finishing.
        fun loop() {
            if (!pulseAnimationActive || isFinishing) return
            v.animate()
                .scaleX(1.55f)
                .scaleY(1.55f)
                .alpha(0.1f)
                .setDuration(1400)
                .withEndAction {
                    if (!pulseAnimationActive) return@withEndAction
                    v.scaleX = 1f
                    v.scaleY = 1f
                    v.alpha = 0.45f
                    v.post { loop() }
                }
                .start()
        }
        loop()
    }

    /**
     * Restores the same resting scale and alpha that startPulseAnimation begins from.
     */
    private fun stopPulseAnimation() {
        pulseAnimationActive = false
        pulseView?.animate()?.cancel()
        pulseView?.scaleX = 1f
        pulseView?.scaleY = 1f
        pulseView?.alpha = 0.45f
    }

    private fun startSosVibration() {
        val v = vibrator ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android patterns alternate off and on starting with off: no delay, then three 320ms
            // buzzes each followed by 180ms of silence. A repeat index of 0 loops the pattern
            // until cancel().
            val pattern = longArrayOf(0, 320, 180, 320, 180, 320, 180)
            v.vibrate(VibrationEffect.createWaveform(pattern, 0))
        } else {
            @Suppress("DEPRECATION")
            v.vibrate(longArrayOf(0, 320, 180, 320, 180, 320, 180), 0)
        }
    }

    private fun stopSosVibration() {
        try {
            vibrator?.cancel()
        } catch (_: Exception) {
        }
    }

    /**
     * The first item is captured before the store is cleared. Missing fields are sent as empty
     * query parameters, not left out.
     */
    private fun openMainAppWithSosDeepLink() {
        val items = SosPendingStore.allItems()
        val primary = items.firstOrNull()
        cancelNotificationsForEventIds(items.map { it.eventId })
        SosPendingStore.clear()
        stopSosVibration()
        stopPulseAnimation()

        val uri = Uri.parse("exp+zalvovo://sos").buildUpon()
            .appendQueryParameter("eventId", primary?.eventId ?: "")
            .appendQueryParameter("senderId", primary?.senderId ?: "")
            .appendQueryParameter("senderName", primary?.senderName ?: "")
            .appendQueryParameter("lat", primary?.lat ?: "")
            .appendQueryParameter("lng", primary?.lng ?: "")
            .appendQueryParameter("timestamp", primary?.timestamp ?: "")
            .appendQueryParameter("avatarUrl", primary?.avatarUrl ?: "")
            .build()

        val open = Intent(Intent.ACTION_VIEW, uri).apply {
            // Limited to this app's own package. With CLEAR_TOP and SINGLE_TOP, an existing
            // matching activity at the top receives the link through onNewIntent instead of being
            // recreated.
            setPackage(packageName)
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP,
            )
        }
        startActivity(open)
        finish()
    }

    private fun cancelNotificationsForEventIds(eventIds: List<String>) {
        // Event ids are trimmed, blank ones dropped, and each is mapped to a tag such as " abc " →
        // "sos_abc"; duplicates collapse in the set.
        val tags = eventIds.map { it.trim() }.filter { it.isNotEmpty() }.map { "sos_$it" }.toSet()
        if (tags.isEmpty()) return
        try {
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Only currently active notifications are checked, each cancelled by its own tag and
            // id; any exception from the notification service is swallowed.
            val active = nm.activeNotifications ?: return
            for (sbn in active) {
                val tag = sbn.tag ?: continue
                if (tag !in tags) continue
                nm.cancel(tag, sbn.id)
            }
        } catch (_: Exception) {
        }
    }
}
