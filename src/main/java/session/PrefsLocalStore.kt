/*
 * Stores the forbidden start time and the events backup in the private CloudInjectPrefs
 * preferences file. initialize must run first, since every other method dereferences prefs with
 * !!.
 */
package session

import android.content.Context
import android.content.SharedPreferences

class PrefsLocalStore : LocalDataProvider {
    private var prefs: SharedPreferences? = null

    fun initialize(context: Context){
        prefs = context.getSharedPreferences("CloudInjectPrefs", Context.MODE_PRIVATE)
    }
    override fun setStartTime(startTime: Long) {
        prefs!!.edit()?.putLong("IS_FORBIDDEN", startTime)?.apply()
    }

    override fun setLastEvents(lastEvents: String) {
        prefs!!.edit()?.putString("LAST_EVENTS", lastEvents)?.commit()
    }

    override fun getLastEvents(): String? {
        return prefs!!.getString("LAST_EVENTS", null)
    }

    override fun clearLastEvents() {
        prefs!!.edit()?.remove("LAST_EVENTS")?.apply()
    }
    override fun getStartTime(): Long? {
        val st = prefs!!.getLong("IS_FORBIDDEN", -1)
        // -1 is the missing-key marker, so a stored start of exactly -1 reads back as null.
        return if(st == -1L) null else st
    }
}
