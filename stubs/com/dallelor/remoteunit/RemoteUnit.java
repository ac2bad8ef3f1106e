/*
 * Stand-in for a remote I/O unit, so that remote slaving can run on this machine. It listens on
 * loopback at the given port, accepts one user name and password (default jnior and jnior), and
 * sends the input and output states of its own stand-in OS, set in its janos.io file, as monitor
 * messages: when they change, and at least every 2 seconds.
 *
 *   java -Djanos.io=remote-io.properties -cp target/classes com.dallelor.remoteunit.RemoteUnit <port> [user] [password]
 */
package com.dallelor.remoteunit;

import com.dallelor.system.JANOS;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class RemoteUnit implements Runnable
{
    private static final String MODEL = "410 remote unit stand-in";

    private final Socket _socket;
    private final String _username;
    private final String _password;

    public RemoteUnit(Socket socket, String username, String password)
    {
        _socket = socket;
        _username = username;
        _password = password;
    }

    public static void main(String[] args) throws IOException
    {
        int port = Integer.parseInt(args[0]);
        String username = (args.length > 1) ? args[1] : "jnior";
        String password = (args.length > 2) ? args[2] : "jnior";
        JANOS.getInputStates();     // starts watching the I/O file
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("Remote unit listening on " + server.getLocalSocketAddress());
            while (true) {
                new Thread(new RemoteUnit(server.accept(), username, password)).start();
            }
        }
    }

    public void run()
    {
        try (Socket socket = _socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));

            DataInputStream login = new DataInputStream(new ByteArrayInputStream(readFrame(in)));
            if (login.readByte() != 126 || !_username.equals(readString(login)) || !_password.equals(readString(login))) {
                System.out.println("Login refused for " + socket.getRemoteSocketAddress());
                return;
            }
            sendFrame(out, new byte[] { 125 });
            System.out.println("Logged in: " + socket.getRemoteSocketAddress());

            while (readFrame(in)[0] != 5) {
                // waits for the request that starts monitoring
            }

            long lastSent = 0;
            int lastStates = -1;
            while (true) {
                int inputs = JANOS.getInputStates();
                int outputs = JANOS.getOutputStates();
                int states = (inputs << 8) | (outputs & 0xFF);
                if (states != lastStates || System.currentTimeMillis() - lastSent >= 2000) {
                    sendFrame(out, monitorPayload(inputs, outputs));
                    lastStates = states;
                    lastSent = System.currentTimeMillis();
                }
                Thread.sleep(20);
            }
        } catch (IOException | InterruptedException ex) {
            System.out.println("Connection ended: " + ex);
        }
    }

    /**
     * 1, the model string, 8 input states each followed by 7 padding bytes, 8 output states.
     */
    private static byte[] monitorPayload(int inputs, int outputs) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream payload = new DataOutputStream(bytes);
        payload.writeByte(1);
        payload.writeByte(MODEL.length());
        payload.writeBytes(MODEL);
        for (int channel = 0; channel < 8; channel++) {
            payload.writeByte((inputs >> channel) & 1);
            payload.write(new byte[7]);
        }
        for (int channel = 0; channel < 8; channel++) {
            payload.writeByte((outputs >> channel) & 1);
        }
        return bytes.toByteArray();
    }

    /**
     * Skips single bytes outside a frame, such as the keep-alive 6. A frame is 1, the length, the
     * CRC16 of the payload, then the payload; a frame whose CRC does not match is skipped too.
     */
    private static byte[] readFrame(DataInputStream in) throws IOException
    {
        while (true) {
            if (in.readByte() != 1) {
                continue;
            }
            byte[] payload = new byte[in.readUnsignedShort()];
            int crc = in.readUnsignedShort();
            in.readFully(payload);
            if (payload.length > 0 && crc == JANOS.CRC16(payload, 0, payload.length, 0)) {
                return payload;
            }
        }
    }

    private static void sendFrame(DataOutputStream out, byte[] payload) throws IOException
    {
        out.writeByte(1);
        out.writeShort(payload.length);
        out.writeShort(JANOS.CRC16(payload, 0, payload.length, 0));
        out.write(payload);
        out.flush();
    }

    private static String readString(DataInputStream in) throws IOException
    {
        byte[] bytes = new byte[in.readUnsignedByte()];
        in.readFully(bytes);
        return new String(bytes);
    }
}
