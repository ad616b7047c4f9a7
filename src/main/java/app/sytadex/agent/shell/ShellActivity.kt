package app.sytadex.agent.shell

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import app.sytadex.agent.R
import app.sytadex.agent.databinding.ActivityShellBinding
import app.sytadex.agent.net.AgentApi
import app.sytadex.agent.net.ApiResult
import app.sytadex.agent.net.Session
import app.sytadex.agent.perm.PermissionsActivity
import app.sytadex.agent.rec.ManualRecoveryActivity
import app.sytadex.agent.rec.UploadsOutboxActivity
import app.sytadex.agent.setup.BasicSetupBlockedActivity
import app.sytadex.agent.sys.UpdateRequiredActivity
import app.sytadex.agent.work.DailyReportActivity
import app.sytadex.agent.work.EndWorkActivity
import app.sytadex.agent.work.MyLeadsActivity
import app.sytadex.agent.work.SmsAutomationActivity
import app.sytadex.agent.work.UserAccountActivity
import app.sytadex.agent.work.WorkState
import org.json.JSONObject
import kotlin.concurrent.thread

/**
 * The agent's home screen after sign-in: 3 tabs (User & Work, Recordings,
 * Permissions) with the action area of the open tab.
 *
 * Each tab keeps its own STACK (TabBackStack): back steps back within the current
 * tab before it leaves the app, and choosing another tab does not lose the place.
 */
class ShellActivity : AppCompatActivity() {

    private lateinit var binding: ActivityShellBinding

    /** One stack per tab. */
    private lateinit var nav: TabBackStack

    /**
     * The back callback and header both read nav, so it is built before any listener can fire. Tab
     * order here fixes the indices 0, 1, 2 used by select() and render().
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityShellBinding.inflate(layoutInflater)
        setContentView(binding.root)

        nav = TabBackStack(
            listOf(
                getString(R.string.shell_tab_user_work),
                getString(R.string.shell_tab_recordings),
                getString(R.string.shell_tab_permissions)
            )
        )

        // Shell header: the username passed in the intent; empty when there is none.
        binding.headerUsername.text = intent.getStringExtra(EXTRA_USERNAME).orEmpty()

        binding.tabUserWork.setOnClickListener { select(0) }
        binding.tabRecordings.setOnClickListener { select(1) }
        binding.tabPermissions.setOnClickListener { select(2) }

        // Back steps BACK within the current tab first; only when no page is left is it the
        // Activity's back, not "close the shell".
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Pops only within the current tab. A false result means the tab is already at its
                // root.
                if (!nav.popOne()) {
                    // Already at the tab root: hand the root back (leaving the app) to the system itself.
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                    // Back in the tabs again once the shell comes back, e.g. after the system
                    // moved it to the background instead of finishing it.
                    isEnabled = true
                }
                // Redraws after the stack changes.
                render()
            }
        })

        render()
    }

    private fun select(index: Int) {
        // The index maps into tabs() in construction order, so it must stay within 0..2 to match
        // the three tabs built in onCreate.
        nav.selectTab(nav.tabs()[index])
        render()
    }

    /**
     * Minimum version check: when the server answers 426, switch to
     * [UpdateRequiredActivity] and close the shell.
     *
     *  - Skipped while there is no secret or installation id.
     *  - Runs on a background thread, without blocking the UI.
     *
     * Called from [onResume], so every return to the shell checks again.
     */
    private fun checkMinimumVersion() {
        // With no secret or installation id stored, no request is made and the shell stays open.
        val secret = Session.secret(this) ?: return
        val id = Session.installationId(this) ?: return
        // One check per onResume — no periodic polling.
        thread {
            val result = AgentApi.effectiveConfig(secret, id)
            // Only a Refused result with status 426 counts. Other refusals and failed calls leave
            // the shell as it is.
            val floor = (result as? ApiResult.Refused)?.let {
                if (it.status == 426) it else null
            }
            if (floor != null) {
                runOnUiThread {
                    startActivity(Intent(this, UpdateRequiredActivity::class.java))
                    // Finishing keeps back from returning to a shell that needs an update.
                    finish()
                }
            }
        }
    }

    private fun render() {
        val tabs = nav.tabs()
        // If currentTab is not found, indexOf gives -1, which falls into the first branch below.
        val index = tabs.indexOf(nav.currentTab)
        val acts = binding.stageActions

        // Clear the action slots before drawing the new tab: buttons built at runtime
        // belong only to the open tab.
        binding.stageAction.visibility = View.GONE
        binding.stageAction2.visibility = View.GONE
        // addButton appends on every call, so without this each render would stack duplicate
        // buttons.
        acts.removeAllViews()

        when {
            // User & Work — also the default tab when no other tab matches.
            index != 1 && index != 2 -> {
                binding.stageTitle.setText(R.string.work01_title)
                binding.emptyTitle.setText(R.string.work01_subtitle)
                binding.emptyBody.setText(R.string.empty_calls_body)
                binding.stageAction.setText(R.string.work01_action_user)
                binding.stageAction.visibility = View.VISIBLE
                binding.stageAction.setOnClickListener {
                    startActivity(Intent(this, UserAccountActivity::class.java))
                }
                // Opens the "My leads" screen.
                binding.stageAction2.setText(R.string.work01_action_my_leads)
                binding.stageAction2.visibility = View.VISIBLE
                binding.stageAction2.setOnClickListener {
                    startActivity(Intent(this, MyLeadsActivity::class.java))
                }
                // The automatic SMS and daily report buttons are always there; the last button depends
                // on whether a work session (sessionId) is open yet.
                val inSession = WorkState.sessionId(this) != null
                addButton(R.string.work01_action_sms_auto) {
                    startActivity(Intent(this, SmsAutomationActivity::class.java))
                }
                addButton(R.string.work01_action_send_daily_report) { submitReport() }
                if (!inSession) {
                    addButton(R.string.work01_action_start_work) { startWork() }
                } else {
                    addButton(R.string.work01_action_off_work) {
                        startActivity(Intent(this, EndWorkActivity::class.java))
                    }
                }
            }
            // Recordings — the way into manual recovery and the queue of uploading files.
            index == 1 -> {
                binding.stageTitle.setText(R.string.rec01_title)
                binding.emptyTitle.setText(R.string.empty_recordings_title)
                binding.emptyBody.setText(R.string.empty_recordings_body)
                binding.stageAction.setText(R.string.rec03_title)
                binding.stageAction.visibility = View.VISIBLE
                binding.stageAction.setOnClickListener {
                    startActivity(Intent(this, ManualRecoveryActivity::class.java))
                }
                binding.stageAction2.setText(R.string.rec07_title)
                binding.stageAction2.visibility = View.VISIBLE
                binding.stageAction2.setOnClickListener {
                    startActivity(Intent(this, UploadsOutboxActivity::class.java))
                }
            }
            // App permissions — the details are in PermissionsActivity; this is only the way in.
            else -> {
                binding.stageTitle.setText(R.string.perm01_title)
                binding.emptyTitle.setText(R.string.empty_permissions_title)
                binding.emptyBody.setText(R.string.empty_permissions_body)
                binding.stageAction.setText(R.string.set01_cta_view_details)
                binding.stageAction.visibility = View.VISIBLE
                binding.stageAction.setOnClickListener {
                    startActivity(Intent(this, PermissionsActivity::class.java))
                }
            }
        }

    }

    /** Adds a secondary button to the action area of the open tab. */
    private fun addButton(labelRes: Int, onClick: () -> Unit) {
        // The four-argument constructor applies ButtonSecondary as the default style resource.
        val b = Button(this, null, 0, R.style.ButtonSecondary)
        b.setText(labelRes)
        val lp = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        lp.topMargin = resources.getDimensionPixelSize(R.dimen.space_4x)
        b.layoutParams = lp
        b.setOnClickListener { onClick() }
        binding.stageActions.addView(b)
    }

    /**
     * Start work: calls preflight; when ready, opens a work session, when not ready
     * opens [BasicSetupBlockedActivity] with the first blocker code (if any).
     */
    private fun startWork() {
        val secret = Session.secret(this) ?: return
        val installationId = Session.installationId(this) ?: return
        thread {
            val pre = AgentApi.workPreflight(secret, installationId)
            // Any non-Accepted result, unparsable body, missing "data" or missing "ready" all end
            // as not ready.
            val ready = (pre as? ApiResult.Accepted)
                ?.let {
                    runCatching {
                        JSONObject(it.body).optJSONObject("data")?.optBoolean("ready")
                    }.getOrNull()
                } == true
            if (ready) {
                // Fresh ids are generated on each tap, so a retry sends new ones.
                val localSessionId = WorkState.newId()
                val response = AgentApi.startWorkSession(
                    secret, localSessionId, installationId, WorkState.newId()
                )
                // The session id is stored and render() is called on the UI thread because
                // render() touches views.
                runOnUiThread {
                    // Prefers the id the server returned; when it can't be read, keeps the id just made.
                    if (response is ApiResult.Accepted) {
                        // Falls back to localSessionId when the body fails to parse, has no "data"
                        // object or no work_session_id in it.
                        val sessionId: String = runCatching {
                            JSONObject(response.body).optJSONObject("data")
                        }.getOrNull()?.optString("work_session_id")?.takeIf { it.isNotEmpty() } ?: localSessionId
                        WorkState.setSessionId(this, sessionId)
                    }
                    // Refused or network down: stays on the default layout; tap again once the network is back.
                    render()
                }
            } else {
                // When preflight was not Accepted, the cast throws inside runCatching, so the code
                // is empty and no blocked screen opens.
                val code = runCatching {
                    JSONObject((pre as ApiResult.Accepted).body).optJSONObject("data")
                        ?.optJSONArray("blockers")?.optString(0)
                }.getOrNull().orEmpty()
                runOnUiThread {
                    if (code.isNotEmpty()) {
                        startActivity(
                            Intent(this, BasicSetupBlockedActivity::class.java)
                                .putExtra("issue_code", code)
                        )
                    }
                    render()
                }
            }
        }
    }

    /** Requests a daily report, then opens the report screen. */
    private fun submitReport() {
        val secret = Session.secret(this) ?: return
        thread {
            // Each tap sends a newly generated id.
            val response = AgentApi.submitDailyReport(secret, WorkState.newId())
            runOnUiThread {
                val reportId = (response as? ApiResult.Accepted)?.let { acc ->
                    runCatching {
                        JSONObject(acc.body).optJSONObject("data")
                            ?.optString("report_id")
                    }.getOrNull()
                }
                // The id is stored only when the response parsed to a value.
                if (reportId != null) WorkState.setReportId(this, reportId)
                // The report screen opens whatever the result. The extra is null when no id was
                // read.
                startActivity(
                    Intent(this, DailyReportActivity::class.java)
                        .putExtra(DailyReportActivity.EXTRA_REPORT_ID, reportId)
                )
            }
        }
    }

    /**
     * Each time the shell returns to the foreground it redraws (the last button follows WorkState)
     * and checks the minimum version again.
     */
    override fun onResume() {
        super.onResume()
        render()
        checkMinimumVersion()
    }

    companion object {
        /** Intent extra: the name shown in the shell header. */
        const val EXTRA_USERNAME = "username"
    }
}
