/*
 * Binds a callback to one item so it can run as a no-argument function.
 */
package com.quarero.growingchristians.ui

private class ClickAction(private val onClick: Function1<Any?, Unit>, private val item: Any?) : () -> Unit {
    override fun invoke() {
        click()
    }

    fun click() {
        onClick(item)
    }
}
