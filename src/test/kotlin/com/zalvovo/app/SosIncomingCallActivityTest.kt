package com.zalvovo.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.Vibrator
import android.os.VibratorManager
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SosIncomingCallActivityTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private val notifications = app.getSystemService(NotificationManager::class.java)
    private lateinit var controller: ActivityController<SosIncomingCallActivity>
    private val activity get() = controller.get()

    @Before
    fun setUp() {
        SosPendingStore.clear()
        // The pulse restarts itself from its end action: frames run only when a test advances the clock.
        ShadowChoreographer.setPaused(true)
        notifications.createNotificationChannel(NotificationChannel("sos", "SOS", NotificationManager.IMPORTANCE_HIGH))
    }

    @After
    fun tearDown() = SosPendingStore.clear()

    private fun sos(id: String, name: String) = Intent(app, SosIncomingCallActivity::class.java)
        .putExtra("eventId", id).putExtra("senderName", name)

    private fun start(intent: Intent) {
        controller = Robolectric.buildActivity(SosIncomingCallActivity::class.java, intent).setup()
        // The first frame lays the screen out and runs the posted slider setup.
        idle(100)
    }

    /**
     * Advances the clock frame by frame, so animations started on the way run too; a pending layout
     * pass holds other messages back until its frame.
     */
    private fun idle(ms: Long = 16) = repeat((ms / 16).toInt()) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun vibrator() = shadowOf(app.getSystemService(VibratorManager::class.java).defaultVibrator as Vibrator)

    private fun postNotification(tag: String) = notifications.notify(
        tag, 1, Notification.Builder(app, "sos").setSmallIcon(R.mipmap.ic_launcher_round).build()
    )

    private fun activeTags() = notifications.activeNotifications.map { it.tag }.toSet()

    /** Drags the knob by [dx] pixels and lets it go. */
    private fun slide(dx: Float) {
        val knob = activity.findViewById<View>(R.id.sos_slider_knob)
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to dx, MotionEvent.ACTION_UP to dx)) {
            knob.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 0f, 0))
        }
    }

    @Test
    fun showsTheIncomingSosOverTheLockScreen() {
        start(
            sos("evt-1234567890abcdef", "Alice").putExtra("lat", "41.01").putExtra("lng", "28.97")
                .putExtra("timestamp", "1700000000000").putExtra("avatarUrl", "https://example.com/a.png")
        )

        assertEquals("Alice", text(R.id.sos_comma_names))
        assertEquals("41.01, 28.97 · at 1700000000000 · event evt-12345678", text(R.id.sos_meta))
        assertEquals(1, activity.findViewById<LinearLayout>(R.id.sos_avatar_row).childCount)
        assertTrue(shadowOf(activity).showWhenLocked && shadowOf(activity).turnScreenOn)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
    }

    @Test
    fun ringsOnlyWhileResumed() {
        start(sos("a", "Alice"))
        val pulse = activity.findViewById<View>(R.id.sos_pulse_view)

        assertTrue(vibrator().isVibrating)
        assertEquals(listOf(0L, 320, 180, 320, 180, 320, 180), vibrator().pattern.toList())
        assertEquals(0, vibrator().repeat)
        idle(1000)
        assertTrue(pulse.scaleX > 1f)

        controller.pause()
        idle(1000)
        assertFalse(vibrator().isVibrating)
        assertEquals(1f, pulse.scaleX)
    }

    @Test
    fun anotherSosIsMergedAndTheSameEventReplacesItsItem() {
        start(sos("a", "Alice").putExtra("lat", "1").putExtra("lng", "2"))
        controller.newIntent(sos("b", "Bob"))
        controller.newIntent(sos("a", "Alicia").putExtra("timestamp", "7"))

        assertEquals("Alicia, Bob", text(R.id.sos_comma_names))
        // The new item keeps nothing of the old; with several pending the count replaces the event id.
        assertEquals("at 7 · 2 SOS alerts", text(R.id.sos_meta))
    }

    @Test
    fun showsThreeAvatarsAndCountsTheRest() {
        start(sos("e1", "A"))
        listOf("e2", "e3", "e4", "e5").forEach { controller.newIntent(sos(it, it)) }

        val row = activity.findViewById<LinearLayout>(R.id.sos_avatar_row)
        assertEquals(4, row.childCount)
        assertEquals("+2", (row.getChildAt(3) as TextView).text.toString())
    }

    @Test
    fun slidingLeftDismissesEveryPendingSos() {
        start(sos("a", "Alice"))
        controller.newIntent(sos("b", "Bob"))
        listOf("sos_a", "sos_b", "other").forEach(::postNotification)

        slide(-2000f)

        assertEquals(setOf("other"), activeTags())
        assertTrue(SosPendingStore.allItems().isEmpty())
        assertTrue(vibrator().isCancelled)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun slidingRightOpensTheAppOnTheFirstSos() {
        start(
            sos("a", "Alice").putExtra("senderId", "u1").putExtra("lat", "1.5").putExtra("lng", "2.5")
                .putExtra("timestamp", "9").putExtra("avatarUrl", "https://example.com/a.png")
        )
        controller.newIntent(sos("b", "Bob"))
        postNotification("sos_b")

        slide(2000f)

        val open = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals(app.packageName, open.`package`)
        assertEquals(
            Uri.parse("exp+zalvovo://sos?eventId=a&senderId=u1&senderName=Alice&lat=1.5&lng=2.5&timestamp=9&avatarUrl=https%3A%2F%2Fexample.com%2Fa.png"),
            open.data
        )
        assertTrue(activeTags().isEmpty())
        assertTrue(SosPendingStore.allItems().isEmpty())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun theKnobReleasedBetweenTheEndsSnapsBack() {
        start(sos("a", "Alice"))
        val knob = activity.findViewById<View>(R.id.sos_slider_knob)
        val centre = knob.x

        slide(30f)
        idle(500)

        assertEquals(centre, knob.x)
        assertFalse(activity.isFinishing)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun shadeBroadcastsDropTheirEventAndCloseWhenNoneIsLeft() {
        start(sos("a", "Alice"))
        controller.newIntent(sos("b", "Bob"))
        listOf("sos_a", "sos_b").forEach(::postNotification)
        fun shade(action: String, id: String) {
            app.sendBroadcast(Intent(action).setPackage(app.packageName).putExtra("eventId", id))
            idle()
        }

        shade(SosIncomingCallActivity.ACTION_SOS_SHADE_DISMISSED, " ")
        assertEquals("Alice, Bob", text(R.id.sos_comma_names))

        shade(SosIncomingCallActivity.ACTION_SOS_SHADE_DISMISSED, "a")
        assertEquals("Bob", text(R.id.sos_comma_names))
        assertEquals(setOf("sos_b"), activeTags())
        assertFalse(activity.isFinishing)

        shade(SosIncomingCallActivity.ACTION_SOS_OPENED_FROM_SHADE, "b")
        assertTrue(activeTags().isEmpty())
        assertTrue(activity.isFinishing)
    }
}
