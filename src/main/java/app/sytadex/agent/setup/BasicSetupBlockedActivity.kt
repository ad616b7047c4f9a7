/*
 * Fills the blocked basic-setup screen with its title, subtitle, footer text and three action
 * labels from string resources.
 */
package app.sytadex.agent.setup

import app.sytadex.agent.R

class BasicSetupBlockedActivity : SetupStepActivity() {
    override fun render() {
        title(R.string.set10_title); subtitle(R.string.set10_subtitle); footer(R.string.set10_footer)
        primary(R.string.set10_cta_fix); secondary(R.string.set10_cta_retry_check)
        tertiary(R.string.set10_cta_contact)
    }
}
