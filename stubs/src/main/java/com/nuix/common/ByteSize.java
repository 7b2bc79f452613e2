// Stand-in for the Nuix engine API (the real library is not available here).
package com.nuix.common;

/** A size in bytes, as metadata fields return it unformatted. */
public class ByteSize {
    private final long value;

    public ByteSize(long value) {
        this.value = value;
    }

    public long getValue() {
        return value;
    }

    @Override
    public String toString() {
        return Long.toString(value);
    }
}
