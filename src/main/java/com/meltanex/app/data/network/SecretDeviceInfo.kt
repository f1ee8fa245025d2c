/*
 * Plain value pairing a device id with its key fields and update time; no field is nullable.
 */
package com.meltanex.app.data.network

data class SecretDeviceInfo(
    val deviceId: String,
    val identityKeyPublic: String,
    val preKeyBundleJson: String,
    val updatedAt: Long,
)
