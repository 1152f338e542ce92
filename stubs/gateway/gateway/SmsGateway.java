// Stand-in for the SMS gateway web service at http://sms-gateway.example/, which can't be had here.
// It keeps accounts and an outbox of the SMS it sends (printed as it sends them) and answers the pages
// that the app calls. The app reaches it through the JVM's proxy settings (http.proxyHost, http.proxyPort).
// Alone: java stubs/gateway/gateway/SmsGateway.java [port]
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;

public class SmsGateway {
    public final Map<String, String> accounts = new ConcurrentHashMap<>();
    public final List<String> outbox = Collections.synchronizedList(new ArrayList<String>());
    private final HttpServer server;

    public SmsGateway(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void send(String number, String message) {
        String sms = number + ": " + message;
        outbox.add(sms);
        System.out.println("SMS to " + sms);
    }

    private String answer(String page, Map<String, String> form, boolean posted) {
        String username = form.getOrDefault("username", "");
        String password = form.getOrDefault("password", "");
        boolean valid = !username.isEmpty() && password.equals(accounts.get(username));
        switch (page) {
            case "/CaldaLorLogin.php":
                return valid ? "1" : "0";
            case "/way2sms.php":
                if (!valid) return "Wrong username or password";
                send(form.getOrDefault("number", ""), form.getOrDefault("message", ""));
                return "SMS sent to " + form.get("number");
            case "/signup.php":
                if (!posted) return page("Sign up", "<input name=username placeholder=Username><input name=password type=password placeholder=Password>");
                if (username.isEmpty() || password.isEmpty()) return "Username and password are required";
                return accounts.putIfAbsent(username, password) == null ? "Account created for " + username : "Username " + username + " is taken";
            case "/frgtpswd.php":
                if (!posted) return page("Forgot password", "<input name=username placeholder=Username>");
                if (!accounts.containsKey(username)) return "No such account";
                send(username, "Your CaldaLor password is " + accounts.get(username));
                return "Password sent by SMS to " + username;
            default:
                return null;
        }
    }

    private static String page(String title, String fields) {
        return "<html><body><h3>" + title + "</h3><form method=post>" + fields + "<button>" + title + "</button></form></body></html>";
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        Scanner scanner = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
        String body = scanner.hasNext() ? scanner.next() : "";
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
        }
        String text = answer(exchange.getRequestURI().getPath(), form, "POST".equals(exchange.getRequestMethod()));
        byte[] bytes = (text == null ? "Not found" : text + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", text != null && text.startsWith("<") ? "text/html" : "text/plain");
        exchange.sendResponseHeaders(text == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        SmsGateway gateway = new SmsGateway(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("SMS gateway stand-in on 127.0.0.1:" + gateway.port());
    }
}
