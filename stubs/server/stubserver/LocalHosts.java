/*
 * LocalHosts: the one setting that points the app at StubServer, the replacement for the shop's
 * server and the outside services. It installs a URLStreamHandlerFactory (once per JVM) that sends
 * every http/https URL  scheme://host[:p]/path?query  to  http://127.0.0.1:<port>/<host>/path?query
 * through the JDK's default http handler. URLs for 127.0.0.1/localhost and other schemes (file,
 * jar, ...) are left alone.
 */
package stubserver;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.List;
import java.util.Map;

public final class LocalHosts {
    /**
     * The server's port. Call install again to change it: install also stores it in the system
     * property stubserver.port, which the handler reads first, so a copy of this class loaded by
     * another class loader (a test sandbox) still reaches the one factory the JVM allows.
     */
    public static volatile int port;
    private static URL base;

    private LocalHosts() {
    }

    public static synchronized void install(int serverPort) {
        port = serverPort;
        System.setProperty("stubserver.port", String.valueOf(serverPort));
        if (base != null) return;
        try {
            // Made before the factory exists, so it carries the JDK's own http handler; URLs built
            // against it as context inherit that handler instead of asking the factory again.
            base = new URL("http://127.0.0.1/");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        try {
            URL.setURLStreamHandlerFactory(protocol ->
                    protocol.equals("http") || protocol.equals("https") ? new Mapped(protocol.equals("https") ? 443 : 80) : null);
            System.setProperty("stubserver.localhosts", "installed");
        } catch (Error e) {
            // Only another copy of this class may have set the factory before.
            if (!"installed".equals(System.getProperty("stubserver.localhosts"))) throw e;
        }
    }

    /** The URL a request for u is sent to. */
    static URL target(URL u) throws IOException {
        String host = u.getHost();
        if (host.equals("127.0.0.1") || host.equalsIgnoreCase("localhost")) {
            return new URL(base, "http://" + host + (u.getPort() < 0 ? "" : ":" + u.getPort()) + u.getFile());
        }
        String file = u.getFile().isEmpty() ? "/" : u.getFile();
        return new URL(base, "http://127.0.0.1:" + Integer.getInteger("stubserver.port", port) + "/" + host.toLowerCase() + file);
    }

    static final class Mapped extends URLStreamHandler {
        private final int defaultPort;

        Mapped(int defaultPort) {
            this.defaultPort = defaultPort;
        }

        @Override
        protected URLConnection openConnection(URL u) throws IOException {
            return new AndroidConnection(u, (HttpURLConnection) target(u).openConnection());
        }

        @Override
        protected URLConnection openConnection(URL u, Proxy p) throws IOException {
            return new AndroidConnection(u, (HttpURLConnection) target(u).openConnection(p));
        }

        @Override
        protected int getDefaultPort() {
            return defaultPort;
        }
    }

    /**
     * The JDK's connection behind the Android one: Android's HttpURLConnection lets a request body
     * be flushed and closed again after the response was read (the app's Util.ajax does that); the
     * JDK's throws "closed". Everything else is handed to the JDK's connection.
     */
    static final class AndroidConnection extends HttpURLConnection {
        private final HttpURLConnection c;

        AndroidConnection(URL u, HttpURLConnection c) {
            super(u);
            this.c = c;
        }

        @Override public OutputStream getOutputStream() throws IOException {
            return new FilterOutputStream(c.getOutputStream()) {
                boolean closed;
                @Override public void write(byte[] b, int off, int len) throws IOException { out.write(b, off, len); }
                @Override public void flush() throws IOException { if (!closed) try { out.flush(); } catch (IOException e) { closed = true; } }
                @Override public void close() throws IOException { if (!closed) { closed = true; out.close(); } }
            };
        }
        @Override public void connect() throws IOException { c.connect(); }
        @Override public void disconnect() { c.disconnect(); }
        @Override public boolean usingProxy() { return c.usingProxy(); }
        @Override public InputStream getInputStream() throws IOException { return c.getInputStream(); }
        @Override public InputStream getErrorStream() { return c.getErrorStream(); }
        @Override public int getResponseCode() throws IOException { return c.getResponseCode(); }
        @Override public String getResponseMessage() throws IOException { return c.getResponseMessage(); }
        @Override public String getHeaderField(String name) { return c.getHeaderField(name); }
        @Override public String getHeaderField(int n) { return c.getHeaderField(n); }
        @Override public String getHeaderFieldKey(int n) { return c.getHeaderFieldKey(n); }
        @Override public Map<String, List<String>> getHeaderFields() { return c.getHeaderFields(); }
        @Override public long getContentLengthLong() { return c.getContentLengthLong(); }
        @Override public int getContentLength() { return c.getContentLength(); }
        @Override public String getContentType() { return c.getContentType(); }
        @Override public void setRequestProperty(String k, String v) { c.setRequestProperty(k, v); }
        @Override public void addRequestProperty(String k, String v) { c.addRequestProperty(k, v); }
        @Override public String getRequestProperty(String k) { return c.getRequestProperty(k); }
        @Override public Map<String, List<String>> getRequestProperties() { return c.getRequestProperties(); }
        @Override public void setRequestMethod(String m) throws java.net.ProtocolException { c.setRequestMethod(m); }
        @Override public String getRequestMethod() { return c.getRequestMethod(); }
        @Override public void setDoInput(boolean b) { c.setDoInput(b); }
        @Override public void setDoOutput(boolean b) { c.setDoOutput(b); }
        @Override public void setUseCaches(boolean b) { c.setUseCaches(b); }
        @Override public void setConnectTimeout(int t) { c.setConnectTimeout(t); }
        @Override public void setReadTimeout(int t) { c.setReadTimeout(t); }
        @Override public void setChunkedStreamingMode(int n) { c.setChunkedStreamingMode(n); }
        @Override public void setFixedLengthStreamingMode(int n) { c.setFixedLengthStreamingMode(n); }
        @Override public void setFixedLengthStreamingMode(long n) { c.setFixedLengthStreamingMode(n); }
        @Override public void setInstanceFollowRedirects(boolean b) { c.setInstanceFollowRedirects(b); }
    }
}
