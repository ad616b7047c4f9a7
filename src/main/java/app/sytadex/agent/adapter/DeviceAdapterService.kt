package app.sytadex.agent.adapter

import android.accessibilityservice.AccessibilityService
import android.view.accessibility.AccessibilityEvent

/*
 * Accessibility service; it handles no events yet.
 */

class DeviceAdapterService : AccessibilityService() {
    /**
     * Events are ignored; the service keeps no state.
     */
    override fun onAccessibilityEvent(event: AccessibilityEvent) {
    }

    override fun onInterrupt() {
    }
}
