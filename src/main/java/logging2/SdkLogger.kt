package logging2

import android.util.Log
import app.session.EventEngine
import io.ellarix.cloudinject.CloudInjectSDK
import java.util.Collections
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch

class SdkLogger(private val coreScheduler: EventEngine){
    private val messages = Collections.synchronizedList(ArrayList<String>())

    /**
     * Every message is buffered; only the Logcat debug output depends on CloudInjectSDK.enable().
     */
    fun logDebug(msg: String){
        if (CloudInjectSDK.isEnabled()) {
            Log.d("KOTZ-SDK", msg)
        }
        messages.add(msg)
    }

    fun logInfo(msg: String){
        Log.i("KOTZ-SDK", msg)
        messages.add(msg)
    }

    fun logWarning(msg: String){
        Log.w("KOTZ-SDK", msg)
        messages.add(msg)
    }

    fun logError(msg : String, e: Throwable?){
        Log.e("KOTZ-SDK", msg, e)
        messages.add(msg)
    }

    /**
     * Sends the whole buffer collected so far, plus the stack trace or an empty string, from a
     * coroutine on coreScheduler's thread; if launching throws, the scheduler is shut down. The
     * coroutine is NonCancellable, so the shutdown that follows each call does not stop the report.
     */
    fun reportError(msg: String, throwable: Throwable?){
        Log.e("KOTZ-SDK", msg, throwable)
        messages.add(msg)
        try {
            coreScheduler.launch(NonCancellable + CoroutineExceptionHandler { _, e -> Log.e("KOTZ-SDK", "Error report failed", e) }) {
                coreScheduler.httpClient
                    .reportSdkError(synchronized(messages) { messages.toList() }, throwable?.stackTraceToString() ?: "")
            }
        } catch (e: Exception){
            coreScheduler.shutdown()
        }
    }
}
