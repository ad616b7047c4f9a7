package app.sytadex.agent.auth

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import app.sytadex.agent.R
import app.sytadex.agent.databinding.ActivityEmployeeAccessBinding
import app.sytadex.agent.net.PendingCredentials

/**
 * AUTH-01: đăng nhập hoặc đăng ký. Kiểm tra các ô tại chỗ, rồi trao thông tin qua
 * [PendingCredentials] cho [VerifyAccountDeviceActivity]; không gửi request nào từ đây.
 */
class EmployeeAccessActivity : AppCompatActivity() {

    private lateinit var binding: ActivityEmployeeAccessBinding
    private var dangKy = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityEmployeeAccessBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.primaryAction.setOnClickListener { tiepTuc() }
        binding.switchModeAction.setOnClickListener { dangKy = !dangKy; render() }
        binding.forgotPasswordAction.setOnClickListener {
            startActivity(
                Intent(this, PasswordRecoveryActivity::class.java)
                    .putExtra(EXTRA_USERNAME, binding.usernameInput.text.toString().trim())
            )
        }
        render()
    }

    private fun render() {
        binding.modeTitle.setText(if (dangKy) R.string.auth01_register_title else R.string.auth01_login_title)
        binding.modeSubtitle.setText(if (dangKy) R.string.auth01_register_subtitle else R.string.auth01_login_subtitle)
        binding.primaryAction.setText(if (dangKy) R.string.auth01_cta_create_account else R.string.auth01_cta_sign_in)
        binding.switchModeAction.setText(
            if (dangKy) R.string.auth01_cta_switch_to_login else R.string.auth01_cta_switch_to_register
        )
        val chiKhiDangKy = if (dangKy) View.VISIBLE else View.GONE
        binding.employeeNameGroup.visibility = chiKhiDangKy
        binding.registerHelper.visibility = chiKhiDangKy
        binding.forgotPasswordAction.visibility = if (dangKy) View.GONE else View.VISIBLE
        binding.validationMessage.visibility = View.GONE
    }

    private fun tiepTuc() {
        val name = binding.employeeNameInput.text.toString().trim()
        val username = binding.usernameInput.text.toString().trim()
        val password = binding.passwordInput.text.toString()
        val loi = when {
            dangKy && name.isEmpty() -> R.string.auth01_val_employee_name
            username.isEmpty() -> R.string.auth01_val_username
            password.isEmpty() -> R.string.auth01_val_password
            dangKy && !hopChinhSach(password) -> R.string.auth01_val_password_policy
            else -> null
        }
        if (loi != null) {
            binding.validationMessage.setText(loi)
            binding.validationMessage.visibility = View.VISIBLE
            return
        }
        binding.validationMessage.visibility = View.GONE
        PendingCredentials.put(PendingCredentials.Credentials(name, username, password, dangKy))
        startActivity(Intent(this, VerifyAccountDeviceActivity::class.java))
    }

    /** Chính sách mật khẩu: ít nhất 8 ký tự, có cả chữ và số. */
    private fun hopChinhSach(password: String): Boolean =
        password.length >= 8 && password.any { it.isLetter() } && password.any { it.isDigit() }

    companion object {
        /** Intent extra: tên đăng nhập đã gõ, cho màn khôi phục mật khẩu. */
        const val EXTRA_USERNAME = "username"
    }
}
