/*
 * Wraps each backend endpoint in one function that builds the JSON body with org.json and passes
 * the method, path, body and credentials to Http.call, returning its ApiResult as is. The object
 * keeps no state, so calls can be made in any order and from any caller. Every function needs the
 * employee secret. Device-scoped functions also pass installationId as a separate argument to
 * Http.call. Writes take an idempotency key from the caller instead of making one, so a retry can
 * reuse the key of the first attempt.
 */
package app.sytadex.agent.net

import java.util.UUID

import org.json.JSONObject

/**
 * The Android-side client of the agent execution contract.
 */
object AgentApi {

    /**
     * Returns a new random UUID string on each call. Keep the result and pass the same key again
     * when repeating one logical write, since every call here yields a different key.
     */
    fun newIdempotencyKey(): String = UUID.randomUUID().toString()

    /**
     * The installation id travels only inside the body here; unlike the device-scoped calls below,
     * no installationId argument is passed to Http.call. installerFacts and capabilitySummary are
     * nested as JSON objects rather than flattened into the top level.
     */
    fun activate(
        secret: String, installationId: String, applicationId: String, signerSha256: String,
        appVersion: String, buildFingerprint: String, deviceIdentity: String,
        installerFacts: JSONObject, capabilitySummary: JSONObject, idempotencyKey: String,
    ): ApiResult = Http.call(
        "POST", "/devices/activate",
        JSONObject()
            .put("installation_id", installationId)
            .put("application_id", applicationId)
            .put("signer_sha256", signerSha256)
            .put("app_version", appVersion)
            .put("build_fingerprint", buildFingerprint)
            .put("device_identity", deviceIdentity)
            .put("installer_facts", installerFacts)
            .put("capability_summary", capabilitySummary),
        secret = secret, idempotencyKey = idempotencyKey,
    )

    /**
     * A GET with a null body; the installation id goes to Http.call as an argument, not in the
     * path.
     */
    fun effectiveConfig(secret: String, installationId: String): ApiResult =
        Http.call("GET", "/config/effective", null, secret = secret, installationId = installationId)

    /**
     * guideId is placed into the path exactly as given, so the caller supplies a value that is
     * valid as one path segment.
     */
    fun deviceGuide(secret: String, installationId: String, guideId: String): ApiResult =
        Http.call("GET", "/device-guides/$guideId", null,
            secret = secret, installationId = installationId)

    /**
     * The installation id appears twice, in the path and as the installationId argument to
     * Http.call.
     */
    fun readiness(secret: String, installationId: String): ApiResult =
        Http.call("GET", "/devices/$installationId/readiness", null,
            secret = secret, installationId = installationId)

    /**
     * The caller's snapshot object is sent as the whole body without wrapping or added fields.
     */
    fun permissionSnapshot(
        secret: String, installationId: String, snapshot: JSONObject, idempotencyKey: String,
    ): ApiResult = Http.call(
        "POST", "/devices/$installationId/permission-snapshots", snapshot,
        secret = secret, installationId = installationId, idempotencyKey = idempotencyKey,
    )

    /**
     * Same shape as permissionSnapshot, differing only in the path segment; the snapshot is the
     * body unchanged.
     */
    fun capabilitySnapshot(
        secret: String, installationId: String, snapshot: JSONObject, idempotencyKey: String,
    ): ApiResult = Http.call(
        "POST", "/devices/$installationId/capability-snapshots", snapshot,
        secret = secret, installationId = installationId, idempotencyKey = idempotencyKey,
    )

    /** Opens a route test for the given route. */
    fun openRouteTest(
        secret: String, installationId: String, route: String, idempotencyKey: String,
    ): ApiResult = Http.call(
        "POST", "/devices/$installationId/route-tests",
        JSONObject().put("route", route),
        secret = secret, installationId = installationId, idempotencyKey = idempotencyKey,
    )

    /**
     * Reads a route test by id under the same device path that openRouteTest posts to, with a null
     * body.
     */
    fun routeTest(secret: String, installationId: String, routeTestId: String): ApiResult =
        Http.call("GET", "/devices/$installationId/route-tests/$routeTestId", null,
            secret = secret, installationId = installationId)

    // ── Session and account ─────────────────────────────────────────────────────
    // These carry no device identity, only the employee secret.

    fun refresh(secret: String): ApiResult =
        Http.call("POST", "/auth/refresh", JSONObject(), secret = secret)

    /**
     * Like refresh, this sends an empty JSON object as the body rather than null.
     */
    fun logout(secret: String): ApiResult =
        Http.call("POST", "/auth/logout", JSONObject(), secret = secret)

    /**
     * Identifies the employee through the secret alone; no id appears in the path.
     */
    fun me(secret: String): ApiResult = Http.call("GET", "/employees/me", null, secret = secret)

    /**
     * The body holds only employee_name, so no other profile field is sent.
     */
    fun patchMe(secret: String, employeeName: String): ApiResult = Http.call(
        "PATCH", "/employees/me", JSONObject().put("employee_name", employeeName), secret = secret,
    )

    /**
     * Both the current and the new password go in the body; the parameter next maps to
     * new_password.
     */
    fun changePassword(secret: String, current: String, next: String): ApiResult = Http.call(
        "PATCH", "/employees/me/password",
        JSONObject().put("current_password", current).put("new_password", next), secret = secret,
    )

    /**
     * Lists leads for the employee the secret belongs to; this read takes no idempotency key.
     */
    fun myLeads(secret: String): ApiResult =
        Http.call("GET", "/employees/me/leads", null, secret = secret)

    /**
     * Takes no device or employee id; only the secret goes with the request.
     */
    fun smsPolicy(secret: String): ApiResult =
        Http.call("GET", "/sms-policy", null, secret = secret)

    // ── Work sessions ───────────────────────────────────────────────────────────

    fun workPreflight(secret: String, installationId: String): ApiResult = Http.call(
        "POST", "/work-sessions/preflight", JSONObject().put("installation_id", installationId),
        secret = secret, installationId = installationId,
    )

    /**
     * The caller picks workSessionId and sends it in the body, so the later work-session calls can
     * use that same id in their paths. The installation id is sent both in the body and as an
     * Http.call argument.
     */
    fun startWorkSession(
        secret: String, workSessionId: String, installationId: String, idempotencyKey: String,
    ): ApiResult = Http.call(
        "POST", "/work-sessions",
        JSONObject()
            .put("work_session_id", workSessionId)
            .put("installation_id", installationId),
        secret = secret, installationId = installationId, idempotencyKey = idempotencyKey,
    )

    /** Reads an existing work session; this does not start one. */
    fun readWorkSession(secret: String, workSessionId: String): ApiResult =
        Http.call("GET", "/work-sessions/$workSessionId", null, secret = secret)

    /**
     * Lists the call jobs under one work session; a GET with no installation id.
     */
    fun sessionCallJobs(secret: String, workSessionId: String): ApiResult =
        Http.call("GET", "/work-sessions/$workSessionId/call-jobs", null, secret = secret)

    /**
     * POST with a null body and no installation id; the session id in the path is the only target.
     */
    fun reconcileWorkSession(secret: String, workSessionId: String, idempotencyKey: String):
        ApiResult = Http.call(
            "POST", "/work-sessions/$workSessionId/reconcile", null,
            secret = secret, idempotencyKey = idempotencyKey,
        )

    /**
     * Same shape as reconcileWorkSession: a null body, scoped by path, keyed for retries.
     */
    fun endWorkSession(secret: String, workSessionId: String, idempotencyKey: String): ApiResult =
        Http.call("POST", "/work-sessions/$workSessionId/end", null,
            secret = secret, idempotencyKey = idempotencyKey)

    /**
     * The event object is posted as the body unchanged; this call builds no fields of its own.
     */
    fun workSessionEvent(
        secret: String, workSessionId: String, event: JSONObject, idempotencyKey: String,
    ): ApiResult = Http.call(
        "POST", "/work-sessions/$workSessionId/events", event,
        secret = secret, idempotencyKey = idempotencyKey,
    )

    /**
     * A null leadId or phoneVersion is sent as an empty string. With org.json, putting a null
     * value removes the key, so this keeps both keys present. For example, leadId = null gives
     * "lead_id": "". The caller's payload is nested under "payload".
     */
    fun createCallJob(
        secret: String, callJobId: String, workSessionId: String, installationId: String,
        leadId: String?, payload: JSONObject, idempotencyKey: String,
        phonePackage: String, phoneVersion: String?, phoneSelectionMode: String,
    ): ApiResult = Http.call(
        "POST", "/call-jobs",
        JSONObject()
            .put("call_job_id", callJobId)
            .put("work_session_id", workSessionId)
            .put("installation_id", installationId)
            .put("lead_id", leadId ?: "")
            .put("phone_package", phonePackage)
            .put("phone_version", phoneVersion ?: "")
            .put("phone_selection_mode", phoneSelectionMode)
            .put("payload", payload),
        secret = secret, installationId = installationId, idempotencyKey = idempotencyKey,
    )

    // ── Fix attempts ────────────────────────────────────────────────────────────
    fun fixAttempt(
        secret: String, installationId: String, issueCode: String, outcome: String,
        idempotencyKey: String,
    ): ApiResult = Http.call(
        "POST", "/devices/$installationId/fix-attempts",
        JSONObject().put("issue_code", issueCode).put("outcome", outcome),
        secret = secret, installationId = installationId, idempotencyKey = idempotencyKey,
    )

    /**
     * The body carries only risk_code, and the device comes from the path and the installationId
     * argument.
     */
    fun riskAcknowledgement(
        secret: String, installationId: String, riskCode: String, idempotencyKey: String,
    ): ApiResult = Http.call(
        "POST", "/devices/$installationId/risk-acknowledgements",
        JSONObject().put("risk_code", riskCode),
        secret = secret, installationId = installationId, idempotencyKey = idempotencyKey,
    )

    // ── Recordings ──────────────────────────────────────────────────────────────
    fun myRecordings(secret: String): ApiResult =
        Http.call("GET", "/employees/me/recordings", null, secret = secret)

    /**
     * Fetches one recording by id with the secret alone.
     */
    fun readRecording(secret: String, recordingId: String): ApiResult =
        Http.call("GET", "/recordings/$recordingId", null, secret = secret)

    /**
     * Reads the validation of one recording, under the recording's own path.
     */
    fun recordingValidation(secret: String, recordingId: String): ApiResult =
        Http.call("GET", "/recordings/$recordingId/validation", null, secret = secret)

    /**
     * confidence is a String and is sent unchanged as match_confidence. The recording id goes in
     * the path and the call job id in the body.
     */
    fun matchRecording(
        secret: String, recordingId: String, callJobId: String, confidence: String,
        idempotencyKey: String,
    ): ApiResult = Http.call(
        "POST", "/recordings/$recordingId/match",
        JSONObject().put("call_job_id", callJobId).put("match_confidence", confidence),
        secret = secret, idempotencyKey = idempotencyKey,
    )

    // ── Recovery cases ──────────────────────────────────────────────────────────
    fun myRecoveryCases(secret: String): ApiResult =
        Http.call("GET", "/employees/me/recovery-cases", null, secret = secret)

    /**
     * Opens a case tied to a call job and a reason code; no installation id is sent.
     */
    fun openRecoveryCase(
        secret: String, callJobId: String, reasonCode: String, idempotencyKey: String,
    ): ApiResult = Http.call(
        "POST", "/recovery-cases",
        JSONObject().put("call_job_id", callJobId).put("reason_code", reasonCode),
        secret = secret, idempotencyKey = idempotencyKey,
    )

    // ── Uploads / exceptions ────────────────────────────────────────────────────
    fun readUpload(secret: String, uploadId: String): ApiResult =
        Http.call("GET", "/uploads/$uploadId", null, secret = secret)

    /**
     * narrative is sent as given, beside the call job id and reason code, as three flat fields.
     */
    fun submitException(
        secret: String, callJobId: String, reasonCode: String, narrative: String,
        idempotencyKey: String,
    ): ApiResult = Http.call(
        "POST", "/exceptions",
        JSONObject()
            .put("call_job_id", callJobId)
            .put("reason_code", reasonCode)
            .put("narrative", narrative),
        secret = secret, idempotencyKey = idempotencyKey,
    )

    /**
     * Reads back one exception by id under the /exceptions path that submitException posts to.
     */
    fun readException(secret: String, exceptionId: String): ApiResult =
        Http.call("GET", "/exceptions/$exceptionId", null, secret = secret)

    // ── Call jobs ───────────────────────────────────────────────────────────────
    fun readCallJob(
        secret: String, callJobId: String,
    ): ApiResult = Http.call("GET", "/call-jobs/$callJobId", null, secret = secret)

    /**
     * Like workSessionEvent, the event object is posted as the body unchanged.
     */
    fun callJobEvent(
        secret: String, callJobId: String, event: JSONObject, idempotencyKey: String,
    ): ApiResult = Http.call(
        "POST", "/call-jobs/$callJobId/events", event,
        secret = secret, idempotencyKey = idempotencyKey,
    )

    /**
     * Unlike callJobEvent, the caller's object is wrapped under the key "observed" instead of
     * being sent as the body.
     */
    fun callObservation(
        secret: String, callJobId: String, observed: JSONObject, idempotencyKey: String,
    ): ApiResult = Http.call(
        "POST", "/call-jobs/$callJobId/observations", JSONObject().put("observed", observed),
        secret = secret, idempotencyKey = idempotencyKey,
    )

    /**
     * The signals object is wrapped under the key "signals", in the same way callObservation wraps
     * its object.
     */
    fun recordingExpectation(
        secret: String, callJobId: String, signals: JSONObject, idempotencyKey: String,
    ): ApiResult = Http.call(
        "POST", "/call-jobs/$callJobId/recording-expectations",
        JSONObject().put("signals", signals),
        secret = secret, idempotencyKey = idempotencyKey,
    )

    /**
     * The body carries only terminal_outcome, passed through as the caller's string.
     */
    fun finalizeCallJob(
        secret: String, callJobId: String, terminalOutcome: String, idempotencyKey: String,
    ): ApiResult = Http.call(
        "POST", "/call-jobs/$callJobId/finalize",
        JSONObject().put("terminal_outcome", terminalOutcome),
        secret = secret, idempotencyKey = idempotencyKey,
    )

    // ── Daily reports ───────────────────────────────────────────────────────────
    /** Submits the day's report; the request has no body. */
    fun submitDailyReport(secret: String, idempotencyKey: String): ApiResult = Http.call(
        "POST", "/daily-reports", null, secret = secret, idempotencyKey = idempotencyKey,
    )

    /**
     * Fetches one daily report by id; only the secret goes with the request.
     */
    fun readDailyReport(secret: String, reportId: String): ApiResult =
        Http.call("GET", "/daily-reports/$reportId", null, secret = secret)

    /**
     * Lists the reports of the employee the secret belongs to, with no paging parameters.
     */
    fun myDailyReports(secret: String): ApiResult =
        Http.call("GET", "/employees/me/daily-reports", null, secret = secret)

    // ── SMS ─────────────────────────────────────────────────────────────────────
    fun smsDelivery(
        secret: String, callJobId: String?, mode: String, result: String, evidence: JSONObject,
        idempotencyKey: String,
    ): ApiResult = Http.call(
        "POST", "/sms-deliveries",
        JSONObject()
            .put("call_job_id", callJobId ?: "")
            .put("mode", mode)
            .put("result", result)
            .put("evidence", evidence),
        secret = secret, idempotencyKey = idempotencyKey,
    )

}
