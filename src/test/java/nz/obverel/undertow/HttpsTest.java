/*
 * Runs the server with both a plain and an HTTPS listener, using a key pair that keytool makes in
 * a temp folder. Through the Request handler it checks that each listener reports its own scheme
 * and secure flag. A client limited to TLS 1.2 must be refused, because only TLS 1.3 is allowed.
 */
package nz.obverel.undertow;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HttpsTest extends Fixture {
    @Test
    void httpsListenerBesideThePlainOne(@TempDir Path folder) throws Exception {
        String keystore = folder.resolve("server.jks").toString();
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
            "-genkeypair", "-keystore", keystore, "-storetype", "JKS", "-storepass", "secret", "-keypass", "secret",
            "-alias", "server", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "san=ip:127.0.0.1").inheritIO().start();
        // Exit status 0 means the keystore was written; otherwise the test stops here.
        assertEquals(0, keytool.waitFor());
        // A second free port, separate from the plain port that start assigns.
        int httpsPort = freePort();
        start(s -> {
            s.SetSSLConfiguration(httpsPort, keystore, "secret");
            s.SetSSLProtocols(new String[] {"TLSv1.3"});
            s.AddHandler("/req", "Request", ba);
        });
        assertTrue(server.getSSLEnabled());
        // The same keystore serves as the client's trust store, so the self-signed certificate is
        // trusted.
        KeyStore trusted = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(keystore)) {
            trusted.load(in, "secret".toCharArray());
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        // No key managers are given, so the client presents no certificate of its own.
        context.init(null, trust.getTrustManagers(), null);
        HttpRequest request = HttpRequest.newBuilder(URI.create("https://127.0.0.1:" + server.getSSLPort() + "/req")).build();
        String secure = HttpClient.newBuilder().sslContext(context).build().send(request, HttpResponse.BodyHandlers.ofString()).body();
        // The Request handler's secure flag is true, and the full URI uses https with the port
        // passed to SetSSLConfiguration, while the request went to getSSLPort, so the two must
        // agree.
        assertTrue(secure.contains("|true|https://127.0.0.1:" + httpsPort + "/req|"), secure);
        assertTrue(get("/req").body().contains("|false|http://"));
        // SSLParameters with null cipher suites keeps the defaults but enables only TLS 1.2, which
        // the TLSv1.3-only server must refuse, so send throws.
        HttpClient oldClient = HttpClient.newBuilder().sslContext(context).sslParameters(new SSLParameters(null, new String[] {"TLSv1.2"})).build();
        assertThrows(IOException.class, () -> oldClient.send(request, HttpResponse.BodyHandlers.ofString()));
    }
}
