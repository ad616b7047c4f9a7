/*
 * Prepares an outbound call to a lead. onResume runs loadPreflight once, which on a background
 * thread first reports the installed dialers and then requests the work preflight. On the UI
 * thread it stores the preflight's "data" object or records an error kind, then redraws. render
 * derives every row and button from preflight, the WorkState session id and a phone app
 * resolution. That resolution is recomputed on each use from the preflight's approved apps plus
 * manualPick.
 */
package app.sytadex.agent.work

import android.app.AlertDialog
import android.content.Intent
import app.sytadex.agent.R
import app.sytadex.agent.fix.FixSytaDexActivity
import app.sytadex.agent.net.AgentApi
import app.sytadex.agent.net.ApiResult
import app.sytadex.agent.net.Session
import app.sytadex.agent.sys.ProfileUpdateRequiredActivity
import app.sytadex.agent.ui.ScreenFrameActivity
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Shows the lead's call preflight and the phone app to call with, and starts
 * [PreparingCallActivity] when the preflight is ready and an app is chosen.
 */
class StartLeadCallActivity : ScreenFrameActivity() {
    private var preflight: JSONObject? = null
    private var loadedOnce = false
    /**
     * Holds "refused" or "unreachable" after a failed preflight and is cleared on acceptance. Only
     * whether it is null is read, to decide whether the retry action shows.
     */
    private var preflightError: String? = null
    /**
     * Set by pickApp from the approved list and kept across redraws and later preflight loads.
     */
    private var manualPick: String? = null

    private val leadId: String? get() = intent.getStringExtra("lead_id")
    private val maskedNumber: String? get() = intent.getStringExtra("phone_masked")

    /** Resolves the phone app choice from the approved apps in the preflight. */
    private fun resolveApp(): PhoneAppChoice.Resolution = PhoneAppChoice.resolve(
        this,
        PhoneAppChoice.approved(preflight),
    )

    /**
     * For "SINGLE_APPROVED" the one approved package is used. For "EMPLOYEE_SELECTS_APPROVED" only
     * a manual pick still present in the approved list counts, so a pick dropped by a newer
     * preflight yields null. Any other mode also yields null, which keeps the call button
     * disabled.
     */
    private fun chosenPackage(resolution: PhoneAppChoice.Resolution): String? = when (resolution.mode) {
        "SINGLE_APPROVED" -> resolution.single
        "EMPLOYEE_SELECTS_APPROVED" ->
            manualPick?.takeIf { it in resolution.packages }
        else -> null
    }

    /**
     * Falls back to the package name when the label lookup throws, for example when the package is
     * not installed.
     */
    private fun appLabel(): String? {
        val pkg = chosenPackage(resolveApp()) ?: return null
        return try {
            val info = packageManager.getApplicationInfo(pkg, 0)
            packageManager.getApplicationLabel(info).toString()
        } catch (_: Exception) {
            pkg
        }
    }

    override fun render() {
        title(R.string.work05_title)
        subtitle(R.string.work05_subtitle)

        val pf = preflight
        valueRow(R.string.work05_row_lead, leadId)
        valueRow(R.string.work05_row_number, maskedNumber)
        valueRow(R.string.work05_row_phone_app, appLabel())
        valueRow(R.string.work05_row_sim_handling, getString(R.string.work05_value_unsupported))
        valueRow(R.string.work05_row_recording_method, pf?.optString("active_method") ?: "")
        val method = pf?.optString("active_method")
        valueRow(R.string.work05_row_phone_recording_action, if (!method.isNullOrBlank()) getString(R.string.work05_value_not_applicable) else null)
        valueRow(R.string.work05_row_fallback, pf?.optString("fallback_method") ?: "")
        valueRow(R.string.work05_row_work_status, if (WorkState.sessionId(this) != null) getString(R.string.work04_cta_call) else null)

        // ready is read with optBoolean, so a missing key counts as not ready.
        val canCall = pf != null && pf.optBoolean("ready") && WorkState.sessionId(this) != null
        val resolution = resolveApp()
        val chosen = chosenPackage(resolution)
        primary(R.string.work05_cta_call_now, canCall && chosen != null) {
            startActivity(
                PreparingCallActivity.intent(
                    this, leadId, maskedNumber, pf?.optString("active_method"),
                    chosen!!,
                    PhoneAppChoice.versionOf(this, chosen),
                    resolution.mode,
                ),
            )
        }
        // The start-work helper takes precedence. The no-phone-app helper appears only when
        // calling is otherwise possible but no package resolved.
        if (!canCall) support(R.string.work04_helper_start_work)
        else if (chosen == null) support(R.string.work05_helper_no_phone_app)

        // Offer a profile sync when the preflight reports no valid device profile.
        val blockers = pf?.optJSONArray("blockers")?.toString().orEmpty()
        if (blockers.contains("NO_VALID_DEVICE_PROFILE")) {
            secondary(R.string.sys03_cta_sync_profile, true) {
                startActivity(Intent(this, ProfileUpdateRequiredActivity::class.java))
            }
        }

        if (resolution.mode == "EMPLOYEE_SELECTS_APPROVED") {
            secondary(R.string.work05_cta_choose_phone_app, true) { pickApp() }
        }
        secondary(R.string.work05_cta_cancel, true) { finish() }
        // Retry and fix-now never show together: a recorded error wins, and fix-now needs a loaded
        // preflight that is not ready.
        if (preflightError != null) tertiary(R.string.work05_cta_retry_check, true) { loadPreflight() }
        else if (pf != null && !pf.optBoolean("ready")) tertiary(R.string.work05_cta_fix_now, true) {
            startActivity(Intent(this, FixSytaDexActivity::class.java))
        }
    }

    private fun pickApp() {
        val resolution = resolveApp()
        // Labels are built in the same order as resolution.packages, so the clicked index i maps
        // straight back to its package.
        val labels = resolution.packages.map { pkg ->
            try {
                val info = packageManager.getApplicationInfo(pkg, 0)
                packageManager.getApplicationLabel(info).toString()
            } catch (_: Exception) {
                pkg
            }
        }.toTypedArray<CharSequence>()
        AlertDialog.Builder(this)
            .setTitle(R.string.work05_cta_choose_phone_app)
            .setItems(labels) { _, i ->
                manualPick = resolution.packages[i]
                // Redrawing updates the phone app row and the call button for the new pick.
                redraw()
            }
            .show()
    }

    override fun onResume() {
        super.onResume()
        // loadedOnce keeps the preflight from rerunning on every return to this screen.
        if (!loadedOnce) {
            loadedOnce = true
            loadPreflight()
        }
    }

    private fun loadPreflight() {
        val secret = Session.secret(this) ?: return
        // With no secret or installation id nothing is requested and preflightError stays null, so
        // no retry action is shown.
        val inst = Session.installationId(this) ?: return
        thread {
            // Report the installed dialers before the preflight; a failed report is ignored.
            val report = runCatching { PhoneAppChoice.dialerReport(this) }.getOrNull()
            if (report != null && report.length() > 0) {
                runCatching {
                    AgentApi.capabilitySnapshot(
                        secret,
                        inst,
                        JSONObject().put("installed_dialers", report),
                        AgentApi.newIdempotencyKey(),
                    )
                }
            }
            // Runs only after the snapshot call has returned, since both share this thread.
            val r = AgentApi.workPreflight(secret, inst)
            runOnUiThread {
                // On acceptance, an unparsable body leaves preflight null, which disables calling
                // without setting preflightError, so no retry action appears. On refusal or
                // unreachability the previous preflight is kept and shown beside the retry action.
                when (r) {
                    is ApiResult.Accepted -> {
                        preflight = runCatching { JSONObject(r.body).optJSONObject("data") }.getOrNull()
                        preflightError = null
                    }
                    is ApiResult.Refused -> preflightError = "refused"
                    is ApiResult.Unreachable -> preflightError = "unreachable"
                }
                redraw()
            }
        }
    }

    companion object {
        /**
         * These extra keys must match the ones read by leadId and maskedNumber.
         */
        fun intent(c: android.content.Context, leadId: String?, masked: String?) =
            Intent(c, StartLeadCallActivity::class.java)
                .putExtra("lead_id", leadId)
                .putExtra("phone_masked", masked)
    }
}
