package nz.obverel.undertow;

import anywheresoftware.b4a.BA;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterEach;

/** Starts the server on a free loopback port as a B4J program would, with the handler classes of package app. */
abstract class Fixture {
    /**
     * packageName is set before the BA is created, and every test passes this one instance to the
     * server; the tests name handlers such as "Hello" and get back app.hello's output.
     */
    static final BA ba;
    static {
        BA.packageName = "app";
        ba = new BA();
    }
    static final HttpClient client = HttpClient.newHttpClient();
    UndertowServer server;

    /**
     * Unlike Consumer, it lets a setup lambda throw checked exceptions.
     */
    interface Setup {
        void accept(UndertowServer server) throws Exception;
    }

    UndertowServer start(Setup setup) throws Exception {
        server = new UndertowServer();
        server.Initialize();
        // The port is set before setup runs, so a setup can still change the port; HttpsTest calls
        // freePort again for its second listener.
        server.setPort(freePort());
        setup.accept(server);
        server.Start();
        return server;
    }

    static int freePort() throws Exception {
        // Binding port 0 makes the OS choose an unused port; the socket is closed on return, so
        // the server can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @AfterEach
    void stop() {
        // Null when a test failed before start; servers that a test already stopped, as in
        // ServeTest and AccessLogTest, get Stop a second time here.
        if (server != null) {
            server.Stop();
        }
    }

    HttpRequest.Builder request(String path, String... headers) {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + path));
        // HttpRequest.Builder.headers takes name, value pairs and rejects an empty array, hence
        // the length check.
        return headers.length > 0 ? builder.headers(headers) : builder;
    }

    HttpResponse<String> get(String path, String... headers) throws Exception {
        return client.send(request(path, headers).build(), HttpResponse.BodyHandlers.ofString());
    }

    HttpResponse<String> post(String path, String contentType, String body) throws Exception {
        return client.send(request(path, "Content-Type", contentType).POST(HttpRequest.BodyPublishers.ofString(body)).build(),
            HttpResponse.BodyHandlers.ofString());
    }
}
