/*
 * Shows the SMS permission screen: one row fixed at not checked, and three buttons given no click
 * handler here.
 */
package app.sytadex.agent.perm

import app.sytadex.agent.R
import app.sytadex.agent.ui.ScreenFrameActivity

/** PERM-07: SMS permission. */
class SmsAccessActivity : ScreenFrameActivity() {

  override fun render() {
    title(R.string.perm07_title)
    subtitle(R.string.perm07_subtitle)

    row(R.string.perm07_row_automatic_sms, AccessState.UNKNOWN)

    primary(R.string.perm07_cta_allow_sms)
    secondary(R.string.perm07_cta_confirm_to_send)
    tertiary(R.string.perm07_cta_open_app_settings)
  }
}
