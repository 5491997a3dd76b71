/*
 * Static slots HubPlugin fills; activity resets to null whenever detached.
 */
package app.evrira

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context

@SuppressLint("StaticFieldLeak")
object HubContext {
    var activity: Activity? = null
    var appContext: Context? = null
}
