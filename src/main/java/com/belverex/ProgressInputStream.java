/*
 * Wraps an input stream and counts the bytes actually read through it, so another thread can poll
 * the running total. The count sits in an AtomicInteger so that getBytesRead can be called from a
 * thread other than the reader's.
 */
package com.belverex;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;

/**
 * Позволяет получить данные об уровне загрузки из потока.
 */

public class ProgressInputStream extends FilterInputStream {
    @NotNull
    private AtomicInteger bytesRead = new AtomicInteger();

    public ProgressInputStream(InputStream in) {
        super(in);
    }

    @Override
    public int read() throws IOException {
        // Holds the byte read (0 to 255) or -1 at end of stream; only a real byte adds one to the
        // count.
        int count = super.read();
        if (count >= 0) {
            bytesRead.incrementAndGet();
        }
        return count;
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        // counted by read(byte[], int, int), which the superclass delegates to
        return super.read(buffer);
    }

    @Override
    public void reset() throws IOException {
        // Clears the count to zero and then rewinds the wrapped stream to its mark.
        bytesRead.set(0);
        super.reset();
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int result = super.read(buffer, offset, length);
        // Counts only positive results; -1 at end of stream and 0 leave the total unchanged.
        if (result > 0) {
            bytesRead.addAndGet(result);
        }
        return result;
    }

    public int getBytesRead() {
        return bytesRead.get();
    }
}
