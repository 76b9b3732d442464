/*
 * Groups four compile-time string constants under one shared object.
 */
package dev.syvanex.zvonilka.client.core.impl

internal object Kinds {

    const val TEXT = "text"

    const val DELETED = "deleted"

    const val MEDIA = "media"

    const val SYSTEM = "system"
}
