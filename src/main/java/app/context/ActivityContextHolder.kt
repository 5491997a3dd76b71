/*
 * Keeps a process-wide application context and current activity in nullable static fields; clear()
 * resets both to null.
 */
package app.context

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context

@SuppressLint("StaticFieldLeak")
object ActivityContextHolder {
    var context: Context? = null
    var activity: Activity? = null

    fun clear() {
        context = null
        activity = null
    }
}
