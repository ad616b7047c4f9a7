/*
 * Lists five outcomes a probe check can report, including not yet known.
 */
package app.sytadex.agent.perm

enum class ProbeState {
  READY,
  FAILED,
  UNSUPPORTED_BY_DEVICE,
  INCONCLUSIVE,
  UNKNOWN,
}
