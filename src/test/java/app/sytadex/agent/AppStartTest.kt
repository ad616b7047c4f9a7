/*
 * Checks under Robolectric that the launcher intent opens the sign-in screen in sign-in mode and
 * that every activity in the manifest can be created.
 */
package app.sytadex.agent

import android.app.Activity
import android.content.pm.PackageManager
import android.widget.TextView
import app.sytadex.agent.auth.EmployeeAccessActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun launcherOpensSignIn() {
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        assertEquals(EmployeeAccessActivity::class.java.name, launch.component!!.className)
        val activity = Robolectric.buildActivity(EmployeeAccessActivity::class.java, launch).setup().get()
        // Sign-in is the starting mode, so the title shows the sign-in label.
        assertEquals("Sign in", activity.findViewById<TextView>(R.id.modeTitle)!!.text.toString())
    }

    @Test
    fun everyActivityInTheManifestOpens() {
        val context = RuntimeEnvironment.getApplication()
        val activities = context.packageManager
            .getPackageInfo(context.packageName, PackageManager.GET_ACTIVITIES).activities!!
        for (info in activities) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(info.name) as Class<out Activity>
            // Each screen is built with no intent extras, so it must cope with missing input; any
            // exception fails the test.
            Robolectric.buildActivity(type).setup()
        }
        // Pins the manifest to exactly 49 activities, so adding or removing one fails here until
        // the number changes.
        assertEquals(49, activities.size)
    }
}
