/*
 * Helpers that build native memory for libmpv calls.
 */
package de.beltevia.media

import com.sun.jna.Memory
import com.sun.jna.Pointer

/**
 * Each entry takes 16 bytes, with the type int at offset 0 and the pointer at offset 8, and a
 * trailing INVALID entry ends the list.
 */
fun renderParams(vararg params: Pair<Int, Pointer?>): Memory {
    val m = Memory(16L * (params.size + 1)); m.clear()
    params.forEachIndexed { i, (type, data) -> m.setInt(16L * i, type); m.setPointer(16L * i + 8, data) }
    m.setInt(16L * params.size, LibMpv.RENDER_PARAM_INVALID)
    return m
}

/**
 * Holds the string's UTF-8 bytes plus a NUL terminator.
 */
fun cString(s: String): Memory = s.toByteArray().let { b ->
    Memory(b.size + 1L).also { it.write(0, b, 0, b.size); it.setByte(b.size.toLong(), 0) }
}
