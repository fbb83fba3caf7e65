/*
 * Declares JNA bindings for the libmpv C API used here: core control, property access, event
 * polling and the render API, with integer constants matching libmpv's enums. instance loads the
 * native library lazily on first use, after first pointing JNA at a resources directory that holds
 * the Windows DLL.
 */
package de.beltevia.media

import com.sun.jna.Callback
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Platform
import com.sun.jna.Pointer
import com.sun.jna.StringArray
import com.sun.jna.ptr.PointerByReference
import java.io.File

@Suppress("FunctionName")
interface LibMpv : Library {
    fun mpv_create(): Pointer?
    fun mpv_initialize(ctx: Pointer): Int
    fun mpv_set_option_string(ctx: Pointer, name: String, data: String): Int
    fun mpv_set_property_string(ctx: Pointer, name: String, data: String): Int
    fun mpv_get_property(ctx: Pointer, name: String, format: Int, data: Pointer): Int
    fun mpv_command(ctx: Pointer, args: StringArray): Int
    /**
     * Returns a pointer to an event struct owned by libmpv; the timeout is in seconds.
     */
    fun mpv_wait_event(ctx: Pointer, timeout: Double): Pointer
    fun mpv_wakeup(ctx: Pointer)
    fun mpv_terminate_destroy(ctx: Pointer)
    fun mpv_error_string(error: Int): String
    fun mpv_render_context_create(res: PointerByReference, mpv: Pointer, params: Pointer): Int
    /**
     * Native code keeps only the callback pointer, so the caller must hold a reference to callback
     * while it is registered, or JNA may free it.
     */
    fun mpv_render_context_set_update_callback(ctx: Pointer, callback: UpdateCallback?, data: Pointer?)
    fun mpv_render_context_update(ctx: Pointer): Long
    fun mpv_render_context_render(ctx: Pointer, params: Pointer): Int
    fun mpv_render_context_free(ctx: Pointer)

    fun interface UpdateCallback : Callback { fun invoke(data: Pointer?) }

    companion object {
        /**
         * Values must equal libmpv's C enum numbers, since they are passed straight through to
         * native calls.
         */
        const val FORMAT_FLAG = 3; const val FORMAT_INT64 = 4; const val FORMAT_DOUBLE = 5
        const val EVENT_NONE = 0; const val EVENT_SHUTDOWN = 1; const val EVENT_START_FILE = 6
        const val EVENT_END_FILE = 7; const val EVENT_FILE_LOADED = 8; const val EVENT_PLAYBACK_RESTART = 21
        const val END_FILE_REASON_ERROR = 4
        const val RENDER_PARAM_INVALID = 0; const val RENDER_PARAM_API_TYPE = 1
        const val RENDER_PARAM_BLOCK_FOR_TARGET_TIME = 12
        const val RENDER_PARAM_SW_SIZE = 17; const val RENDER_PARAM_SW_FORMAT = 18
        const val RENDER_PARAM_SW_STRIDE = 19; const val RENDER_PARAM_SW_POINTER = 20
        const val RENDER_PARAM_D3D11_INIT_PARAMS = 21
        const val RENDER_PARAM_D3D11_FBO = 22
        const val RENDER_UPDATE_FRAME = 1L

        /**
         * If loading throws, Kotlin lazy retries on the next access. Relative candidates resolve
         * against the working directory, and listOfNotNull drops the resources property when it is
         * unset.
         */
        val instance: LibMpv by lazy {
            // Point JNA at the first candidate resources dir that contains libmpv-2.dll.
            val dirs = listOfNotNull(
                System.getProperty("compose.application.resources.dir"),
                "composeApp/desktop-resources/windows",
                "desktop-resources/windows",
            ).map(::File)
            dirs.firstOrNull { File(it, "libmpv-2.dll").isFile }?.let {
                System.setProperty("jna.library.path", it.absolutePath)
            }
            // UTF-8 encoding makes JNA pass Kotlin String arguments as UTF-8 bytes; other
            // platforms search for the plain mpv name.
            Native.load(if (Platform.isWindows()) "mpv-2" else "mpv", LibMpv::class.java, mapOf("string-encoding" to "UTF-8"))
        }
    }
}
