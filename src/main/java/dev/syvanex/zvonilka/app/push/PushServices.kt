package dev.syvanex.zvonilka.app.push

/**
 * Log tag of FallbackService and FirebaseSetup.
 */
internal const val TAG = "ZvPush"
