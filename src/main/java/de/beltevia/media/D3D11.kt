package de.beltevia.media

import com.sun.jna.Function
import com.sun.jna.Native
import com.sun.jna.Pointer

/**
 * COM vtable helpers. A COM interface pointer points to a vtable (array of function pointers).
 * [com] dereferences the vtable and returns a [Function] for the method at [index], which can be
 * invoked with the interface pointer plus any arguments.
 */
internal fun com(obj: Pointer, index: Int): Function {
    val vtable = obj.getPointer(0)
    // The slot offset is index times pointer size. On 64-bit, index 2 reads byte 16 of the vtable.
    val fn = vtable.getPointer(index.toLong() * Native.POINTER_SIZE)
    return Function.getFunction(fn)
}

@JvmName("comOf") internal fun Pointer.com(index: Int): Function = com(this, index)

/** IUnknown::Release — every COM object must be released. Always index 2. */
fun comRelease(obj: Pointer?) {
    // Null is ignored, and the returned count is discarded.
    if (obj != null) com(obj, 2).invokeInt(arrayOf(obj))
}
