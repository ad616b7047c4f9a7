package app.sytadex.agent

import android.widget.Button
import android.view.View
import android.view.ViewGroup
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's start (README): the agent API stub on this machine, then the manifest's launcher
 * activity launched from the package's launch intent, as Android launches it; prints the screen.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp : AgentTestSupport() {

    @Test
    fun start() {
        val activity = launch()
        println("== ${activity.javaClass.name} (agent API: ${stub.baseUrl})")
        fun walk(view: View) {
            if (view.visibility != View.VISIBLE) return
            when (view) {
                is Button -> println("[${view.text}]" + if (view.isEnabled) "" else " (disabled)")
                is android.widget.EditText -> println("<${view.hint}>")
                is android.widget.TextView -> if (view.text.isNotEmpty()) println(view.text)
                is ViewGroup -> for (i in 0 until view.childCount) walk(view.getChildAt(i))
            }
        }
        walk(activity.window.decorView)
    }
}
