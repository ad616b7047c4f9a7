package app.sytadex.agent.setup

import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import app.sytadex.agent.R
import app.sytadex.agent.databinding.ActivitySetupStepBinding

/**
 * Base for the setup screens: a title, a subtitle, optional support and footer text,
 * a rows area and up to three actions (`primary`, `secondary`, `tertiary`).
 */
abstract class SetupStepActivity : AppCompatActivity() {

    protected lateinit var binding: ActivitySetupStepBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySetupStepBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Primary stays hidden until a screen calls primary(); the other slots keep their layout
        // visibility.
        binding.primaryAction.visibility = View.GONE
        // Runs after the binding is set, since every helper writes through it.
        render()
    }

    /** Called once from `onCreate` to fill the screen. Call any of the helpers below from here. */
    abstract fun render()

    protected fun title(resId: Int) { binding.screenTitle.setText(resId) }
    protected fun subtitle(resId: Int) { binding.subtitle.setText(resId) }
    /**
     * Support and footer become visible only when a screen sets them.
     */
    protected fun support(resId: Int) { binding.support.setText(resId); binding.support.visibility = View.VISIBLE }
    protected fun footer(resId: Int) { binding.footer.setText(resId); binding.footer.visibility = View.VISIBLE }

    /** Appends a plain checklist row. */
    protected fun row(resId: Int) {
        binding.rows.addView(
            android.widget.TextView(this).apply {
                setTextAppearance(R.style.TextBody)
                setText(resId)
                // Each row is at least touch-target height, with equal top and bottom spacing.
                minHeight = resources.getDimensionPixelSize(R.dimen.touch_target_min)
                setPadding(0, resources.getDimensionPixelSize(R.dimen.space_2x),
                    0, resources.getDimensionPixelSize(R.dimen.space_2x))
            }
        )
    }

    /** Configures one action slot: shows the button with the given text and enabled state. */
    protected fun primary(resId: Int, enabled: Boolean = false, onClick: (() -> Unit)? = null) =
        action(binding.primaryAction, resId, enabled, onClick)

    protected fun secondary(resId: Int, enabled: Boolean = false, onClick: (() -> Unit)? = null) =
        action(binding.secondaryAction, resId, enabled, onClick)

    protected fun tertiary(resId: Int, enabled: Boolean = false, onClick: (() -> Unit)? = null) =
        action(binding.tertiaryAction, resId, enabled, onClick)

    /**
     * enabled defaults to false. When onClick is null, the button keeps any listener set earlier,
     * so reusing a slot without a handler does not clear the old click action.
     */
    protected fun action(btn: Button, resId: Int, enabled: Boolean = false,
                         onClick: (() -> Unit)? = null) {
        btn.setText(resId)
        btn.visibility = View.VISIBLE
        btn.isEnabled = enabled
        if (onClick != null) {
            btn.setOnClickListener { onClick() }
        }
    }
}
