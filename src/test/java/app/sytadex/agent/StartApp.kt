package app.sytadex.agent

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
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
        for (view in visibleViews(activity)) {
            when (view) {
                is Button -> println("[${view.text}]" + if (view.isEnabled) "" else " (disabled)")
                is EditText -> println("<${view.hint}>")
                is TextView -> if (view.text.isNotEmpty()) println(view.text)
            }
        }
    }
}
