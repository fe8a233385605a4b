/*
 * Collects SOS event details from an incoming Intent, taking extras first and then query
 * parameters of the intent's data URI, and keeps one Item per event id in an in-memory map. Every
 * public method is synchronized on the object, so merges, removals, listings and clears never
 * interleave. An intent without any event id still produces a row under a generated id.
 */
package com.zalvovo.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle

/**
 * SOS events received through intents, kept in a singleton map keyed by eventId so that all
 * pending rows can be listed later.
 */
object SosPendingStore {
  /**
   * Values are kept as trimmed strings; senderName is never null because it falls back to
   * "Connection".
   */
  data class Item(
    val eventId: String,
    val senderId: String?,
    val senderName: String,
    val lat: String?,
    val lng: String?,
    val timestamp: String?,
    val avatarUrl: String?
  )

  /**
   * Only read or written inside synchronized methods; mutableMapOf keeps insertion order, so
   * allItems lists events in the order their ids first arrived.
   */
  private val map = mutableMapOf<String, Item>()

  /**
   * Any value type is turned into text by toString and trimmed; for example an Int extra 42
   * becomes "42", while an absent key, null value or whitespace-only value yields null.
   */
  private fun coerceFromBundle(extras: Bundle, key: String): String? {
    if (!extras.containsKey(key)) return null
    val o = extras.get(key) ?: return null
    return when (o) {
      is String -> o.trim()
      is CharSequence -> o.toString().trim()
      is Number -> o.toString().trim()
      else -> o.toString().trim()
    }.takeIf { it.isNotEmpty() }
  }

  /**
   * Typed string extras are tried for every key first, then extras of any type are coerced, then,
   * for an event id only, every extra key is scanned.
   */
  private fun readStringFromIntent(intent: Intent, vararg keys: String): String? {
    for (k in keys) {
      // The first key holding a non-blank String wins, so a blank "eventId" falls through to
      // "event_id".
      intent.getStringExtra(k)?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
    }
    // Without extras there is nothing more to try here; the URI fallback is done by the caller.
    val ex = intent.extras ?: return null
    for (k in keys) {
      coerceFromBundle(ex, k)?.let { return it }
    }
    // Last resort, for an event id only: any extra whose key mentions both "event" and "id"
    // (case-insensitive).
    if ("eventId" !in keys) return null
    for (k in ex.keySet()) {
      if (k.contains("event", ignoreCase = true) && k.contains("id", ignoreCase = true)) {
        coerceFromBundle(ex, k)?.let { return it }
      }
    }
    return null
  }

  private fun readStringFromUri(uri: Uri?, vararg queryKeys: String): String? {
    if (uri == null) return null
    for (k in queryKeys) {
      val v = uri.getQueryParameter(k)?.trim()
      if (!v.isNullOrEmpty()) return v
    }
    return null
  }

  @Synchronized
  fun mergeFromIntent(intent: Intent?) {
    if (intent == null) return
    val data: Uri? = intent.data
    var eventId = readStringFromIntent(intent, "eventId", "event_id", "sosEventId", "sos_event_id").orEmpty()
    if (eventId.isEmpty()) {
      eventId = readStringFromUri(data, "eventId", "event_id", "sosEventId", "sos_event_id").orEmpty()
    }
    if (eventId.isEmpty()) {
      // The generated form is "sos-pending-<current millis>-<random 0..99999>".
      eventId = "sos-pending-${System.currentTimeMillis()}-${(0..99999).random()}"
    }

    var lat = readStringFromIntent(intent, "lat", "latitude")
      ?: readStringFromUri(data, "lat", "latitude")
    lat = lat?.takeIf { it.isNotBlank() }
    var lng = readStringFromIntent(intent, "lng", "longitude", "lon")
      ?: readStringFromUri(data, "lng", "longitude", "lon")
    lng = lng?.takeIf { it.isNotBlank() }
    val senderName = readStringFromIntent(intent, "senderName", "sender_name", "name")
      ?: readStringFromUri(data, "senderName", "sender_name", "name")
      ?: "Connection"
    val senderId = readStringFromIntent(intent, "senderId", "sender_id")
      ?: readStringFromUri(data, "senderId", "sender_id")
    val avatarUrl = readStringFromIntent(intent, "avatarUrl", "avatar_url", "avatar")
      ?: readStringFromUri(data, "avatarUrl", "avatar_url", "avatar")
    // Without a timestamp the current epoch milliseconds are stored as a decimal string.
    val ts = readStringFromIntent(intent, "timestamp", "time", "ts")
      ?: readStringFromUri(data, "timestamp", "time", "ts")
      ?: System.currentTimeMillis().toString()
    // A repeated eventId replaces the whole earlier Item, and fields are not combined with the old
    // values.
    map[eventId] = Item(
      eventId = eventId,
      senderId = senderId,
      senderName = senderName,
      lat = lat,
      lng = lng,
      timestamp = ts,
      avatarUrl = avatarUrl?.trim()?.takeIf { it.isNotEmpty() }
    )
  }

  @Synchronized
  fun removeEventId(eventId: String?) {
    // The id is trimmed before lookup, so " abc " removes "abc"; a null or blank id does nothing.
    val id = eventId?.trim().orEmpty()
    if (id.isEmpty()) return
    map.remove(id)
  }

  @Synchronized
  fun allItems(): List<Item> = map.values.toList()

  @Synchronized
  fun clear() {
    map.clear()
  }
}
