/*
 * Holds the app key and SDK version that the API clients send in request headers.
 */
package appinfo

internal data class AppInfo(
    val appKey: String,
    val sdkVersion: String = "0.8.0-rc1"
)
