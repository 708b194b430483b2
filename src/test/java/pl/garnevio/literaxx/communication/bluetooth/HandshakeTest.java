package pl.garnevio.literaxx.communication.bluetooth;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

/** The host lets a client in only when both agree on fresh join or reconnect, and on the session id. */
public class HandshakeTest {

    private static boolean accepted(Long clientSession, Long hostSession) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BluetoothConnector.sendHandshake(out, clientSession);
        return BluetoothConnector.checkHandshake(new ByteArrayInputStream(out.toByteArray()), hostSession);
    }

    @Test
    public void hostChecksJoinOrReconnectAndSessionId() throws IOException {
        assertTrue(accepted(null, null));
        assertTrue(accepted(-4611686018427387905L, -4611686018427387905L)); // seeds may be negative
        assertFalse(accepted(7L, null));
        assertFalse(accepted(null, 7L));
        assertFalse(accepted(7L, 263L));
    }
}
