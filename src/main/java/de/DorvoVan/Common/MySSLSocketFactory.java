/*
 * Builds Apache HttpClient connections whose https sockets come from a TLS context set up with a
 * trust manager that checks no certificate, so a camera's self-signed certificate passes the
 * handshake. The constructor prepares that context once, and both createSocket overrides hand out
 * sockets from it instead of from the superclass. getNewHttpClient puts an instance, with host
 * name checking switched off, into a scheme registry beside plain http.
 */
package de.DorvoVan.Common;

import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

/**
 * SSL sockets for the cameras' https:// streams. A camera serves a self-signed certificate whose
 * name rarely matches its address, so any certificate and host name is accepted.
 */
public class MySSLSocketFactory extends SSLSocketFactory {
    /**
     * getInstance throws a GeneralSecurityException subtype, so every constructor must declare it,
     * as the only one here does.
     */
    private final SSLContext sslContext = SSLContext.getInstance("TLS");

    public MySSLSocketFactory(KeyStore truststore) throws GeneralSecurityException {
        // The superclass builds its own context from the truststore, but the overrides below never
        // use it.
        super(truststore);
        TrustManager acceptAll = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        // No key managers, so no client certificate is offered; null lets the context pick its
        // default random source.
        sslContext.init(null, new TrustManager[] { acceptAll }, null);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over an already connected plain socket; autoClose decides whether closing the
        // TLS socket also closes that one.
        return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket() throws IOException {
        return sslContext.getSocketFactory().createSocket();
    }

    /**
     * An HttpClient for http:// and https://, the latter through this factory.
     */
    public static HttpClient getNewHttpClient() throws GeneralSecurityException, IOException {
        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with nulls gives an empty, initialised store; an unloaded store would make the
        // superclass constructor fail.
        trustStore.load(null, null);
        SSLSocketFactory sslFactory = new MySSLSocketFactory(trustStore);
        sslFactory.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);

        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        registry.register(new Scheme("https", sslFactory, 443));
        HttpParams params = new BasicHttpParams();
        // The thread-safe manager lets one client serve requests from several threads at once.
        return new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
    }
}
