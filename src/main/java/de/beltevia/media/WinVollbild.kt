/*
 * Switches AWT windows into and out of a borderless fullscreen mode on Windows by calling user32
 * through JNA. enter captures the window's style, placement and outer rectangle into a per-window
 * map, strips the caption and thick frame, and stretches the window over its monitor. exit takes
 * that entry back out, restores the style and rectangle, and then posts size and move
 * notifications. The map is the only fullscreen state, so exit only acts after a successful enter.
 * Without a loaded user32, every call returns false, "-" or nothing.
 */
package de.beltevia.media

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.Structure
import com.sun.jna.win32.StdCallLibrary
import java.awt.Window

// Fensterbasierter Vollbildmodus: auf Windows wird dafür die WinAPI über JNA direkt angesprochen.
// Auf anderen Systemen ist user32 nicht verfügbar und die Aufrufe bleiben ohne Wirkung.
object WinVollbild {
    @Structure.FieldOrder("left", "top", "right", "bottom")
    open class Rect : Structure() {
        @JvmField var left = 0
        @JvmField var top = 0
        @JvmField var right = 0
        @JvmField var bottom = 0
    }

    @Structure.FieldOrder("cbSize", "rcMonitor", "rcWork", "dwFlags")
    class MonitorInfo : Structure() {
        /**
         * 40 bytes: a 4-byte size, two 16-byte rectangles and a 4-byte flags field.
         */
        @JvmField var cbSize = 40
        @JvmField var rcMonitor = Rect()
        @JvmField var rcWork = Rect()
        @JvmField var dwFlags = 0
    }

    @Structure.FieldOrder("x", "y")
    open class Pt : Structure() {
        @JvmField var x = 0
        @JvmField var y = 0
    }

    @Structure.FieldOrder("length", "flags", "showCmd", "ptMinPosition", "ptMaxPosition", "rcNormalPosition")
    class WindowPlacement : Structure() {
        /**
         * 44 bytes: three 4-byte ints, two 8-byte points and a 16-byte rectangle.
         */
        @JvmField var length = 44
        @JvmField var flags = 0
        @JvmField var showCmd = 0
        @JvmField var ptMinPosition = Pt()
        @JvmField var ptMaxPosition = Pt()
        @JvmField var rcNormalPosition = Rect()
    }

    private interface User32 : StdCallLibrary {
        fun GetWindowLongPtrW(hWnd: Pointer, nIndex: Int): Long
        fun SetWindowLongPtrW(hWnd: Pointer, nIndex: Int, dwNewLong: Long): Long
        fun SetWindowPos(hWnd: Pointer, hWndInsertAfter: Pointer?, x: Int, y: Int, cx: Int, cy: Int, uFlags: Int): Boolean
        fun MonitorFromWindow(hWnd: Pointer, dwFlags: Int): Pointer?
        fun GetMonitorInfoW(hMonitor: Pointer, lpmi: MonitorInfo): Boolean
        fun GetWindowPlacement(hWnd: Pointer, lpwndpl: WindowPlacement): Boolean
        fun SetWindowPlacement(hWnd: Pointer, lpwndpl: WindowPlacement): Boolean
        fun GetWindowRect(hWnd: Pointer, lpRect: Rect): Boolean
        fun GetClientRect(hWnd: Pointer, lpRect: Rect): Boolean
        fun ClientToScreen(hWnd: Pointer, lpPoint: Pt): Boolean
        fun SendMessageW(hWnd: Pointer, msg: Int, wParam: Long, lParam: Long): Long
    }

    /**
     * Loaded once on first use; a non-Windows os.name or any load failure yields null.
     */
    private val user32: User32? by lazy {
        if (!System.getProperty("os.name").startsWith("Windows")) return@lazy null
        try { Native.load("user32", User32::class.java) } catch (_: Throwable) { null }
    }

    private const val GWL_STYLE = -16
    private const val WS_CAPTION = 0x00C00000L
    private const val WS_THICKFRAME = 0x00040000L
    private const val SWP_NOZORDER = 0x0004
    private const val SWP_FRAMECHANGED = 0x0020
    private const val SWP_NOOWNERZORDER = 0x0200
    private const val SWP_NOACTIVATE = 0x0010
    private const val MONITOR_DEFAULTTONEAREST = 2

    private class Saved(val style: Long, val placement: WindowPlacement, val rect: Rect)
    /**
     * Entries live from a successful enter until exit removes them.
     */
    private val saved = mutableMapOf<Window, Saved>()

    val available get() = user32 != null
    /**
     * Returns the outer rectangle in screen coordinates as "left,top,right,bottom", or "-" when
     * there is no library or handle.
     */
    fun rectOf(w: Window): String { val u = user32 ?: return "-"; val r = Rect(); val hwnd = Native.getWindowPointer(w) ?: return "-"; u.GetWindowRect(hwnd, r); return "${r.left},${r.top},${r.right},${r.bottom}" }
    fun isFullscreen(w: Window) = w in saved

    fun enter(w: Window): Boolean {
        val u = user32 ?: return false
        // A repeated enter must not overwrite the saved values with the already borderless style,
        // or exit could not restore the frame.
        if (w in saved) return true
        val hwnd = Native.getWindowPointer(w) ?: return false
        val style = u.GetWindowLongPtrW(hwnd, GWL_STYLE)
        val wp = WindowPlacement().also { u.GetWindowPlacement(hwnd, it) }
        // These early returns happen before anything is stored or changed, so a failed enter
        // leaves the window untouched.
        val mon = u.MonitorFromWindow(hwnd, MONITOR_DEFAULTTONEAREST) ?: return false
        val mi = MonitorInfo(); if (!u.GetMonitorInfoW(mon, mi)) return false
        val cur = Rect(); u.GetWindowRect(hwnd, cur)
        // Stored before the style change so that exit has the original values.
        saved[w] = Saved(style, wp, cur)
        // Titelleiste + Rand weg, Fenster aufs komplette Monitorrechteck.
        u.SetWindowLongPtrW(hwnd, GWL_STYLE, style and WS_CAPTION.inv() and WS_THICKFRAME.inv())
        // Uses the full monitor area rather than the work area. For a second monitor at
        // 1920,0,3840,1080, the window is placed at x 1920 with size 1920x1080.
        val r = mi.rcMonitor
        u.SetWindowPos(hwnd, null, r.left, r.top, r.right - r.left, r.bottom - r.top,
            SWP_FRAMECHANGED or SWP_NOZORDER or SWP_NOOWNERZORDER)
        return true
    }

    fun exit(w: Window) {
        val u = user32 ?: return
        // Removing the entry first makes a second exit a no-op, even if the handle lookup below
        // fails.
        val s = saved.remove(w) ?: return
        val hwnd = Native.getWindowPointer(w) ?: return
        u.SetWindowLongPtrW(hwnd, GWL_STYLE, s.style)
        // Kein SetWindowPlacement: Fenster direkt an die alte Position/Größe setzen; SWP_FRAMECHANGED
        // lässt den NC-Bereich neu berechnen, 0x0040 (SWP_SHOWWINDOW) zeigt das Fenster an.
        val r = s.rect
        u.SetWindowPos(hwnd, null, r.left, r.top, r.right - r.left, r.bottom - r.top,
            SWP_FRAMECHANGED or SWP_NOZORDER or SWP_NOOWNERZORDER or 0x0040)
        // WM_SIZE und WM_MOVE mit dem neuen Client-Bereich nachschicken.
        val c = Rect(); u.GetClientRect(hwnd, c)
        // lParam packs the height into the high word and the width into the low word. A client
        // area of 800x600 gives (600 shl 16) or 800 = 0x02580320.
        u.SendMessageW(hwnd, 0x0005, 2, ((c.bottom.toLong() and 0xFFFF) shl 16) or (c.right.toLong() and 0xFFFF))
        // Converting the client origin 0,0 yields the screen position of the client area. Masking
        // to 16 bits keeps negative coordinates in the low word.
        val p = Pt(); u.ClientToScreen(hwnd, p)
        u.SendMessageW(hwnd, 0x0003, 0, ((p.y.toLong() and 0xFFFF) shl 16) or (p.x.toLong() and 0xFFFF))
    }
}
