/*
 * Builds the permission overview screen from six group rows and three buttons, each of which
 * starts another activity when tapped. Three rows take their state from PermissionProbe on every
 * render; the other three are fixed and show not checked.
 */
package app.sytadex.agent.perm

import android.content.Intent
import app.sytadex.agent.R
import app.sytadex.agent.setup.SetUpSytaDexActivity
import app.sytadex.agent.ui.ScreenFrameActivity

/** PERM-01: overview of the permission groups. */
class PermissionsActivity : ScreenFrameActivity() {

  override fun render() {
    title(R.string.perm01_title)
    subtitle(R.string.perm01_subtitle)
    support(R.string.perm01_progress)

    // The state on the device is always decided by the probe.
    val callStates = listOf(
      PermissionProbe.state(this, PermissionSequence.READ_PHONE_STATE, true),
      PermissionProbe.state(this, PermissionSequence.READ_CALL_LOG, true),
      PermissionProbe.state(this, PermissionSequence.CALL_PHONE, true),
    )
    // The three call-detection states are folded into a single row state by PermissionProbe.worst,
    // so one row stands for all three permissions.
    row(R.string.perm01_group_call_detection, PermissionProbe.worst(callStates)) {
      startActivity(Intent(this, CallDetectionActivity::class.java))
    }
    // The microphone probe passes null as its last argument, where the call-detection and
    // notification probes pass true.
    row(
      R.string.perm01_group_microphone,
      PermissionProbe.state(this, PermissionSequence.RECORD_AUDIO, null),
    ) { startActivity(Intent(this, MicrophoneActivity::class.java)) }
    row(
      R.string.perm01_group_notifications,
      PermissionProbe.state(this, PermissionSequence.POST_NOTIFICATIONS, true),
    ) { startActivity(Intent(this, NotificationsActivity::class.java)) }

    // The other three always say "not checked" plainly, never ready from a made-up state.
    row(R.string.perm01_group_recording_access, AccessState.UNKNOWN) {
      startActivity(Intent(this, RecordingAccessActivity::class.java))
    }
    row(R.string.perm01_group_background, AccessState.UNKNOWN) {
      startActivity(Intent(this, BackgroundReliabilityActivity::class.java))
    }
    row(R.string.perm01_group_sms, AccessState.UNKNOWN) {
      startActivity(Intent(this, SmsAccessActivity::class.java))
    }

    // All three buttons below are passed enabled = true, so they can be used whatever states the
    // rows above show.
    primary(R.string.perm01_cta_set_up, enabled = true) {
      startActivity(Intent(this, SetUpSytaDexActivity::class.java))
    }
    secondary(R.string.perm08_title, enabled = true) {
      startActivity(Intent(this, RecorderSetupActivity::class.java))
    }
    secondary(R.string.perm09_title, enabled = true) {
      startActivity(Intent(this, DeviceDiagnosticsActivity::class.java))
    }
  }
}
