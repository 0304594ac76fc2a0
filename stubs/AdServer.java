// Stand-in for the adsdk ad back end, which cannot be had here: a small JDK-only HTTP server, not the real service.
// Run: java stubs/AdServer.java PORT APK_FOLDER, then point the SDK at it with -Dadsdk.server=http://127.0.0.1:PORT/
// Each file of APK_FOLDER is one ad, handed to each device in turn; the stand-in serves the files itself.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdServer {
    private static final long MONTH_MILLIS = 30L * 24 * 60 * 60 * 1000;
    private static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"([^\"]*)\"");

    /** Clicks recorded against each ad (its file name). */
    public final Map<String, Integer> clicks = new HashMap<>();
    private final Map<String, Integer> adsGiven = new HashMap<>();
    private final Map<String, String> lastAd = new HashMap<>();
    private final Map<String, Long> adsOffUntil = new HashMap<>();
    private final File folder;
    private final HttpServer server;

    public AdServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        System.out.println("ad back end stand-in at " + new AdServer(Integer.parseInt(args[0]), new File(args[1])).address());
    }

    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestURI().getPath().substring(1);
        byte[] answer;
        int status = 200;
        if (method.startsWith("files/")) {
            File file = new File(folder, method.substring("files/".length()));
            answer = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            status = file.isFile() ? 200 : 404;
            System.out.println("GET " + method + " -> " + status);
        } else {
            Map<String, String> fields = new HashMap<>();
            Matcher field = FIELD.matcher(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            while (field.find())
                fields.put(field.group(1), field.group(2));
            String reply = answer(method, fields);
            System.out.println("POST " + method + " " + fields + " -> " + reply);
            answer = reply.getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    private synchronized String answer(String method, Map<String, String> fields) {
        String device = fields.get("device_id");
        switch (method) {
            case "ad":
                String[] ads = folder.list();
                Long offUntil = adsOffUntil.get(device);
                if (ads == null || ads.length == 0 || offUntil != null && offUntil > System.currentTimeMillis())
                    return "";
                Arrays.sort(ads);
                String ad = ads[(adsGiven.merge(device, 1, Integer::sum) - 1) % ads.length];
                lastAd.put(device, ad);
                return "{\"text\":\"" + ad.replaceFirst("\\.[^.]*$", "") + "\",\"url\":\"" + address() + "files/" + ad + "\"}";
            case "ads":
                if ("false".equals(fields.get("enabled")))
                    adsOffUntil.put(device, System.currentTimeMillis() + MONTH_MILLIS);
                else
                    adsOffUntil.remove(device);
                return "success";
            case "click":
                if (!lastAd.containsKey(device))
                    return "no ad given to this device";
                clicks.merge(lastAd.get(device), 1, Integer::sum);
                return "success";
            default:
                return "unknown method";
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
