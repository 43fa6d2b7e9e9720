/*
 * Keeps one TCP link to the player: the thread's own loop reads tagged messages and posts them to
 * a Handler, while other threads write raw bytes to the same socket. The socket and its output
 * stream are published under the object's lock, so a write before run() has connected fails with
 * IOException instead of reaching a null stream. close() may come before, during or after the
 * connect, and the volatile flag lets run() tell a requested shutdown from a real failure.
 */
package vn.bririvex.karatuberemote;

import android.os.Handler;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * The TCP connection to the player. run() connects, then posts each of the player's messages to
 * the handler under its own code: 1, 4, 5 and 10 carry a Song[], 8 the play state in arg1 (1
 * playing), 9 the song now playing or null. A failed connect or read posts 3, unless close() was
 * called.
 */
public class ConnectionThread extends Thread {
    private final InetAddress address;
    private final int port;
    private final Handler handler;
    private Socket socket;
    private DataOutputStream output;
    /**
     * Volatile because close() sets it on the caller's thread while run() reads it in its catch
     * block without taking the lock.
     */
    private volatile boolean closed = false;

    public ConnectionThread(InetAddress address, int port, Handler handler) {
        this.address = address;
        this.port = port;
        this.handler = handler;
    }

    @Override
    public void run() {
        try {
            Socket s = new Socket(address, port);
            // Pairs with close(): if close() ran while the connect was still blocking, socket was
            // null then, so this block sees the flag and shuts the new socket itself, and the
            // first read below throws with nothing posted.
            synchronized (this) {
                socket = s;
                output = new DataOutputStream(s.getOutputStream());
                if (closed) {
                    s.close();
                }
            }
            DataInputStream input = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            while (true) {
                // End of stream throws EOFException here, which ends the loop like any other read
                // failure.
                int code = input.readByte();
                switch (code) {
                    case 1:
                    case 4:
                    case 5:
                    case 10:
                        Song[] songs = new Song[input.readInt()];
                        for (int i = 0; i < songs.length; i++) {
                            songs[i] = readSong(input);
                        }
                        handler.obtainMessage(code, songs).sendToTarget();
                        break;
                    case 8:
                        handler.obtainMessage(8, input.readInt(), 0).sendToTarget();
                        break;
                    case 9:
                        handler.obtainMessage(9, readSong(input)).sendToTarget();
                        break;
                    default:
                        throw new IOException("Unknown message " + code);
                }
            }
        } catch (IOException e) {
            // A read aborted by close() also lands here, so only a failure nobody asked for is
            // reported as code 3.
            if (!closed) {
                handler.obtainMessage(3).sendToTarget();
            }
        }
    }

    /**
     * Reads one Song.toString() record, framed as an int UTF-8 length and the bytes. Length 0 is
     * no song.
     */
    private static Song readSong(DataInputStream input) throws IOException {
        byte[] bytes = new byte[input.readInt()];
        if (bytes.length == 0) {
            return null;
        }
        input.readFully(bytes);
        // The -1 limit keeps trailing empty fields, so "id\ttitle\tsinger\t" for a song without a
        // thumbnail still gives four fields, the last one empty.
        String[] fields = new String(bytes, "UTF-8").split("\t", -1);
        return new Song(fields[0], fields[1], fields[2], fields[3]);
    }

    /**
     * Synchronized so a writing thread sees the stream that run() set; it stays null until the
     * connect succeeds.
     */
    private synchronized DataOutputStream output() throws IOException {
        if (output == null) {
            throw new IOException("Not connected");
        }
        return output;
    }

    public void writeByte(byte b) throws IOException {
        output().writeByte(b);
    }

    public void writeInt(int i) throws IOException {
        output().writeInt(i);
    }

    public void writeBytes(byte[] bytes) throws IOException {
        output().write(bytes);
    }

    /**
     * The flag is set before the socket closes so that run(), woken by the failed read, already
     * sees true and posts nothing.
     */
    public synchronized void close() {
        closed = true;
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
        }
    }
}
