/*
 * Chooses a subtitle, body text and extra buttons from the state extra, and the Done button always
 * closes the screen. An unknown or missing state shows only the title text as the subtitle, plus
 * Done.
 */
package app.sytadex.agent.work

import android.view.View
import app.sytadex.agent.R
import app.sytadex.agent.ui.ScreenFrameActivity

/**
 * Shows the end-of-work state passed in the `state` extra; for
 * ENDED_WITH_OPEN_ITEMS the `open_item_count` extra is shown in the text.
 */
class WorkEndedActivity : ScreenFrameActivity() {
    override fun render() {
        title(R.string.work14_title)
        when (intent.getStringExtra("state")) {
            "ENDED" -> {
                subtitle(R.string.work14_status_clean)
                support(R.string.work14_body_clean)
            }
            "ENDED_WITH_OPEN_ITEMS" -> {
                subtitle(R.string.work14_status_open_items)
                val n = intent.getIntExtra("open_item_count", 0)
                // The body is set on the binding directly so "{count}" can be replaced; with
                // open_item_count 3 the placeholder becomes "3", and a missing extra gives 0.
                // Visibility is set here because support() is bypassed.
                binding.support.text = getString(R.string.work14_body_open_items)
                    .replace("{count}", n.toString())
                binding.support.visibility = View.VISIBLE
                // These secondary buttons get false for the enabled flag, as canSave is passed
                // elsewhere, and no click action.
                secondary(R.string.work12_cta_review_open_items, false)
            }
            "ENDED_UPLOADS_PENDING" -> {
                subtitle(R.string.work14_status_queued)
                support(R.string.work14_body_queued)
                secondary(R.string.work14_cta_view_uploads, false)
            }
            else -> subtitle(R.string.work14_title)
        }
        primary(R.string.work14_cta_done, true) { finish() }
    }
}
