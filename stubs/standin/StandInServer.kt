// Stand-in for the servers the app talks to, which can't be had here: one small HTTP server on
// loopback that does the work of each service the code calls.
// - S3 (path-style, bucket "example-bucket"): objects stored, read, deleted; HEAD on the bucket.
// - the sync endpoint "msynch": reads the device's uploaded sync file, keeps the objects it holds,
//   writes under SynchDL2 the objects that device doesn't have yet and answers "OK", or "nop";
//   a project's admin asking for a new project (req_new_proj) gets it; each project's users
//   list (users-<project>, itm_user_role rows) is kept here, and an admin's edits of it change
//   the rights.
// - DynamoDB (JSON protocol): DescribeTable and GetItem on pro_objs, whose item per project holds
//   the project's age, raised whenever msynch stores an object of the project.
// - Cognito identity (a sign-in service): a plain stand-in that hands out an identity and credentials.
// - the registration API (a sign-in service): a plain stand-in; get_code "e-mails" a code (shown
//   on the output, and kept here for codeSentTo), register checks it and gives the new user a
//   first project.
// - on the next port, the speech service (SpeechStandIn), and here its OAuth token endpoint; the
//   speech service account's credentials file is served from S3 (Template/google_android_cred_v1.json).
// - the report API (update): reads the report request the device put under Reports3/<key>.json
//   (kept in reportRequests: the e-mails it would send), numbers the report's observations when
//   asked, and builds the report page from the objects held here, served as files.reports.example/html/<key>.
// The app reaches it through the setting pros.server (app.storage.cloud.Endpoints).
package standin

import com.beust.klaxon.JsonArray
import com.beust.klaxon.JsonObject
import com.beust.klaxon.Parser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

class StandInServer(private var port: Int = 0) {
    private var http: HttpServer? = null

    /** S3 objects by "bucket/key". */
    val s3 = ConcurrentHashMap<String, ByteArray>()

    /** Sync objects by ext id, in the format of the sync reply. */
    private val objects = LinkedHashMap<String, JsonObject>()
    private val ages = HashMap<String, Long>()
    private val projectOf = HashMap<String, String>()
    private val projectAges = HashMap<String, Long>()
    private var counter = 0L

    /** Per project, the role of each user (the user's name as registered). */
    private val roles = HashMap<String, MutableMap<String, String>>()

    /** The users' e-mail addresses, as their devices send them. */
    private val emails = HashMap<String, String>()

    /** The last age that each device (by uuid) has been sent, and the params version it has. */
    private val delivered = HashMap<String, Long>()
    private val paramsSent = HashMap<String, Int>()

    /** Parameters for the devices (AWS_*, SPT_*), sent as an "oper" object when they change. */
    private val params = LinkedHashMap<String, Long>()
    private var paramsVersion = 0

    /** The report requests the report API has taken, and the users' messages to support. */
    val reportRequests: MutableList<JsonObject> = java.util.Collections.synchronizedList(ArrayList<JsonObject>())
    val feedback: MutableList<String> = java.util.Collections.synchronizedList(ArrayList<String>())

    /** The answers msynch has given, in order. */
    val answers: MutableList<String> = java.util.Collections.synchronizedList(ArrayList<String>())

    val address: String get() = "http://127.0.0.1:$port"

    lateinit var speech: SpeechStandIn

    fun start(): StandInServer {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                e.printStackTrace()
                reply(exchange, 500, e.toString().toByteArray())
            }
        }
        server.executor = Executors.newCachedThreadPool()
        server.start()
        port = server.address.port
        http = server
        if (!this::speech.isInitialized) {
            speech = SpeechStandIn("$address/oauth2.googleapis.com/token")
            s3["example-bucket/Template/google_android_cred_v1.json"] = speech.credentialsFile
        }
        speech.start(port + 1)
        return this
    }

    fun stop() {
        http?.stop(0)
        http = null
        speech.stop()
    }

    // ---------------------------------------------------------------- the data a test or a run sets

    /** A project on the server, visible to the given users with their roles; returns its ext id. */
    @Synchronized
    fun addProject(name: String, userRoles: Map<String, String>, attrs: Map<String, Any> = mapOf()): String {
        val ext = UUID.randomUUID().toString()
        val now = System.currentTimeMillis()
        val obj = JsonObject(mutableMapOf("id" to ext, "obj_type" to "prj", "obj_state" to "ACT", "text" to name,
            "updated_ms" to now, "created_ms" to now, "sort_order" to now))
        obj.putAll(attrs)
        roles[ext] = userRoles.toMutableMap()
        store(ext, ext, obj)
        storeUsers(ext)
        return ext
    }

    /**
     * The project's users list "users-<project>", from which the app reads and changes the
     * rights: an itm_user_role row per user, with the user's role and e-mail address.
     */
    private fun storeUsers(projectExt: String) {
        val listExt = "users-$projectExt"
        val now = System.currentTimeMillis()
        if (listExt !in objects) store(listExt, projectExt, JsonObject(mutableMapOf("obj_type" to "lst_users", "obj_state" to "ACT",
            "project_id" to projectExt, "text" to "Käyttäjät", "updated_ms" to now, "created_ms" to now, "sort_order" to now)))
        for ((name, role) in roles[projectExt] ?: return) {
            val row = objects.values.firstOrNull { it["parent_id"] == listExt && it["text"] == name && it["obj_state"] == "ACT" }
            if (row != null && row["user_role"] == role && row["email"] == (emails[name] ?: "")) continue
            store(row?.get("id") as String? ?: "${listExt}_server_${objects.size}", projectExt, JsonObject(mutableMapOf(
                "obj_type" to "itm_user_role", "obj_state" to "ACT", "project_id" to projectExt, "parent_id" to listExt, "text" to name,
                "user_role" to role, "email" to (emails[name] ?: ""), "updated_ms" to now, "created_ms" to now, "sort_order" to now)))
        }
    }

    /** Stores an object as another device would have sent it, in the format of the reply. */
    @Synchronized
    fun putObject(projectExt: String, obj: JsonObject) = store(obj["id"] as String, projectExt, obj)

    @Synchronized
    fun getObject(ext: String): JsonObject? = objects[ext]

    @Synchronized
    fun objectsOf(projectExt: String): List<JsonObject> = objects.values.filter { projectOf[it["id"]] == projectExt }

    @Synchronized
    fun setParam(key: String, value: Long) {
        params[key] = value
        paramsVersion++
    }

    @Synchronized
    fun projectAge(projectExt: String): Long? = projectAges[projectExt]

    /** The user's role in the project, or null for none. */
    @Synchronized
    fun roleOf(projectExt: String, user: String): String? = roles[projectExt]?.get(user)

    private fun store(ext: String, projectExt: String, obj: JsonObject) {
        counter++
        obj["id"] = ext
        objects[ext] = obj
        ages[ext] = counter
        projectOf[ext] = projectExt
        projectAges[projectExt] = counter
    }

    // ---------------------------------------------------------------------------------- dispatch

    private fun handle(ex: HttpExchange) {
        val target = ex.requestHeaders.getFirst("X-Amz-Target")
        val body = ex.requestBody.readBytes()
        if (target != null) {
            val request = if (body.isEmpty()) JsonObject() else Parser.default().parse(StringBuilder(String(body))) as JsonObject
            val response = when {
                target.startsWith("AWSCognitoIdentityService.") -> cognito(target.substringAfter('.'), request)
                target.startsWith("DynamoDB_20120810.") -> dynamo(target.substringAfter('.'), request)
                else -> null
            }
            if (response == null) reply(ex, 400, """{"__type":"UnknownOperationException"}""".toByteArray())
            else reply(ex, 200, response.toJsonString().toByteArray(), "application/x-amz-json-1.1")
            return
        }
        val path = ex.requestURI.rawPath.trimStart('/')
        val host = path.substringBefore('/')
        val query = parseQuery(ex.requestURI.rawQuery)
        when (host) {
            "oauth2.googleapis.com" -> {
                val token = speech.token(parseQuery(String(body)))
                if (token == null) reply(ex, 400, """{"error": "invalid_grant"}""".toByteArray())
                else reply(ex, 200, token.toByteArray())
            }
            "registration-api.example" -> reply(ex, 200, """{"status": "${register(query)}"}""".toByteArray())
            "sync-gateway.example" -> {
                val answer = msynch(query["device"] ?: "", query["fid"] ?: "")
                answers.add(answer)
                reply(ex, 200, """{"result": "$answer"}""".toByteArray())
            }
            "api.reports.example" ->
                reply(ex, 200, """{"result": "${report(query["projectId"] ?: "", query["reportId"] ?: "", query["url"] ?: "")}"}""".toByteArray())
            "files.reports.example" -> {
                val page = s3["example-bucket/html/" + path.substringAfterLast('/')]
                if (page == null) reply(ex, 404, ByteArray(0), "text/html") else reply(ex, 200, page, "text/html")
            }
            else -> s3(ex, URLDecoder.decode(path, "UTF-8"), body)
        }
    }

    private fun parseQuery(q: String?): Map<String, String> =
        (q ?: "").split('&').filter { it.contains('=') }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun reply(ex: HttpExchange, code: Int, body: ByteArray, type: String = "application/json") {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, if (body.isEmpty() || ex.requestMethod == "HEAD") -1 else body.size.toLong())
        if (body.isNotEmpty() && ex.requestMethod != "HEAD") ex.responseBody.write(body)
        ex.close()
    }

    // ------------------------------------------------------------------------------ registration

    private val codes = HashMap<String, Pair<String, String>>()
    private val names = HashMap<String, String>()

    /** The code last e-mailed to this address, as its owner would read it. */
    @Synchronized
    fun codeSentTo(email: String): String? = codes[email]?.second

    @Synchronized
    private fun register(q: Map<String, String>): String {
        val email = q["email"] ?: return "ERR"
        return when (q["oper"]) {
            "get_code" -> {
                codes[email] = Pair(q["reg_ssid"] ?: "", (100000 + java.util.Random().nextInt(900000)).toString())
                names[email] = (q["name"] ?: "").replace('_', ' ')
                println("Mail to $email: your registration code is ${codes[email]!!.second}")
                "OK"
            }
            "register" -> {
                val sent = codes[email]
                if (sent == null || sent.first != q["reg_ssid"] || sent.second != q["code"]) "REJECTED"
                else {
                    codes.remove(email)
                    val name = names[email] ?: email
                    if (roles.values.none { it.containsKey(name) }) addProject("$name: projekti", mapOf(name to "role_admin"), mapOf("first_proj" to "Y"))
                    "OK"
                }
            }
            else -> "ERR"
        }
    }

    // ---------------------------------------------------------------------------------------- S3

    private fun md5(data: ByteArray) = MessageDigest.getInstance("MD5").digest(data).joinToString("") { "%02x".format(it) }

    /**
     * The data of an aws-chunked body: chunks of "<hex size>;chunk-signature=...\r\n<data>\r\n".
     */
    private fun unchunk(body: ByteArray): ByteArray {
        val out = java.io.ByteArrayOutputStream()
        var i = 0
        while (i < body.size) {
            var eol = i
            while (body[eol] != '\r'.code.toByte()) eol++
            val size = String(body, i, eol - i).substringBefore(';').trim().toInt(16)
            if (size == 0) break
            out.write(body, eol + 2, size)
            i = eol + 2 + size + 2
        }
        return out.toByteArray()
    }

    private fun s3(ex: HttpExchange, path: String, body: ByteArray) {
        val bucket = path.substringBefore('/')
        val key = path.substringAfter('/', "")
        if (key.isEmpty()) {
            // The bucket itself: it exists.
            reply(ex, 200, ByteArray(0), "application/xml")
            return
        }
        when (ex.requestMethod) {
            "PUT" -> {
                val data = if (ex.requestHeaders.getFirst("x-amz-content-sha256")?.startsWith("STREAMING-") == true) unchunk(body) else body
                s3[path] = data
                ex.responseHeaders.add("ETag", "\"${md5(data)}\"")
                reply(ex, 200, ByteArray(0), "application/xml")
            }
            "GET", "HEAD" -> {
                val data = s3[path]
                if (data == null) {
                    reply(ex, 404, "<Error><Code>NoSuchKey</Code><Key>$key</Key><BucketName>$bucket</BucketName></Error>".toByteArray(), "application/xml")
                } else {
                    ex.responseHeaders.add("ETag", "\"${md5(data)}\"")
                    ex.responseHeaders.add("Content-Type", "application/octet-stream")
                    ex.sendResponseHeaders(200, if (ex.requestMethod == "HEAD" || data.isEmpty()) -1 else data.size.toLong())
                    if (ex.requestMethod == "GET") ex.responseBody.write(data)
                    ex.close()
                }
            }
            "DELETE" -> {
                s3.remove(path)
                ex.sendResponseHeaders(204, -1)
                ex.close()
            }
            else -> reply(ex, 405, ByteArray(0))
        }
    }

    // ----------------------------------------------------------------------------------- Cognito

    private fun cognito(op: String, request: JsonObject): JsonObject? = when (op) {
        "GetId" -> JsonObject(mutableMapOf("IdentityId" to "${request.string("IdentityPoolId")?.substringBefore(':')}:${UUID.randomUUID()}"))
        "GetCredentialsForIdentity" -> JsonObject(mutableMapOf("IdentityId" to request.string("IdentityId"),
            "Credentials" to JsonObject(mutableMapOf("AccessKeyId" to "STANDIN", "SecretKey" to UUID.randomUUID().toString(),
                "SessionToken" to UUID.randomUUID().toString(), "Expiration" to System.currentTimeMillis() / 1000 + 3600))))
        else -> null
    }

    // ---------------------------------------------------------------------------------- DynamoDB

    private fun attr(type: String, value: Any) = JsonObject(mutableMapOf(type to value.toString()))

    @Synchronized
    private fun dynamo(op: String, request: JsonObject): JsonObject? {
        val table = request.string("TableName")
        if (table != "pro_objs") return JsonObject(mutableMapOf("__type" to "ResourceNotFoundException"))
        return when (op) {
            "DescribeTable" -> JsonObject(mutableMapOf("Table" to JsonObject(mutableMapOf(
                "TableName" to table, "TableStatus" to "ACTIVE",
                "KeySchema" to JsonArray(JsonObject(mutableMapOf("AttributeName" to "category", "KeyType" to "HASH")),
                    JsonObject(mutableMapOf("AttributeName" to "info_key", "KeyType" to "RANGE"))),
                "AttributeDefinitions" to JsonArray(JsonObject(mutableMapOf("AttributeName" to "category", "AttributeType" to "S")),
                    JsonObject(mutableMapOf("AttributeName" to "info_key", "AttributeType" to "S")))))))
            "GetItem" -> {
                val key = request.obj("Key")!!
                val project = key.obj("category")?.string("S")
                val age = projectAges[project]
                if (key.obj("info_key")?.string("S") != "prj" || age == null) JsonObject()
                else JsonObject(mutableMapOf("Item" to JsonObject(mutableMapOf("category" to attr("S", project!!),
                    "info_key" to attr("S", "prj"), "age" to attr("N", age)))))
            }
            else -> null
        }
    }

    // ------------------------------------------------------------------------------------ msynch

    private val skipKeys = setOf("obj_id_ext", "obj_id", "proj_id", "list_id", "in_server", "user_role", "age",
        "req_new_proj", "req_new_proj_tags", "req_new_proj_users")

    /**
     * Keeps what the device's sync file SynchUL2/<device>/<fid> holds, writes the reply file
     * SynchDL2/<device>/<fid> with what the device doesn't have yet, and answers "OK"; with
     * nothing to send, "nop". A missing or unreadable file answers "ERR".
     */
    @Synchronized
    fun msynch(device: String, fid: String): String {
        val upload = s3["example-bucket/SynchUL2/$device/$fid"] ?: return "ERR"
        val sent = try {
            Parser.default().parse(StringBuilder(String(upload))) as JsonArray<*>
        } catch (e: Exception) {
            return "ERR"
        }
        val deviceObj = sent.firstOrNull() as? JsonObject ?: return "ERR"
        val user = deviceObj.string("user_name") ?: ""
        deviceObj.string("user_feedback")?.let { feedback.add(it) }
        val uuid = deviceObj.string("device_uuid") ?: device
        deviceObj.string("email")?.takeIf { it.isNotEmpty() && emails[user] != it }?.let { email ->
            emails[user] = email
            roles.filterValues { user in it }.keys.forEach { storeUsers(it) }
        }
        // The device's local project ids, to find the project of the lists it sends.
        val localProjects = HashMap<Long, String>()
        for (o in sent.drop(1).filterIsInstance<JsonObject>())
            if (o.string("obj_type") == "prj") localProjects[(o["obj_id"] as Number).toLong()] = o.string("obj_id_ext")!!
        for (o in sent.drop(1).filterIsInstance<JsonObject>()) {
            val ext = o.string("obj_id_ext") ?: continue
            val type = o.string("obj_type") ?: continue
            val projectExt = when {
                type == "prj" -> ext
                type.startsWith("lst") -> localProjects[(o["proj_id"] as Number).toLong()]
                else -> projectOf[ext.substringBefore('_')]
            } ?: continue
            if (roles[projectExt]?.containsKey(user) != true) continue
            val old = objects[ext]
            val updated = (o["updated_ms"] as Number).toLong()
            if (old != null && (old["updated_ms"] as Number).toLong() >= updated) continue
            val obj = JsonObject()
            obj["id"] = ext
            obj["obj_type"] = type
            obj["obj_state"] = if (o.string("obj_state") == "ACT") "ACT" else "DEL"
            if (type != "prj") obj["project_id"] = projectExt
            if (type.startsWith("itm")) obj["parent_id"] = ext.substringBefore('_')
            for ((k, v) in o) if (k !in skipKeys && k != "obj_type" && k != "obj_state") obj[k] = v
            // A number the report API gave stays, though the device's copy doesn't have it yet.
            if (obj["obs_id"] == null) old?.get("obs_id")?.let { obj["obs_id"] = it }
            obj["updated_by"] = user
            store(ext, projectExt, obj)
            // An admin's change to the users list changes the rights, and the project goes again
            // to its users with their roles.
            if (type == "itm_user_role" && roles[projectExt]?.get(user) == "role_admin") {
                val name = o.string("text") ?: ""
                obj["user_role"] = o.string("user_role") ?: "role_none"
                if (obj["obj_state"] == "DEL") roles[projectExt]!!.remove(name) else roles[projectExt]!![name] = obj["user_role"] as String
                o.string("email")?.takeIf { it.isNotEmpty() && it != "?#?" }?.let { emails[name] = it }
                objects[projectExt]?.let { store(projectExt, projectExt, it) }
            }
            // A project's admin asks for a new project in the same main project: with its users,
            // and with its tag definitions when the second choice (0) was made.
            val newName = o.string("req_new_proj")
            if (type == "prj" && newName != null && roles[ext]?.get(user) == "role_admin") {
                val attrs = HashMap<String, Any>()
                o.string("main_proj_name")?.let { attrs["main_proj_name"] = it }
                if (o.string("req_new_proj_tags") == "0") for ((k, v) in o) if (k.startsWith("stag") && v != null) attrs[k] = v
                addProject(newName, if (o.string("req_new_proj_users") == "Y") roles[ext]!! else mapOf(user to "role_admin"), attrs)
            }
        }
        // What this device hasn't been sent yet, of the projects where its user has a role.
        val since = delivered[uuid] ?: 0L
        val reply = JsonArray<JsonObject>()
        if ((paramsSent[uuid] ?: 0) < paramsVersion) {
            val oper = JsonObject(mutableMapOf("obj_type" to "oper"))
            params.forEach { (k, v) -> oper[k] = v.toString() }
            reply.add(oper)
        }
        // Projects first, then lists, then items, so that each arrives after its parents.
        for (prefix in listOf("prj", "lst", "itm")) for ((ext, obj) in objects) {
            val role = roles[projectOf[ext]]?.get(user) ?: continue
            if ((ages[ext] ?: 0) <= since || !(obj["obj_type"] as String).startsWith(prefix)) continue
            val out = JsonObject(LinkedHashMap(obj))
            out["age"] = ages[ext]
            if (prefix == "prj") out["user_role"] = role
            reply.add(out)
        }
        delivered[uuid] = counter
        paramsSent[uuid] = paramsVersion
        if (reply.isEmpty()) return "nop"
        s3["example-bucket/SynchDL2/$device/$fid"] = JsonObject(mutableMapOf("objects" to reply)).toJsonString().toByteArray()
        return "OK"
    }

    /**
     * The report API: the report of the project, with the request the device sent for it, if any.
     * Numbering gives the report's observations without a number the next numbers, which go to
     * the devices with the next sync. The page lists the report's rows in order.
     */
    @Synchronized
    fun report(projectExt: String, reportExt: String, key: String): String {
        val list = objects[reportExt]
        if (list == null || projectOf[reportExt] != projectExt || key.isEmpty()) return "ERR"
        val request = s3["example-bucket/Reports3/$key.json"]?.let { Parser.default().parse(StringBuilder(String(it))) as JsonObject }
        val rows = objects.values.filter { it["parent_id"] == reportExt && it["obj_state"] == "ACT" }
            .sortedBy { (it["sort_order"] as? Number)?.toLong() ?: 0L }
        if (request != null) {
            reportRequests.add(request)
            if (request.string("generate_obs_id") == "Y") {
                var next = rows.mapNotNull { it.string("obs_id")?.toIntOrNull() }.maxOrNull() ?: 0
                for (obs in rows.filter { it["obj_type"] == "itm_obs" && it.string("obs_id") == null }) {
                    obs["obs_id"] = (++next).toString()
                    obs["updated_ms"] = maxOf(System.currentTimeMillis(), ((obs["updated_ms"] as? Number)?.toLong() ?: 0L) + 1)
                    store(obs["id"] as String, projectExt, obs)
                }
            }
        }
        fun esc(s: String?) = (s ?: "").replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        val page = "<html><body><h1>" + esc(list.string("text")) + "</h1>\n" + rows.joinToString("\n") {
            "<p class=\"${it["obj_type"]}\">" + (it.string("obs_id")?.let { n -> "$n: " } ?: "") + esc(it.string("text")) + "</p>" } + "\n</body></html>"
        s3["example-bucket/html/$key"] = page.toByteArray()
        return "OK"
    }

    companion object {
        /** Starts the stand-in on the port given (default 8089) and runs until stopped. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = StandInServer(args.firstOrNull()?.toInt() ?: 8089).start()
            println("Stand-in server at ${server.address}; start the app with -Dpros.server=${server.address}")
        }
    }
}
