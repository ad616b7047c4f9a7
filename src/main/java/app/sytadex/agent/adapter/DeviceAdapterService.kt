package app.sytadex.agent.adapter

import android.accessibilityservice.AccessibilityService
import android.view.accessibility.AccessibilityEvent

/*
 * Dịch vụ trợ năng; hiện chưa xử lý sự kiện nào.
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
