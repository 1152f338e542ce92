// Stand-in for the SMS gateway web service at https://sms-gateway.example/, which can't be had here.
// It keeps accounts and an outbox of the SMS it sends (printed as it sends them) and answers the pages
// that the app calls over HTTPS, with a self-signed certificate that keytool makes once. Its port is an
// HTTPS proxy leading every host to it: the app reaches it through https.proxyHost and https.proxyPort.
// Alone: java stubs/gateway/gateway/SmsGateway.java [port]
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class SmsGateway {
    public final Map<String, String> accounts = new ConcurrentHashMap<>();
    public final List<String> outbox = Collections.synchronizedList(new ArrayList<String>());
    // Serves with the certificate and trusts it, so a client can take it too.
    public final SSLContext tls;
    private final HttpsServer server;
    private final ServerSocket proxy;

    public SmsGateway(int port) throws Exception {
        tls = context();
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
        proxy = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::tunnel);
        accept.setDaemon(true);
        accept.start();
    }

    private static SSLContext context() throws Exception {
        File file = new File(System.getProperty("java.io.tmpdir"), "sms-gateway.p12");
        char[] password = "changeit".toCharArray();
        if (!file.exists()) {
            new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "gateway",
                    "-keyalg", "RSA", "-validity", "3650", "-dname", "CN=sms-gateway.example", "-ext", "SAN=dns:sms-gateway.example",
                    "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", "changeit").inheritIO().start().waitFor();
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(keys);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        return context;
    }

    // Answers each CONNECT, whatever host it names, and joins the client to the HTTPS server.
    private void tunnel() {
        while (!proxy.isClosed()) {
            try {
                Socket client = proxy.accept();
                InputStream in = client.getInputStream();
                for (int last = 0, b; last != 0x0d0a0d0a && (b = in.read()) >= 0; ) {
                    last = last << 8 | b;
                }
                Socket https = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort());
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                pipe(client, https);
                pipe(https, client);
            } catch (IOException e) {
                // closed by stop(), or a client that left
            }
        }
    }

    private static void pipe(Socket from, Socket to) {
        Thread thread = new Thread(() -> {
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = from.getInputStream().read(buffer)) >= 0; ) {
                    to.getOutputStream().write(buffer, 0, n);
                }
            } catch (IOException e) {
                // the other side closed
            }
            try {
                from.close();
                to.close();
            } catch (IOException e) {
                // already closed
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    public int port() {
        return proxy.getLocalPort();
    }

    public void stop() throws IOException {
        proxy.close();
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

    public static void main(String[] args) throws Exception {
        SmsGateway gateway = new SmsGateway(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("SMS gateway stand-in: HTTPS proxy on 127.0.0.1:" + gateway.port());
    }
}
