package app.session

import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess

/**
 * `SessionStatusHolder` is responsible for managing the session status and refresh rate.
 * It provides methods to update the refresh rate, session status, and to check whether the session is active.
 */
class SessionStatusHolder {

    /** Backing property for the refresh rate. Initialized as null, and only accessible through getter and setter methods. */
    private var refreshRate: Long? = null

    /** Backing property for the session active status. Initialized as null, and only updated through [updateSessionStatus]. */
    private var sessionActive: Boolean? = null

    /**
     * Getter for the refresh rate.
     * @return the current refresh rate, or null if not set.
     */
    fun getRefreshRate(): Long? = refreshRate

    /**
     * Setter for the refresh rate.
     * @param value the new refresh rate value.
     */
    fun setRefreshRate(value: Long) {
        // The value is stored as given; zero and negative rates are not rejected here.
        refreshRate = value
    }

    /**
     * Updates the session status based on the provided [sessionStatus] code.
     * If the status code indicates success, sessionActive is set to true, otherwise false.
     * @param sessionStatus the HTTP status code indicating the session status.
     */
    fun updateSessionStatus(sessionStatus: HttpStatusCode) {
        // Any 2xx code marks the session active and every other code marks it inactive. Until the
        // first call the value stays null, and isSessionActive treats null as active.
        sessionActive = sessionStatus.isSuccess()
    }

    /**
     * Checks if the session is active.
     * @return true if sessionActive is true, false if it is false.
     * If sessionActive is null, it will return true.
     */
    fun isSessionActive(): Boolean = sessionActive != false
}
