/*
 * Runs the work-side jobs against the agent API stub under Robolectric: tabs and back navigation,
 * the version floor, start-work blockers, daily reports, ending work, account changes, lead calls
 * and SMS. Most tests sign in as one of two accounts, press visible labels, take each started
 * activity with next, and poll with waitUntil while network answers arrive. Several tests change
 * the stub's seed, the base URL system property or the stub's running state partway through to
 * force a failure or blocker, so the order of steps inside a test matters. install registers fake
 * phone and messaging apps with the shadow package manager so that implicit intents resolve to
 * them.
 */
package app.sytadex.agent

import android.app.Dialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.view.Gravity
import androidx.appcompat.app.AlertDialog
import androidx.test.platform.app.InstrumentationRegistry
import app.sytadex.agent.auth.EmployeeAccessActivity
import app.sytadex.agent.net.AgentApi
import app.sytadex.agent.net.Http
import app.sytadex.agent.net.Session
import app.sytadex.agent.setup.BasicSetupBlockedActivity
import app.sytadex.agent.shell.ShellActivity
import app.sytadex.agent.shell.TabBackStack
import app.sytadex.agent.sys.UpdateRequiredActivity
import app.sytadex.agent.work.CallDetailsActivity
import app.sytadex.agent.work.ChangePasswordActivity
import app.sytadex.agent.work.CheckingCallActivity
import app.sytadex.agent.work.DailyReportActivity
import app.sytadex.agent.work.EndWorkActivity
import app.sytadex.agent.work.MyLeadsActivity
import app.sytadex.agent.work.PreparingCallActivity
import app.sytadex.agent.work.SendMessageActivity
import app.sytadex.agent.work.SmsAutomationActivity
import app.sytadex.agent.work.StartLeadCallActivity
import app.sytadex.agent.work.SytaDexWorkingActivity
import app.sytadex.agent.work.UserAccountActivity
import app.sytadex.agent.work.WorkEndedActivity
import app.sytadex.agent.work.WorkState
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class WorkJobsTest : AgentTestSupport() {

    private val context get() = RuntimeEnvironment.getApplication()

    private fun lan() = signIn("lan.nguyen", "Lan2024pass")

    /**
     * Presses Start work and waits for the button to read Off work, which is the sign that a work
     * session opened. Tests that need an open session call this first.
     */
    private fun startWork(shell: ShellActivity) {
        click(shell, "Start work")
        waitUntil("work session") { texts(shell).contains("Off work") }
    }

    /** Puts an app on the phone whose activity takes [action] for [scheme] URIs. */
    private fun install(pkg: String, label: String, action: String, scheme: String) {
        val pm = shadowOf(context.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            versionName = "9.1"
            applicationInfo = android.content.pm.ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        })
        // The activity name is built from the package name; it only has to exist so the intent
        // filter below can be attached to it.
        val component = ComponentName(pkg, "$pkg.Main")
        pm.addActivityIfNotPresent(component)
        // An activity needs CATEGORY_DEFAULT to receive implicit intents sent through
        // startActivity. The data scheme limits the filter to the given URIs, such as tel or
        // smsto.
        pm.addIntentFilterForActivity(component, IntentFilter(action).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addDataScheme(scheme)
        })
    }

    @Test
    fun threeTabsShowTheirActionsAndBackLeavesAtATabRoot() {
        val shell = lan()
        assertTrue(texts(shell).containsAll(listOf("User account", "My leads", "SMS automation", "Send daily report", "Start work")))
        assertEquals(Gravity.CENTER, button(shell, "Start work").gravity)
        shell.findViewById<android.view.View>(R.id.tabRecordings)!!.performClick()
        assertTrue(texts(shell).containsAll(listOf("Recordings", "Manual recovery", "Uploads outbox")))
        assertFalse(texts(shell).contains("Start work"))
        shell.findViewById<android.view.View>(R.id.tabPermissions)!!.performClick()
        assertTrue(texts(shell).containsAll(listOf("Permissions", "View details")))
        // A back press at the root of the first tab finishes the shell. The shell's back callback
        // still stays registered and enabled on the dispatcher.
        @Suppress("DEPRECATION") shell.onBackPressed()
        assertTrue(shell.isFinishing)
        assertTrue(shell.onBackPressedDispatcher.hasEnabledCallbacks())
    }

    @Test
    fun tabStacksStepBackWithinATabAndKeepTheirPlace() {
        // Worked trace with two tabs, work first: leads and call are pushed onto work's stack. On
        // recordings, popOne returns false because that tab is at its root. Back on work, call is
        // still on top, and one pop leaves leads. Selecting work while already on it brings depth
        // to 1, and popOne then returns false again.
        val nav = TabBackStack(listOf("work", "recordings"))
        nav.push("leads")
        nav.push("call")
        nav.selectTab("recordings")
        assertFalse(nav.popOne())
        nav.selectTab("work")
        assertEquals("call", nav.current())
        assertTrue(nav.popOne())
        assertEquals("leads", nav.current())
        nav.selectTab("work")
        assertEquals(1, nav.depth())
        assertFalse(nav.popOne())
    }

    @Test
    fun versionFloorOpensUpdateRequiredWhichSwallowsBack() {
        lan()
        // The floor is set to 2.0.0 only after sign-in, so the freshly built ShellActivity meets
        // it. The shell must finish and open UpdateRequiredActivity, and a back press there must
        // not finish that screen.
        stub.seed.put("min_app_version", "2.0.0")
        val controller = Robolectric.buildActivity(ShellActivity::class.java).setup()
        val shell = controller.get()
        waitUntil("update required") { shadowOf(shell).peekNextStartedActivity() != null }
        assertTrue(shell.isFinishing)
        val update = next(shell, UpdateRequiredActivity::class.java)
        @Suppress("DEPRECATION") update.onBackPressed()
        assertFalse(update.isFinishing)
    }

    @Test
    fun startWorkStartsASessionOrOpensTheFirstBlocker() {
        val shell = lan()
        startWork(shell)
        assertNotNull(WorkState.sessionId(context))

        // The stored session id is cleared so the final assertion can prove no new session was
        // saved. With the route list emptied, Start work must open the setup-blocked screen
        // carrying NO_VALID_DEVICE_PROFILE as issue_code.
        WorkState.setSessionId(context, null)
        stub.seed.put("route_candidates", JSONArray())
        val blocked = lan()
        click(blocked, "Start work")
        waitUntil("blocked screen") { shadowOf(blocked).peekNextStartedActivity() != null }
        val intent = shadowOf(blocked).peekNextStartedActivity()
        assertEquals("NO_VALID_DEVICE_PROFILE", intent.getStringExtra("issue_code"))
        next(blocked, BasicSetupBlockedActivity::class.java)
        assertNull(WorkState.sessionId(context))
    }

    @Test
    fun dailyReportShowsItsStatusAndTheDaysTotals() {
        val shell = lan()
        startWork(shell)
        val secret = Session.secret(context)!!
        val installation = Session.installationId(context)!!
        // Creates one call job straight through the API, inside the open work session and for lead
        // L-201. The report should therefore count exactly one managed call for today.
        AgentApi.createCallJob(secret, WorkState.newId(), WorkState.sessionId(context)!!, installation, "L-201",
            JSONObject(), AgentApi.newIdempotencyKey(), "com.android.dialer", null, "SINGLE_APPROVED")
        click(shell, "Send daily report")
        waitUntil("report screen") { shadowOf(shell).peekNextStartedActivity() != null }
        val report = next(shell, DailyReportActivity::class.java)
        waitUntil("report") { texts(report).contains("Submitted with open items") }
        val rows = texts(report)
        // Each total's value is read as the text right after its label in the screen's text list,
        // so each label and its value must stay adjacent.
        assertEquals("1", rows[rows.indexOf("Managed calls") + 1])
        assertEquals("1", rows[rows.indexOf("Uploads queued") + 1])

        // A report id the server does not know must leave the screen offering Retry report.
        val missing = start(Intent(context, DailyReportActivity::class.java).putExtra("report_id", "no-such-report"))
        waitUntil("retry") { texts(missing).contains("Retry report") }
    }

    @Test
    fun endWorkReconcilesEndsTheSessionAndShowsTheEndState() {
        // Each account ends work with its own expected summary line: lan with two items still
        // open, minh with none.
        for ((user, password, expected) in listOf(
            Triple("lan.nguyen", "Lan2024pass", "2 items still need action."),
            Triple("minh.tran", "Minh2024pass", "Everything from today is done."),
        )) {
            val shell = signIn(user, password)
            startWork(shell)
            click(shell, "Off work")
            // An empty base URL while EndWorkActivity starts should make its first reconciliation
            // fail. The real URL is restored before Retry check, so the second attempt reaches the
            // stub and enables End work.
            System.setProperty(Http.BASE_URL_PROPERTY, "")
            val end = next(shell, EndWorkActivity::class.java)
            waitUntil("failed reconciliation") { texts(end).contains("Retry check") }
            System.setProperty(Http.BASE_URL_PROPERTY, stub.baseUrl)
            click(end, "Retry check")
            waitUntil("reconciliation") { button(end, "End work").isEnabled }
            click(end, "End work")
            waitUntil("work ended") { shadowOf(end).peekNextStartedActivity() != null }
            assertTrue(texts(next(end, WorkEndedActivity::class.java)).contains(expected))
            assertNull(WorkState.sessionId(context))
            // Pausing and resuming the shell must bring back Start work now that no session id is
            // stored.
            InstrumentationRegistry.getInstrumentation().run { callActivityOnPause(shell); callActivityOnResume(shell) }
            assertTrue(texts(shell).contains("Start work"))
            // Clears the stored session so the next pass of the loop signs in as the other
            // account.
            Session.clear(context)
        }
    }

    @Test
    fun userAccountShowsProfileSavesChangesPasswordAndSignsOut() {
        val shell = lan()
        click(shell, "User account")
        val account = next(shell, UserAccountActivity::class.java)
        waitUntil("profile") { texts(account).containsAll(listOf("Lan Nguyen", "E-1001", Session.installationId(context)!!)) }
        click(account, "Save changes")

        click(account, "Change password")
        val change = next(account, ChangePasswordActivity::class.java)
        // The three password fields are read from the rows container at children 1, 3 and 5
        // (it*2+1 for it = 0, 1, 2). A change to that container's child order breaks this lookup.
        val fields = (0 until 3).map { (change.findViewById<android.view.ViewGroup>(R.id.rows)!!).getChildAt(it * 2 + 1) as android.widget.EditText }
        // A confirmation that differs from the new password must keep the screen open. Only the
        // matching retry may finish it.
        fields[0].setText("Lan2024pass"); fields[1].setText("Lan2025pass"); fields[2].setText("Lan2025typo")
        click(change, "Update password")
        assertFalse(change.isFinishing)
        fields[2].setText("Lan2025pass")
        click(change, "Update password")
        waitUntil("password changed") { change.isFinishing }

        // With a work session id stored, confirming sign out opens My leads for review instead of
        // signing out.
        WorkState.setSessionId(context, "open-session")
        click(account, "Sign out")
        var dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick()
        waitUntil("review") { shadowOf(account).peekNextStartedActivity() != null }
        next(account, MyLeadsActivity::class.java)

        // Without a session id, the dialog's positive button reads Sign out. Confirming it clears
        // the secret and returns to employee access. Signing in again with the new password then
        // proves the change reached the server.
        WorkState.setSessionId(context, null)
        click(account, "Sign out")
        dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Sign out", dialog.getButton(Dialog.BUTTON_POSITIVE).text.toString())
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick()
        waitUntil("signed out") { account.isFinishing }
        next(account, EmployeeAccessActivity::class.java)
        assertNull(Session.secret(context))
        assertTrue(texts(signIn("lan.nguyen", "Lan2025pass")).contains("lan.nguyen"))
    }

    @Test
    fun leadsAndACallRunThroughTheApprovedPhoneApp() {
        // Two dial apps are installed, but the checks expect only the Phone package to be offered
        // and used, both by its label and by the dial intent's package.
        install("com.android.dialer", "Phone", Intent.ACTION_DIAL, "tel")
        install("com.example.voip", "Voip", Intent.ACTION_DIAL, "tel")
        val shell = lan()
        startWork(shell)
        click(shell, "My leads")
        val leads = next(shell, MyLeadsActivity::class.java)
        waitUntil("leads") { texts(leads).containsAll(listOf("+84••••••567", "+84••••••321")) }
        clickRow(leads, "+84••••••321")
        val start = next(leads, StartLeadCallActivity::class.java)
        waitUntil("preflight") { button(start, "Call now").isEnabled }
        assertTrue(texts(start).contains("Phone"))
        click(start, "Call now")
        val preparing = next(start, PreparingCallActivity::class.java)
        waitUntil("handoff") { preparing.isFinishing }
        // Started activities are taken in the order they were started: first the working screen,
        // then the dial intent for the phone app.
        val workingIntent = shadowOf(preparing).nextStartedActivity
        val dial = shadowOf(preparing).nextStartedActivity
        assertEquals("com.android.dialer", dial.`package`)
        assertEquals(Intent.ACTION_DIAL, dial.action)
        val working = Robolectric.buildActivity(SytaDexWorkingActivity::class.java, workingIntent).setup()
        // Stopping and restarting the working screen stands in for leaving to the phone app and
        // coming back, which should open CheckingCallActivity.
        working.pause().stop().restart().start().resume()
        val checking = next(working.get(), CheckingCallActivity::class.java)
        // ARMED is the state a newly created call job is expected to show.
        waitUntil("call job") { texts(checking).contains("ARMED") }
        click(checking, "View call details")
        val details = next(checking, CallDetailsActivity::class.java)
        waitUntil("details") { texts(details).contains(WorkState.jobId(context)!!) }
        assertTrue(texts(details).containsAll(listOf("L-202", "REQUIRED")))
    }

    @Test
    fun twoApprovedPhoneAppsArePickedByHand() {
        install("com.android.dialer", "Phone", Intent.ACTION_DIAL, "tel")
        install("com.google.android.dialer", "Google Phone", Intent.ACTION_DIAL, "tel")
        val shell = lan()
        startWork(shell)
        val start = start(StartLeadCallActivity.intent(context, "L-202", "+84••••••321"))
        // With two approved phone apps, Call now stays disabled until one is picked. Picking the
        // second list item must show its label and enable calling.
        waitUntil("choice") { texts(start).contains("Choose phone app") }
        assertFalse(button(start, "Call now").isEnabled)
        click(start, "Choose phone app")
        val pick = ShadowAlertDialog.getLatestAlertDialog()
        val picked = shadowOf(pick).items[1].toString()
        shadowOf(pick).clickOnItem(1)
        assertTrue(texts(start).contains(picked))
        assertTrue(button(start, "Call now").isEnabled)
    }

    @Test
    fun smsAutomationShowsThePolicyAndSendMessageRecordsTheHandoff() {
        val shell = lan()
        click(shell, "SMS automation")
        val sms = next(shell, SmsAutomationActivity::class.java)
        waitUntil("policy") { texts(sms).contains("The company's SMS policy.") }
        assertTrue(texts(sms).contains("Use confirm to send"))

        // A messaging app is installed so the SENDTO intent resolves. After the handoff, the
        // screen must wait for the user's confirmation.
        install("com.example.messages", "Messages", Intent.ACTION_SENDTO, "smsto")
        val send = start(Intent(context, SendMessageActivity::class.java))
        click(send, "Open messaging app")
        assertEquals(Intent.ACTION_SENDTO, shadowOf(send).nextStartedActivity.action)
        waitUntil("pending confirmation") { texts(send).contains("Waiting for confirmation") }

        // The second account is expected to find automatic SMS not enabled.
        Session.clear(context)
        val minh = signIn("minh.tran", "Minh2024pass")
        click(minh, "SMS automation")
        val off = next(minh, SmsAutomationActivity::class.java)
        waitUntil("not enabled") { texts(off).contains("Automatic SMS is not enabled for you.") }

        // The stub is stopped as the last step, since every later request in this test would fail
        // too. The policy screen must then offer a retry.
        stub.stop()
        val failed = start(Intent(context, SmsAutomationActivity::class.java))
        waitUntil("retry") { texts(failed).contains("Retry policy check") }
    }
}
