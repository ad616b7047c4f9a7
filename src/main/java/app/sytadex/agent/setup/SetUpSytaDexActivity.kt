/*
 * Opening setup screen: a progress note and six checklist rows of what setup covers. Set up
 * continues to AccessNeededActivity and view details opens PermissionsActivity. Both leave this
 * screen on the back stack, so back returns here.
 */
package app.sytadex.agent.setup

import android.content.Intent
import app.sytadex.agent.R
import app.sytadex.agent.perm.PermissionsActivity

class SetUpSytaDexActivity : SetupStepActivity() {
    override fun render() {
        title(R.string.set01_title); subtitle(R.string.set01_subtitle); support(R.string.set01_progress)
        row(R.string.set01_row_account_device); row(R.string.set01_row_call_detection)
        row(R.string.set01_row_notifications); row(R.string.set01_row_recording_access)
        row(R.string.set01_row_recording_test); row(R.string.set01_row_background)
        primary(R.string.set01_cta_set_up, true) {
            startActivity(Intent(this, AccessNeededActivity::class.java))
        }
        secondary(R.string.set01_cta_view_details, true) {
            startActivity(Intent(this, PermissionsActivity::class.java))
        }
    }
}
