/*
 * Shares the current Activity and its plugin binding as process-wide mutable state.
 */
package app.activity

import android.app.Activity

import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

object ActivityHolder {
	var activity: Activity? = null
	var activityBinding: ActivityPluginBinding? = null
}
