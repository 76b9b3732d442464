package dev.syvanex.zvonilka.client.core.impl

// The bounded dedup window: id → Boolean, insertion-ordered, dropping the
// eldest entry once more than 4096 ids are held.
internal class SeenEnvelopes : LinkedHashMap<String, Boolean>() {
    /**
     * Dropping the eldest id means a very old envelope redelivered after 4096 newer ones is
     * processed again.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Boolean>?): Boolean =
        size > 4096
}
