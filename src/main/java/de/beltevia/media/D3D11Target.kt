/*
 * Owns a Direct3D 11 device and context plus a BGRA render texture and a CPU-readable staging
 * texture of equal size. ensureSize must run before readBack yields data, and it recreates both
 * textures on any size change. readBack copies render into staging, maps it and lends the rows to
 * a callback. close releases the textures before the context and device.
 */
package de.beltevia.media

import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.ptr.PointerByReference

class D3D11Target private constructor(val device: Pointer, private val context: Pointer) {
    private var width = 0
    private var height = 0
    var renderTexture: Pointer? = null
        private set
    private var staging: Pointer? = null

    // Scratch for ID3D11DeviceContext::Map's D3D11_MAPPED_SUBRESOURCE.
    private val mapped = Memory(16)

    /**
     * Does nothing when the size matches and a texture exists. Fields are nulled before creating,
     * so a failed check leaves readBack returning null; width and height update only after both
     * textures succeed.
     */
    fun ensureSize(w: Int, h: Int) {
        if (w == width && h == height && renderTexture != null) return
        comRelease(renderTexture); comRelease(staging); renderTexture = null; staging = null
        renderTexture = createTexture(w, h, usage = 0 /*DEFAULT*/, bind = 0x20 /*RENDER_TARGET*/, cpu = 0)
        staging = createTexture(w, h, usage = 3 /*STAGING*/, bind = 0, cpu = 0x20000 /*CPU_ACCESS_READ*/)
        width = w; height = h
    }

    // D3D11_TEXTURE2D_DESC: width, height, mip, array, format, sample{count,quality}, usage, bind, cpu, misc
    private fun createTexture(w: Int, h: Int, usage: Int, bind: Int, cpu: Int): Pointer {
        val desc = Memory(11L * 4) // 11 UINT-fields, natural 4-byte layout
        // Follows the field order in the comment above: one mip, one array slice, one sample at
        // quality 0 and no misc flags.
        val fields = intArrayOf(w, h, 1, 1, 87 /*B8G8R8A8_UNORM*/, 1, 0, usage, bind, cpu, 0)
        fields.forEachIndexed { i, v -> desc.setInt(i * 4L, v) }
        val out = PointerByReference()
        val hr = device.com(5).invokeInt(arrayOf(device, desc, null, out))
        check(hr >= 0) { "CreateTexture2D: 0x%08x".format(hr) }
        return out.value
    }

    /** Copy rendered frame to the mapped staging and hand (data, rowPitch) to consume. */
    fun <T> readBack(consume: (Pointer, Int) -> T): T? {
        // Returns null if no textures exist or mapping fails. The data pointer is valid only
        // inside consume, because the finally block unmaps even when consume throws; rowPitch is
        // read just after the pointer.
        val rt = renderTexture ?: return null
        val st = staging ?: return null
        context.com(47).invokeVoid(arrayOf(context, st, rt))
        val hr = context.com(14).invokeInt(arrayOf(context, st, 0, 1 /*READ*/, 0, mapped))
        if (hr < 0) return null
        try {
            return consume(mapped.getPointer(0), mapped.getInt(Native.POINTER_SIZE.toLong()))
        } finally {
            context.com(15).invokeVoid(arrayOf(context, st, 0))
        }
    }

    fun close() {
        comRelease(renderTexture); comRelease(staging)
        renderTexture = null; staging = null
        comRelease(context); comRelease(device)
    }

    companion object {
        /**
         * Any exception yields null, and a failed device HRESULT returns null from create
         * directly. Multithread protection is switched on only if the interface query succeeds; a
         * failed query is ignored.
         */
        fun create(): D3D11Target? = runCatching {
            val dev = PointerByReference(); val ctx = PointerByReference()
            val hr = D3D11Lib.instance.D3D11CreateDevice(
                null, /*HARDWARE*/ 1, null,
                /*BGRA_SUPPORT*/ 0x20 or /*VIDEO_SUPPORT*/ 0x800,
                null, 0, /*SDK*/ 7, dev, null, ctx
            )
            if (hr < 0) return null
            // ID3D11Multithread::SetMultithreadProtected(TRUE)
            val iid = guid("9B7E4E00-342C-4106-A19F-4F2704F689F0")
            val mt = PointerByReference()
            if (dev.value.com(0).invokeInt(arrayOf(dev.value, iid, mt)) >= 0) {
                mt.value.com(5).invokeInt(arrayOf(mt.value, 1)); comRelease(mt.value)
            }
            D3D11Target(dev.value, ctx.value)
        }.getOrNull()

        /**
         * Parses 8-4-4-4-12 hex groups: the first as a 32-bit int, the next two as 16-bit shorts,
         * and the last two as eight bytes in order, e.g. a fourth group of 0405 gives bytes 04 and
         * 05.
         */
        private fun guid(s: String): Memory {
            val p = s.split('-'); val m = Memory(16)
            m.setInt(0, p[0].toLong(16).toInt()); m.setShort(4, p[1].toInt(16).toShort())
            m.setShort(6, p[2].toInt(16).toShort())
            "${p[3]}${p[4]}".let { for (i in 0 until 8) m.setByte(8L + i, it.substring(i*2, i*2+2).toInt(16).toByte()) }
            return m
        }
    }
}
