package app.sytadex.agent.dialog

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import app.sytadex.agent.R

/** Hộp thoại dùng chung: DIA-01 xoá bản sao trong app, DIA-02 đăng xuất. */
object AgentDialogs {

    /** DIA-01: hỏi trước khi xoá [count] bản sao đã tải lên và được máy chủ xác minh. */
    fun deleteAppCopies(activity: Activity, count: Int, onDelete: () -> Unit) {
        AlertDialog.Builder(activity)
            .setTitle(R.string.dia01_dialog_title)
            .setMessage(activity.getString(R.string.dia01_body) + " ($count)")
            .setPositiveButton(R.string.dia01_cta_delete) { _, _ -> onDelete() }
            .setNegativeButton(R.string.dia01_cta_cancel, null)
            .show()
    }

    /**
     * DIA-02: còn việc đang mở thì chỉ cho xem lại việc đó ([onReview]); không còn thì cho
     * đăng xuất ([onSignOut]).
     */
    fun signOut(activity: Activity, openContext: Boolean, onReview: () -> Unit, onSignOut: () -> Unit) {
        val builder = AlertDialog.Builder(activity).setTitle(R.string.dia02_dialog_title)
        if (openContext) {
            builder.setMessage(R.string.dia02_body_blocked)
                .setPositiveButton(R.string.dia02_cta_review_work) { _, _ -> onReview() }
        } else {
            builder.setMessage(R.string.dia02_body_safe)
                .setPositiveButton(R.string.dia02_cta_sign_out) { _, _ -> onSignOut() }
        }
        builder.setNegativeButton(R.string.dia01_cta_cancel, null).show()
    }
}
