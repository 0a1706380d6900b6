// Stand-in for the vendor's server (https://ott.vendor.example): a subscription service on 127.0.0.1:443, reached
// through stubs/hosts and stubs/vendor.p12 (pom.xml). Every device is "not a user" until a test registers it.
package vendor;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import javax.net.ssl.SSLContext;

public class VendorServer {
    // isconfirmuser.php's answer for each registered MAC.
    public static final Map<String, String> answers = new ConcurrentHashMap<>();
    // The last form POSTed to each path.
    public static final Map<String, Map<String, String>> received = new ConcurrentHashMap<>();
    private static HttpsServer server;

    public static void register(String mac, boolean wavveon, String packagename, String classname) {
        answers.put(mac, "{\"isuser\":true,\"wavveon\":" + wavveon + ",\"wavveon_packagename\":\"" + packagename
                + "\",\"wavveon_classname\":\"" + classname + "\"}");
    }

    public static void start() throws Exception {
        answers.clear();
        received.clear();
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        serve("/API/php/isconfirmuser.php", form -> answers.getOrDefault(form.get("mac"), "{\"isuser\":false}"));
        serve("/API/php/checkWavveOn.php", form -> "{}");
        serve("/Auth/portal.php", form -> "<script>var app = window['interface']; document.write(app.getDeviceId()"
                + " + ' ' + app.getAgent());</script><button onclick=\"app.launchService()\">OK</button>");
        server.start();
    }

    public static void stop() {
        server.stop(0);
    }

    // Records the form POSTed to path and answers it.
    private static void serve(String path, Function<Map<String, String>, String> answer) {
        server.createContext(path, ex -> {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(ex.getRequestBody().readAllBytes(), UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
            }
            received.put(path, form);
            byte[] body = answer.apply(form).getBytes(UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
    }
}
