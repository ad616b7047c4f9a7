package app.sytadex.agent.shell

/**
 * The shell's back stack, ONE PER TAB — how the shell knows where the user is
 * so that the back button steps back correctly.
 *
 * Plain Kotlin, knows nothing of Android.
 *
 * Rules:
 *  1. Each tab remembers its own current page.
 *  2. Reselecting the OPEN tab = back to that tab's root.
 *  3. Switching tabs and coming back: the page open before is still that page.
 *  4. At a tab root [popOne] returns false so the caller hands over to the system's back button.
 */
class TabBackStack(private val tabs: List<String>) {

    /**
     * Every stack starts holding its root. popOne and selectTab never take it below one entry, so
     * last() in current() cannot hit an empty list. Duplicate tab names collapse into one stack.
     */
    private val stacks: MutableMap<String, MutableList<String>> =
        tabs.associateWith { mutableListOf(rootOf(it)) }.toMutableMap()

    /** The open tab. */
    var currentTab: String = tabs.firstOrNull()
        ?: throw IllegalArgumentException("shell must declare its tabs")
        private set

    private fun stack(tab: String): MutableList<String> =
        checkNotNull(stacks[tab]) { "unknown tab: $tab" }

    /** The screen showing on the open tab. */
    fun current(): String = stack(currentTab).last()

    /** Height of [tab]'s stack — how far the back button can step back. */
    fun depth(tab: String = currentTab): Int = stack(tab).size

    /** Pushes a child page onto the open tab. */
    fun push(screen: String) {
        stack(currentTab).add(screen)
    }

    /**
     * Steps back one page on the open tab.
     *
     * @return false when already at the tab root — the caller must hand over to the system's own back button.
     */
    fun popOne(): Boolean {
        val stack = stack(currentTab)
        // The root is never popped, which is how callers know to hand back to the system.
        if (stack.size <= 1) return false
        stack.removeAt(stack.lastIndex)
        return true
    }

    /**
     * Selects a tab. Selecting the open tab itself = back to that tab's ROOT.
     * Another tab = only switches the showing tab; the page it stands on is kept.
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

    /** The tabs in the order they were created. */
    fun tabs(): List<String> = tabs

    private fun rootOf(tab: String): String =
        // Each tab's root is the tab name itself.
        tab
}
