package com.zalvovo.app

import android.content.Intent
import android.net.Uri
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SosPendingStoreTest {
    @After
    fun tearDown() = SosPendingStore.clear()

    @Test
    fun readsTheAliasesOfAnyTypeAndScansOnlyForTheEventId() {
        SosPendingStore.mergeFromIntent(
            Intent().putExtra("event_id", 42).putExtra("sender_name", " Bob ").putExtra("sender_id", "u7")
                .putExtra("latitude", 41.5).putExtra("lon", "28.9").putExtra("ts", 123L).putExtra("avatar", " ")
        )
        SosPendingStore.mergeFromIntent(Intent().putExtra("pushEventID", "p-1"))

        assertEquals(
            listOf(
                SosPendingStore.Item("42", "u7", "Bob", "41.5", "28.9", "123", null),
                SosPendingStore.Item("p-1", null, "Connection", null, null, SosPendingStore.allItems()[1].timestamp, null),
            ),
            SosPendingStore.allItems()
        )
    }

    @Test
    fun fallsBackToTheDataUriThenToAGeneratedId() {
        SosPendingStore.mergeFromIntent(Intent(Intent.ACTION_VIEW, Uri.parse("exp+zalvovo://sos?sos_event_id=u-1&name=Carol&lat=1&longitude=2&time=5")))
        SosPendingStore.mergeFromIntent(Intent())

        val (fromUri, bare) = SosPendingStore.allItems()
        assertEquals(SosPendingStore.Item("u-1", null, "Carol", "1", "2", "5", null), fromUri)
        assertTrue(bare.eventId.matches(Regex("sos-pending-\\d+-\\d{1,5}")))
        assertTrue(bare.timestamp!!.toLong() > 0)

        SosPendingStore.removeEventId(" u-1 ")
        assertEquals(listOf(bare), SosPendingStore.allItems())
    }
}
