package app.sytadex.agent.perm

/**
 * A one-time permission sequence, one request at a time, in the order the user sees them.
 */
class PermissionSequence(
  private val apiLevel: Int,
  private val routeCandidates: List<String>? = null,
  private val smsPolicyAllows: Boolean? = null,
  private val smsEnabledByEmployee: Boolean = false,
) {
  /**
   * One step asks for its permissions together. An applicable value of null means the recording
   * routes are not known yet.
   */
  data class Step(
    val key: String,
    val permissions: List<String>,
    val rationaleKeys: List<String>,
    val applicable: Boolean?,
  ) {
    /**
     * Only true counts, so null and false both keep a step out of requestable().
     */
    val requestable get() = applicable == true
  }

  /**
   * Steps are listed in the order the user sees them. Call detection always comes first and is
   * always requestable. If routeCandidates is null, microphone and shared_audio are null; an empty
   * list makes them false.
   */
  fun steps(): List<Step> = buildList {
    add(
      Step(
        "call_detection",
        listOf(READ_PHONE_STATE, READ_CALL_LOG, CALL_PHONE),
        listOf("phone_state", "call_log", "place_calls"),
        true,
      ),
    )

    // Notifications need a runtime permission only from Android 13.
    if (apiLevel >= API_TIRAMISU) {
      add(Step("notifications", listOf(POST_NOTIFICATIONS), listOf("notifications"), true))
    }

    // The microphone applies only with an in-app or direct capture route; null while unknown.
    add(
      Step(
        "microphone",
        listOf(RECORD_AUDIO),
        listOf("microphone"),
        applicable = routeCandidates?.any { isInApp(it) },
      ),
    )

    // READ_MEDIA_AUDIO from Android 13, READ_EXTERNAL_STORAGE before; only with an auto-discovery
    // route.
    add(
      Step(
        "shared_audio",
        listOf(sharedAudioPermission(apiLevel)),
        listOf(if (apiLevel >= API_TIRAMISU) "shared_audio_13" else "shared_storage_12"),
        applicable = routeCandidates?.any { isAutoDiscovery(it) },
      ),
    )

    // SMS only when the policy allows it and the user turned it on on this phone.
    if (smsPolicyAllows == true && smsEnabledByEmployee) {
      add(Step("sms", listOf(SEND_SMS), listOf("sms"), applicable = true))
    }
  }

  /**
   * Counts every listed step, including ones that are not requestable.
   */
  fun total() = steps().size

  fun requestable() = steps().filter { it.requestable }

  /**
   * The run walks all listed steps, not just the requestable ones.
   */
  fun start(): Run = Run(steps())

  /** A one-time run: asks in order, one at a time, never going back a step. */
  class Run(private val steps: List<Step>) {
    private var index = 0
    // Insertion order keeps results in the order the steps were recorded.
    private val results = LinkedHashMap<String, AccessState>()

    fun current(): Step? = steps.getOrNull(index)
    fun currentNumber() = index + 1
    fun total() = steps.size
    // Returns a copy, so callers cannot change the run's results.
    fun results(): Map<String, AccessState> = LinkedHashMap(results)

    /** Records the result, then moves to the next step. Returns null when the sequence is over. */
    fun record(state: AccessState): Step? {
      // Once past the last step, further calls change nothing and return null.
      val step = current() ?: return null
      results[step.key] = state
      index++
      return current()
    }

    // True only when every step is recorded and none is UNKNOWN.
    fun finished() = index >= steps.size && results.values.none { it == AccessState.UNKNOWN }
  }

  companion object {
    const val READ_PHONE_STATE = "android.permission.READ_PHONE_STATE"
    const val READ_CALL_LOG = "android.permission.READ_CALL_LOG"
    const val CALL_PHONE = "android.permission.CALL_PHONE"
    const val SEND_SMS = "android.permission.SEND_SMS"
    const val RECORD_AUDIO = "android.permission.RECORD_AUDIO"
    const val POST_NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS"
    const val READ_MEDIA_AUDIO = "android.permission.READ_MEDIA_AUDIO"
    const val READ_EXTERNAL_STORAGE = "android.permission.READ_EXTERNAL_STORAGE"

    const val API_TIRAMISU = 33
    const val LEGACY_SHARED_AUDIO_MAX_SDK = 32

    /**
     * For example, API 33 gives READ_MEDIA_AUDIO and API 32 gives READ_EXTERNAL_STORAGE.
     */
    fun sharedAudioPermission(apiLevel: Int): String =
      if (apiLevel >= API_TIRAMISU) READ_MEDIA_AUDIO else READ_EXTERNAL_STORAGE

    /**
     * The match is a case-insensitive substring, so "in_app_primary" counts.
     */
    fun isInApp(candidate: String): Boolean =
      candidate.contains("IN_APP", ignoreCase = true) ||
        candidate.contains("DIRECT_CAPTURE", ignoreCase = true)

    fun isAutoDiscovery(candidate: String): Boolean =
      candidate.contains("AUTO_DISCOVERY", ignoreCase = true)
  }
}
