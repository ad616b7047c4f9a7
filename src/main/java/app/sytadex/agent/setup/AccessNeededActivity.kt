/*
 * Explains why access is needed. Continue opens GrantAppAccessActivity and leaves this screen on
 * the back stack, while not now closes it.
 */
package app.sytadex.agent.setup

import android.content.Intent
import app.sytadex.agent.R

class AccessNeededActivity : SetupStepActivity() {
    override fun render() {
        title(R.string.set02_title); subtitle(R.string.set02_subtitle); support(R.string.set02_support)
        primary(R.string.set02_cta_continue, true) {
            startActivity(Intent(this, GrantAppAccessActivity::class.java))
        }
        secondary(R.string.set02_cta_not_now, true) { finish() }
    }
}
