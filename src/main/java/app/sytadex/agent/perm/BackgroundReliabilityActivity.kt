/*
 * Builds a screen that shows the battery-optimization status as UNKNOWN, because no check is made
 * for it. It offers a button to open the system battery-optimization list when the device can
 * handle that intent, and a button to redraw.
 */
package app.sytadex.agent.perm

import android.content.Intent
import android.provider.Settings
import app.sytadex.agent.R
import app.sytadex.agent.ui.ScreenFrameActivity

/**
 * PERM-06. A check this screen cannot truthfully make is shown as unknown
 * rather than guessed at.
 */
class BackgroundReliabilityActivity : ScreenFrameActivity() {

    override fun render() {
        title(R.string.perm06_title)
        subtitle(R.string.perm06_subtitle)

        // No probe is made here, so this row stays UNKNOWN on every render.
        row(R.string.perm06_row_battery_optimization, AccessState.UNKNOWN)

        val intent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
        primary(
            R.string.perm06_cta_open_battery,
            enabled = canHandle(this, intent),
        ) { startActivity(intent) }
        secondary(R.string.perm06_cta_open_autostart)
        tertiary(R.string.perm06_cta_retry_check, enabled = true) { redraw() }
    }
}
