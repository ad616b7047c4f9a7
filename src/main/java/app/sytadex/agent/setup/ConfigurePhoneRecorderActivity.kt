/*
 * Lays out the phone recorder instructions as four checklist rows in order (open, enable, return,
 * test). A disclaimer footer and three action labels follow.
 */
package app.sytadex.agent.setup

import app.sytadex.agent.R

class ConfigurePhoneRecorderActivity : SetupStepActivity() {
    override fun render() {
        title(R.string.set06_title); subtitle(R.string.set06_subtitle)
        row(R.string.set06_step_open); row(R.string.set06_step_enable)
        row(R.string.set06_step_return); row(R.string.set06_step_test)
        footer(R.string.set06_disclaimer)
        primary(R.string.set06_cta_open_phone)
        secondary(R.string.set06_cta_show_instructions)
        tertiary(R.string.set06_cta_completed)
    }
}
