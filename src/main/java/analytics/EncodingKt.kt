package analytics

val AnalyticsEvent.encodingName get() = checkNotNull(code) { "No encoding for $this" }
