package io.ellarix.json

import kotlinx.serialization.Required
import kotlinx.serialization.Serializable

// deviceOs and sdkVersion are always written, even when they hold their default values
@Serializable
public data class NewSession(
    val id: String,
    @Required val deviceOs: String = "ANDROID",
    val deviceOsVersion: String,
    val deviceName: String,
    val deviceMan: String,
    val versionName: String,
    val versionCode: Long,
    val refreshInterval: Long,
    @Required val sdkVersion: String = "0.8.0-rc1",
)
