package dev.syvanex.zvonilka.app.push

/**
 * Same log tag as FallbackService and FirebaseSetup.
 */
private const val TAG = "ZvPush"
