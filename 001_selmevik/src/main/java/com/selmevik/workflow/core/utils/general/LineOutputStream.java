package com.selmevik.workflow.core.utils.general;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An OutputStream that hands each complete line (UTF-8, without its line break) to its listeners.
 * A last line without a break is handed on when the stream is closed.
 */
public class LineOutputStream extends OutputStream {
    private final List<OutputListener> listeners = new CopyOnWriteArrayList<>();
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    public void addListener(OutputListener listener) {
        listeners.add(listener);
    }

    @Override
    public synchronized void write(int b) {
        if (b == '\n') {
            emitLine();
        } else {
            buffer.write(b);
        }
    }

    @Override
    public synchronized void close() {
        if (buffer.size() > 0) {
            emitLine();
        }
    }

    private void emitLine() {
        String line = buffer.toString(StandardCharsets.UTF_8);
        buffer.reset();
        if (line.endsWith("\r")) {
            line = line.substring(0, line.length() - 1);
        }
        for (OutputListener listener : listeners) {
            listener.lineOutputted(line);
        }
    }
}
