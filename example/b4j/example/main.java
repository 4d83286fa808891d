// The example program: plays the part of a B4J program that uses the library.
package b4j.example;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import nz.obverel.undertow.UndertowServer;

public class main {
    public static void main(String[] args) throws Exception {
        // Handler class names given to AddHandler are looked up in this package, so it is set
        // before any handler is added.
        BA.packageName = "b4j.example";
        BA ba = new BA();
        UndertowServer server = new UndertowServer();
        server.Initialize();
        // The first argument, if any, must be a whole number; otherwise parseInt throws before the
        // server starts.
        server.setPort(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        server.AddHandler("/hello", "HelloHandler", ba);
        server.Start();
        Common.Log("Try http://localhost:" + server.getPort() + "/hello?name=Ann");
    }
}
