/*
 * Plays media through libmpv via JNA and turns mpv's render output into Compose image bitmaps,
 * while publishing playback status as a StateFlow of PlayerSnapshot. The constructor sets mpv
 * options and initializes the core. It then tries to create a D3D11 render context and falls back
 * to a software one if that fails. Finally it starts an event thread, a render thread and a
 * coroutine that polls mpv every 250 ms. The update callback and setSurfaceSize set the dirty flag
 * under lock and wake the render loop; the event thread maintains loaded and errorText, which poll
 * merges with mpv properties into the snapshot. The control methods write mpv properties or send
 * commands on ctx directly, and release stops the loops before tearing down the render context,
 * the core and the D3D11 target, in that order.
 */
package de.beltevia.media

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asComposeImageBitmap
import com.sun.jna.Memory
import com.sun.jna.Pointer
import com.sun.jna.StringArray
import com.sun.jna.ptr.PointerByReference
import java.util.Locale
import kotlin.concurrent.thread
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.ImageInfo

/**
 * Player auf Basis von libmpv über das JNA-Binding in [LibMpv].
 *
 * Ausgabe: `vo=libmpv` erzeugt keine eigene Oberfläche; die Bilder werden
 * über einen Render-Kontext geholt:
 *  - Mit [D3D11Target] rendert mpv in dessen Render-Textur, das Bild wird
 *    anschließend per `readBack` in eine Skia-Bitmap kopiert.
 *  - Ohne D3D11 (Software-Renderer) schreibt mpv in einen nativen Puffer,
 *    der danach per [CRuntime] (memcpy) in eine Skia-Bitmap kopiert wird.
 */
class MpvPlayer : PlatformPlayer {

    private val mpv = LibMpv.instance

    /**
     * If mpv_create returns null, the constructor fails with an IllegalStateException before any
     * thread is started.
     */
    private val ctx: Pointer = mpv.mpv_create() ?: error("libmpv konnte nicht gestartet werden")
    /**
     * Assigned once in init after a render context was created; every render call and release use
     * it.
     */
    private val rctx: Pointer

    /**
     * May be null from the start; init also sets it to null when the D3D11 render context cannot
     * be created, and renderer and renderLoop choose their path by it.
     */
    private var d3dTarget: D3D11Target? = D3D11Target.create()

    private val _state = MutableStateFlow(PlayerSnapshot())
    override val state: StateFlow<PlayerSnapshot> = _state

    /** Zuletzt gerendertes Bild. */
    val frame = MutableStateFlow<ImageBitmap?>(null)

    /**
     * Monitor for the dirty handoff between signal() and the wait in renderLoop.
     */
    private val lock = Object()
    @Volatile private var running = true
    @Volatile private var dirty = false
    @Volatile private var surfaceW = 0
    @Volatile private var surfaceH = 0
    /**
     * False from load() or START_FILE until FILE_LOADED or PLAYBACK_RESTART; poll derives
     * isPlaying, isBuffering and ended from it.
     */
    @Volatile private var loaded = false
    /**
     * Set by an END_FILE event with error reason and cleared only by load(); while set, poll
     * reports isBuffering as false.
     */
    @Volatile private var errorText: String? = null

    /** Gleitender Mittelwert der Zeit je Bild in Millisekunden (Rendern plus Kopie). */
    @Volatile var renderMs = 0.0
        private set

    /** Gleitender Mittelwert der Dauer von `mpv_render_context_render` in Millisekunden (nur D3D11). */
    @Volatile var mpvMs = 0.0
        private set

    /**
     * Kept in a field so the JNA callback object stays reachable as long as mpv may call it.
     */
    private val updateCallback = LibMpv.UpdateCallback { signal() }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    // Für numerische Eigenschaftsabfragen genügt ein wiederverwendeter
    // 8-Byte-Puffer je Thread.
    private val num: ThreadLocal<Memory> = ThreadLocal.withInitial { Memory(8) }

    private val eventThread: Thread
    private val renderThread: Thread

    init {
        // Options must be set before mpv_initialize; vo=libmpv means pictures come only through
        // the render API used below.
        mpv.mpv_set_option_string(ctx, "vo", "libmpv")
        // Ohne D3D11 dekodiert mpv mit Rückkopie in den Hauptspeicher.
        mpv.mpv_set_option_string(ctx, "hwdec", if (d3dTarget != null) "auto" else "auto-copy")
        // With keep-open, mpv stays on the last frame at the end instead of unloading, so poll
        // sees eof-reached and reports ended.
        mpv.mpv_set_option_string(ctx, "keep-open", "yes")
        mpv.mpv_set_option_string(ctx, "sid", "no")
        mpv.mpv_set_option_string(ctx, "sub-auto", "no")
        mpv.mpv_set_option_string(ctx, "osc", "no")
        mpv.mpv_set_option_string(ctx, "input-default-bindings", "no")
        mpv.mpv_set_option_string(ctx, "input-vo-keyboard", "no")
        mpv.mpv_set_option_string(ctx, "terminal", "no")
        mpv.mpv_set_option_string(ctx, "ytdl", "no")
        // Großzügiger Puffer, damit auch in Strömen gesprungen werden kann.
        mpv.mpv_set_option_string(ctx, "cache", "yes")
        mpv.mpv_set_option_string(ctx, "force-seekable", "yes")
        mpv.mpv_set_option_string(ctx, "demuxer-readahead-secs", "600")
        mpv.mpv_set_option_string(ctx, "demuxer-max-bytes", "512MiB")
        mpv.mpv_set_option_string(ctx, "demuxer-max-back-bytes", "128MiB")
        // Passed to the libavformat demuxer so live HLS playlists start at their first segment
        // instead of near the live edge.
        mpv.mpv_set_option_string(ctx, "demuxer-lavf-o", "live_start_index=0")
        mpv.mpv_set_option_string(ctx, "sw-fast", "yes")
        mpv.mpv_set_option_string(ctx, "profile", "fast")
        mpv.mpv_set_option_string(ctx, "audio-client-name", "Beltevia Media")
        // The core is destroyed before throwing, since no render context or thread exists yet to
        // clean it up.
        if (mpv.mpv_initialize(ctx) < 0) { mpv.mpv_terminate_destroy(ctx); error("libmpv: Initialisierung fehlgeschlagen") }

        val out = PointerByReference()
        // Starts at -1 so the software branch below runs whenever no D3D11 target exists.
        var created = -1
        d3dTarget?.let { gpu ->
            val initData = Memory(8)
            // The init parameter is a pointer to the D3D11 device, stored in an 8-byte native
            // block.
            initData.setPointer(0, gpu.device)
            created = mpv.mpv_render_context_create(
                out,
                ctx,
                renderParams(
                    // 1: API-Typ, 21: D3D11-Initialisierungsdaten
                    LibMpv.RENDER_PARAM_API_TYPE to cString("d3d11"),
                    LibMpv.RENDER_PARAM_D3D11_INIT_PARAMS to initData,
                ),
            )
            // hwdec was set to "auto" for D3D11, so after falling back it is switched at runtime
            // to copy decoded frames back to system memory.
            if (created < 0) {
                System.err.println("libmpv: D3D11 nicht verfügbar (${mpv.mpv_error_string(created)}), Software-Renderer")
                gpu.close()
                d3dTarget = null
                mpv.mpv_set_property_string(ctx, "hwdec", "auto-copy")
            }
        }
        if (created < 0) {
            created = mpv.mpv_render_context_create(
                out, ctx,
                renderParams(LibMpv.RENDER_PARAM_API_TYPE to cString("sw")),
            )
        }
        // Both render APIs failed: the core is destroyed and construction fails.
        if (created < 0) { mpv.mpv_terminate_destroy(ctx); error("libmpv: Render-Kontext fehlgeschlagen (${mpv.mpv_error_string(created)})") }
        rctx = out.value
        // Registered only once rctx exists; the callback does nothing but signal().
        mpv.mpv_render_context_set_update_callback(rctx, updateCallback, null)

        // Daemon-Threads, damit sie das Beenden der JVM nicht blockieren.
        eventThread = thread(isDaemon = true, name = "mpv-events") { eventLoop() }
        renderThread = thread(isDaemon = true, name = "mpv-render") { renderLoop() }

        // Refreshes the snapshot every 250 ms until release cancels the scope.
        scope.launch {
            while (isActive) {
                poll()
                delay(250)
            }
        }
    }

    /** Aktiver Renderer: "d3d11" oder "sw". */
    val renderer: String get() = if (d3dTarget != null) "d3d11" else "sw"

    /** Liest eine mpv-Eigenschaft als Double (null, wenn nicht verfügbar). */
    fun debugValue(name: String): Double? = readDoubleProperty(name)

    /**
     * Called from mpv's callback thread, from setSurfaceSize and from release; notifyAll ends the
     * render loop's wait early.
     */
    private fun signal() { synchronized(lock) { dirty = true; lock.notifyAll() } }

    /** Nutzbereich vom Compose-Host melden; mpv seitenverhältnistreu darin rendern. */
    fun setSurfaceSize(w: Int, h: Int) {
        // Unchanged sizes are ignored so Compose relayouts do not trigger extra renders.
        if (w == surfaceW && h == surfaceH) return
        surfaceW = w; surfaceH = h
        signal()
    }

    private fun eventLoop() {
        while (running) {
            // The 0.5 s timeout means running is rechecked at least that often; mpv_wakeup in
            // release ends the wait sooner.
            val e = mpv.mpv_wait_event(ctx, 0.5)
            // The event id is the first int of the mpv_event struct.
            when (e.getInt(0)) {
                // MPV_EVENT_SHUTDOWN
                LibMpv.EVENT_SHUTDOWN -> return
                // MPV_EVENT_START_FILE
                LibMpv.EVENT_START_FILE -> loaded = false
                // MPV_EVENT_END_FILE: Grund 4 (Fehler) mit Fehlercode bei Offset 4
                LibMpv.EVENT_END_FILE -> {
                    // The event's data pointer sits at offset 16 (id and error are two ints,
                    // followed by the 8-byte reply_userdata); the error is also pushed to the
                    // state at once instead of waiting for the next poll.
                    val eofData = e.getPointer(16)
                    if (eofData != null && eofData.getInt(0) == LibMpv.END_FILE_REASON_ERROR) {
                        val reason = eofData.getInt(4)
                        errorText = "Wiedergabe fehlgeschlagen (mpv: ${mpv.mpv_error_string(reason)})"
                        _state.value = _state.value.copy(error = errorText, isBuffering = false)
                    }
                }
                // MPV_EVENT_FILE_LOADED, MPV_EVENT_PLAYBACK_RESTART
                LibMpv.EVENT_FILE_LOADED, LibMpv.EVENT_PLAYBACK_RESTART -> loaded = true
            }
        }
    }

    // Format 5: MPV_FORMAT_DOUBLE
    private fun readDoubleProperty(name: String): Double? {
        // Both the poll coroutine and the render thread read properties, so each thread uses its
        // own buffer.
        val out = num.get()
        return if (mpv.mpv_get_property(ctx, name, LibMpv.FORMAT_DOUBLE, out) >= 0) out.getDouble(0) else null
    }

    // Format 3: MPV_FORMAT_FLAG
    private fun flag(name: String): Boolean {
        val out = num.get()
        // A property that cannot be read counts as false.
        return mpv.mpv_get_property(ctx, name, LibMpv.FORMAT_FLAG, out) >= 0 && out.getInt(0) != 0
    }

    // Format 4: MPV_FORMAT_INT64
    private fun readIntProperty(name: String): Int {
        val out = num.get()
        // Returns 0 when the property is unavailable, which the render loop treats as no video
        // yet.
        return if (mpv.mpv_get_property(ctx, name, LibMpv.FORMAT_INT64, out) >= 0) out.getLong(0).toInt() else 0
    }

    @Synchronized
    private fun poll() {
        if (!running) return
        // The previous snapshot supplies position, duration and buffer values whenever a read
        // fails, so they keep their last value.
        val s = _state.value
        val paused = flag("pause")
        val waiting = flag("paused-for-cache") || flag("seeking")
        val eof = flag("eof-reached")
        // Example: loaded, not paused and seeking gives isPlaying false and isBuffering true; if
        // errorText is set, isBuffering is false regardless.
        _state.value = s.copy(
            positionSec = readDoubleProperty("time-pos") ?: s.positionSec,
            durationSec = readDoubleProperty("duration") ?: s.durationSec,
            bufferedSec = readDoubleProperty("demuxer-cache-time") ?: s.bufferedSec,
            isPlaying = loaded && !paused && !waiting && !eof,
            isBuffering = errorText == null && (!loaded || waiting),
            ended = loaded && eof,
            error = errorText,
            videoWidth = readIntProperty("dwidth"),
            videoHeight = readIntProperty("dheight"),
        )
    }

    /**
     * Rendert bei jeder Aktualisierung durch mpv ein Bild in Größe der
     * Anzeigefläche (höchstens Videogröße) und veröffentlicht es in [frame].
     */
    private fun renderLoop() {
        // "bgr0" puts bytes in B, G, R, unused order, matching Skia's BGRA_8888 with opaque alpha
        // used below.
        val fmt = cString("bgr0")
        val sizeBuf = Memory(8)
        val strideBuf = Memory(8)
        val fboBuf = Memory(8)
        // A zero for block-for-target-time makes render calls return without waiting for the
        // frame's display time.
        val inactive = Memory(4).also { it.setInt(0, 0) }
        // Die letzten drei veröffentlichten Bitmaps bleiben offen; ältere
        // werden geschlossen.
        val defer = ArrayDeque<Bitmap>()
        var rowMem: Memory? = null
        var rowBuf: Pointer? = null
        var rowCap = 0L
        while (running) {
            synchronized(lock) {
                // The wait is capped at 100 ms so running is rechecked even without a signal.
                if (!dirty) lock.wait(100)
                dirty = false
            }
            if (!running) break
            // Must follow each update callback; the returned flags tell whether mpv has a new
            // frame.
            val flags = mpv.mpv_render_context_update(rctx)
            val vw = readIntProperty("dwidth")
            val vh = readIntProperty("dheight")
            val sw = surfaceW
            val sh = surfaceH
            // Nothing is rendered until both the video size and the surface size are known.
            if (vw <= 0 || vh <= 0 || sw <= 0 || sh <= 0) continue
            // Example: a 1920x1080 video on a 960x720 surface gives scale min(0.5, 0.667, 1.0) =
            // 0.5, so 960x540; the 1.0 cap means the video is never rendered above its own size.
            val scale = minOf(sw / vw.toDouble(), sh / vh.toDouble(), 1.0)
            val w = maxOf(2, (vw * scale).roundToInt())
            val h = maxOf(2, (vh * scale).roundToInt())
            // The deque's last element is the most recently published bitmap, used to detect a
            // size change.
            val lastPublished = defer.lastOrNull()
            // Bit 1: neues Bild vorhanden; sonst nur bei geänderter Größe neu rendern.
            if ((flags and LibMpv.RENDER_UPDATE_FRAME) == 0L && lastPublished != null && lastPublished.width == w && lastPublished.height == h) continue
            val d3d = d3dTarget
            if (d3d != null) {
                val t0 = System.nanoTime()
                // The texture may be recreated for a new size, so its pointer is taken only after
                // ensureSize.
                d3d.ensureSize(w, h)
                // mpv rendert in die Render-Textur von D3D11Target.
                val fbo = fboBuf.also { it.setPointer(0, d3d.renderTexture) }
                if (mpv.mpv_render_context_render(
                        rctx,
                        renderParams(
                            // 22: D3D11-Zieltextur, 12: nicht auf Zielzeit warten
                            LibMpv.RENDER_PARAM_D3D11_FBO to fbo,
                            LibMpv.RENDER_PARAM_BLOCK_FOR_TARGET_TIME to inactive,
                        ),
                    ) < 0
                ) continue
                // Exponential moving average: each new sample contributes 10 percent.
                mpvMs = mpvMs * 0.9 + (System.nanoTime() - t0) / 1e6 * 0.1
                // Pixel der Textur per memcpy in eine Skia-Bitmap (BGRA, opak) kopieren.
                val bmp = d3d.readBack { data, stride ->
                    val result = Bitmap()
                    // If allocation fails, the bitmap is closed but still returned; the isClosed
                    // check below skips publishing it.
                    if (result.allocPixels(ImageInfo(w, h, ColorType.BGRA_8888, ColorAlphaType.OPAQUE), stride)) {
                        val pix = result.peekPixels()!!.addr
                        CRuntime.instance
                            .memcpy(Pointer(pix), data, stride.toLong() * h)
                    } else result.close()
                    result
                } ?: continue
                if (!bmp.isClosed) {
                    renderMs = renderMs * 0.9 + (System.nanoTime() - t0) / 1e6 * 0.1
                    publish(bmp, defer)
                }
                continue
            }
            // Software-Renderer: mpv schreibt in einen nativen Puffer, der
            // danach in eine Skia-Bitmap kopiert wird. Zeilen sind auf
            // 64 Bytes aufgefüllt.
            val strideVal = (w * 4 + 63) / 64 * 64L
            val neededBytes = strideVal * h
            // 64 Bytes Reserve erlauben den Ausgleich auf eine 64-Byte-Grenze.
            if (neededBytes > rowCap) {
                rowMem = Memory(neededBytes + 64).also {
                    // If the block starts 16 bytes past a 64-byte boundary, the view begins 48
                    // bytes in; rowMem keeps the allocation that rowBuf points into.
                    val misalignment = Pointer.nativeValue(it) % 64
                    rowBuf = it.share((64 - misalignment) % 64)
                }
                rowCap = neededBytes
            }
            val t0 = System.nanoTime()
            // The software size parameter is two consecutive ints, width then height.
            sizeBuf.setInt(0, w)
            sizeBuf.setInt(4, h)
            strideBuf.setLong(0, strideVal)
            val rc = mpv.mpv_render_context_render(
                rctx,
                renderParams(
                    // 17: Größe, 18: Format, 19: Zeilenabstand, 20: Zielpuffer, 12: nicht warten
                    LibMpv.RENDER_PARAM_SW_SIZE to sizeBuf,
                    LibMpv.RENDER_PARAM_SW_FORMAT to fmt,
                    LibMpv.RENDER_PARAM_SW_STRIDE to strideBuf,
                    LibMpv.RENDER_PARAM_SW_POINTER to rowBuf,
                    LibMpv.RENDER_PARAM_BLOCK_FOR_TARGET_TIME to inactive,
                ),
            )
            if (rc < 0) continue
            val result = Bitmap()
            // The bitmap's row stride equals mpv's stride, so a single memcpy of neededBytes
            // copies the whole image.
            if (!result.allocPixels(ImageInfo(w, h, ColorType.BGRA_8888, ColorAlphaType.OPAQUE), strideVal.toInt())) {
                result.close()
                continue
            }
            val pixmap = result.peekPixels()
            if (pixmap == null) {
                result.close()
                continue
            }
            CRuntime.instance.memcpy(Pointer(pixmap.addr), rowBuf!!, neededBytes)
            renderMs = renderMs * 0.9 + (System.nanoTime() - t0) / 1e6 * 0.1
            publish(result, defer)
        }
        defer.clear()
    }

    /**
     * Marks the pixels as changed and immutable before handing them to Compose, and keeps the
     * three newest bitmaps open, since recently published frames may still be drawn; older ones
     * are closed.
     */
    private fun publish(bmp: Bitmap, recent: ArrayDeque<Bitmap>) {
        bmp.notifyPixelsChanged()
        bmp.setImmutable()
        frame.value = bmp.asComposeImageBitmap()
        recent.addLast(bmp)
        while (recent.size > 3) recent.removeFirst().close()
    }

    private fun command(vararg args: String) {
        // JNA's StringArray adds the terminating null entry that mpv_command expects.
        mpv.mpv_command(ctx, StringArray(args, "UTF-8"))
    }

    override fun load(url: String, isHls: Boolean, startSec: Double, audioTrackIndex: Int?) {
        errorText = null
        loaded = false
        _state.value = PlayerSnapshot()
        // Formatting with Locale.ROOT keeps a decimal point, so 12.5 becomes "12.500"; 0 or a
        // negative value means no start offset.
        mpv.mpv_set_property_string(ctx, "start", if (startSec > 0) "%.3f".format(Locale.ROOT, startSec) else "none")
        // mpv numbers audio tracks from 1, so index 0 becomes "1"; null or negative selects
        // automatically.
        mpv.mpv_set_property_string(ctx, "aid", audioTrackIndex?.takeIf { it >= 0 }?.let { (it + 1).toString() } ?: "auto")
        // The file opens paused, so play() must be called to start playback.
        mpv.mpv_set_property_string(ctx, "pause", "yes")
        command("loadfile", url, "replace")
    }

    override fun play() {
        mpv.mpv_set_property_string(ctx, "pause", "no")
    }

    override fun pause() {
        mpv.mpv_set_property_string(ctx, "pause", "yes")
    }

    override val hasVolumeControl = true
    override fun setVolume(volume: Float, muted: Boolean) {
        // Maps 0..1 to mpv's 0..100 scale, truncating: 0.755 becomes 75.
        mpv.mpv_set_property_string(ctx, "volume", (volume.coerceIn(0f, 1f) * 100).toInt().toString())
        mpv.mpv_set_property_string(ctx, "mute", if (muted) "yes" else "no")
    }
    override fun seekTo(seconds: Double) {
        command("seek", "%.3f".format(Locale.ROOT, seconds), "absolute")
    }

    /**
     * "stretch" turns off aspect keeping, and "zoom" sets panscan to 1.0, filling the area by
     * cropping; any other mode keeps the aspect ratio without cropping.
     */
    override fun setFitMode(mode: String) {
        if (!running) return
        mpv.mpv_set_property_string(ctx, "keepaspect", if (mode == "stretch") "no" else "yes")
        mpv.mpv_set_property_string(ctx, "panscan", if (mode == "zoom") "1.0" else "0.0")
    }

    override fun selectAudioTrack(index: Int) {
        mpv.mpv_set_property_string(ctx, "aid", (index + 1).toString())
    }

    override fun release() {
        // Only the first call does anything.
        if (!running) return
        running = false
        scope.cancel()
        // Abbau auf eigenem Thread, damit der Aufrufer nicht auf die
        // Render- und Event-Threads warten muss.
        thread(isDaemon = true, name = "mpv-release") {
            // signal() and mpv_wakeup unblock the render and event loops so the joins, capped at 2
            // s each, can finish; the callback is removed and the render context freed before the
            // core is destroyed.
            signal()
            mpv.mpv_wakeup(ctx)
            renderThread.join(2_000)
            eventThread.join(2_000)
            mpv.mpv_render_context_set_update_callback(rctx, null, null)
            mpv.mpv_render_context_free(rctx)
            mpv.mpv_terminate_destroy(ctx)
            d3dTarget?.close()
        }
    }
}
