/*
 * Wraps an output stream so that each write adds its byte count to a shared AtomicLong and then
 * runs a callback.
 */
package dev.syvanex.zvonilka.feature.settings.vm

import java.io.FilterOutputStream
import java.io.OutputStream
import java.util.concurrent.atomic.AtomicLong

/**
 * Counts bytes written through to [out] and fires [onWrite] after each chunk.
 */
internal class CountingStream(
    out: OutputStream,
    private val counter: AtomicLong,
    private val onWrite: () -> Unit,
) : FilterOutputStream(out) {
    override fun write(b: Int) {
        out.write(b)
        counter.incrementAndGet()
        onWrite()
    }

    override fun write(b: ByteArray, off: Int, len: Int) {
        out.write(b, off, len)
        // The count is added only after the delegate write returns, so a write that throws adds
        // nothing.
        counter.addAndGet(len.toLong())
        onWrite()
    }
}
