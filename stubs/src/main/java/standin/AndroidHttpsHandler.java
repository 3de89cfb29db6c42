// Stands in for Android's HTTP stack on https://auth-server.example: a 4xx body stays readable after a streamed request.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.cert.Certificate;

import javax.net.ssl.HttpsURLConnection;

/**
 * The JDK's HttpURLConnection drops the body of a 401 when the request body was sent in streaming
 * mode (it throws HttpRetryException and getErrorStream() gives null); Android's does not. For the
 * auth server this handler hands out the JDK connection with streaming mode left off (the JDK
 * then buffers the body and sends its length itself). Other hosts get the JDK connection as is.
 */
public final class AndroidHttpsHandler extends URLStreamHandler {
    private final URL base;

    private AndroidHttpsHandler(URL base) {
        this.base = base;
    }

    /** Installs the handler for https once per JVM (a later sandbox finds it installed). */
    public static void install() {
        try {
            URL base = new URL("https://auth-server.example/");
            URL.setURLStreamHandlerFactory(p -> p.equals("https") ? new AndroidHttpsHandler(base) : null);
        } catch (Error alreadySet) {
            // The factory of an earlier sandbox stays; it uses JDK types only.
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        // A URL made against base uses base's (the JDK's) handler.
        HttpsURLConnection real = (HttpsURLConnection) new URL(base, url.toString()).openConnection();
        return url.getHost().equals(base.getHost()) ? new Connection(real) : real;
    }

    private static final class Connection extends HttpsURLConnection {
        private final HttpsURLConnection real;

        Connection(HttpsURLConnection real) {
            super(real.getURL());
            this.real = real;
        }

        @Override public void setFixedLengthStreamingMode(int length) {}
        @Override public void setFixedLengthStreamingMode(long length) {}
        @Override public void setChunkedStreamingMode(int chunk) {}
        @Override public void setInstanceFollowRedirects(boolean follow) { real.setInstanceFollowRedirects(follow); }
        @Override public void setConnectTimeout(int ms) { real.setConnectTimeout(ms); }
        @Override public void setReadTimeout(int ms) { real.setReadTimeout(ms); }
        @Override public void setUseCaches(boolean use) { real.setUseCaches(use); }
        @Override public void setDoOutput(boolean out) { real.setDoOutput(out); }
        @Override public void setRequestMethod(String method) throws java.net.ProtocolException { real.setRequestMethod(method); }
        @Override public void setRequestProperty(String key, String value) { real.setRequestProperty(key, value); }
        @Override public void addRequestProperty(String key, String value) { real.addRequestProperty(key, value); }
        @Override public String getRequestProperty(String key) { return real.getRequestProperty(key); }
        @Override public void connect() throws IOException { real.connect(); }
        @Override public OutputStream getOutputStream() throws IOException { return real.getOutputStream(); }
        @Override public int getResponseCode() throws IOException { return real.getResponseCode(); }
        @Override public String getResponseMessage() throws IOException { return real.getResponseMessage(); }
        @Override public InputStream getInputStream() throws IOException { return real.getInputStream(); }
        @Override public InputStream getErrorStream() { return real.getErrorStream(); }
        @Override public String getHeaderField(String name) { return real.getHeaderField(name); }
        @Override public String getHeaderField(int n) { return real.getHeaderField(n); }
        @Override public String getHeaderFieldKey(int n) { return real.getHeaderFieldKey(n); }
        @Override public java.util.Map<String, java.util.List<String>> getHeaderFields() { return real.getHeaderFields(); }
        @Override public String getContentType() { return real.getContentType(); }
        @Override public long getContentLengthLong() { return real.getContentLengthLong(); }
        @Override public void disconnect() { real.disconnect(); }
        @Override public boolean usingProxy() { return real.usingProxy(); }
        @Override public String getCipherSuite() { return real.getCipherSuite(); }
        @Override public Certificate[] getLocalCertificates() { return real.getLocalCertificates(); }
        @Override public Certificate[] getServerCertificates() throws javax.net.ssl.SSLPeerUnverifiedException {
            return real.getServerCertificates();
        }
    }
}
