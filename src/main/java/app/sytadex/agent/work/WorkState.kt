/*
 * Keeps the agent's current work session, call job with its lead, and daily report ids in one
 * private SharedPreferences file; each setter stores its value, or removes the key on null, and
 * commits asynchronously via apply().
 */
package app.sytadex.agent.work

import android.content.Context
import java.util.UUID

/**
 * Persisted "working" state: the current work session id, the call job id with its masked lead,
 * and the daily report id.
 */
object WorkState {
    private const val PREFS_NAME = "agent_work"
    private const val K_SESSION = "work_session_id"
    private const val K_JOB = "call_job_id"
    private const val K_LEAD = "call_job_lead" // masked lead
    private const val K_REPORT = "daily_report_id"

    /**
     * Each accessor reopens the same named file, so reads see values queued by earlier apply()
     * calls.
     */
    private fun Context.p() = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun sessionId(c: Context): String? = c.p().getString(K_SESSION, null)
    fun setSessionId(c: Context, v: String?) {
        c.p().edit().apply {
            if (v == null) remove(K_SESSION) else putString(K_SESSION, v)
            apply()
        }
    }

    fun jobId(c: Context): String? = c.p().getString(K_JOB, null)
    fun setJob(c: Context, jobId: String?, leadMasked: String?) {
        c.p().edit().apply {
            // Clearing the job also drops its lead. A null lead with a job is stored as an empty
            // string, so jobLead is non-null whenever a job is set.
            if (jobId == null) {
                remove(K_JOB); remove(K_LEAD)
            } else {
                putString(K_JOB, jobId)
                putString(K_LEAD, leadMasked ?: "")
            }
            apply()
        }
    }
    fun jobLead(c: Context): String? = c.p().getString(K_LEAD, null)

    fun reportId(c: Context): String? = c.p().getString(K_REPORT, null)
    fun setReportId(c: Context, v: String?) {
        c.p().edit().apply {
            if (v == null) remove(K_REPORT) else putString(K_REPORT, v)
            apply()
        }
    }

    /**
     * Random UUID string, 36 characters with hyphens.
     */
    fun newId(): String = UUID.randomUUID().toString()
}
