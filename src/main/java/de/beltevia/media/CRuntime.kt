package de.beltevia.media

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Platform
import com.sun.jna.Pointer

/** JNA-Anbindung an memcpy der C-Laufzeit (Windows: msvcrt, sonst libc). */
interface CRuntime : Library {
    fun memcpy(dest: Pointer, src: Pointer, n: Long): Pointer

    companion object {
        /** Lazy: msvcrt wird erst beim ersten Zugriff geladen. */
        private val lazyInstance =
            lazy { Native.load(Platform.C_LIBRARY_NAME, CRuntime::class.java) }
        /**
         * The default lazy mode loads msvcrt once, even across threads; later reads reuse that
         * instance.
         */
        val instance: CRuntime get() = lazyInstance.value
    }
}
