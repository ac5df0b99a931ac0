/* Stands in for android.net.LocalSocket under Robolectric, on the JDK's Unix-domain sockets. */
package com.talrivia.milmmtpilot;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the device's android.net.LocalSocket, which Robolectric cannot connect ("socket not
 * created"). Backed by the JDK's Unix-domain SocketChannel; only the FILESYSTEM namespace and the
 * members LlamaServer calls are provided. After connect the channel is non-blocking and reads wait
 * on a Selector, so setSoTimeout works as a read timeout. Public, as Robolectric instantiates it.
 */
@Implements(LocalSocket.class)
public final class ShadowLocalSocket {
    private SocketChannel channel;
    private Selector selector;
    private int timeout;
    private InputStream input;
    private OutputStream output;

    @Implementation
    protected void __constructor__() {
        try {
            channel = SocketChannel.open(StandardProtocolFamily.UNIX);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        if (endpoint.getNamespace() != LocalSocketAddress.Namespace.FILESYSTEM)
            throw new IOException("Only filesystem sockets are supported");
        channel.connect(UnixDomainSocketAddress.of(reachable(endpoint.getName())));
        channel.configureBlocking(false);
        selector = Selector.open();
        input = new InputStream() {
            @Override public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
            }
            @Override public int read(byte[] buffer, int offset, int count) throws IOException {
                if (count == 0) return 0;
                ByteBuffer target = ByteBuffer.wrap(buffer, offset, count);
                int n;
                while ((n = channel.read(target)) == 0) {
                    if (await(SelectionKey.OP_READ, timeout) == 0)
                        throw new SocketTimeoutException("Read timed out");
                }
                return n;
            }
        };
        output = new OutputStream() {
            @Override public void write(int value) throws IOException {
                write(new byte[] {(byte) value}, 0, 1);
            }
            @Override public void write(byte[] buffer, int offset, int count) throws IOException {
                ByteBuffer source = ByteBuffer.wrap(buffer, offset, count);
                while (source.hasRemaining()) {
                    if (channel.write(source) == 0) await(SelectionKey.OP_WRITE, 0);
                }
            }
        };
    }

    /** Waits for the channel to be ready; 0 means no limit. Returns 0 when the time ran out. */
    private int await(int operation, int millis) throws IOException {
        try {
            channel.register(selector, operation);
            int ready = selector.select(millis);
            selector.selectedKeys().clear();
            if (!channel.isOpen()) throw new SocketException("Socket closed");
            return ready;
        } catch (ClosedSelectorException e) {
            throw new SocketException("Socket closed");
        }
    }

    @Implementation
    protected void setSoTimeout(int n) {
        timeout = n;
    }

    /**
     * A test's temporary folders can make a socket path longer than a Unix socket address allows
     * (about 100 bytes); such a path is reached through a short link to its folder.
     */
    private static java.nio.file.Path reachable(String name) throws IOException {
        java.nio.file.Path path = java.nio.file.Paths.get(name).toAbsolutePath();
        if (path.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8).length < 100) return path;
        java.nio.file.Path link = java.nio.file.Paths.get(System.getProperty("java.io.tmpdir"),
                "ls-" + Integer.toHexString(path.getParent().toString().hashCode()));
        if (!java.nio.file.Files.isSymbolicLink(link)) {
            java.nio.file.Files.deleteIfExists(link);
            java.nio.file.Files.createSymbolicLink(link, path.getParent());
        }
        return link.resolve(path.getFileName());
    }

    @Implementation
    protected InputStream getInputStream() throws IOException {
        if (input == null) throw new IOException("socket not connected");
        return input;
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        if (output == null) throw new IOException("socket not connected");
        return output;
    }

    @Implementation
    protected void shutdownInput() throws IOException {
        try {
            channel.shutdownInput();
        } catch (NotYetConnectedException e) {
            throw new IOException("socket not connected");
        }
    }

    @Implementation
    protected void shutdownOutput() throws IOException {
        try {
            channel.shutdownOutput();
        } catch (NotYetConnectedException e) {
            throw new IOException("socket not connected");
        }
    }

    /** Closing the selector also wakes a read that is waiting in it. */
    @Implementation
    protected void close() throws IOException {
        channel.close();
        if (selector != null) selector.close();
    }
}
