/*
 * Settles one startAdvertising call. The platform calls onStartSuccess or onStartFailure; each
 * sets the module's isAdvertising flag, emits a success or error event using the arguments
 * captured at construction, and then resolves or rejects the held promise.
 */
package com.zalvovo.app.bleadvertising

import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseSettings
import android.util.Log
import expo.modules.kotlin.Promise

class BleAdvertiseCallback(
    private val owner: BLEAdvertisingModule,
    private val serviceUUID: String,
    private val deviceName: String,
    private val promise: Promise
) : AdvertiseCallback() {

    override fun onStartSuccess(settingsInEffect: AdvertiseSettings) {
        owner.isAdvertising = true
        Log.d(owner.TAG, "✅ BLE advertising started successfully")
        
        owner.sendEvent("onAdvertisingStarted", mapOf(
            "serviceUUID" to serviceUUID,
            "deviceName" to deviceName,
            "timestamp" to System.currentTimeMillis()
        ))
        
        promise.resolve(mapOf("success" to true))
    }

    override fun onStartFailure(errorCode: Int) {
        owner.isAdvertising = false
        val errorMessage = owner.getAdvertiseErrorMessage(errorCode)
        Log.e(owner.TAG, "❌ BLE advertising failed with error code: $errorCode")
        
        owner.sendEvent("onAdvertisingError", mapOf(
            "errorCode" to errorCode,
            "errorMessage" to errorMessage,
            "timestamp" to System.currentTimeMillis()
        ))
        
        // For example, error code 1 rejects with "Advertise data too large (Code: 1)".
        promise.reject("ADVERTISING_FAILED", "$errorMessage (Code: $errorCode)", null)
    }
}
