package app.sytadex.agent.shell

/**
 * Ngăn xếp quay lại RIÊNG MỖI TAB của shell — cách shell biết người dùng đang
 * ở đâu để nút quay lại đi lùi đúng.
 *
 * Thuần Kotlin, không biết Android.
 *
 * Quy tắc:
 *  1. Mỗi tab tự nhớ trang hiện tại của nó.
 *  2. Chọn lại tab ĐANG mở = về gốc của tab đó.
 *  3. Chuyển tab rồi quay về: trang đang mở trước đó vẫn là trang đó.
 *  4. Ở gốc tab thì [popOne] trả false để người gọi nhả cho nút quay lại của hệ thống.
 */
class TabBackStack(private val tabs: List<String>) {

    /**
     * Every stack starts holding its root. popOne and selectTab never take it below one entry, so
     * last() in current() cannot hit an empty list. Duplicate tab names collapse into one stack.
     */
    private val stacks: MutableMap<String, MutableList<String>> =
        tabs.associateWith { mutableListOf(rootOf(it)) }.toMutableMap()

    /** Tab đang mở. */
    var currentTab: String = tabs.firstOrNull()
        ?: throw IllegalArgumentException("shell must declare its tabs")
        private set

    private fun stack(tab: String): MutableList<String> =
        checkNotNull(stacks[tab]) { "unknown tab: $tab" }

    /** Màn đang hiện trên tab đang mở. */
    fun current(): String = stack(currentTab).last()

    /** Cao ngăn xếp của [tab] — cái mà nút quay lại có thể đi lùi. */
    fun depth(tab: String = currentTab): Int = stack(tab).size

    /** Đẩy một trang con lên tab đang mở. */
    fun push(screen: String) {
        stack(currentTab).add(screen)
    }

    /**
     * Đi lùi một trang trên tab đang mở.
     *
     * @return false khi đã ở gốc tab — người gọi phải nhả cho chính nút lùi của hệ thống.
     */
    fun popOne(): Boolean {
        val stack = stack(currentTab)
        // The root is never popped, which is how callers know to hand back to the system.
        if (stack.size <= 1) return false
        stack.removeAt(stack.lastIndex)
        return true
    }

    /**
     * Chọn một tab. Chọn chính tab đang mở = về GỐC tab đó.
     * Tab khác = chỉ đổi tab đang hiện, trang đang đứng của nó giữ nguyên.
     */
    fun selectTab(tab: String) {
        require(tab in stacks) { "unknown tab: $tab" }
        if (tab == currentTab) {
            val stack = stack(tab)
            // Reselecting the open tab trims it to its root in place.
            while (stack.size > 1) stack.removeAt(stack.lastIndex)
            return
        }
        // Switching tabs leaves the other tab's stack untouched, so returning restores its top
        // page.
        currentTab = tab
    }

    /** Danh sách tab theo thứ tự tạo. */
    fun tabs(): List<String> = tabs

    private fun rootOf(tab: String): String =
        // Gốc của mỗi tab là chính tên tab.
        tab
}
