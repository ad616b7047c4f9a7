/*
 * Drives the recording screens end to end under Robolectric, signed in as one account with the
 * Recordings tab selected. Each test presses buttons by their visible labels, takes each started
 * screen with next, and polls with waitUntil until API answers reach the views. The first test
 * walks the outbox, recording details, match review and cleanup, and checks the confirmed match on
 * the server through AgentApi. The second test walks manual recovery and sharing, then builds the
 * call chooser and the exception form straight from intents with extras.
 */
package app.sytadex.agent

import android.content.Intent
import androidx.appcompat.app.AlertDialog
import app.sytadex.agent.net.AgentApi
import app.sytadex.agent.net.ApiResult
import app.sytadex.agent.net.Session
import app.sytadex.agent.rec.ChooseMatchingCallActivity
import app.sytadex.agent.rec.ManualRecoveryActivity
import app.sytadex.agent.rec.MatchRecordingActivity
import app.sytadex.agent.rec.RecordingCleanupActivity
import app.sytadex.agent.rec.RecordingDetailsActivity
import app.sytadex.agent.rec.RecordingExceptionActivity
import app.sytadex.agent.rec.ShareRecordingRequiredActivity
import app.sytadex.agent.rec.UploadsOutboxActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class RecordingJobsTest : AgentTestSupport() {

    private val context get() = RuntimeEnvironment.getApplication()

    /**
     * Signs in, clicks the Recordings tab and returns the shell itself, so callers can press that
     * tab's buttons.
     */
    private fun recordingsTab() = signIn("lan.nguyen", "Lan2024pass").also {
        it.findViewById<android.view.View>(R.id.tabRecordings)!!.performClick()
    }

    @Test
    fun outboxDetailsMatchReviewAndCleanup() {
        val shell = recordingsTab()
        click(shell, "Uploads outbox")
        val outbox = next(shell, UploadsOutboxActivity::class.java)
        waitUntil("outbox") { texts(outbox).containsAll(listOf("UPLOADED · SERVER_VERIFIED", "QUEUED · LOCAL_VALID")) }
        clickRow(outbox, "QUEUED · LOCAL_VALID")
        val details = next(outbox, RecordingDetailsActivity::class.java)
        waitUntil("details") { texts(details).containsAll(listOf("CJ-101", "MANUAL_SHARE", "amr", "MATCHED")) }

        click(details, "Review match")
        val match = next(details, MatchRecordingActivity::class.java)
        click(match, "Confirm match")
        waitUntil("match sent") { match.isFinishing }
        // Reads R-501 back through the API with the stored session secret. This checks that the
        // match was saved on the server, not only that the screen closed. The cast fails the test
        // if the answer is not Accepted.
        val read = AgentApi.readRecording(Session.secret(context)!!, "R-501") as ApiResult.Accepted
        assertEquals("CONFIRMED", JSONObject(read.body).getJSONObject("data").getString("match_state"))

        // The outbox activity is still alive beneath the finished screens, so its other entry can
        // be opened. That details screen is expected to show CJ-100 as server verified.
        click(outbox, "View details")
        val verified = next(outbox, RecordingDetailsActivity::class.java)
        waitUntil("verified details") { texts(verified).containsAll(listOf("CJ-100", "SERVER_VERIFIED")) }
        click(verified, "Delete records")
        val cleanup = next(verified, RecordingCleanupActivity::class.java)
        // The delete button becomes enabled only once the eligible copies have loaded. After that,
        // one visible text must read exactly 1.
        waitUntil("eligible copies") { button(cleanup, "Delete app copies").isEnabled }
        assertTrue(texts(cleanup).contains("1"))
        click(cleanup, "Delete app copies")
        // The test stops at the confirmation dialog and never presses Delete, so no copy is
        // removed.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals("Delete", dialog.getButton(AlertDialog.BUTTON_POSITIVE).text.toString())
    }

    @Test
    fun manualRecoveryShareChooseAndException() {
        val shell = recordingsTab()
        click(shell, "Manual recovery")
        val recovery = next(shell, ManualRecoveryActivity::class.java)
        click(recovery, "Share from phone")
        val share = next(recovery, ShareRecordingRequiredActivity::class.java)
        assertTrue(texts(share).containsAll(listOf("Open history", "Tap share", "Choose SytaDex", "Return confirm")))
        click(share, "Choose audio file")
        next(share, MatchRecordingActivity::class.java)
        // The share screen is pressed again after the match screen was taken from it. Remind me
        // later must finish it at once, with no waiting.
        click(share, "Remind me later")
        assertTrue(share.isFinishing)

        val choose = start(Intent(context, ChooseMatchingCallActivity::class.java).putExtra("recording_id", "R-501"))
        // The confirm button starts disabled while no call is selected.
        assertFalse(button(choose, "Confirm selected call").isEnabled)
        click(choose, "None of these")
        assertTrue(choose.isFinishing)

        val exception = start(Intent(context, RecordingExceptionActivity::class.java)
            .putExtra("call_job_id", "CJ-101").putExtra("narrative", "The phone kept no recording."))
        assertTrue(texts(exception).containsAll(listOf("New request", "NATIVE_RECORDING_NOT_OBSERVED")))
        click(exception, "Submit exception")
        // The New request label disappearing marks that the submission went through. Afterwards
        // the submit button must stay disabled.
        waitUntil("submitted") { !texts(exception).contains("New request") }
        assertFalse(button(exception, "Submit exception").isEnabled)
    }
}
