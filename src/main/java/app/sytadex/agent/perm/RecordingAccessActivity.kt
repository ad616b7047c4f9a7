/*
 * Shows the recording access screen with four rows fixed at not checked and five buttons. Two of
 * the buttons do something here: one opens recorder configuration and the other redraws the
 * screen.
 */
package app.sytadex.agent.perm

import android.content.Intent
import app.sytadex.agent.R
import app.sytadex.agent.setup.ConfigurePhoneRecorderActivity
import app.sytadex.agent.ui.ScreenFrameActivity

/** PERM-05: access to recordings. */
class RecordingAccessActivity : ScreenFrameActivity() {

  override fun render() {
    title(R.string.perm05_title)
    subtitle(R.string.perm05_subtitle)

    // Every state defaults to not checked.
    row(R.string.perm05_row_shared_scan, AccessState.UNKNOWN)
    row(R.string.perm05_row_folder, AccessState.UNKNOWN)
    row(R.string.perm05_row_share, AccessState.UNKNOWN)
    row(R.string.perm05_row_choose, AccessState.UNKNOWN)

    footer(R.string.perm05_notice)

    // These three buttons get no click handler here, unlike the two extra actions below.
    primary(R.string.perm05_cta_allow_music_audio)
    secondary(R.string.perm05_cta_select_folder)
    tertiary(R.string.perm05_cta_choose_audio_file)

    extraAction(R.string.perm05_cta_configure, enabled = true) {
      startActivity(Intent(this, ConfigurePhoneRecorderActivity::class.java))
    }
    // Retry redraws the screen, but the rows are hard-coded to UNKNOWN, so they stay not checked.
    extraAction(R.string.perm05_cta_retry_check, enabled = true) { redraw() }
  }
}
