package app.sytadex.agent.dialog

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import app.sytadex.agent.R

/** Shared dialogs: DIA-01 delete the app's copies, DIA-02 sign out. */
object AgentDialogs {

    /** DIA-01: asks before deleting [count] copies uploaded and verified by the server. */
    fun deleteAppCopies(activity: Activity, count: Int, onDelete: () -> Unit) {
        AlertDialog.Builder(activity)
            .setTitle(R.string.dia01_dialog_title)
            .setMessage(activity.getString(R.string.dia01_body) + " ($count)")
            .setPositiveButton(R.string.dia01_cta_delete) { _, _ -> onDelete() }
            .setNegativeButton(R.string.dia01_cta_cancel, null)
            .show()
    }

    /**
     * DIA-02: while work is still open, only offers to review it ([onReview]); otherwise offers
     * to sign out ([onSignOut]).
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
