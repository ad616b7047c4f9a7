package app.sytadex.agent.perm

import android.Manifest
import app.sytadex.agent.R
import app.sytadex.agent.ui.ScreenFrameActivity

/**
 * PERM-03.
 *
 * The microphone permission is shown as a separate row, kept apart from call
 * detection, but it is never requested from here.
 */
class MicrophoneActivity : ScreenFrameActivity() {

    override fun render() {
        title(R.string.perm03_title)
        subtitle(R.string.perm03_subtitle)

        support(R.string.perm03_notice)

        // Passing applicable = null makes the probe return UNKNOWN before it checks the grant, so
        // this row never shows GRANTED or DENIED.
        row(
            R.string.perm03_row_in_app_recording,
            PermissionProbe.state(this, Manifest.permission.RECORD_AUDIO, applicable = null),
        )
        primary(R.string.perm03_cta_allow)
        secondary(R.string.perm03_cta_open_app_settings)
        tertiary(R.string.perm03_cta_run_test)
    }
}
