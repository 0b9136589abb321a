/*
 * Declares five logging levels, ordered DEBUG through ERROR, with NONE last.
 */
package analytics;

public enum LogLevel {
    DEBUG,
    INFO,
    WARN,
    ERROR,
    NONE
}
