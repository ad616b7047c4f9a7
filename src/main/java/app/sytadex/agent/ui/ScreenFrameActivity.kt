/*
 * Base activity that inflates one setup-step layout and rebuilds it on every resume or explicit
 * redraw. redraw() clears the dynamic rows and extra buttons, hides every fixed slot, resets the
 * secondary-slot flag, then calls the subclass render(), which refills the screen through the row
 * and button helpers. Rows are appended to binding.rows in call order; buttons land in the fixed
 * primary, secondary and tertiary slots, with later secondary calls spilling into extraActions.
 * Every button helper defaults to disabled, and the label helpers map access and probe states to
 * string resources.
 */
package app.sytadex.agent.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import app.sytadex.agent.R
import app.sytadex.agent.databinding.ActivitySetupStepBinding
import app.sytadex.agent.perm.AccessState
import app.sytadex.agent.perm.ProbeState

/**
 * The shared screen frame: title, subtitle, status rows and action
 * buttons. Subclasses draw their content in render().
 */
abstract class ScreenFrameActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate; every helper reads it, so calling one before onCreate throws because
     * the property is lateinit.
     */
    protected lateinit var binding: ActivitySetupStepBinding

    /** Whether this render already gave the secondary slot to a button. */
    private var secondaryTaken = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySetupStepBinding.inflate(layoutInflater)
        setContentView(binding.root)
    }

    override fun onResume() {
        super.onResume()
        // Rebuilding on each resume lets render() pick up state that changed while the activity
        // was paused.
        redraw()
    }

    /** Redraw: clears the rows, hides the buttons, then calls render(). */
    protected fun redraw() {
        // Rows and extra buttons are created anew by each render, so without clearing them every
        // redraw would append duplicates.
        binding.rows.removeAllViews()
        binding.extraActions.removeAllViews()
        // Only visibility is reset here; text, enabled state and click listeners stay until a
        // helper sets them again.
        binding.primaryAction.visibility = android.view.View.GONE
        binding.secondaryAction.visibility = android.view.View.GONE
        binding.tertiaryAction.visibility = android.view.View.GONE
        binding.support.visibility = android.view.View.GONE
        binding.footer.visibility = android.view.View.GONE
        // Reset so the first secondary() call of the new render gets the fixed slot again instead
        // of an extra button.
        secondaryTaken = false
        render()
    }

    /**
     * Called only through redraw(); it must call a helper for everything that should be visible,
     * because all slots start hidden.
     */
    abstract fun render()

    protected fun title(res: Int) { binding.screenTitle.setText(res) }
    protected fun subtitle(res: Int) { binding.subtitle.setText(res) }

    protected fun support(res: Int) {
        binding.support.setText(res)
        binding.support.visibility = android.view.View.VISIBLE
    }

    protected fun footer(res: Int) {
        binding.footer.setText(res)
        binding.footer.visibility = android.view.View.VISIBLE
    }

    @StringRes
    protected fun stateLabel(state: AccessState): Int = when (state) {
        AccessState.GRANTED -> R.string.access_granted
        AccessState.DENIED -> R.string.access_denied
        AccessState.DENIED_PERMANENTLY -> R.string.access_denied_permanently
        AccessState.RESTRICTED_BY_INSTALLER -> R.string.access_restricted_by_installer
        AccessState.SETTINGS_REQUIRED -> R.string.access_settings_required
        AccessState.NOT_APPLICABLE -> R.string.access_not_applicable
        AccessState.UNKNOWN -> R.string.access_unknown
    }

    @StringRes
    protected fun probeLabel(state: ProbeState): Int = when (state) {
        ProbeState.READY -> R.string.probe_ready
        ProbeState.FAILED -> R.string.probe_failed
        ProbeState.UNSUPPORTED_BY_DEVICE -> R.string.probe_unsupported_by_device
        ProbeState.INCONCLUSIVE -> R.string.probe_inconclusive
        ProbeState.UNKNOWN -> R.string.probe_unknown
    }

    /** Standard row: label + permission state; a tap calls onClick if given. */
    protected fun row(@StringRes labelRes: Int, state: AccessState, onClick: (() -> Unit)? = null) {
        // Vertical layout holding the label above the state text, at least the minimum
        // touch-target height, padded by space_2x top and bottom.
        val row = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            minimumHeight = resources.getDimensionPixelSize(R.dimen.touch_target_min)
            val pad = resources.getDimensionPixelSize(R.dimen.space_2x)
            setPadding(0, pad, 0, pad)
        }

        val label = TextView(this).apply {
            setTextAppearance(R.style.TextBody)
            setText(labelRes)
        }
        row.addView(label)

        val status = TextView(this).apply {
            setTextAppearance(R.style.TextHelper)
            setText(stateLabel(state))
        }
        row.addView(status)

        // Without onClick no listener is set, so the row does not react to taps.
        if (onClick != null) row.setOnClickListener { onClick() }
        binding.rows.addView(row)
    }

    /** Label + value row; an empty value shows a dash; a tap calls onClick if given. */
    protected fun valueRow(@StringRes labelRes: Int, value: String?, onClick: (() -> Unit)? = null) {
        val row = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            minimumHeight = resources.getDimensionPixelSize(R.dimen.touch_target_min)
            val pad = resources.getDimensionPixelSize(R.dimen.space_2x)
            setPadding(0, pad, 0, pad)
        }

        val label = TextView(this).apply {
            setTextAppearance(R.style.TextBody)
            setText(labelRes)
        }
        row.addView(label)

        val rendered = TextView(this).apply {
            setTextAppearance(R.style.TextHelper)
            // Null, empty or whitespace-only values all show the dash.
            text = value?.takeIf { it.isNotBlank() } ?: "\u2014"
        }
        row.addView(rendered)
        if (onClick != null) row.setOnClickListener { onClick() }
        binding.rows.addView(row)
    }

    /** A row without a state. */
    protected fun plainRow(@StringRes labelRes: Int, onClick: (() -> Unit)? = null) {
        val row = TextView(this).apply {
            setTextAppearance(R.style.TextBody)
            setText(labelRes)
            minHeight = resources.getDimensionPixelSize(R.dimen.touch_target_min)
            val pad = resources.getDimensionPixelSize(R.dimen.space_2x)
            setPadding(0, pad, 0, pad)
            if (onClick != null) setOnClickListener { onClick() }
        }
        binding.rows.addView(row)
    }

    /**
     * enabled defaults to false, so a call passing onClick but not enabled = true shows a button
     * that cannot be tapped.
     */
    protected fun primary(@StringRes res: Int, enabled: Boolean = false, onClick: (() -> Unit)? = null) =
        action(binding.primaryAction, res, enabled, onClick)

    /**
     * The first call in a render takes the secondary slot; each later call adds its own button to
     * extraActions, so no call overwrites another.
     */
    protected fun secondary(@StringRes res: Int, enabled: Boolean = false, onClick: (() -> Unit)? = null) {
        // Extra buttons are appended to extraActions in call order, so the second and third
        // secondary() calls of a render become its first and second extra buttons.
        if (secondaryTaken) return extraAction(res, enabled, onClick)
        secondaryTaken = true
        action(binding.secondaryAction, res, enabled, onClick)
    }

    protected fun extraAction(@StringRes res: Int, enabled: Boolean = false, onClick: (() -> Unit)? = null) {
        // The four-argument constructor passes ButtonSecondary as the default style, so the new
        // button takes its look from that style.
        val button = Button(this, null, 0, R.style.ButtonSecondary).apply {
            layoutParams = LinearLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        // Each call creates a new button; redraw() removes them all, so they last only until the
        // next render.
        binding.extraActions.addView(button)
        action(button, res, enabled, onClick)
    }

    protected fun tertiary(@StringRes res: Int, enabled: Boolean = false, onClick: (() -> Unit)? = null) =
        action(binding.tertiaryAction, res, enabled, onClick)

    protected fun action(btn: Button, @StringRes res: Int, enabled: Boolean = false, onClick: (() -> Unit)? = null) {
        btn.setText(res)
        btn.visibility = android.view.View.VISIBLE
        btn.isEnabled = enabled
        // A null onClick leaves whatever listener the button already had.
        if (onClick != null) btn.setOnClickListener { onClick() }
    }

    /** Opens the app details page in the system Settings. */
    protected fun openAppSettings() {
        // The package URI built from packageName points the Settings details page at this app.
        startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null))
        )
    }

    /**
     * resolveActivity returns null when no installed activity matches, so this tells a caller
     * whether startActivity would find a target.
     */
    protected fun canHandle(context: Context, intent: Intent): Boolean =
        intent.resolveActivity(context.packageManager) != null
}
