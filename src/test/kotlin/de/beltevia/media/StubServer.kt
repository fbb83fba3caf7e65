package de.beltevia.media

import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URI
import java.nio.ByteBuffer
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Test helper: runs the stand-in for the real media server (stubs/server.py, which replaces the
 * server that can't be had here) on a free port, waits until it answers and stops it on [close].
 *
 *     StubServer.start().use { stub -> store.set("server", stub.url) ... }
 */
class StubServer private constructor(private val process: Process, val port: Int) : AutoCloseable {
    /** Base URL to store under the key `server`. */
    val url = "http://127.0.0.1:$port"
    private val out = StringBuilder()

    /** Everything the stub printed so far: generated e-mail/TOTP codes, reset links, recorded mails and Telegram sends. */
    val log: String get() = synchronized(out) { out.toString() }

    /** The last code the stub printed after [label], e.g. `lastCode("E-Mail-Code für a@b.de:")`. */
    fun lastCode(label: String): String? =
        Regex(Regex.escape(label) + "\\s*(\\S+)").findAll(log).lastOrNull()?.groupValues?.get(1)

    override fun close() {
        process.destroy()
        if (!process.waitFor(5, java.util.concurrent.TimeUnit.SECONDS)) process.destroyForcibly()
    }

    companion object {
        /** Starts `python3 stubs/server.py --port <free port>` in the project root; [args] are passed on. */
        fun start(vararg args: String): StubServer {
            val root = generateSequence(File(System.getProperty("user.dir")).absoluteFile) { it.parentFile }
                .firstOrNull { File(it, "stubs/server.py").isFile }
                ?: error("stubs/server.py not found above ${System.getProperty("user.dir")}")
            val port = ServerSocket(0).use { it.localPort }
            val process = ProcessBuilder(listOf("python3", "stubs/server.py", "--port", "$port") + args)
                .directory(root).redirectErrorStream(true).start()
            val stub = StubServer(process, port)
            Thread {
                process.inputStream.bufferedReader().forEachLine { line -> synchronized(stub.out) { stub.out.appendLine(line) } }
            }.apply { isDaemon = true }.start()
            val deadline = System.currentTimeMillis() + 15_000
            while (System.currentTimeMillis() < deadline) {
                if (!process.isAlive) error("Stub exited (${process.exitValue()}):\n${stub.log}")
                val up = runCatching {
                    val c = URI("${stub.url}/api/info").toURL().openConnection() as HttpURLConnection
                    c.connectTimeout = 500; c.readTimeout = 1000
                    c.responseCode.also { c.disconnect() } == 200
                }.getOrDefault(false)
                if (up) return stub
                Thread.sleep(100)
            }
            stub.close()
            error("Stub did not answer on port $port:\n${stub.log}")
        }

        /** RFC 6238 code (30 s, 6 digits, SHA-1) for a Base32 secret such as the seed's TOTP user. */
        fun totp(secret: String, atMillis: Long = System.currentTimeMillis()): String {
            val alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
            var bits = 0; var value = 0
            val key = buildList {
                for (ch in secret.uppercase().trimEnd('=')) {
                    value = (value shl 5) or alphabet.indexOf(ch); bits += 5
                    if (bits >= 8) { add((value shr (bits - 8) and 0xFF).toByte()); bits -= 8 }
                }
            }.toByteArray()
            val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(key, "HmacSHA1")) }
                .doFinal(ByteBuffer.allocate(8).putLong(atMillis / 1000 / 30).array())
            val o = mac.last().toInt() and 0x0F
            val code = (ByteBuffer.wrap(mac, o, 4).int and 0x7FFFFFFF) % 1_000_000
            return code.toString().padStart(6, '0')
        }
    }
}

/** In-memory store for tests; the program's own store is [PrefsStore]. */
class MemoryStore(vararg pairs: Pair<String, String>) : KeyValueStore {
    private val map = mutableMapOf(*pairs)
    override fun get(key: String) = map[key]
    override fun set(key: String, value: String?) { if (value == null) map.remove(key) else map[key] = value }
}

/** An AppState pointed at [stub] and signed in through the program's Api (password sign-in, account loaded). */
fun signedIn(stub: StubServer, email: String = "admin@beltevia.test", password: String = "Admin!2345"): AppState =
    AppState(MemoryStore("server" to stub.url)).also { app ->
        kotlinx.coroutines.runBlocking {
            val r = app.api.postAnon<Map<String, String>, kotlinx.serialization.json.JsonObject>(
                "/api/auth/login", mapOf("email" to email, "password" to password),
            )
            fun field(k: String) = (r[k] as kotlinx.serialization.json.JsonPrimitive).content
            app.api.startSession(field("access_token"), field("refresh_token"))
            app.me = app.api.get<de.beltevia.media.api.Me>("/api/auth/me")
        }
    }
