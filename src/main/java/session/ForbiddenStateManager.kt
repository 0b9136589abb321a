/*
 * Tracks a time-limited forbidden state and one backup of session events, both persisted through a
 * LocalDataProvider. markForbidden records the current time as the start. isForbidden and
 * getForbiddenDate derive the window from that start and forbiddenDuration, which is 24 hours by
 * default. saveEvents, loadEvents and clearEvents store, read and remove one JSON-encoded Backup.
 */
package session

import io.ellarix.json.Backup
import io.ellarix.json.NewSession
import io.ellarix.json.RawEvent
import java.util.Date
import kotlin.time.Duration.Companion.hours
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.threeten.bp.Instant

class ForbiddenStateManager @JvmOverloads constructor(localDataProvider: PrefsLocalStore, private val forbiddenDuration: Long = DEFAULT_FORBIDDEN_DURATION) {

    private val localDataProvider: LocalDataProvider = localDataProvider

    companion object {
        val DEFAULT_FORBIDDEN_DURATION = 24.hours.inWholeMilliseconds
    }
    private val json = Json
    fun markForbidden() {
        val now = Instant.now()
        // Stores the start of the forbidden state; it lasts forbiddenDuration from there.
        localDataProvider.setStartTime(now.toEpochMilli())
    }

    fun isForbidden(): Boolean {
        val now = Instant.now()
        return isForbidden(now)
    }

    fun isForbidden(from: Instant): Boolean {
        val startTime = localDataProvider.getStartTime()
        return if (startTime != null) {
            val elapsedTime = from.toEpochMilli() - startTime
            // True while less than forbiddenDuration has passed. With the default 86 400 000 ms, a
            // start 1 000 ms ago gives -86 399 000, so it is still forbidden. A start in the
            // future also counts as forbidden.
            elapsedTime - forbiddenDuration < 0
        } else false
    }

    /** The end of the forbidden state: the stored start plus forbiddenDuration. */
    fun getForbiddenDate() : Date?{
        return localDataProvider.getStartTime()?.let { Date(it + forbiddenDuration) }

    }

    fun saveEvents(session: NewSession, lastEvents: List<RawEvent>) {
        val backup = Backup(session, lastEvents)
        val encoded = json.encodeToString<Backup>(backup)
        // Events go through setLastEvents, which PrefsLocalStore writes synchronously with commit.
        localDataProvider.setLastEvents(encoded)
    }

    fun loadEvents(): Backup? {
        return localDataProvider.getLastEvents()?.let {
            // Decoding throws if the stored text is not a valid Backup.
            json.decodeFromString<Backup?>(it)
        }

    }

    fun clearEvents(){
        localDataProvider.clearLastEvents()
    }

}
