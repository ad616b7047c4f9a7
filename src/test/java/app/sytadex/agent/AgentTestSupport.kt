package app.sytadex.agent

import agentapi.AgentApiStub
import agentapi.PhoneHttp
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import app.sytadex.agent.auth.VerifyAccountDeviceActivity
import app.sytadex.agent.net.Http
import app.sytadex.agent.shell.ShellActivity
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts a fresh agent API stub for each test and drives screens as a person would. */
abstract class AgentTestSupport {

    lateinit var stub: AgentApiStub

    @Before
    fun startStub() {
        PhoneHttp.install()
        stub = AgentApiStub(AgentApiStub.loadSeed()).start(0)
        System.setProperty(Http.BASE_URL_PROPERTY, stub.baseUrl)
    }

    @After
    fun stopStub() = stub.stop()

    /** Runs the main looper until [condition] holds, while background requests finish. */
    fun waitUntil(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** The launcher activity, started from the package's launch intent as Android starts it. */
    fun launch(): Activity {
        val context = RuntimeEnvironment.getApplication()
        return start(context.packageManager.getLaunchIntentForPackage(context.packageName)!!)
    }

    /** Starts the activity of [intent]; no screen shows a button without a label. */
    @Suppress("UNCHECKED_CAST")
    fun start(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent)
            .setup().get().also { screen ->
                assertTrue("a blank button shows in $screen",
                    visibleViews(screen).filterIsInstance<Button>().none { it.text.isBlank() })
            }

    /** Starts the activity that [from] asked for last, and checks its class. */
    fun <T : Activity> next(from: Activity, type: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity ?: throw AssertionError("nothing started from $from")
        assertTrue("expected ${type.simpleName}, got ${intent.component}", intent.component!!.className == type.name)
        return type.cast(start(intent))
    }

    /** Every visible view of the screen, in layout order. */
    fun visibleViews(activity: Activity): List<View> {
        val out = mutableListOf<View>()
        fun walk(view: View) {
            if (view.visibility != View.VISIBLE) return
            out += view
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(activity.window.decorView)
        return out
    }

    /** Every visible text of the screen, buttons included. */
    fun texts(activity: Activity): List<String> =
        visibleViews(activity).filterIsInstance<TextView>().filter { it.text.isNotEmpty() }.map { it.text.toString() }

    /** The visible button with this text. */
    fun button(activity: Activity, text: String): Button =
        visibleViews(activity).filterIsInstance<Button>().singleOrNull { it.text.toString() == text }
            ?: throw AssertionError("no single button '$text' in ${texts(activity)}")

    fun click(activity: Activity, text: String) {
        val b = button(activity, text)
        assertTrue("'$text' is disabled", b.isEnabled)
        b.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Taps the row whose label or value is [text]. */
    fun clickRow(activity: Activity, text: String) {
        val rows = activity.findViewById<ViewGroup>(R.id.rows)!!
        val row = (0 until rows.childCount).map { rows.getChildAt(it) }
            .single { it is ViewGroup && (0 until it.childCount).any { i -> (it.getChildAt(i) as TextView).text.toString() == text } }
        row.performClick()
    }

    fun type(field: EditText, text: String) = field.setText(text)

    /** Types into AUTH-01 and taps its primary button; AUTH-02 starts. */
    fun submit(access: Activity, username: String, password: String, action: String = "Sign in"): VerifyAccountDeviceActivity {
        type(access.findViewById(R.id.usernameInput)!!, username)
        type(access.findViewById(R.id.passwordInput)!!, password)
        click(access, action)
        return next(access, VerifyAccountDeviceActivity::class.java)
    }

    /** AUTH-01 -> AUTH-02 -> Continue -> the shell. */
    fun signIn(username: String, password: String, access: Activity = launch(), action: String = "Sign in"): ShellActivity {
        val verify = submit(access, username, password, action)
        waitUntil("verification") { texts(verify).contains("Continue") }
        click(verify, "Continue")
        return next(verify, ShellActivity::class.java)
    }
}
