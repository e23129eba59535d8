/*
 * Holds one shared lock flag as a read-only StateFlow, so observers see every lock and unlock
 * call.
 */
package net.lormeza.studieren.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Process-wide app lock state; starts locked. */
object AppLockState {
    private val _isLocked = MutableStateFlow(true)
    val isLocked: StateFlow<Boolean> = _isLocked

    fun lock() {
        _isLocked.value = true
    }

    fun unlock() {
        _isLocked.value = false
    }
}
