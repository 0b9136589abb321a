/*
 * Returns an event's code, or throws IllegalStateException naming the event when the code is null.
 */
package analytics

fun AnalyticsEvent.requireEncodingName() = checkNotNull(code) { "No encoding for $this" }
