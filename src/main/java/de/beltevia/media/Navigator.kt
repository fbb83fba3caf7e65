package de.beltevia.media

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList

// Minimal, state-driven navigation with one back stack per tab.
class Navigator {
    // Back stack per tab, plus the observable active tab
    private var nextId: Long = 0L
    /**
     * A plain map, not snapshot state; only the lists inside are observable.
     */
    private val stacks = mutableMapOf<Screen, SnapshotStateList<NavEntry>>()
    private var activeTabState by mutableStateOf<Screen>(Screen.Home)
    
    // Called with the id of every entry that is removed from a stack
    var onRemove: (Long) -> Unit = {}

    val activeTab: Screen get() = activeTabState

    private fun setActiveTab(screen: Screen) {
        activeTabState = screen
    }

    /**
     * Creates a tab's stack on first use with its root entry, so a stack is never empty and last()
     * and removeAt are safe.
     */
    private fun stackOf(tab: Screen): SnapshotStateList<NavEntry> = stacks.getOrPut(tab) {
        mutableStateListOf(NavEntry(tab, nextId++))
    }

    val entries: List<NavEntry> get() = stackOf(activeTab)

    // Current screen = top of stack
    val currentEntry: NavEntry get() = stackOf(activeTab).last()
    val current: Screen get() = currentEntry.screen

    val depth: Int get() = stackOf(activeTab).size

    fun push(s: Screen) {
        stackOf(activeTab).add(NavEntry(s, nextId++))
    }

    fun tab(s: Screen) {
        if (s == activeTab) {
            // Same tab → reset to root
            val st = stackOf(s)
            // Pops down to the root, reporting each removed id; the root itself stays.
            while (st.size > 1) {
                onRemove(st.removeAt(st.lastIndex).id)
            }
        } else {
            // Different tab → switch. State is preserved in 'stacks' map.
            setActiveTab(s)
            stackOf(s) // Ensure it exists
        }
    }

    fun reset() {
        // Every entry, roots included, is reported; stacks come back with fresh ids on next
        // access.
        stacks.values.flatten().forEach { onRemove(it.id) }
        stacks.clear()
        setActiveTab(Screen.Home)
    }

    fun replace(s: Screen) {
        val st = stackOf(activeTab)
        // The root may be replaced too; the stack is empty only until the add below.
        onRemove(st.removeAt(st.lastIndex).id)
        st.add(NavEntry(s, nextId++))
    }

    // Returns true if a screen was popped or the Home tab was activated, false if already at the Home root.
    fun back(): Boolean {
        val st = stackOf(activeTab)
        if (st.size > 1) {
            onRemove(st.removeAt(st.lastIndex).id)
            return true
        }
        if (activeTab != Screen.Home) {
            setActiveTab(Screen.Home)
            return true
        }
        return false
    }
}
