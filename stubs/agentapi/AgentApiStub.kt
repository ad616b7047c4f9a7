// Stand-in for the company's agent API (base path /api/v1), the server that the app's
// net/AuthApi.kt and net/AgentApi.kt call; that server can't be had here. A small HTTP server on
// 127.0.0.1 (JDK com.sun.net.httpserver) with the endpoints that the app's jobs call. Accounts,
// session secrets, installations, work sessions, call jobs, recordings, reports and the rest are
// kept in memory and every answer is computed from them; the company's side (accounts an admin
// made, leads, approved phone packages, routes, SMS policy, the minimum app version) comes from
// seed.json beside this file. Start: main(port), 0 for any free port; it prints its base URL.
package agentapi

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Instant
import java.time.LocalDate
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class AgentApiStub(val seed: JSONObject) {

    class Answer(val status: Int, val body: JSONObject)

    private lateinit var server: HttpServer
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    private val accounts = LinkedHashMap<String, JSONObject>()
    private val sessions = HashMap<String, String>()
    private val installations = HashMap<String, JSONObject>()
    private val workSessions = HashMap<String, JSONObject>()
    private val callJobs = LinkedHashMap<String, JSONObject>()
    private val recordings = LinkedHashMap<String, JSONObject>()
    private val reports = HashMap<String, JSONObject>()
    private val exceptions = HashMap<String, JSONObject>()
    private val routeTests = HashMap<String, JSONObject>()
    private val fixAttempts = ArrayList<JSONObject>()
    private val riskAcknowledgements = ArrayList<JSONObject>()
    private val smsDeliveries = ArrayList<JSONObject>()
    private val recoveryRequests = ArrayList<String>()
    private val snapshots = HashMap<String, JSONObject>()
    private val answered = HashMap<String, Answer>()

    init {
        seed.getJSONArray("accounts").forEachObject { accounts[it.getString("username")] = JSONObject(it.toString()) }
        seed.getJSONArray("call_jobs").forEachObject { callJobs[it.getString("call_job_id")] = JSONObject(it.toString()) }
        seed.getJSONArray("recordings").forEachObject { recordings[it.getString("recording_id")] = JSONObject(it.toString()) }
    }

    fun start(port: Int): AgentApiStub {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.createContext("/api/v1/") { exchange -> exchange.use { reply(it) } }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun reply(exchange: HttpExchange) {
        val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val body = if (text.isBlank()) JSONObject() else JSONObject(text)
        val path = exchange.requestURI.path.removePrefix("/api/v1/").trimEnd('/').split("/")
        val answer = handle(exchange.requestMethod, path, body,
            exchange.requestHeaders.getFirst("X-Session-Secret"),
            exchange.requestHeaders.getFirst("X-Installation-Id"),
            exchange.requestHeaders.getFirst("Idempotency-Key"))
        val bytes = answer.body.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(answer.status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    /** One request; a repeated Idempotency-Key from the same caller gets the first answer again. */
    @Synchronized
    fun handle(method: String, path: List<String>, body: JSONObject, secret: String?,
               installationId: String?, idempotencyKey: String?): Answer {
        val replayKey = idempotencyKey?.let { "$secret|$method|${path.joinToString("/")}|$it" }
        replayKey?.let { answered[it] }?.let { return it }
        val answer = route(method, path, body, secret, installationId)
        if (replayKey != null) answered[replayKey] = answer
        return answer
    }

    private fun route(method: String, p: List<String>, body: JSONObject, secret: String?, header: String?): Answer {
        val route = "$method ${p.joinToString("/")}"
        when (route) {
            "POST auth/register" -> return register(body)
            "POST auth/login" -> return login(body)
            "POST auth/recovery" -> return recovery(body)
        }
        val user = sessions[secret.orEmpty()] ?: return refuse(401, "unknown_session")
        val account = accounts.getValue(user)
        if (p[0] == "devices" && p.size > 2) {
            val installation = installations[p[1]]?.takeIf { it.getString("username") == user }
                ?: return refuse(404, "unknown_installation")
            return device(method, p.drop(2), body, installation)
        }
        return when {
            route == "POST auth/logout" -> { sessions.remove(secret); ok(JSONObject().put("signed_out", true)) }
            route == "POST devices/activate" -> activate(user, body)
            route == "GET employees/me" -> ok(profile(account))
            route == "PATCH employees/me" -> patchMe(account, body)
            route == "PATCH employees/me/password" -> changePassword(account, body)
            route == "GET config/effective" -> effectiveConfig(user, header)
            route == "GET employees/me/leads" -> ok(JSONObject().put("leads", leadsOf(user)))
            route == "GET sms-policy" -> ok(smsPolicy(user))
            route == "POST sms-deliveries" -> smsDelivery(user, body)
            route == "POST work-sessions/preflight" -> preflight(user, body.optString("installation_id"))
            route == "POST work-sessions" -> startWorkSession(user, body)
            method == "POST" && p.size == 3 && p[0] == "work-sessions" -> workSessionAction(user, p[1], p[2])
            route == "POST call-jobs" -> createCallJob(user, body)
            method == "GET" && p.size == 2 && p[0] == "call-jobs" ->
                callJobs[p[1]]?.takeIf { it.getString("owner") == user }?.let { ok(it) } ?: refuse(404, "unknown_call_job")
            route == "POST daily-reports" -> submitDailyReport(user)
            method == "GET" && p.size == 2 && p[0] == "daily-reports" ->
                reports[p[1]]?.takeIf { it.getString("owner") == user }?.let { ok(it) } ?: refuse(404, "unknown_report")
            route == "GET employees/me/recordings" ->
                ok(JSONObject().put("rows", JSONArray(recordings.values.filter { it.getString("owner") == user }.map(::recordingRow))))
            method == "GET" && p.size == 2 && p[0] == "recordings" ->
                recordingOf(user, p[1])?.let { ok(recordingRow(it)) } ?: refuse(404, "unknown_recording")
            method == "POST" && p.size == 3 && p[0] == "recordings" && p[2] == "match" -> match(user, p[1], body)
            route == "POST exceptions" -> submitException(user, body)
            else -> refuse(404, "unknown_endpoint")
        }
    }

    // ── Accounts and devices ────────────────────────────────────────────────────

    private fun register(body: JSONObject): Answer {
        val username = body.optString("username").trim()
        val password = body.optString("password")
        val installationId = body.optString("installation_id")
        if (username.isEmpty() || body.optString("employee_name").isBlank() || !meetsPolicy(password)) {
            return refuse(400, "invalid_fields")
        }
        if (olderThanMinimum(body.optJSONObject("attestation")?.optString("app_version"))) return refuse(403, "apk")
        if (username in accounts) return refuse(409, "username_taken")
        if (boundToOther(installationId, username)) return refuse(409, "device_conflict")
        accounts[username] = JSONObject().put("username", username).put("password", password)
            .put("employee_name", body.getString("employee_name").trim())
            .put("employee_code", "E-%04d".format(1000 + accounts.size + 1))
        return created(newSession(username))
    }

    private fun login(body: JSONObject): Answer {
        val username = body.optString("username").trim()
        val account = accounts[username]?.takeIf { it.getString("password") == body.optString("password") }
            ?: return refuse(401, "invalid_credentials")
        if (account.optBoolean("suspended")) return refuse(403, "suspended")
        if (boundToOther(body.optString("installation_fingerprint"), username)) return refuse(403, "binding")
        return ok(newSession(username))
    }

    private fun recovery(body: JSONObject): Answer {
        val username = body.optString("username").trim()
        if (username !in accounts) return refuse(404, "unknown_username")
        recoveryRequests += username
        return created(JSONObject().put("username", username).put("status", "SENT_TO_ADMIN"))
    }

    private fun newSession(username: String): JSONObject {
        val secret = UUID.randomUUID().toString()
        sessions[secret] = username
        return JSONObject().put("session_secret", secret).put("employee", profile(accounts.getValue(username)))
    }

    private fun activate(user: String, body: JSONObject): Answer {
        val installationId = body.optString("installation_id")
        if (installationId.isBlank()) return refuse(400, "installation_id_required")
        if (olderThanMinimum(body.optString("app_version"))) return refuse(403, "apk")
        if (boundToOther(installationId, user)) return refuse(403, "binding")
        val installation = JSONObject(body.toString()).put("username", user).put("activated_at", Instant.now().toString())
        installations[installationId] = installation
        return ok(JSONObject().put("installation_id", installationId).put("app_version", installation.optString("app_version")))
    }

    private fun boundToOther(installationId: String, username: String): Boolean =
        installations[installationId]?.let { it.getString("username") != username } == true

    private fun profile(account: JSONObject): JSONObject {
        val username = account.getString("username")
        val bound = installations.entries.firstOrNull { it.value.getString("username") == username }
        return JSONObject().put("username", username).put("employee_name", account.getString("employee_name"))
            .put("employee_code", account.getString("employee_code"))
            .put("device_binding", bound?.let { JSONObject().put("installation_id", it.key) } ?: JSONObject.NULL)
    }

    private fun patchMe(account: JSONObject, body: JSONObject): Answer {
        val name = body.optString("employee_name").trim()
        if (name.isEmpty()) return refuse(400, "employee_name_required")
        account.put("employee_name", name)
        return ok(profile(account))
    }

    private fun changePassword(account: JSONObject, body: JSONObject): Answer {
        if (body.optString("current_password") != account.getString("password")) return refuse(403, "wrong_password")
        val next = body.optString("new_password")
        if (!meetsPolicy(next)) return refuse(400, "password_policy")
        account.put("password", next)
        return ok(JSONObject().put("changed", true))
    }

    private fun meetsPolicy(password: String) =
        password.length >= 8 && password.any { it.isLetter() } && password.any { it.isDigit() }

    private fun olderThanMinimum(version: String?): Boolean {
        val have = version.orEmpty().split(".").map { it.toIntOrNull() ?: 0 }
        val need = seed.getString("min_app_version").split(".").map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(have.size, need.size)) {
            val a = have.getOrElse(i) { 0 }
            val b = need.getOrElse(i) { 0 }
            if (a != b) return a < b
        }
        return false
    }

    private fun routeCandidates(): List<String> = seed.getJSONArray("route_candidates").strings()

    private fun effectiveConfig(user: String, installationId: String?): Answer {
        val installation = installations[installationId.orEmpty()]?.takeIf { it.getString("username") == user }
            ?: return refuse(404, "unknown_installation")
        if (olderThanMinimum(installation.optString("app_version"))) {
            return Answer(426, JSONObject().put("reason", "app_version_below_minimum")
                .put("min_app_version", seed.getString("min_app_version")))
        }
        if (routeCandidates().isEmpty()) return refuse(409, "NO_VALID_DEVICE_PROFILE")
        return ok(JSONObject().put("installation_id", installationId)
            .put("min_app_version", seed.getString("min_app_version"))
            .put("route_candidates", JSONArray(routeCandidates()))
            .put("approved_phone_packages", seed.getJSONArray("approved_phone_packages")))
    }

    private fun device(method: String, p: List<String>, body: JSONObject, installation: JSONObject): Answer {
        val installationId = installation.getString("installation_id")
        return when {
            method == "POST" && p == listOf("capability-snapshots") -> {
                snapshots[installationId] = body
                created(JSONObject().put("snapshot_id", UUID.randomUUID().toString()))
            }
            method == "POST" && p == listOf("route-tests") -> {
                val route = body.optString("route")
                // A route outside the device profile fails; a profile route gets its certification.
                val verdict = if (route in routeCandidates()) {
                    seed.getJSONObject("route_certifications").optString(route, "INCONCLUSIVE")
                } else "FAILED"
                val test = JSONObject().put("id", UUID.randomUUID().toString()).put("route", route)
                    .put("verdict", verdict).put("installation_id", installationId)
                routeTests[test.getString("id")] = test
                installation.put("last_route_test", test.getString("id"))
                created(test)
            }
            method == "GET" && p.size == 2 && p[0] == "route-tests" ->
                routeTests[p[1]]?.takeIf { it.getString("installation_id") == installationId }?.let { ok(it) }
                    ?: refuse(404, "unknown_route_test")
            method == "POST" && p == listOf("fix-attempts") -> {
                val issue = body.optString("issue_code")
                fixAttempts += JSONObject(body.toString()).put("installation_id", installationId)
                val failed = fixAttempts.count {
                    it.getString("installation_id") == installationId && it.optString("issue_code") == issue &&
                        it.optString("outcome") == "FAILED"
                }
                val routes = routeCandidates()
                created(JSONObject().put("issue_code", issue).put("failed_attempts", failed)
                    .put("fallback_unlocked", failed >= seed.getInt("fix_attempts_before_fallback"))
                    .put("active_method", routes.getOrElse(0) { "" }).put("fallback_method", routes.getOrElse(1) { "" }))
            }
            method == "POST" && p == listOf("risk-acknowledgements") -> {
                val risk = body.optString("risk_code")
                if (risk.isBlank()) return refuse(400, "risk_code_required")
                val acknowledgement = JSONObject().put("acknowledgement_id", UUID.randomUUID().toString())
                    .put("risk_code", risk).put("installation_id", installationId)
                riskAcknowledgements += acknowledgement
                created(acknowledgement)
            }
            else -> refuse(404, "unknown_endpoint")
        }
    }

    // ── Work ────────────────────────────────────────────────────────────────────

    private fun leadsOf(user: String) = JSONArray(seed.getJSONArray("leads").objects()
        .filter { it.getString("assigned_to") == user }
        .map { JSONObject().put("lead_id", it.getString("lead_id")).put("phone_masked", mask(it.getString("phone"))) })

    private fun mask(phone: String) = phone.take(3) + "•".repeat(maxOf(0, phone.length - 6)) + phone.takeLast(3)

    private fun blockers(user: String, installationId: String): List<String> {
        val installation = installations[installationId]?.takeIf { it.getString("username") == user }
            ?: return listOf("DEVICE_NOT_ACTIVATED")
        val approved = seed.getJSONArray("approved_phone_packages").strings()
        val dialers = snapshots[installationId]?.optJSONArray("installed_dialers")?.objects()
        return listOfNotNull(
            "APP_VERSION_BELOW_MINIMUM".takeIf { olderThanMinimum(installation.optString("app_version")) },
            "NO_VALID_DEVICE_PROFILE".takeIf { routeCandidates().isEmpty() },
            "NO_APPROVED_PHONE_APP".takeIf { dialers != null && dialers.none { it.optString("package_id") in approved } },
        )
    }

    private fun preflight(user: String, installationId: String): Answer {
        val blockers = blockers(user, installationId)
        val routes = routeCandidates()
        return ok(JSONObject().put("ready", blockers.isEmpty()).put("blockers", JSONArray(blockers))
            .put("approved_phone_packages", seed.getJSONArray("approved_phone_packages"))
            .put("active_method", routes.getOrElse(0) { "" }).put("fallback_method", routes.getOrElse(1) { "" }))
    }

    private fun startWorkSession(user: String, body: JSONObject): Answer {
        val blockers = blockers(user, body.optString("installation_id"))
        if (blockers.isNotEmpty()) return Answer(409, JSONObject().put("reason", "not_ready").put("blockers", JSONArray(blockers)))
        workSessions.values.firstOrNull { it.getString("owner") == user && it.getString("state") == "OPEN" }
            ?.let { return ok(it) }
        val id = body.optString("work_session_id").ifBlank { UUID.randomUUID().toString() }
        val session = JSONObject().put("work_session_id", id).put("owner", user).put("state", "OPEN")
            .put("installation_id", body.optString("installation_id")).put("started_at", Instant.now().toString())
        workSessions[id] = session
        return created(session)
    }

    private fun openItems(user: String): JSONObject {
        val mine = recordings.values.filter { it.getString("owner") == user }
        return JSONObject()
            .put("uploads_queued", mine.count { it.getString("upload_state") != "UPLOADED" })
            .put("match_review", mine.count { it.getString("match_state") == "NEEDS_REVIEW" })
            .put("exception_review", exceptions.values.count { it.getString("owner") == user && it.getString("state") == "SUBMITTED" })
    }

    private fun workSessionAction(user: String, id: String, action: String): Answer {
        val session = workSessions[id]?.takeIf { it.getString("owner") == user } ?: return refuse(404, "unknown_work_session")
        if (session.getString("state") != "OPEN") return refuse(409, "work_session_ended")
        val items = openItems(user)
        val total = items.keys().asSequence().sumOf { items.getInt(it) }
        return when (action) {
            "reconcile" -> ok(JSONObject().put("work_session_id", id).put("open_items", items).put("total", total))
            "end" -> {
                val state = when {
                    total == 0 -> "ENDED"
                    total == items.getInt("uploads_queued") -> "ENDED_UPLOADS_PENDING"
                    else -> "ENDED_WITH_OPEN_ITEMS"
                }
                session.put("state", state).put("ended_at", Instant.now().toString())
                ok(JSONObject().put("work_session_id", id).put("state", state).put("open_item_count", total))
            }
            else -> refuse(404, "unknown_endpoint")
        }
    }

    private fun createCallJob(user: String, body: JSONObject): Answer {
        val session = workSessions[body.optString("work_session_id")]
            ?.takeIf { it.getString("owner") == user && it.getString("state") == "OPEN" }
            ?: return refuse(409, "no_open_work_session")
        val leadId = body.optString("lead_id")
        if (leadId.isNotEmpty() && seed.getJSONArray("leads").objects()
                .none { it.getString("lead_id") == leadId && it.getString("assigned_to") == user }) {
            return refuse(404, "unknown_lead")
        }
        if (body.optString("phone_package") !in seed.getJSONArray("approved_phone_packages").strings()) {
            return refuse(422, "phone_app_not_approved")
        }
        val id = body.optString("call_job_id").ifBlank { UUID.randomUUID().toString() }
        val job = JSONObject().put("call_job_id", id).put("owner", user).put("lead_id", leadId)
            .put("work_session_id", session.getString("work_session_id"))
            .put("phone_package", body.getString("phone_package"))
            .put("phone_selection_mode", body.optString("phone_selection_mode"))
            .put("workflow_state", "ARMED").put("recording_obligation", seed.getString("recording_obligation"))
            .put("started_at", Instant.now().toString()).put("terminal_outcome", "")
        callJobs[id] = job
        return created(job)
    }

    private fun smsPolicy(user: String): JSONObject {
        val policy = seed.getJSONObject("sms_policy")
        val allowed = user in policy.getJSONArray("allowed_for").strings()
        return JSONObject().put("allowed", allowed).put("employee_may_toggle", policy.getBoolean("employee_may_toggle"))
            .put("enabled", allowed)
    }

    private fun smsDelivery(user: String, body: JSONObject): Answer {
        if (!smsPolicy(user).getBoolean("allowed")) return refuse(403, "sms_not_allowed")
        val jobId = body.optString("call_job_id")
        if (jobId.isNotEmpty() && callJobs[jobId]?.getString("owner") != user) return refuse(404, "unknown_call_job")
        val delivery = JSONObject().put("sms_delivery_id", UUID.randomUUID().toString()).put("call_job_id", jobId)
            .put("mode", body.optString("mode")).put("state", "CONFIRMATION_PENDING")
        smsDeliveries += delivery
        return created(delivery)
    }

    private fun submitDailyReport(user: String): Answer {
        val today = LocalDate.now().toString()
        val jobs = callJobs.values.filter { it.getString("owner") == user && it.getString("started_at").startsWith(today) }
        val items = openItems(user)
        val open = items.getInt("match_review") + items.getInt("exception_review")
        val totals = JSONObject()
            .put("managed_calls", jobs.size)
            .put("complete", jobs.count { it.optString("terminal_outcome").isNotEmpty() })
            .put("recording_not_required", jobs.count { it.optString("recording_obligation") == "NOT_REQUIRED" })
            .put("approved_exceptions", exceptions.values.count { it.getString("owner") == user && it.getString("state") == "APPROVED" })
            .put("uploads_queued", items.getInt("uploads_queued"))
        val report = JSONObject().put("report_id", UUID.randomUUID().toString()).put("owner", user)
            .put("business_date", today).put("totals", totals)
            .put("state", if (open == 0) "SUBMITTED" else "SUBMITTED_WITH_OPEN_ITEMS")
        reports[report.getString("report_id")] = report
        return created(report)
    }

    // ── Recordings and exceptions ───────────────────────────────────────────────

    private fun recordingOf(user: String, id: String) = recordings[id]?.takeIf { it.getString("owner") == user }

    /** The outbox reads "state" as the upload state. */
    private fun recordingRow(recording: JSONObject) = JSONObject(recording.toString()).put("state", recording.getString("upload_state"))

    private fun match(user: String, id: String, body: JSONObject): Answer {
        val recording = recordingOf(user, id) ?: return refuse(404, "unknown_recording")
        val jobId = body.optString("call_job_id")
        if (callJobs[jobId]?.getString("owner") != user) return refuse(404, "unknown_call_job")
        recording.put("call_job_id", jobId).put("match_state", "CONFIRMED")
            .put("match_confidence", body.optString("match_confidence"))
        return ok(recordingRow(recording))
    }

    private fun submitException(user: String, body: JSONObject): Answer {
        val jobId = body.optString("call_job_id")
        if (callJobs[jobId]?.getString("owner") != user) return refuse(404, "unknown_call_job")
        if (body.optString("reason_code").isBlank()) return refuse(400, "reason_code_required")
        val exception = JSONObject().put("exception_id", UUID.randomUUID().toString()).put("owner", user)
            .put("call_job_id", jobId).put("reason_code", body.getString("reason_code"))
            .put("narrative", body.optString("narrative")).put("state", "SUBMITTED")
        exceptions[exception.getString("exception_id")] = exception
        return created(exception)
    }

    private fun ok(data: JSONObject) = Answer(200, JSONObject().put("data", data))
    private fun created(data: JSONObject) = Answer(201, JSONObject().put("data", data))
    private fun refuse(status: Int, reason: String) = Answer(status, JSONObject().put("reason", reason))

    companion object {
        fun loadSeed(): JSONObject = JSONObject(File("stubs/agentapi/seed.json").readText())

        @JvmStatic
        fun main(args: Array<String>) {
            val stub = AgentApiStub(loadSeed()).start(args.firstOrNull()?.toInt() ?: 0)
            println(stub.baseUrl)
        }
    }
}

private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }
private fun JSONArray.strings(): List<String> = (0 until length()).map { getString(it) }
private fun JSONArray.forEachObject(action: (JSONObject) -> Unit) = objects().forEach(action)
