/*
 * Stand-in for the Gandalf backend, the SDK's JSON-RPC 2.0 server, which cannot be had here.
 * It answers the methods the SDK calls (network/api): getToken and reissueToken on POST /auth,
 * getContext on POST /context, store on POST /analytics. Tokens it issued expire after the
 * lifetime given at start; getContext and store answer an unknown or expired token with HTTP 401
 * and JSON-RPC error code -32001, the code ErrorResponse.invalidTokenError recognises. Given a set of
 * models, store refuses objects of any other model (-32602) and keeps none of them.
 * Run (port, context file, token lifetime in seconds), then point Environment.PROD.url at it:
 *   mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.backend.BackendKt \
 *       -Dexec.args="8080 stubs/backend/context.json 3600"
 */
package stubs.backend

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** One JSON-RPC request as received: the token is the Authorization header without "JWT ". */
data class Call(val path: String, val method: String?, val token: String?, val params: JsonElement?)

class Backend(
    port: Int,
    private val context: JsonElement,
    private val tokenLifetimeSeconds: Long,
    /** Models store accepts; null accepts any. */
    private val models: Set<String>? = null
) {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val gson = Gson()

    /** Issued token -> expiry time in ms. */
    private val tokens = ConcurrentHashMap<String, Long>()

    val calls = CopyOnWriteArrayList<Call>()

    /** Objects received by store, by model, in arrival order. */
    val stored = ConcurrentHashMap<String, CopyOnWriteArrayList<JsonElement>>()

    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trim('/')
        val request = runCatching {
            JsonParser.parseString(exchange.requestBody.reader().readText()).asJsonObject
        }.getOrNull()
        val id = request?.get("id")
        val method = request?.get("method")?.takeIf { it.isJsonPrimitive }?.asString
        val params = request?.get("params")
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("JWT ")
        calls.add(Call(path, method, token, params))
        val (status, answer) = when {
            request == null -> error(id, 400, -32700, "Parse error")
            request.get("jsonrpc")?.asString != "2.0" || method == null -> error(id, 400, -32600, "Invalid Request")
            method !in (METHODS[path] ?: emptySet()) -> error(id, 404, -32601, "Method not found: $path/$method")
            method == "getToken" -> getToken(id, params)
            method == "reissueToken" -> reissueToken(id, token)
            !isValid(token) -> error(id, 401, INVALID_TOKEN, "Invalid token")
            method == "getContext" -> result(id, JsonObject().apply { add("context", context) })
            else -> store(id, params)
        }
        val bytes = gson.toJson(answer).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun getToken(id: JsonElement?, params: JsonElement?): Pair<Int, JsonObject> {
        val clientId = (params as? JsonObject)?.get("clientId")
        if (clientId == null || !clientId.isJsonPrimitive) return error(id, 400, -32602, "Invalid params: clientId")
        return tokenResult(id)
    }

    /** Swaps an issued token, expired or not, for a new one; the old one stops working. */
    private fun reissueToken(id: JsonElement?, token: String?): Pair<Int, JsonObject> {
        if (token == null || tokens.remove(token) == null) return error(id, 401, INVALID_TOKEN, "Invalid token")
        return tokenResult(id)
    }

    private fun tokenResult(id: JsonElement?): Pair<Int, JsonObject> {
        val token = UUID.randomUUID().toString()
        tokens[token] = System.currentTimeMillis() + tokenLifetimeSeconds * 1000
        return result(id, JsonObject().apply { addProperty("token", token) })
    }

    private fun isValid(token: String?) = token != null && (tokens[token] ?: 0L) > System.currentTimeMillis()

    private fun store(id: JsonElement?, params: JsonElement?): Pair<Int, JsonObject> {
        val model = (params as? JsonObject)?.get("model")?.takeIf { it.isJsonPrimitive }?.asString
        val objects = (params as? JsonObject)?.get("objects")?.takeIf { it.isJsonArray }?.asJsonArray
        if (model == null || objects == null) return error(id, 400, -32602, "Invalid params: model, objects")
        if (models != null && model !in models) return error(id, 400, -32602, "Invalid params: unknown model $model")
        stored.getOrPut(model) { CopyOnWriteArrayList() }.addAll(objects)
        println("store $model: $objects")
        return result(id, JsonObject().apply { addProperty("success", true) })
    }

    private fun result(id: JsonElement?, result: JsonObject) = 200 to envelope(id).apply { add("result", result) }

    private fun error(id: JsonElement?, status: Int, code: Int, message: String) =
        status to envelope(id).apply {
            add("error", JsonObject().apply {
                addProperty("code", code)
                addProperty("message", message)
            })
        }

    private fun envelope(id: JsonElement?) = JsonObject().apply {
        addProperty("jsonrpc", "2.0")
        add("id", id)
    }

    companion object {
        /** JSON-RPC server error code for a missing, unknown or expired token. */
        const val INVALID_TOKEN = -32001

        private val METHODS = mapOf(
            "auth" to setOf("getToken", "reissueToken"),
            "context" to setOf("getContext"),
            "analytics" to setOf("store")
        )

        fun fromFile(port: Int, contextFile: File, tokenLifetimeSeconds: Long) =
            Backend(port, JsonParser.parseString(contextFile.readText()), tokenLifetimeSeconds)
    }
}

/** Arguments: port (0 = any free one), context JSON file, token lifetime in seconds. */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 8080
    val contextFile = File(args.getOrNull(1) ?: "stubs/backend/context.json")
    val lifetime = args.getOrNull(2)?.toLong() ?: 3600L
    val backend = Backend.fromFile(port, contextFile, lifetime).start()
    println("Gandalf backend stand-in on ${backend.url} (context ${contextFile.path}, tokens live ${lifetime}s)")
}
