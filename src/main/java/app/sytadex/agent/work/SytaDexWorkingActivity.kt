package app.sytadex.agent.work

import android.content.Intent
import app.sytadex.agent.R
import app.sytadex.agent.ui.ScreenFrameActivity

/** Handoff screen that lets the agent return to the phone app. */
class SytaDexWorkingActivity : ScreenFrameActivity() {

    private var sentToPhone = false

    override fun render() {
        title(R.string.work07_title)
        subtitle(R.string.work07_subtitle)
        val phonePackage = intent.getStringExtra(EXTRA_PHONE_PACKAGE).orEmpty()
        val handoff = PhoneAppChoice.handoff(phonePackage, null)
        // The button is disabled when no phone package was passed or no app takes the handoff.
        primary(R.string.work07_cta_return_to_phone, phonePackage.isNotEmpty() && canHandle(this, handoff)) {
            // runCatching drops any failure to launch the handoff intent.
            runCatching { startActivity(handoff) }
        }
        support(R.string.work07_notification_text)
    }

    /**
     * This marks that the screen went to the background, for example to the phone app. The next
     * onResume then moves on to CheckingCallActivity.
     */
    override fun onStop() {
        super.onStop()
        sentToPhone = true
    }

    override fun onResume() {
        super.onResume()
        if (sentToPhone) {
            startActivity(Intent(this, CheckingCallActivity::class.java))
            finish()
        }
    }

    companion object {
        const val EXTRA_PHONE_PACKAGE = "phone_package"
    }
}
