/*
 * Guides the user through one PermissionSequence run, one step at a time. Each step shows its
 * rationale texts, a summary of the steps already recorded, and actions to request, re-check or
 * open app settings. Both the dialog result and the re-check button go through advance, which
 * records a state and redraws. onResume redraws from the live permission state, so changes made in
 * system settings show on return.
 */
package app.sytadex.agent.setup

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import app.sytadex.agent.R
import app.sytadex.agent.perm.AccessState
import app.sytadex.agent.perm.PermissionProbe
import app.sytadex.agent.perm.PermissionSequence

/** Walks `PermissionSequence` step by step: rationale, request, recorded result, next step. */
class GrantAppAccessActivity : SetupStepActivity() {

    private lateinit var run: PermissionSequence.Run
    /**
     * Registered as a field initializer, so registration happens before the activity starts. The
     * granted map is ignored: each asked permission is marked, and advance probes the real state.
     */
    private val ask: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            run.current()?.permissions?.forEach { PermissionProbe.markAsked(this, it) }
            advance()
        }

    override fun render() {
        if (!::run.isInitialized) {
            run = PermissionSequence(Build.VERSION.SDK_INT, null, null).start()
        }
        title(R.string.set03_title)
        draw()
    }

    override fun onResume() {
        super.onResume()
        // The redraw clears the rows before drawing, so nothing doubles after the first draw. It
        // also picks up grants changed elsewhere.
        if (::run.isInitialized) {
            redrawStep()
        }
    }

    /** Records the current step's state (NOT_APPLICABLE for a step that does not apply) and moves on. */
    private fun advance() {
        // With no current step, nothing is recorded. A step whose applicable is null is recorded
        // as UNKNOWN without probing; otherwise the worst of its permissions' states is stored.
        val current = run.current() ?: return
        run.record(
            if (current.applicable == null) AccessState.UNKNOWN
            else PermissionProbe.worst(current.permissions.map { PermissionProbe.state(this, it, current.applicable) })
        )
        redrawStep()
    }

    /** Clears the rows and draws the current step again; title and subtitle stay in place. */
    private fun redrawStep() {
        binding.rows.removeAllViews()
        draw()
    }

    private fun draw() {
        val step = run.current()
        // When the run is over, {current} takes the total, so with four steps both placeholders
        // read 4.
        binding.subtitle.text = getString(R.string.set03_step)
            .replace("{current}", (step?.let { run.currentNumber() } ?: run.total()).toString())
            .replace("{total}", run.total().toString())

        if (step == null) {            // the sequence is over
            binding.support.visibility = View.GONE
            renderSummary()
            // Continue is enabled only when run.finished() is true. It moves on to device settings
            // and closes this screen.
            primary(R.string.set03_cta_continue_setup, run.finished()) {
                startActivity(Intent(this, CompleteDeviceSettingsActivity::class.java)); finish()
            }
            secondary(R.string.set03_cta_try_again, true) {
                run = PermissionSequence(Build.VERSION.SDK_INT, null, null).start()
                redrawStep()
            }
            binding.tertiaryAction.visibility = View.GONE
            return
        }

        // The first rationale goes into the support text and the others become rows. rationaleKeys
        // must not be empty, because first() throws otherwise.
        support(rationale(step.rationaleKeys.first()))
        step.rationaleKeys.drop(1).forEach { addRationale(rationale(it)) }
        renderSummary()

        val state = PermissionProbe.worst(step.permissions
            .map { PermissionProbe.state(this, it, step.applicable) })

        // A step that cannot be requested only offers a re-check.
        if (!step.requestable) {
            primary(R.string.set03_cta_allow)
            secondary(R.string.set03_cta_try_again, true) { advance() }
            binding.tertiaryAction.visibility = View.GONE
            return
        }

        // The request is offered only when the combined state is DENIED. Other states leave only
        // re-check and, where allowed, the settings action.
        primary(R.string.set03_cta_allow, state == AccessState.DENIED) {
            // Ask only for what is currently DENIED.
            val denied = step.permissions
                .filter { PermissionProbe.state(this, it, true) == AccessState.DENIED }
                .toTypedArray()
            ask.launch(denied)
        }
        secondary(R.string.set03_cta_try_again, true) { advance() }
        // Opens this app's details page in system settings; onResume redraws after the user
        // returns.
        tertiary(R.string.set03_cta_open_app_settings, state.mayOpenSettings) {
            startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null))
            )
        }
    }

    /** Adds one row per finished step with its recorded state. */
    private fun renderSummary() {
        // Adds one row per recorded result: the group title, a dot, then the state label.
        run.results().forEach { (group, state) ->
            binding.rows.addView(android.widget.TextView(this).apply {
                setTextAppearance(R.style.TextHelper)
                text = "${getString(groupTitle(group))} · ${getString(stateLabel(state))}"
            })
        }
    }

    private fun addRationale(resId: Int) {
        binding.rows.addView(android.widget.TextView(this).apply {
            setTextAppearance(R.style.TextHelper); setText(resId)
        })
    }

    /**
     * Unknown keys fall back to the SMS rationale.
     */
    @StringRes private fun rationale(key: String): Int = when (key) {
        "sms" -> R.string.rationale_sms
        "phone_state" -> R.string.rationale_phone_state
        "call_log" -> R.string.rationale_call_log
        "shared_storage_12" -> R.string.rationale_shared_storage_12
        "place_calls" -> R.string.rationale_place_calls
        "notifications" -> R.string.rationale_notifications
        "microphone" -> R.string.rationale_microphone
        "shared_audio_13" -> R.string.rationale_shared_audio_13
        else -> R.string.rationale_sms
    }

    @StringRes private fun groupTitle(group: String): Int = when (group) {
        "call_detection" -> R.string.perm01_group_call_detection
        "notifications" -> R.string.perm01_group_notifications
        "microphone" -> R.string.perm01_group_microphone
        "shared_audio" -> R.string.perm01_group_recording_access
        else -> R.string.perm01_group_sms
    }

    /**
     * There is no else branch, so a new AccessState value fails to compile here until a label is
     * mapped.
     */
    @StringRes private fun stateLabel(state: AccessState): Int = when (state) {
        AccessState.GRANTED -> R.string.access_granted
        AccessState.SETTINGS_REQUIRED -> R.string.access_settings_required
        AccessState.DENIED_PERMANENTLY -> R.string.access_denied_permanently
        AccessState.RESTRICTED_BY_INSTALLER -> R.string.access_restricted_by_installer
        AccessState.NOT_APPLICABLE -> R.string.access_not_applicable
        AccessState.DENIED -> R.string.access_denied
        AccessState.UNKNOWN -> R.string.access_unknown
    }
}
