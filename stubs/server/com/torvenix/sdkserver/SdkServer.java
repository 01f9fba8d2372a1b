/*
 * Stand-in for the SDK server: a small HTTP server on loopback that answers the plug-in update
 * check, serves the plug-in update and keeps the exception reports it is sent. The code's server
 * names reach it through the JVM's HTTP proxy setting (useAsProxy); the code's URLs stay as written.
 */
package com.torvenix.sdkserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public class SdkServer {

    public static final String CHECK_UPDATE = "/api/platform/v1/sdk-version/check-update-package";
    public static final String EXCEPTION_REPORT = "/api/temporary/v1/exception/report";
    public static final String PLUGIN_FILE = "/files/pluginpaysdk.apk";

    /** Every exception report received, as its form fields. */
    public final List<Map<String, String>> reports = new CopyOnWriteArrayList<>();

    private final HttpServer http;
    private final File plugin;
    private final int pluginVersionCode;
    private final String pluginMd5;
    private volatile int updateType;
    private volatile long downloadDelayMillis;
    private volatile boolean sendMd5 = true;

    /** plugin: the update it offers to any plug-in older than pluginVersionCode. */
    public SdkServer(File plugin, int pluginVersionCode) throws Exception {
        this.plugin = plugin;
        this.pluginVersionCode = pluginVersionCode;
        byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(plugin.toPath()));
        this.pluginMd5 = String.format("%032X", new BigInteger(1, digest));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext(CHECK_UPDATE, this::checkUpdate);
        http.createContext(PLUGIN_FILE, this::download);
        http.createContext(EXCEPTION_REPORT, this::report);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "sdk-server");
            t.setDaemon(true);
            return t;
        }));
        http.start();
    }

    /** Sends plain-HTTP requests of this JVM, whatever host they name, to this server. */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(http.getAddress().getPort()));
    }

    /** 1: the SDK asks the user before updating; otherwise it updates quietly. */
    public void setUpdateType(int updateType) {
        this.updateType = updateType;
    }

    /** A slow link: each download waits this long before the first byte. */
    public void setDownloadDelay(long millis) {
        this.downloadDelayMillis = millis;
    }

    /** false: the update answer leaves out the plug-in's checksum. */
    public void setSendMd5(boolean sendMd5) {
        this.sendMd5 = sendMd5;
    }

    public void stop() {
        http.stop(0);
    }

    private void checkUpdate(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
        JSONObject content = new JSONObject();
        try {
            if (Integer.parseInt(query.get("packageVersionCode")) < pluginVersionCode) {
                content.put("packageUrl", "http://" + exchange.getRequestHeaders().getFirst("Host") + PLUGIN_FILE);
                if (sendMd5) {
                    content.put("mD5", pluginMd5);
                }
                content.put("packageSize", plugin.length());
                content.put("updateContent", "修复已知问题");
                content.put("updateType", updateType);
                content.put("packageVersionName", pluginVersionCode + ".0");
            }
            send(exchange, new JSONObject().put("status", 1).put("content", content).toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(exchange, new byte[0]);
        }
    }

    private void download(HttpExchange exchange) throws IOException {
        try {
            Thread.sleep(downloadDelayMillis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        send(exchange, Files.readAllBytes(plugin.toPath()));
    }

    private void report(HttpExchange exchange) throws IOException {
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        reports.add(form);
        System.out.println("SDK server: exception report " + form);
        send(exchange, "{\"status\":1}".getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> values = new LinkedHashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                values.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }
}
