/*
 * Adapts a connected BluetoothSocket to the ObexTransport that the OBEX library reads and writes.
 * The streams handed out are the socket's own.
 */
package gov.syrotor.cspro.sync.p2p.bluetooth;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.obex.ObexTransport;

/**
 * Carries an OBEX session over a connected RFCOMM socket.
 */
public class BluetoothOppRfcommTransport implements ObexTransport {

    private final BluetoothSocket m_socket;

    public BluetoothOppRfcommTransport(BluetoothSocket socket) {
        m_socket = socket;
    }

    @Override
    public InputStream openInputStream() throws IOException {
        return m_socket.getInputStream();
    }

    @Override
    public OutputStream openOutputStream() throws IOException {
        return m_socket.getOutputStream();
    }

    @Override
    public void close() throws IOException {
        // Closes the RFCOMM socket, which ends the OBEX session carried on it.
        m_socket.close();
    }
}
