/*
 * Exercises the device screens after sign-in against the stub: the permissions overview and its
 * detail screens, the recorder route test, the step-by-step setup walk, fix attempts and their
 * fallback, profile sync and the accessibility service declaration. Permission prompts are
 * answered by feeding a result intent back to the activity that asked, as the system's request
 * dialog would. Row states are read from screen text by taking the text that follows a label. Most
 * tests start with a full sign-in so the stub holds a session and installation before the device
 * screens call it.
 */
package app.sytadex.agent

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import app.sytadex.agent.adapter.DeviceAdapterService
import app.sytadex.agent.fix.ContinueWorkAtRiskActivity
import app.sytadex.agent.fix.FixSytaDexActivity
import app.sytadex.agent.fix.SwitchRecordingMethodActivity
import app.sytadex.agent.perm.BackgroundReliabilityActivity
import app.sytadex.agent.perm.CallDetectionActivity
import app.sytadex.agent.perm.DeviceDiagnosticsActivity
import app.sytadex.agent.perm.MicrophoneActivity
import app.sytadex.agent.perm.NotificationsActivity
import app.sytadex.agent.perm.PermissionsActivity
import app.sytadex.agent.perm.RecorderSetupActivity
import app.sytadex.agent.perm.RecordingAccessActivity
import app.sytadex.agent.perm.SmsAccessActivity
import app.sytadex.agent.setup.AccessNeededActivity
import app.sytadex.agent.setup.CompleteDeviceSettingsActivity
import app.sytadex.agent.setup.GrantAppAccessActivity
import app.sytadex.agent.setup.RecordingTestCallActivity
import app.sytadex.agent.setup.SetUpSytaDexActivity
import app.sytadex.agent.setup.TestResultActivity
import app.sytadex.agent.sys.ProfileUpdateRequiredActivity
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeviceJobsTest : AgentTestSupport() {

    private val context get() = RuntimeEnvironment.getApplication()

    /**
     * Signs in, switches the shell to its permissions tab and opens the overview from its details
     * button.
     */
    private fun permissions(): PermissionsActivity {
        val shell = signIn("lan.nguyen", "Lan2024pass")
        shell.findViewById<android.view.View>(R.id.tabPermissions)!!.performClick()
        click(shell, "View details")
        return next(shell, PermissionsActivity::class.java)
    }

    /** Answers the permission prompt that [activity] opened last, as the system does. */
    private fun answer(activity: Activity, result: Int) {
        // The permission request is an activity started for result; its intent carries the
        // requested names, which the reply echoes back with one result code per name.
        val prompt = shadowOf(activity).nextStartedActivityForResult.intent
        val names = prompt.getStringArrayExtra(permissionNames)!!
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, Intent().putExtra(permissionNames, names)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(names.size) { result }))
        // The condition already holds, so this only idles the main looper once so the activity
        // handles the result.
        waitUntil("permission result") { true }
    }

    private val permissionNames = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"

    /**
     * Relies on each state being the next visible text after its label; e.g. texts [Microphone,
     * Not checked yet] with label Microphone give Not checked yet. A label not on screen gives
     * index -1 and reads the first text.
     */
    private fun stateOf(activity: Activity, label: String): String {
        val rows = texts(activity)
        return rows[rows.indexOf(label) + 1]
    }

    @Test
    fun permissionsOverviewAndItsScreens() {
        // Granting the call permissions up front makes Call detection read Allowed while the other
        // rows keep their default states.
        shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG,
            Manifest.permission.CALL_PHONE)
        val overview = permissions()
        assertEquals("Allowed", stateOf(overview, "Call detection"))
        assertEquals("Not checked yet", stateOf(overview, "Microphone"))
        assertEquals("Not allowed", stateOf(overview, "Notifications"))

        clickRow(overview, "Notifications")
        val notifications = next(overview, NotificationsActivity::class.java)
        click(notifications, "Allow")
        assertTrue(shadowOf(notifications).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.POST_NOTIFICATIONS))
        // After a denial, Work alerts points the person to Settings instead of offering to ask
        // again.
        answer(notifications, PackageManager.PERMISSION_DENIED)
        assertEquals("Not allowed; change it in Settings", stateOf(notifications, "Work alerts"))

        // Revoking one of the three earlier grants makes Place calls read Not allowed, and Allow
        // then asks for that permission alone.
        shadowOf(context).denyPermissions(Manifest.permission.CALL_PHONE)
        val detection = start(Intent(context, CallDetectionActivity::class.java))
        assertEquals("Not allowed", stateOf(detection, "Place calls"))
        click(detection, "Allow")
        assertTrue(shadowOf(detection).lastRequestedPermission.requestedPermissions.contentEquals(arrayOf(Manifest.permission.CALL_PHONE)))
        answer(detection, PackageManager.PERMISSION_DENIED)
        click(detection, "Open app settings")
        // After a denial, Open app settings is expected to open this app's details page in system
        // settings.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(detection).nextStartedActivity.action)

        // Each row opens its own screen, whose first visible text must be its title.
        for ((label, type, title) in listOf(
            Triple("Microphone", MicrophoneActivity::class.java, "Microphone"),
            Triple("Recording access", RecordingAccessActivity::class.java, "Recording access"),
            Triple("Background", BackgroundReliabilityActivity::class.java, "Background reliability"),
            Triple("SMS", SmsAccessActivity::class.java, "SMS"),
        )) {
            clickRow(overview, label)
            assertEquals(title, texts(next(overview, type))[0])
        }
        click(overview, "Device diagnostics")
        assertTrue(texts(next(overview, DeviceDiagnosticsActivity::class.java)).contains("Device diagnostics"))
    }

    @Test
    fun recorderSetupRunsARouteTestAndShowsTheVerdict() {
        val overview = permissions()
        click(overview, "Recorder setup")
        val setup = next(overview, RecorderSetupActivity::class.java)
        // Run test becomes enabled only after the setup screen has loaded a route in the
        // background.
        waitUntil("route") { button(setup, "Run test").isEnabled }
        click(setup, "Run test")
        val call = next(setup, RecordingTestCallActivity::class.java)
        click(call, "Start")
        // The test call screen finishes itself when the route test ends, having started the result
        // screen.
        waitUntil("route test") { call.isFinishing }
        val result = next(call, TestResultActivity::class.java)
        waitUntil("verdict") { texts(result).contains("Test passed") }

        // Forcing the IN_APP_CAPTURE route is expected to produce the failed verdict.
        val failing = start(Intent(context, RecordingTestCallActivity::class.java).putExtra("route", "IN_APP_CAPTURE"))
        click(failing, "Start")
        waitUntil("route test") { failing.isFinishing }
        val failed = next(failing, TestResultActivity::class.java)
        waitUntil("verdict") { texts(failed).contains("Test failed") }
    }

    @Test
    fun setupWalkAsksOnePermissionStepAtATime() {
        val overview = permissions()
        click(overview, "Set up")
        val setUp = next(overview, SetUpSytaDexActivity::class.java)
        click(setUp, "Set up")
        val needed = next(setUp, AccessNeededActivity::class.java)
        click(needed, "Continue")
        val grant = next(needed, GrantAppAccessActivity::class.java)
        assertTrue(texts(grant).contains("Step 1 of 4"))
        click(grant, "Allow")
        // Step 1 asks for three permissions in a single prompt.
        assertEquals(3, shadowOf(grant).lastRequestedPermission.requestedPermissions.size)
        answer(grant, PackageManager.PERMISSION_DENIED)
        // A denial still moves on to the next step, and the summary line records the denied state.
        assertTrue(texts(grant).containsAll(listOf("Step 2 of 4", "Call detection · Not allowed; change it in Settings")))
        click(grant, "Allow")
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        answer(grant, PackageManager.PERMISSION_GRANTED)
        assertTrue(texts(grant).containsAll(listOf("Step 3 of 4", "Notifications · Allowed")))
        // Two taps of Try again reach step 4, where microphone and recording access are still
        // unchecked, so Continue setup stays disabled.
        click(grant, "Try again")
        click(grant, "Try again")
        assertTrue(texts(grant).containsAll(listOf("Step 4 of 4", "Microphone · Not checked yet",
            "Recording access · Not checked yet")))
        assertFalse(button(grant, "Continue setup").isEnabled)

        // The device settings screen is only checked to open with its title.
        assertTrue(texts(start(Intent(context, CompleteDeviceSettingsActivity::class.java))).contains("Complete device settings"))
    }

    @Test
    fun fixAttemptsUnlockTheFallback() {
        signIn("lan.nguyen", "Lan2024pass")
        val fix = start(Intent(context, FixSytaDexActivity::class.java))
        click(fix, "Fix now")
        // The first attempt offers Retry check, and the Continue work fallback must not appear
        // yet.
        waitUntil("first attempt") { texts(fix).contains("Retry check") }
        assertFalse(texts(fix).contains("Continue work"))
        click(fix, "Retry check")
        // The fallback is offered only after the second attempt.
        waitUntil("fallback") { texts(fix).contains("Continue work") }
        click(fix, "Continue work")
        val risk = next(fix, ContinueWorkAtRiskActivity::class.java)
        click(risk, "Continue work")
        waitUntil("acknowledged") { risk.isFinishing }

        // Another issue code changes the labels to Retry test and Continue with fallback, which
        // leads to the recording method switch offering MANUAL_SHARE.
        val other = start(Intent(context, FixSytaDexActivity::class.java).putExtra("issue_code", "MIC_ARM_FAILED"))
        click(other, "Fix now")
        waitUntil("retry test") { texts(other).contains("Retry test") }
        click(other, "Retry test")
        waitUntil("fallback") { texts(other).contains("Continue with fallback") }
        click(other, "Continue with fallback")
        val switch = next(other, SwitchRecordingMethodActivity::class.java)
        assertTrue(texts(switch).contains("MANUAL_SHARE"))
        assertTrue(button(switch, "Continue with fallback").isEnabled)
    }

    @Test
    fun profileSyncClosesWhenAcceptedAndShowsSupportWhenRefused() {
        signIn("lan.nguyen", "Lan2024pass")
        val sync = start(Intent(context, ProfileUpdateRequiredActivity::class.java))
        click(sync, "Sync profile")
        waitUntil("synced") { sync.isFinishing }

        // An empty route_candidates list in the seed makes the stub refuse the sync, so the screen
        // stays open and shows its support section.
        stub.seed.put("route_candidates", JSONArray())
        val refused = start(Intent(context, ProfileUpdateRequiredActivity::class.java))
        click(refused, "Sync profile")
        waitUntil("support") { refused.findViewById<android.view.View>(R.id.support)!!.visibility == android.view.View.VISIBLE }
        assertFalse(refused.isFinishing)
    }

    @Test
    fun deviceAdapterServiceIsDeclaredWithItsConfigAndBinds() {
        // The service is looked up by the accessibility service intent action, which is how the
        // system finds such services in a package.
        val services = context.packageManager.queryIntentServices(
            Intent("android.accessibilityservice.AccessibilityService").setPackage(context.packageName),
            PackageManager.GET_META_DATA)
        val info = services.single().serviceInfo
        assertEquals(DeviceAdapterService::class.java.name, info.name)
        assertEquals(Manifest.permission.BIND_ACCESSIBILITY_SERVICE, info.permission)
        assertEquals(R.xml.device_adapter_service, info.metaData.getInt("android.accessibilityservice"))
        val xml = context.resources.getXml(R.xml.device_adapter_service)
        // Skips past the XML prolog to the first start tag, which must be the
        // accessibility-service root element.
        while (xml.next() != org.xmlpull.v1.XmlPullParser.START_TAG) Unit
        assertEquals("accessibility-service", xml.name)
        // The service is created and bound under Robolectric, and get() must return the service
        // instance.
        assertNotNull(Robolectric.buildService(DeviceAdapterService::class.java).create().bind().get())
    }
}
