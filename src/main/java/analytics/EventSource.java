/*
 * Declares four event source categories: KOIN, ANDROID, ERROR and SDK.
 */
package analytics;

public enum EventSource {
    KOIN,
    ANDROID,
    ERROR,
    SDK
}
