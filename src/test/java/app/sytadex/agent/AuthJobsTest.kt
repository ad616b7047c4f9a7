package app.sytadex.agent

import app.sytadex.agent.net.Session
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AuthJobsTest : AgentTestSupport() {

    @Test
    fun signInVerifiesAccountAndDeviceThenOpensTheShell() {
        val shell = signIn("lan.nguyen", "Lan2024pass")
        assertTrue(texts(shell).contains("lan.nguyen"))
        val context = RuntimeEnvironment.getApplication()
        assertNotNull(Session.secret(context))
        assertEquals(Session.maBanCai(context), Session.installationId(context))
    }
}
