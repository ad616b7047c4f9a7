package app.sytadex.agent.perm

/**
 * The permission situation a screen shows for one row, together with the
 * next step that makes sense for it.
 */
enum class AccessState {

    /** Allowed and currently usable. */
    GRANTED,

    /** Not allowed yet, and the system will still let us ask in-app. */
    DENIED,

    /**
     * The system will not show a prompt any more; it is only changeable from
     * the system settings page.
     */
    DENIED_PERMANENTLY,

    /** Blocked by the installer, not by anything the worker did. */
    RESTRICTED_BY_INSTALLER,

    /** Only changeable on a dedicated settings screen, with no runtime prompt. */
    SETTINGS_REQUIRED,

    /**
     * The permission does not exist on this Android version, or it does not
     * apply to the worker.
     */
    NOT_APPLICABLE,

    /** Not checked yet, or the phone could not answer. */
    UNKNOWN;

    /** Everything except NOT_APPLICABLE counts. */
    val countsTowardApplicable: Boolean get() = this != NOT_APPLICABLE

    /**
     * True for the three states whose only remaining route is a settings page; DENIED is left out
     * because an in-app prompt can still be shown for it.
     */
    val mayOpenSettings: Boolean
        get() = this == DENIED_PERMANENTLY || this == RESTRICTED_BY_INSTALLER || this == SETTINGS_REQUIRED
}
