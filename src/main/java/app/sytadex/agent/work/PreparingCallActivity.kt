package app.sytadex.agent.work

import android.content.Context
import android.content.Intent
import app.sytadex.agent.R
import app.sytadex.agent.fix.FixSytaDexActivity
import app.sytadex.agent.net.AgentApi
import app.sytadex.agent.net.ApiResult
import app.sytadex.agent.net.Session
import app.sytadex.agent.ui.ScreenFrameActivity
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Bước chuẩn bị cuộc gọi: tạo lượt gọi ở backend, khi được chấp nhận thì
 * mở ứng dụng gọi đã chọn (ACTION_DIAL) rồi chuyển sang màn đang làm việc.
 * Backend từ chối → không mở dialer, cho thử lại hoặc sửa lỗi.
 */
class PreparingCallActivity : ScreenFrameActivity() {

    private enum class Buoc { CHO, DANG_CHAY, XONG, HONG }

    private var jobId: String? = null   // giữ nguyên khi thử lại trên màn này
    private var trangThai = Buoc.CHO
    private var daChay = false          // chỉ tự chạy một lần khi vào màn
    private var armed = false           // backend đã báo ARMED

    override fun render() {
        title(R.string.work06_title)
        binding.subtitle.text = getString(R.string.work06_subtitle).replace(
            "{method}", intent.getStringExtra("method") ?: "")
        plainRow(R.string.work06_step_save_call_job)
        plainRow(R.string.work06_step_check_permissions)
        plainRow(R.string.work06_step_arm_recording_method)
        plainRow(R.string.work06_step_open_phone)
        when (trangThai) {
            // The cancel button is hidden once the backend has reported ARMED.
            Buoc.CHO, Buoc.DANG_CHAY -> if (!armed) {
                secondary(R.string.work05_cta_cancel, true) { finish() }
            }
            Buoc.XONG -> support(R.string.work06_step_open_phone)  // đã mở dialer
            Buoc.HONG -> {
                secondary(R.string.work05_cta_retry_check, true) { chay() }
                tertiary(R.string.work05_cta_fix_now, true) {
                    startActivity(Intent(this, FixSytaDexActivity::class.java))
                }
            }
        }
    }

    /**
     * Runs automatically once per instance. Later attempts come only from the retry button.
     */
    override fun onResume() { super.onResume(); if (!daChay) { daChay = true; chay() } }

    private fun chay() {
        // With no secret or installation id, this returns without a state change, so the screen
        // stays in CHO.
        val secret = Session.secret(this) ?: return
        val inst = Session.installationId(this) ?: return
        val sid = WorkState.sessionId(this)
        // With no open work session, no request is sent and the retry and fix actions are shown.
        if (sid == null) { trangThai = Buoc.HONG; redraw(); return }
        // jobId cố định cho cả tạo mới lẫn thử lại.
        val id = jobId ?: WorkState.newId().also { jobId = it }
        // The "idem" extra is created once in intent(), so every retry on this screen reuses the
        // same key. Without the extra, the job id serves as the key.
        val idempotency = intent.getStringExtra("idem") ?: id
        trangThai = Buoc.DANG_CHAY; redraw()
        thread {
            // Gửi số CHE nguyên trạng.
            val ket = AgentApi.createCallJob(
                secret, id, sid, inst,
                intent.getStringExtra("lead_id"),
                JSONObject().put("masked_number",
                    intent.getStringExtra("phone_masked") ?: ""),
                idempotency,
                intent.getStringExtra("phone_package") ?: "",
                intent.getStringExtra("phone_version"),
                intent.getStringExtra("phone_mode") ?: "")
            runOnUiThread {
                if (ket is ApiResult.Accepted) {
                    val data = runCatching { JSONObject(ket.body).optJSONObject("data") }.getOrNull()
                    // Only the exact value "ARMED" counts as armed.
                    armed = data?.optString("workflow_state") == "ARMED"
                    // Stores the job before the handoff so later screens can read it.
                    WorkState.setJob(this, id, intent.getStringExtra("phone_masked"))
                    trangThai = Buoc.XONG
                    banGiao()
                } else {
                    trangThai = Buoc.HONG
                }
                redraw()
            }
        }
    }

    private fun banGiao() {
        // Mở đúng ứng dụng gọi đã chọn (nếu có), rồi sang màn đang làm việc.
        val pkg = intent.getStringExtra("phone_package").orEmpty()
        if (pkg.isNotEmpty()) {
            // If the dialer cannot be launched, the flow still moves on to the working screen.
            runCatching {
                startActivity(PhoneAppChoice.handoff(pkg, intent.getStringExtra("phone_masked")))
            }
        }
        startActivity(Intent(this, SytaDexWorkingActivity::class.java)
            .putExtra("phone_package", pkg))
        // Finishing keeps Back from returning here.
        finish()
    }

    companion object {
        fun intent(c: Context, leadId: String?, masked: String?,
                   method: String?, phonePackage: String, phoneVersion: String?,
                   phoneMode: String): Intent =
            Intent(c, PreparingCallActivity::class.java)
                .putExtra("lead_id", leadId)
                .putExtra("phone_masked", masked)
                .putExtra("method", method ?: "")
                .putExtra("phone_package", phonePackage)
                .putExtra("phone_version", phoneVersion)
                .putExtra("phone_mode", phoneMode)
                // idempotency_key mới cho mỗi yêu cầu gọi.
                .putExtra("idem", WorkState.newId())
    }
}
