/*
 * Drives the sign-in flow end to end against the agent API stub that AgentTestSupport starts,
 * using the seed's accounts. Each test types into the screens, taps buttons by their visible text
 * and waits for background requests to land before asserting. Session.clear() between sign-ins
 * stops one account's stored session from affecting the next attempt, except where a test relies
 * on it, as in the phone-binding refusal.
 */
package app.sytadex.agent

import android.view.View
import android.widget.TextView
import app.sytadex.agent.auth.AccessUnavailableActivity
import app.sytadex.agent.auth.PasswordRecoveryActivity
import app.sytadex.agent.net.PendingCredentials
import app.sytadex.agent.net.Session
import app.sytadex.agent.sys.ServiceUnavailableActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AuthJobsTest : AgentTestSupport() {

    private val context get() = RuntimeEnvironment.getApplication()

    @Test
    fun signInVerifiesAccountAndDeviceThenOpensTheShell() {
        // Each account signs in from a fresh launch; afterwards the stored installation id must
        // equal the device code.
        for ((username, password) in listOf("lan.nguyen" to "Lan2024pass", "minh.tran" to "Minh2024pass")) {
            val shell = signIn(username, password)
            assertTrue(texts(shell).contains(username))
            assertEquals(Session.deviceCode(context), Session.installationId(context))
            Session.clear(context)
        }
    }

    @Test
    fun registerShowsTheNameFieldThenVerifiesAndTheAccountSignsInAgain() {
        val access = launch()
        click(access, "Create an account")
        assertEquals(View.VISIBLE, access.findViewById<View>(R.id.employeeNameGroup)!!.visibility)
        assertTrue(texts(access).containsAll(listOf("Create account", "Register this phone for your work account.")))
        type(access.findViewById(R.id.employeeNameInput)!!, "Thu Pham")
        // signIn() reuses this screen, already in register mode with the name typed, and taps
        // Create account instead of Sign in.
        val shell = signIn("thu.pham", "Thu2024pass", access, "Create account")
        assertTrue(texts(shell).contains("thu.pham"))
        Session.clear(context)
        // After clearing the session, the new account signs in from a fresh launch, showing that
        // the stub kept the registration.
        assertTrue(texts(signIn("thu.pham", "Thu2024pass")).contains("thu.pham"))
    }

    @Test
    fun harmlessMistakesShowAMessageAndSendNothing() {
        val access = launch()
        click(access, "Create an account")
        // Each case leaves one field wrong, in the order submit() checks them, so the message
        // expected is the one for that field.
        val cases = listOf(
            listOf("", "thu.pham", "Thu2024pass") to "Enter your employee name.",
            listOf("Thu Pham", "", "Thu2024pass") to "Enter your username.",
            listOf("Thu Pham", "thu.pham", "") to "Enter your password.",
            listOf("Thu Pham", "thu.pham", "short") to "Use at least 8 characters, with letters and digits.",
        )
        for ((fields, message) in cases) {
            type(access.findViewById(R.id.employeeNameInput)!!, fields[0])
            type(access.findViewById(R.id.usernameInput)!!, fields[1])
            type(access.findViewById(R.id.passwordInput)!!, fields[2])
            click(access, "Create account")
            assertEquals(message, access.findViewById<TextView>(R.id.validationMessage)!!.text.toString())
            assertNull(shadowOf(access).nextStartedActivity)
            // A null take() shows that no credentials were left pending for the verification
            // screen.
            assertNull(PendingCredentials.take())
        }
    }

    @Test
    fun forgotPasswordSendsRecoveryForTheTypedUsername() {
        val access = launch()
        type(access.findViewById(R.id.usernameInput)!!, "minh.tran")
        click(access, "Forgot password")
        val recovery = next(access, PasswordRecoveryActivity::class.java)
        assertFalse(button(recovery, "Contact admin").isEnabled)
        click(recovery, "Start recovery")
        // The stub answers with this status, which the recovery screen shows as its detail text.
        waitUntil("recovery result") { texts(recovery).contains("SENT_TO_ADMIN") }
        click(recovery, "Back to login")
        assertTrue(recovery.isFinishing)
    }

    @Test
    fun refusedSignInShowsItsReason() {
        fun refusal(verify: android.app.Activity): List<String> {
            // A refusal is detected by the verification screen starting another activity, since a
            // known 403 reason makes it leave.
            waitUntil("refusal") { shadowOf(verify).peekNextStartedActivity() != null }
            return texts(next(verify, AccessUnavailableActivity::class.java))
        }
        assertTrue(refusal(submit(launch(), "hoa.le", "Hoa2024pass")).contains("Your account is suspended."))

        // The phone stays signed in for one account, so a different account on the same phone is
        // refused with the binding reason.
        signIn("lan.nguyen", "Lan2024pass")
        assertTrue(refusal(submit(launch(), "minh.tran", "Minh2024pass"))
            .contains("This phone is bound to another employee."))

        Session.clear(context)
        // Raising the stub's minimum app version yields the app-version refusal; the next case
        // puts it back so later sign-ins are not refused for it.
        stub.seed.put("min_app_version", "2.0.0")
        assertTrue(refusal(submit(launch(), "lan.nguyen", "Lan2024pass"))
            .contains("This app version is no longer allowed. Update the app."))

        stub.seed.put("min_app_version", "1.0.0")
        val access = launch()
        click(access, "Create an account")
        type(access.findViewById(R.id.employeeNameInput)!!, "Lan Two")
        // Registering a username that already exists gets a 409, which keeps the verification
        // screen open with the conflict message.
        val taken = submit(access, "lan.nguyen", "Lan2024pass", "Create account")
        waitUntil("conflict") { texts(taken).contains("This username or phone is already in use. Contact your admin.") }
    }

    @Test
    fun unreachableServiceOpensServiceUnavailableAndRetryClosesIt() {
        // With the stub stopped, sign-in cannot reach the service and the verification screen
        // opens the service-unavailable screen.
        stub.stop()
        val verify = submit(launch(), "lan.nguyen", "Lan2024pass")
        waitUntil("service unavailable") { shadowOf(verify).peekNextStartedActivity() != null }
        val unavailable = next(verify, ServiceUnavailableActivity::class.java)
        click(unavailable, "Retry")
        assertTrue(unavailable.isFinishing)
    }
}
