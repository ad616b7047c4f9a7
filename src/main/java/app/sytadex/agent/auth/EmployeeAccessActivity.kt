/*
 * Collects sign-in or registration details, checks them locally and passes them on to the
 * verification screen without contacting the server. One mode flag, flipped by the mode switch,
 * decides which labels and fields render() shows and which checks submit() runs. Valid input is
 * stored in PendingCredentials before VerifyAccountDeviceActivity starts, so that screen can pick
 * it up. Invalid input shows a single message and starts nothing. The forgot-password link opens
 * the recovery screen with the trimmed username as an extra.
 */
package app.sytadex.agent.auth

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import app.sytadex.agent.R
import app.sytadex.agent.databinding.ActivityEmployeeAccessBinding
import app.sytadex.agent.net.PendingCredentials

/**
 * AUTH-01: sign in or register. Checks the fields here, then hands the details through
 * [PendingCredentials] to [VerifyAccountDeviceActivity]; no request is sent from here.
 */
class EmployeeAccessActivity : AppCompatActivity() {

    private lateinit var binding: ActivityEmployeeAccessBinding
    /**
     * False means sign-in mode; it starts false, so the first render() shows the sign-in layout,
     * and each tap on the mode switch flips it and re-renders.
     */
    private var registering = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityEmployeeAccessBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.primaryAction.setOnClickListener { submit() }
        binding.switchModeAction.setOnClickListener { registering = !registering; render() }
        // The username is read at the moment of the tap and trimmed; an empty field still opens
        // recovery, where the start button is then disabled.
        binding.forgotPasswordAction.setOnClickListener {
            startActivity(
                Intent(this, PasswordRecoveryActivity::class.java)
                    .putExtra(EXTRA_USERNAME, binding.usernameInput.text.toString().trim())
            )
        }
        // Called once here so the first labels and field visibility match the starting mode.
        render()
    }

    private fun render() {
        binding.modeTitle.setText(if (registering) R.string.auth01_register_title else R.string.auth01_login_title)
        binding.modeSubtitle.setText(if (registering) R.string.auth01_register_subtitle else R.string.auth01_login_subtitle)
        binding.primaryAction.setText(if (registering) R.string.auth01_cta_create_account else R.string.auth01_cta_sign_in)
        binding.switchModeAction.setText(
            if (registering) R.string.auth01_cta_switch_to_login else R.string.auth01_cta_switch_to_register
        )
        val registerOnly = if (registering) View.VISIBLE else View.GONE
        binding.employeeNameGroup.visibility = registerOnly
        binding.registerHelper.visibility = registerOnly
        binding.forgotPasswordAction.visibility = if (registering) View.GONE else View.VISIBLE
        // Switching mode hides any earlier validation message, since it may refer to a field the
        // new mode no longer shows.
        binding.validationMessage.visibility = View.GONE
    }

    private fun submit() {
        // Name and username are trimmed, so input of spaces alone counts as empty; the password is
        // kept exactly as typed.
        val name = binding.employeeNameInput.text.toString().trim()
        val username = binding.usernameInput.text.toString().trim()
        val password = binding.passwordInput.text.toString()
        // Checks run in order and only the first failure is shown; e.g. in register mode with an
        // empty name and an empty password, only the name message appears. The name and policy
        // checks apply only when registering.
        val error = when {
            registering && name.isEmpty() -> R.string.auth01_val_employee_name
            username.isEmpty() -> R.string.auth01_val_username
            password.isEmpty() -> R.string.auth01_val_password
            registering && !meetsPolicy(password) -> R.string.auth01_val_password_policy
            else -> null
        }
        if (error != null) {
            binding.validationMessage.setText(error)
            binding.validationMessage.visibility = View.VISIBLE
            return
        }
        binding.validationMessage.visibility = View.GONE
        // In sign-in mode the name is still stored, as whatever the hidden field holds; the
        // register flag travels with the credentials so the next screen chooses between login and
        // register.
        PendingCredentials.put(PendingCredentials.Credentials(name, username, password, registering))
        startActivity(Intent(this, VerifyAccountDeviceActivity::class.java))
    }

    /** Password policy: at least 8 characters, with both letters and digits. */
    private fun meetsPolicy(password: String): Boolean =
        password.length >= 8 && password.any { it.isLetter() } && password.any { it.isDigit() }

    companion object {
        /** Intent extra: the typed username, for the password recovery screen. */
        const val EXTRA_USERNAME = "username"
    }
}
