/*
 * Fills the device-settings screen with its title, subtitle and three action labels.
 * GrantAppAccessActivity opens it once the permission run finishes.
 */
package app.sytadex.agent.setup

import app.sytadex.agent.R

class CompleteDeviceSettingsActivity : SetupStepActivity() {
    override fun render() {
        title(R.string.set04_title); subtitle(R.string.set04_subtitle)
        primary(R.string.set04_cta_open_settings); secondary(R.string.set04_cta_retry_check)
        tertiary(R.string.set04_cta_continue_setup)
    }
}
