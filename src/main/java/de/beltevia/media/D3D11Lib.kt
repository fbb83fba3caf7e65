/*
 * Declares a JNA mapping of the D3D11CreateDevice export from the d3d11 library, loaded once on
 * first read of instance. Callers get the device and immediate-context interface pointers through
 * the two PointerByReference out-parameters and an HRESULT as the Int result.
 */
package de.beltevia.media

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.ptr.PointerByReference

/**
 * JNA binding to d3d11.dll.
 */
interface D3D11Lib : Library {
    fun D3D11CreateDevice(
        adapter: Pointer?,
        driverType: Int,
        software: Pointer?,
        flags: Int,
        featureLevels: Pointer?,
        numFeatureLevels: Int,
        sdkVersion: Int,
        device: PointerByReference,
        featureLevel: Pointer?,
        context: PointerByReference,
    ): Int

    companion object {
        val instance: D3D11Lib by lazy { Native.load("d3d11", D3D11Lib::class.java) }
    }
}
