/*
 * Blocking screen whose two buttons are disabled and have no handler, since neither call passes
 * enabled or onClick; back presses are ignored.
 */
package app.sytadex.agent.sys

import app.sytadex.agent.R
import app.sytadex.agent.ui.ScreenFrameActivity

class UpdateRequiredActivity : ScreenFrameActivity() {

    override fun render() {
        title(R.string.sys01_title)
        subtitle(R.string.sys01_subtitle)
        primary(R.string.sys01_cta_download_update)
        secondary(R.string.sys01_cta_contact_admin)
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() = Unit
}
