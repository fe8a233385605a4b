/*
 * Lets JavaScript run the phone as a BLE peripheral: it advertises a caller-given service UUID
 * with a short manufacturer-data payload and hosts a GATT server holding one mesh service with a
 * write characteristic and a notify characteristic. OnCreate fetches the adapter and advertiser.
 * startAdvertising then opens the GATT server if needed and re-registers the mesh service,
 * blocking until onServiceAdded confirms it, before handing the request to a BleAdvertiseCallback
 * that settles the promise. The GATT callback keeps connectedDevices and subscribedDevices
 * current, caps subscribers by evicting the oldest, and turns connections, writes and subscription
 * changes into events. notifySubscribers sends data back to every subscribed central.
 */
package com.zalvovo.app.bleadvertising

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.content.Context
import android.os.ParcelUuid
import android.util.Base64
import android.util.Log
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.util.UUID
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class BLEAdvertisingModule : Module() {
    /**
     * Public so BleAdvertiseCallback logs under the same tag.
     */
    val TAG = "BLEAdvertising"
    
    // BLE Components
    private var bluetoothAdapter: BluetoothAdapter? = null
    /**
     * Fetched only in initializeBluetooth; while it is null, startAdvertising rejects with
     * ADVERTISING_NOT_SUPPORTED.
     */
    private var bluetoothLeAdvertiser: BluetoothLeAdvertiser? = null
    /**
     * Non-null from the moment a start request is submitted until stopAdvertisingInternal runs, so
     * it marks a pending start as well as a running advertisement.
     */
    private var advertiseCallback: AdvertiseCallback? = null
    /**
     * Opened by initializeBluetooth or openGattServerIfNeeded, and closed only in OnDestroy.
     */
    private var gattServer: BluetoothGattServer? = null
    
    // State tracking
    var isAdvertising = false
    // GATT callbacks change both sets on binder threads while the module's functions read them, so
    // they are copy-on-write: each iteration walks a snapshot.
    private val connectedDevices = CopyOnWriteArraySet<BluetoothDevice>()
    /**
     * CopyOnWriteArraySet keeps insertion order, and adding a device already present does not move
     * it, so firstOrNull() is always the earliest subscriber still present; eviction relies on
     * this.
     */
    private val subscribedDevices = CopyOnWriteArraySet<BluetoothDevice>()
    /**
     * Once this many centrals are subscribed, a new subscriber pushes out the oldest one.
     */
    private val maxPeripheralSubscribers = 6
    /**
     * A fresh latch is set for each registration attempt, and onServiceAdded counts it down.
     */
    private var meshServiceAddLatch: CountDownLatch? = null
    /**
     * onServiceAdded writes this before counting the latch down, so the value is visible to the
     * thread that returns from await.
     */
    private var meshServiceAddOk = false
    
    // GATT Service and Characteristic UUIDs
    private val MESH_SERVICE_UUID = UUID.fromString("6BA1B218-15A8-461B-9FA2-5DC1C2E3E4F5")
    private val MESH_WRITE_CHAR_UUID = UUID.fromString("6BA1B219-15A8-461B-9FA2-5DC1C2E3E4F5")
    private val MESH_NOTIFY_CHAR_UUID = UUID.fromString("6BA1B21A-15A8-461B-9FA2-5DC1C2E3E4F5")
    /**
     * Client Characteristic Configuration descriptor; centrals write it to switch notifications on
     * or off, which onDescriptorWriteRequest handles.
     */
    private val CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    
    override fun definition() = ModuleDefinition {
        Name("BLEAdvertising")
        
        // Events that can be emitted to JavaScript
        Events(
            "onAdvertisingStarted",
            "onAdvertisingError", 
            "onAdvertisingStopped",
            "onConnectionReceived",
            "onIncomingWrite",
            "onSubscriptionChanged",
            "onCentralConnectionStateChange"
        )
        
        // Native view: its url prop loads the page, onLoad reports each finished page
        View(BLEAdvertisingView::class) {
            Events("onLoad")
            Prop("url") { view: BLEAdvertisingView, url: String ->
                view.webView.loadUrl(url)
            }
        }
        
        // Get Bluetooth adapter on module initialization
        OnCreate {
            initializeBluetooth()
        }
        
        // Release the advertisement and the GATT server with the module
        OnDestroy {
            // Advertising is stopped before the server is closed, so centrals are not drawn to a
            // server that is going away.
            stopAdvertisingInternal()
            gattServer?.close()
            gattServer = null
        }
        
        // Report BLE advertising support
        AsyncFunction("isAdvertisingSupported") { promise: Promise ->
            try {
                // With no adapter, all three flags come back false; the function resolves with
                // them rather than rejecting.
                val supported = bluetoothAdapter?.isMultipleAdvertisementSupported ?: false
                val bluetoothAvailable = bluetoothAdapter != null
                val bluetoothEnabled = bluetoothAdapter?.isEnabled ?: false
                
                promise.resolve(
                    mapOf(
                        "supported" to supported,
                        "bluetoothAvailable" to bluetoothAvailable,
                        "bluetoothEnabled" to bluetoothEnabled
                    )
                )
            } catch (e: Exception) {
                Log.e(TAG, "Error checking advertising support: ${e.message}")
                promise.reject("CHECK_SUPPORT_ERROR", "Failed to check advertising support: ${e.message}", e)
            }
        }
        
        // The checks run in order: adapter, enabled, advertiser, UUID, GATT server, then mesh
        // service. On success the promise is not settled here; BleAdvertiseCallback resolves or
        // rejects it once the platform reports the start result.
        AsyncFunction("startAdvertising") { serviceUUID: String, deviceName: String, promise: Promise ->
            try {
                Log.d(TAG, "🔊 Starting BLE advertising...")
                Log.d(TAG, "📡 Service UUID: $serviceUUID")
                Log.d(TAG, "📱 Device Name: $deviceName")
                
                if (bluetoothAdapter == null) {
                    promise.reject("BLUETOOTH_NOT_AVAILABLE", "Bluetooth adapter not available", null)
                    return@AsyncFunction
                }
                
                if (!bluetoothAdapter!!.isEnabled) {
                    promise.reject("BLUETOOTH_DISABLED", "Bluetooth is disabled", null)
                    return@AsyncFunction
                }
                
                if (bluetoothLeAdvertiser == null) {
                    promise.reject("ADVERTISING_NOT_SUPPORTED", "BLE advertising not supported on this device", null)
                    return@AsyncFunction
                }
                
                // Stop before advertiseCallback is replaced below; otherwise the running or pending
                // advertisement could no longer be stopped through the stored callback.
                if (advertiseCallback != null) {
                    Log.w(TAG, "⚠️ Already advertising, stopping previous advertising first")
                    stopAdvertisingInternal()
                }
                
                // The advertisement is connectable, so centrals that find it can open the GATT
                // server set up below.
                val advertiseSettings = AdvertiseSettings.Builder()
                    .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED)
                    .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
                    .setConnectable(true)
                    .build()
                
                // Device name and TX power are left out to keep the legacy 31-byte packet free for
                // the UUID and manufacturer data.
                val advertiseData = AdvertiseData.Builder()
                    .setIncludeDeviceName(false)
                    .setIncludeTxPowerLevel(false)
                    .apply {
                        // apply is inline, so the return@AsyncFunction in the catch leaves the
                        // whole function before the GATT server is touched.
                        try {
                            addServiceUuid(ParcelUuid(UUID.fromString(serviceUUID)))
                            Log.d(TAG, "✅ Added service UUID to advertisement (18 bytes)")
                            // An empty deviceName adds no manufacturer data at all, not even the
                            // leading marker byte.
                            if (deviceName.isNotEmpty()) {
                                // Manufacturer-specific data payload: [0x01][HashBytes...]
                                val manufacturerPayload = if (deviceName.startsWith("nidh:")) {
                                    val sep = deviceName.indexOf("|")
                                    val hexStart = "nidh:".length
                                    // A missing "|" gives -1, and "nidh:|" gives 5; both fail this
                                    // check.
                                    if (sep > hexStart) {
                                        val candidate = deviceName.substring(hexStart, sep)
                                        if (candidate.length == 16 && candidate.all { it.lowercaseChar() in "0123456789abcdef" }) {
                                            candidate
                                        } else null
                                    } else null
                                } else null

                                val bytes = mutableListOf<Byte>()
                                // The payload always starts with 0x01, whether or not a hash
                                // follows.
                                bytes.add(0x01.toByte())
                                if (manufacturerPayload != null) {
                                    // Use only the last 8 hex chars of the hash.
                                    val short = if (manufacturerPayload.length >= 8) manufacturerPayload.takeLast(8) else manufacturerPayload
                                    // Each pair of hex digits becomes one byte. For example,
                                    // "89abcdef" becomes 0x89, 0xAB, 0xCD, 0xEF. "89" parses to
                                    // 137, and toByte wraps it to -119 with the same bits, so the
                                    // array is [0x01, 0x89, 0xAB, 0xCD, 0xEF].
                                    for (i in short.indices step 2) {
                                        val piece = short.substring(i, i + 2)
                                        bytes.add(piece.toInt(16).toByte())
                                    }
                                }
                                val byteArray = bytes.toByteArray()
                                addManufacturerData(
                                    0xFFFF,
                                    byteArray
                                )
                                // This is only an estimate, used for logging. A hash gives 5 + 23
                                // = 28; no hash gives 1 + 23 = 24. An oversized packet is still
                                // submitted, and a real overflow comes back as
                                // ADVERTISE_FAILED_DATA_TOO_LARGE through the callback.
                                val estimatedPacketSize = byteArray.size + 23
                                Log.d(TAG, "✅ Manufacturer data added. HashBytes=${byteArray.size - 1} total=$estimatedPacketSize")
                                if (estimatedPacketSize > 31) {
                                    Log.w(TAG, "⚠️ Advertising packet might be too large: $estimatedPacketSize bytes")
                                }
                            }
                        } catch (e: IllegalArgumentException) {
                            Log.e(TAG, "❌ Invalid UUID format: $serviceUUID")
                            promise.reject("INVALID_UUID", "Invalid UUID format: $serviceUUID", e)
                            return@AsyncFunction
                        }
                    }
                    .build()
                
                // The server must be open before a connectable advertisement goes out, otherwise
                // connecting centrals find no service.
                if (!openGattServerIfNeeded()) {
                    promise.reject(
                        "GATT_SERVER",
                        "Could not open Bluetooth GATT server",
                        null
                    )
                    return@AsyncFunction
                }

                // This blocks the calling thread: in the worst case, 6 + 9 + 12 + 16 = 43 s of
                // waits plus 3 × 0.4 s of pauses, about 44.2 s, before it rejects.
                if (!setupGattServicesWithRetries()) {
                    promise.reject(
                        "MESH_GATT_NOT_READY",
                        "Mesh GATT service did not register in time (Bluetooth may still be starting)",
                        null
                    )
                    return@AsyncFunction
                }
                
                // Create advertise callback
                advertiseCallback = BleAdvertiseCallback(
                    owner = this@BLEAdvertisingModule,
                    serviceUUID = serviceUUID,
                    deviceName = deviceName,
                    promise = promise
                )
                
                // Start advertising
                bluetoothLeAdvertiser?.startAdvertising(advertiseSettings, advertiseData, advertiseCallback)
                
                // The promise is still pending here; onStartSuccess or onStartFailure settles it.
                Log.d(TAG, "🚀 BLE advertising request submitted")
                
            } catch (e: Exception) {
                Log.e(TAG, "❌ Exception starting BLE advertising: ${e.message}")
                promise.reject("UNEXPECTED_ERROR", "Failed to start advertising: ${e.message}", e)
            }
        }
        
        AsyncFunction("getAdapterAddress") { promise: Promise ->
            try {
                val address = bluetoothAdapter?.address
                // "02:00:00:00:00:00" is the fixed value Android returns when the real address is
                // hidden from apps. Like null or empty, it resolves as {address: null}, and so
                // does any exception.
                if (address == null || address.isEmpty() || address == "02:00:00:00:00:00") {
                    promise.resolve(mapOf("address" to null))
                } else {
                    promise.resolve(mapOf("address" to address))
                }
            } catch (e: Exception) {
                promise.resolve(mapOf("address" to null))
            }
        }

        // stopAdvertisingInternal does nothing when there is no callback, so this still emits
        // onAdvertisingStopped and resolves success when nothing was advertising.
        AsyncFunction("stopAdvertising") { promise: Promise ->
            try {
                Log.d(TAG, "🛑 Stopping BLE advertising...")
                stopAdvertisingInternal()
                
                sendEvent("onAdvertisingStopped", mapOf(
                    "timestamp" to System.currentTimeMillis()
                ))
                
                promise.resolve(mapOf("success" to true))
                
            } catch (e: Exception) {
                Log.e(TAG, "❌ Exception stopping BLE advertising: ${e.message}")
                promise.reject("STOP_ERROR", "Failed to stop advertising: ${e.message}", e)
            }
        }
        
        AsyncFunction("getSubscribedCentrals") { promise: Promise ->
            try {
                // Addresses come from a snapshot, in subscription order.
                promise.resolve(subscribedDevices.map { it.address })
            } catch (e: Exception) {
                promise.resolve(emptyList<String>())
            }
        }

        // Every failure resolves {success: false} instead of rejecting, including a blank address,
        // an unknown device, or an exception.
        AsyncFunction("disconnectCentral") { address: String, promise: Promise ->
            try {
                val normalized = address.trim()
                if (normalized.isEmpty()) {
                    promise.resolve(mapOf("success" to false))
                    return@AsyncFunction
                }

                // The address is trimmed and compared case-insensitively, so "aa:bb:cc:dd:ee:ff "
                // matches a device reported as "AA:BB:CC:DD:EE:FF".
                val deviceInConnected = connectedDevices.firstOrNull { it.address.equals(normalized, ignoreCase = true) }
                val deviceInSubscribed = subscribedDevices.firstOrNull { it.address.equals(normalized, ignoreCase = true) }
                val device = deviceInConnected ?: deviceInSubscribed

                if (device == null) {
                    promise.resolve(mapOf("success" to false))
                    return@AsyncFunction
                }

                // The sets are cleared before cancelConnection, so getSubscribedCentrals stops
                // listing the device at once. A later disconnect callback only finds nothing to
                // remove, but it still emits the disconnected event.
                subscribedDevices.remove(device)
                connectedDevices.remove(device)

                gattServer?.cancelConnection(device)

                promise.resolve(mapOf("success" to true))
            } catch (_: Exception) {
                promise.resolve(mapOf("success" to false))
            }
        }

        // This resolves false when the mesh service or notify characteristic is not registered, or
        // when the Base64 is malformed.
        AsyncFunction("notifySubscribers") { valueBase64: String, promise: Promise ->
            try {
                val service = gattServer?.getService(MESH_SERVICE_UUID)
                val notifyChar = service?.getCharacteristic(MESH_NOTIFY_CHAR_UUID)
                if (notifyChar == null) {
                    promise.resolve(mapOf("success" to false))
                    return@AsyncFunction
                }

                val data = Base64.decode(valueBase64, Base64.NO_WRAP)
                // One value is stored on the shared characteristic, then sent to every subscriber.
                // Passing false to notifyCharacteristicChanged sends a notification, not an
                // indication.
                notifyChar.value = data

                // A failure for one central is swallowed so the others still receive the data. The
                // result is success even with no subscribers, or when every send failed.
                subscribedDevices.forEach { central ->
                    try {
                        gattServer?.notifyCharacteristicChanged(central, notifyChar, false)
                    } catch (_: Exception) {
                        // no-op per central
                    }
                }
                promise.resolve(mapOf("success" to true))
            } catch (_: Exception) {
                promise.resolve(mapOf("success" to false))
            }
        }

    }
    
    /**
     * Called once from OnCreate. If the adapter is missing here, bluetoothLeAdvertiser stays null
     * for the module's life.
     */
    private fun initializeBluetooth() {
        try {
            val bluetoothManager = appContext.reactContext?.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            if (bluetoothManager == null) {
                Log.e(TAG, "❌ BluetoothManager is null")
                return
            }
            bluetoothAdapter = bluetoothManager.adapter
            
            if (bluetoothAdapter != null) {
                bluetoothLeAdvertiser = bluetoothAdapter?.bluetoothLeAdvertiser
                Log.d(TAG, "✅ Bluetooth initialized successfully")
                
                // Create GATT server for receiving connections and writes.
                if (gattServer == null) {
                    // The service is only queued here without waiting; startAdvertising later
                    // clears and registers it again, this time with confirmation.
                    gattServer = bluetoothManager.openGattServer(
                        appContext.reactContext,
                        gattServerCallback
                    )
                    setupGattServices()
                }
            } else {
                Log.e(TAG, "❌ BluetoothAdapter is null")
            }
        } catch (e: Exception) {
            Log.e(TAG, "❌ Error initializing Bluetooth: ${e.message}")
        }
    }

    /**
     * Returns true when a server is already open, and false without a React context,
     * BluetoothManager or server.
     */
    private fun openGattServerIfNeeded(): Boolean {
        return try {
            val context = appContext.reactContext ?: return false
            val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            if (manager == null) {
                Log.e(TAG, "❌ BluetoothManager not available - cannot start GATT server")
                return false
            }
            if (gattServer == null) {
                gattServer = manager.openGattServer(context, gattServerCallback)
                Log.d(TAG, "✅ GATT server opened")
            }
            gattServer != null
        } catch (e: Exception) {
            Log.e(TAG, "❌ Error opening GATT server: ${e.message}")
            false
        }
    }

    /**
     * Each call builds new service objects, so every registration attempt adds a fresh instance.
     */
    private fun buildMeshGattService(): BluetoothGattService {
        val service = BluetoothGattService(
            MESH_SERVICE_UUID,
            BluetoothGattService.SERVICE_TYPE_PRIMARY
        )

        // The write characteristic accepts both write-with-response and write-without-response;
        // onCharacteristicWriteRequest handles the data.
        val writeChar = BluetoothGattCharacteristic(
            MESH_WRITE_CHAR_UUID,
            BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE or BluetoothGattCharacteristic.PROPERTY_WRITE,
            BluetoothGattCharacteristic.PERMISSION_WRITE
        )

        val notifyChar = BluetoothGattCharacteristic(
            MESH_NOTIFY_CHAR_UUID,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_READ
        )
        // Without this descriptor, centrals could not subscribe to the notify characteristic.
        val cccd = BluetoothGattDescriptor(
            CCCD_UUID,
            BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE
        )
        notifyChar.addDescriptor(cccd)

        service.addCharacteristic(writeChar)
        service.addCharacteristic(notifyChar)
        return service
    }

    /** Retries mesh service registration with growing timeouts. */
    private fun setupGattServicesWithRetries(): Boolean {
        // Four attempts, each waiting longer than the one before; the first confirmed registration
        // returns true.
        val timeoutsMs = longArrayOf(6_000L, 9_000L, 12_000L, 16_000L)
        for (i in timeoutsMs.indices) {
            if (i > 0) {
                try {
                    // The 400 ms pause between attempts gives the stack time to settle. An
                    // interrupt restores the interrupt flag and abandons the retries.
                    Thread.sleep(400L)
                } catch (_: InterruptedException) {
                    Thread.currentThread().interrupt()
                    return false
                }
                Log.w(TAG, "⚠️ Retrying mesh GATT registration (attempt ${i + 1}/${timeoutsMs.size})…")
            }
            if (setupGattServicesAndWaitForAdded(timeoutsMs[i])) return true
        }
        return false
    }

    /**
     * Registers the mesh service and waits for [onServiceAdded] to report the result.
     */
    private fun setupGattServicesAndWaitForAdded(timeoutMs: Long): Boolean {
        val server = gattServer ?: return false
        val latch = CountDownLatch(1)
        // The latch and flag are published before addService, so an onServiceAdded that fires
        // immediately still finds them; the flag is reset so an earlier attempt's success cannot
        // count.
        meshServiceAddLatch = latch
        meshServiceAddOk = false
        return try {
            // Clearing first stops repeated attempts from stacking several copies of the mesh
            // service.
            server.clearServices()
            val service = buildMeshGattService()
            if (!server.addService(service)) {
                Log.e(TAG, "❌ addService(mesh) returned false")
                meshServiceAddLatch = null
                latch.countDown()
                return false
            }
            // Returns false when the timeout passes without onServiceAdded; a callback that did
            // arrive but reported failure leaves meshServiceAddOk false.
            val ok = latch.await(timeoutMs, TimeUnit.MILLISECONDS)
            meshServiceAddLatch = null
            if (ok && meshServiceAddOk) {
                Log.d(TAG, "✅ Mesh GATT service registered (onServiceAdded)")
                true
            } else {
                Log.e(
                    TAG,
                    "❌ Mesh GATT service not ready after ${timeoutMs}ms (timeout=$ok addOk=$meshServiceAddOk)"
                )
                false
            }
        } catch (e: Exception) {
            Log.e(TAG, "❌ setupGattServicesAndWaitForAdded: ${e.message}")
            meshServiceAddLatch = null
            try {
                latch.countDown()
            } catch (_: Exception) {
            }
            false
        }
    }

    /**
     * Used only from initializeBluetooth.
     */
    private fun setupGattServices() {
        // Queues the mesh service without waiting for onServiceAdded.
        try {
            val server = gattServer ?: return
            server.clearServices()
            server.addService(buildMeshGattService())
            Log.d(TAG, "✅ Mesh GATT service queued on GATT server")
        } catch (e: Exception) {
            Log.e(TAG, "❌ Error setting up GATT services: ${e.message}")
        }
    }

    private val gattServerCallback = object : BluetoothGattServerCallback() {
        override fun onServiceAdded(status: Int, service: BluetoothGattService?) {
            // Services other than the mesh service are ignored and never release the latch.
            if (service?.uuid != MESH_SERVICE_UUID) return
            meshServiceAddOk = status == BluetoothGatt.GATT_SUCCESS
            Log.d(TAG, "onServiceAdded mesh status=$status ok=$meshServiceAddOk")
            meshServiceAddLatch?.countDown()
        }

        // Only newState decides the outcome; status is not checked. States other than connected
        // and disconnected are ignored.
        override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    connectedDevices.add(device)
                    Log.d(TAG, "🔗 Central connected: ${device.address}")
                    // A connection emits both onConnectionReceived and the state change.
                    // onConnectionReceived is emitted again when the central subscribes.
                    sendEvent(
                        "onConnectionReceived",
                        mapOf(
                            "centralId" to device.address,
                            "characteristicUUID" to MESH_NOTIFY_CHAR_UUID.toString(),
                            "timestamp" to System.currentTimeMillis()
                        )
                    )
                    sendEvent(
                        "onCentralConnectionStateChange",
                        mapOf(
                            "centralId" to device.address,
                            "state" to "connected",
                            "timestamp" to System.currentTimeMillis()
                        )
                    )
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    // Disconnecting drops the device from both sets, which ends any subscription
                    // without an onSubscriptionChanged event.
                    connectedDevices.remove(device)
                    subscribedDevices.remove(device)
                    Log.d(TAG, "🔌 Central disconnected: ${device.address}")
                    sendEvent(
                        "onCentralConnectionStateChange",
                        mapOf(
                            "centralId" to device.address,
                            "state" to "disconnected",
                            "timestamp" to System.currentTimeMillis()
                        )
                    )
                }
            }
        }

        override fun onCharacteristicWriteRequest(
            device: BluetoothDevice,
            requestId: Int,
            characteristic: BluetoothGattCharacteristic,
            preparedWrite: Boolean,
            responseNeeded: Boolean,
            offset: Int,
            value: ByteArray
        ) {
            // Writes to other characteristics get neither a response nor an event.
            if (characteristic.uuid != MESH_WRITE_CHAR_UUID) return
            Log.d(TAG, "💬 Write received (${value.size} bytes) from ${device.address}")
            // The response is sent before the event, so the central is answered whatever
            // JavaScript does with the data.
            gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, null)
            sendEvent(
                "onIncomingWrite",
                mapOf(
                    "centralId" to device.address,
                    "valueBase64" to Base64.encodeToString(value, Base64.NO_WRAP),
                    "utf8" to (runCatching { String(value, Charsets.UTF_8) }.getOrNull() ?: ""),
                    "timestamp" to System.currentTimeMillis()
                )
            )
        }

        override fun onDescriptorWriteRequest(
            device: BluetoothDevice,
            requestId: Int,
            descriptor: BluetoothGattDescriptor,
            preparedWrite: Boolean,
            responseNeeded: Boolean,
            offset: Int,
            value: ByteArray
        ) {
            // Writes to other descriptors are ignored, with no response.
            if (descriptor.uuid != CCCD_UUID) return
            gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, null)
            // Only the exact notification-enable bytes count as subscribing. Any other value, the
            // indication-enable value included, is treated as unsubscribing.
            val enabled = value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
            Log.d(TAG, "🔔 Notifications ${if (enabled) "enabled" else "disabled"} for ${device.address}")
            val action: String
            if (enabled) {
                // Eviction runs only for a device not yet subscribed. For example, with 6
                // subscribers and a 7th arriving, the oldest is removed, so the size drops to 5
                // and the loop exits. A central that re-enables notifications evicts no one.
                while (subscribedDevices.size >= maxPeripheralSubscribers && !subscribedDevices.contains(
                        device
                    )
                ) {
                    // null appears only if the set was emptied concurrently; break keeps the loop
                    // from spinning.
                    val oldest = subscribedDevices.firstOrNull()
                    if (oldest != null) {
                        subscribedDevices.remove(oldest)
                        connectedDevices.remove(oldest)
                        sendEvent(
                            "onSubscriptionChanged",
                            mapOf(
                                "centralId" to oldest.address,
                                "action" to "unsubscribed",
                                "timestamp" to System.currentTimeMillis()
                            )
                        )
                        // The evicted central is dropped from the sets and reported before its
                        // link is cancelled; a cancel failure is ignored.
                        try {
                            gattServer?.cancelConnection(oldest)
                        } catch (_: Exception) {
                        }
                        Log.w(
                            TAG,
                            "⚠️ [BLE] Evicted oldest subscriber (cap $maxPeripheralSubscribers): ${oldest.address}"
                        )
                    } else {
                        break
                    }
                }
                subscribedDevices.add(device)
                action = "subscribed"
                Log.d(TAG, "✅ [BLE] Device subscribed: ${device.address}")
            } else {
                subscribedDevices.remove(device)
                action = "unsubscribed"
            }
            // An unsubscribe event is sent even for a device that was never subscribed.
            sendEvent(
                "onSubscriptionChanged",
                mapOf(
                    "centralId" to device.address,
                    "action" to action,
                    "timestamp" to System.currentTimeMillis()
                )
            )
            if (enabled) {
                sendEvent(
                    "onConnectionReceived",
                    mapOf(
                        "centralId" to device.address,
                        "characteristicUUID" to MESH_NOTIFY_CHAR_UUID.toString(),
                        "timestamp" to System.currentTimeMillis()
                    )
                )
            }
        }
    }
    
    /**
     * Without a stored callback this does nothing, and isAdvertising keeps its value.
     */
    private fun stopAdvertisingInternal() {
        // Also stops a start still pending, so its advertisement cannot outlive its callback.
        if (bluetoothLeAdvertiser != null && advertiseCallback != null) {
            bluetoothLeAdvertiser?.stopAdvertising(advertiseCallback)
            advertiseCallback = null
            isAdvertising = false
            Log.d(TAG, "✅ BLE advertising stopped successfully")
        }
    }
    
    /**
     * BleAdvertiseCallback uses this to build the failure event and rejection message; unlisted
     * codes map to a generic message.
     */
    fun getAdvertiseErrorMessage(errorCode: Int): String {
        return when (errorCode) {
            AdvertiseCallback.ADVERTISE_FAILED_DATA_TOO_LARGE -> "Advertise data too large"
            AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS -> "Too many advertisers running"
            AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED -> "Advertising already started"
            AdvertiseCallback.ADVERTISE_FAILED_INTERNAL_ERROR -> "Internal advertising error"
            AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED -> "Advertising feature not supported"
            else -> "Unknown advertising error"
        }
    }
}
