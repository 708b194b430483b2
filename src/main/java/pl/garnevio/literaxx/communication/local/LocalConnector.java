/*
 * Connects a client Messenger and a server Messenger inside one process through two pairs of piped
 * streams, so that each side's output feeds the other side's input. One shared instance is created
 * lazily by getInstance. Stopping either messenger clears that instance, so the next getInstance
 * call builds new pipes and a new pair of messengers.
 */
package pl.garnevio.literaxx.communication.local;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import pl.garnevio.literaxx.communication.Messenger;

/**
 * Used in case of local game between two players on one device.
 */
public class LocalConnector {

    private static LocalConnector instance;

    private final Messenger clientMessenger;
    private final Messenger serverMessenger;

    public static LocalConnector getInstance() {
        if (instance == null)
            instance = new LocalConnector();
        return instance;
    }

    private LocalConnector() {
        try {
            // Server-to-client direction: the server writes into this output, and the client reads
            // it through pipedServerInput.
            PipedOutputStream pipedServerOutput = new PipedOutputStream();
            PipedInputStream pipedServerInput = new PipedInputStream(pipedServerOutput);
            // Client-to-server direction, the mirror of the pipe above; each provider pairs its
            // own output with the opposite side's input.
            PipedOutputStream pipedClientOutput = new PipedOutputStream();
            PipedInputStream pipedClientInput = new PipedInputStream(pipedClientOutput);

            clientMessenger = new LocalMessenger(new LocalStreamProvider(pipedClientOutput, pipedServerInput));
            serverMessenger = new LocalMessenger(new LocalStreamProvider(pipedServerOutput, pipedClientInput));
        } catch (IOException e){
            //Should never happen
            throw new RuntimeException("This should never happen");
        }
    }

    public Messenger getClientMessenger() {
        return clientMessenger;
    }

    public Messenger getServerMessenger() {
        return serverMessenger;
    }

    /**
     * Special Messenger class for LocalConnection, which has to unset static instance when messenger is stopped.
     */
    private static class LocalMessenger extends Messenger {

        public LocalMessenger(StreamProvider streamProvider) {
            super(streamProvider, null);
        }

        @Override
        public void stop() {
            // After the streams are stopped, the shared instance is dropped so that a later local
            // game does not reuse the stopped pair.
            super.stop();
            instance = null;
        }
    }
}
