/*
 * Shows one fragment whose text comes from Koin's global container. The activity adds MainFragment
 * only on its first creation, and the fragment's view is a TextView filled with the String that
 * Koin resolves. Koin must already be started before that view is built, which ExampleApp does in
 * onCreate.
 */
package io.ellarix.example

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import org.koin.core.context.GlobalContext

class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // When restoring, the fragment manager brings back the saved fragment itself, so adding
        // another here would show two.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(R.id.container, MainFragment()).commitNow()
        }
    }
}

class MainFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        (inflater.inflate(R.layout.fragment_main, container, false) as TextView).apply {
            text = GlobalContext.get().get<String>()
        }
}
