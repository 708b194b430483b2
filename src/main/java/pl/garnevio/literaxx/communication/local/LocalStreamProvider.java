/*
 * Hands one end of an in-process pipe pair to a Messenger as its input and output streams, reports
 * a fixed ping period and closes both pipes together. Each getter returns the same stored stream
 * on every call, so a stream closed through close is closed for every holder of it.
 */
package pl.garnevio.literaxx.communication.local;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import pl.garnevio.literaxx.communication.Messenger;

/**
 * Streams of one side of a LocalConnector: it writes into one pipe and reads from the other.
 */
class LocalStreamProvider implements Messenger.StreamProvider {

    /**
     * Returned unchanged by getPingPeriod for every instance.
     */
    static final long PING_PERIOD = 5;

    private final PipedOutputStream out;
    private final PipedInputStream in;

    /**
     * Streams are stored as given; connecting each to the other side's pipe is done before they
     * reach here.
     */
    LocalStreamProvider(PipedOutputStream out, PipedInputStream in) {
        this.out = out;
        this.in = in;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return in;
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return out;
    }

    @Override
    public long getPingPeriod() {
        return PING_PERIOD;
    }

    @Override
    public void close() throws IOException {
        out.close();
        in.close();
    }
}
