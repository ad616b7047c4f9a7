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
 * Màn chủ của agent sau khi đăng nhập: 3 tab (Người dùng & Công việc, Ghi âm,
 * Quyền) cùng vùng hành động của tab đang mở.
 *
 * Mỗi tab giữ một STACK riêng (TabBackStack): quay lại đi lùi trong tab hiện
 * tại rồi mới thoát app, và việc chọn tab khác không làm rơi mất chỗ đang đứng.
 */
class ShellActivity : AppCompatActivity() {

    private lateinit var binding: ActivityShellBinding

    /** Stack theo tab. */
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

        // Đầu shell — tên người dùng truyền qua intent; không có thì để trống.
        binding.headerUsername.text = intent.getStringExtra(EXTRA_USERNAME).orEmpty()

        binding.tabUserWork.setOnClickListener { select(0) }
        binding.tabRecordings.setOnClickListener { select(1) }
        binding.tabPermissions.setOnClickListener { select(2) }

        // Back đi LÙI trong tab hiện tại trước; hết trang thì đó mới là back của
        // Activity, không phải "đóng shell".
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Pops only within the current tab. A false result means the tab is already at its
                // root.
                if (!nav.popOne()) {
                    // Đã ở gốc tab: trả lại back gốc (thoát app) cho chính hệ thống.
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
     * Kiểm tra phiên bản tối thiểu: server trả 426 thì chuyển sang
     * [UpdateRequiredActivity] và đóng shell.
     *
     *  - Chưa có secret hoặc installation id thì bỏ qua.
     *  - Chạy trên thread nền, không chặn giao diện.
     *
     * Gọi ở [onResume] nên mỗi lần quay lại shell đều được kiểm tra lại.
     */
    private fun kiemSanPhienBan() {
        // With no secret or installation id stored, no request is made and the shell stays open.
        val secret = Session.secret(this) ?: return
        val id = Session.installationId(this) ?: return
        // Mỗi lần onResume kiểm tra một lần — không poll định kỳ.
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

        // Reset sạch slot hành động trước khi vẽ tab mới: nút dựng theo runtime
        // chỉ thuộc về tab đang mở.
        binding.stageAction.visibility = View.GONE
        binding.stageAction2.visibility = View.GONE
        // themNut appends on every call, so without this each render would stack duplicate
        // buttons.
        acts.removeAllViews()

        when {
            // Người dùng & Công việc — cũng là tab mặc định khi không khớp tab nào khác.
            index != 1 && index != 2 -> {
                binding.stageTitle.setText(R.string.work01_title)
                binding.emptyTitle.setText(R.string.work01_subtitle)
                binding.emptyBody.setText(R.string.empty_calls_body)
                binding.stageAction.setText(R.string.work01_action_user)
                binding.stageAction.visibility = View.VISIBLE
                binding.stageAction.setOnClickListener {
                    startActivity(Intent(this, UserAccountActivity::class.java))
                }
                // Mở màn "Khách hàng của tôi".
                binding.stageAction2.setText(R.string.work01_action_my_leads)
                binding.stageAction2.visibility = View.VISIBLE
                binding.stageAction2.setOnClickListener {
                    startActivity(Intent(this, MyLeadsActivity::class.java))
                }
                // Nút SMS tự động và báo cáo ngày luôn có; nút cuối đổi theo
                // việc đã có phiên làm việc (sessionId) hay chưa.
                val dangTrongCa = WorkState.sessionId(this) != null
                themNut(R.string.work01_action_sms_auto) {
                    startActivity(Intent(this, SmsAutomationActivity::class.java))
                }
                themNut(R.string.work01_action_send_daily_report) { nopBaoCao() }
                if (!dangTrongCa) {
                    themNut(R.string.work01_action_start_work) { batDauCa() }
                } else {
                    themNut(R.string.work01_action_off_work) {
                        startActivity(Intent(this, EndWorkActivity::class.java))
                    }
                }
            }
            // Ghi âm — lối vào khôi phục thủ công và hàng đợi tệp đang tải lên.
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
            // Quyền ứng dụng — chi tiết nằm ở PermissionsActivity; đây chỉ là cửa vào.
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

    /** Thêm một nút phụ vào vùng hành động của tab đang mở. */
    private fun themNut(labelRes: Int, onClick: () -> Unit) {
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
     * Bắt đầu ca: gọi preflight; sẵn sàng thì mở phiên làm việc, chưa sẵn sàng
     * thì mở [BasicSetupBlockedActivity] với mã chặn đầu tiên (nếu có).
     */
    private fun batDauCa() {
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
                val dch = AgentApi.startWorkSession(
                    secret, localSessionId, installationId, WorkState.newId()
                )
                // The session id is stored and render() is called on the UI thread because
                // render() touches views.
                runOnUiThread {
                    // Ưu tiên id server trả về; không đọc được thì giữ id vừa tạo.
                    if (dch is ApiResult.Accepted) {
                        // Falls back to localSessionId when the body fails to parse, has no "data"
                        // object or no work_session_id in it.
                        val sessionId: String = runCatching {
                            org.json.JSONObject(dch.body).optJSONObject("data")
                        }.getOrNull()?.optString("work_session_id")?.takeIf { it.isNotEmpty() } ?: localSessionId
                        WorkState.setSessionId(this, sessionId)
                    }
                    // Bị từ chối/mạng hỏng: vẫn ở bố cục mặc định, bấm lần nữa khi mạng về.
                    render()
                }
            } else {
                // When preflight was not Accepted, the cast throws inside runCatching, so the code
                // is empty and no blocked screen opens.
                val code = runCatching {
                    org.json.JSONObject((pre as ApiResult.Accepted).body).optJSONObject("data")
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

    /** Xin một báo cáo ngày rồi mở màn báo cáo. */
    private fun nopBaoCao() {
        val secret = Session.secret(this) ?: return
        thread {
            // Each tap sends a newly generated id.
            val dch = AgentApi.submitDailyReport(secret, WorkState.newId())
            runOnUiThread {
                val reportId = (dch as? ApiResult.Accepted)?.let { acc ->
                    runCatching {
                        org.json.JSONObject(acc.body).optJSONObject("data")
                            ?.optString("report_id")
                    }.getOrNull()
                }
                // The id is stored only when the response parsed to a value.
                if (reportId != null) WorkState.setReportId(this, reportId)
                // The report screen opens whatever the result. The extra is null when no id was
                // read.
                startActivity(
                    Intent(this, DailyReportActivity::class.java)
                        .putExtra("report_id", reportId)
                )
            }
        }
    }

    /**
     * Mỗi lần shell trở lại tiền cảnh thì vẽ lại (nút cuối theo WorkState) và kiểm tra lại phiên
     * bản tối thiểu.
     */
    override fun onResume() {
        super.onResume()
        render()
        kiemSanPhienBan()
    }

    companion object {
        /** Intent extra: tên hiển thị ở đầu shell. */
        const val EXTRA_USERNAME = "username"
    }
}
