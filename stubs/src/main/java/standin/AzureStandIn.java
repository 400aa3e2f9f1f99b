/*
 * Answers every Azure host from files under dataDir. The front port acts as an HTTPS proxy that
 * never dials out. No handler checks the request method or an authorization header, so a write or
 * delete gets the same answer as a read.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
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
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A plain stand-in, on this machine, for Entra ID sign-in, the Data Factory management API and a
 * Databricks workspace, and a small working replacement of Blob storage; none of them can be
 * reached from here. It serves a data folder:
 * <ul>
 * <li>{@code adf/<factory>/pipeline|trigger|dataset|linkedService/*.json} (optional
 * {@code factory/<factory>.json}), a factory laid out as ADF keeps it;</li>
 * <li>{@code blob/<account>/<container>/<path>};</li>
 * <li>{@code databricks/workspace/**} and {@code databricks/dbfs/**}.</li>
 * </ul>
 * One port: clients reach the Azure hosts through it as their HTTPS proxy (CONNECT is relayed to
 * an own HTTPS server whose certificate is in stubs/certs), and Databricks as plain
 * http://127.0.0.1:PORT. Any client id and secret gets a token.
 * <p>
 * Usage: AzureStandIn dataDir port
 */
public class AzureStandIn {

    private static final String PASSWORD = "changeit";
    private static final Pattern FACTORY_PATH = Pattern.compile(
        "(?i)/subscriptions/([^/]+)/resourceGroups/([^/]+)/providers/Microsoft\\.DataFactory/factories/([^/]+)(?:/([^/]+)(?:/([^/]+))?)?");
    private static final Map<String, String> FOLDERS = Map.of(
        "pipelines", "pipeline", "triggers", "trigger", "datasets", "dataset", "linkedservices", "linkedService");

    private final File dataDir;
    private final ServerSocket front;
    private final HttpsServer https;
    private final HttpServer http;

    public AzureStandIn(File dataDir, int port) throws Exception {
        this.dataDir = dataDir;
        InetSocketAddress local = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
        https = HttpsServer.create(local, 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        http = HttpServer.create(local, 0);
        for (HttpServer server : List.of(https, http)) {
            server.createContext("/", this::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        front = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "stand-in-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static void main(String[] args) throws Exception {
        AzureStandIn standIn = new AzureStandIn(new File(args[0]), Integer.parseInt(args[1]));
        System.err.println("stand-in serving " + args[0] + " on 127.0.0.1:" + standIn.getPort());
    }

    public int getPort() {
        return front.getLocalPort();
    }

    private static SSLContext sslContext() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        File file = new File(System.getProperty("standin.keystore", "stubs/certs/standin-server.p12"));
        try (InputStream in = new FileInputStream(file)) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    // ---- the front port: CONNECT tunnels to the HTTPS server, anything else to the HTTP server

    private void accept() {
        while (!front.isClosed()) {
            try {
                Socket client = front.accept();
                new Thread(() -> relay(client)).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void relay(Socket client) {
        try (client) {
            InputStream in = client.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) {
                    return;
                }
                head.write(b);
            }
            boolean connect = head.toString(StandardCharsets.ISO_8859_1).startsWith("CONNECT ");
            // A CONNECT always tunnels to the local HTTPS server whatever host it names, unlike a
            // real proxy; the Host header inside the tunnel then picks the handler.
            int target = (connect ? https : http).getAddress().getPort();
            try (Socket inner = new Socket(InetAddress.getLoopbackAddress(), target)) {
                if (connect) {
                    client.getOutputStream().write("HTTP/1.1 200 Connection Established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                } else {
                    inner.getOutputStream().write(head.toByteArray());
                }
                Thread back = new Thread(() -> pipe(inner, client));
                back.start();
                pipe(client, inner);
                back.join();
            }
        } catch (Exception e) {
            // the peer went away
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            // the peer went away
        }
    }

    // ---- requests, by host

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            exchange.getRequestBody().readAllBytes();
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            if (host.equals("login.microsoftonline.com")) {
                entra(exchange, path);
            } else if (host.equals("management.azure.com")) {
                factory(exchange, path);
            } else if (host.endsWith(".blob.core.windows.net")) {
                blob(exchange, host.substring(0, host.indexOf('.')), path);
            } else {
                databricks(exchange, path, query);
            }
        }
    }

    private void entra(HttpExchange exchange, String path) throws IOException {
        if (path.endsWith("/discovery/instance")) {
            send(exchange, 200, "{\"tenant_discovery_endpoint\":\"https://login.microsoftonline.com/common/v2.0/.well-known/openid-configuration\","
                + "\"api-version\":\"1.1\",\"metadata\":[{\"preferred_network\":\"login.microsoftonline.com\","
                + "\"preferred_cache\":\"login.microsoftonline.com\",\"aliases\":[\"login.microsoftonline.com\"]}]}");
        } else if (path.endsWith("/oauth2/v2.0/token")) {
            // The token is an opaque string, never a signed JWT, and its lifetime is fixed at 3599
            // seconds.
            send(exchange, 200, "{\"token_type\":\"Bearer\",\"access_token\":\"stand-in-token-" + System.nanoTime()
                + "\",\"expires_in\":3599,\"ext_expires_in\":3599}");
        } else {
            send(exchange, 404, "{\"error\":\"not_found\"}");
        }
    }

    // ---- Data Factory (api-version 2018-06-01)

    private void factory(HttpExchange exchange, String path) throws IOException {
        Matcher list = Pattern.compile("(?i)/subscriptions/([^/]+)/providers/Microsoft\\.DataFactory/factories").matcher(path);
        Matcher one = FACTORY_PATH.matcher(path);
        File adf = new File(dataDir, "adf");
        if (list.matches()) {
            List<String> factories = new ArrayList<>();
            for (File dir : sorted(adf)) {
                factories.add(factoryJson(list.group(1), "stand-in", dir));
            }
            send(exchange, 200, "{\"value\":[" + String.join(",", factories) + "]}");
            return;
        }
        // Only the factory name selects the folder; the subscription id and resource group are
        // copied into ids but never checked.
        File dir = one.matches() ? new File(adf, one.group(3)) : null;
        if (dir == null || !dir.isDirectory()) {
            notFound(exchange, path);
            return;
        }
        String factoryId = "/subscriptions/" + one.group(1) + "/resourceGroups/" + one.group(2)
            + "/providers/Microsoft.DataFactory/factories/" + dir.getName();
        if (one.group(4) == null) {
            send(exchange, 200, factoryJson(one.group(1), one.group(2), dir));
            return;
        }
        String collection = one.group(4).toLowerCase();
        String folder = FOLDERS.get(collection);
        if (folder == null) {
            notFound(exchange, path);
            return;
        }
        List<String> resources = new ArrayList<>();
        for (File file : sorted(new File(dir, folder))) {
            String name = file.getName().replaceFirst("\\.json$", "");
            if (one.group(5) == null || one.group(5).equals(name)) {
                resources.add(withIdentity(Files.readString(file.toPath()), factoryId + "/" + collection + "/" + name,
                    "Microsoft.DataFactory/factories/" + collection, name));
            }
        }
        if (one.group(5) == null) {
            // The whole collection comes back as one page; no nextLink is ever set, unlike the
            // paged lists of the management API.
            send(exchange, 200, "{\"value\":[" + String.join(",", resources) + "]}");
        } else if (resources.isEmpty()) {
            notFound(exchange, path);
        } else {
            send(exchange, 200, resources.get(0));
        }
    }

    private static String factoryJson(String subscription, String resourceGroup, File dir) throws IOException {
        File file = new File(dir, "factory/" + dir.getName() + ".json");
        String json = file.isFile() ? Files.readString(file.toPath())
            : "{\"location\":\"eastus\",\"properties\":{\"version\":\"2018-06-01\",\"provisioningState\":\"Succeeded\"}}";
        String id = "/subscriptions/" + subscription + "/resourceGroups/" + resourceGroup
            + "/providers/Microsoft.DataFactory/factories/" + dir.getName();
        return withIdentity(json, id, "Microsoft.DataFactory/factories", dir.getName());
    }

    /**
     * Adds id, type and etag (and a missing name) in front of the resource's own fields.
     */
    private static String withIdentity(String json, String id, String type, String name) {
        String body = json.substring(json.indexOf('{') + 1);
        String identity = "\"id\":\"" + id + "\",\"type\":\"" + type + "\",\"etag\":\""
            + Integer.toHexString(json.hashCode()) + "\",";
        if (!body.contains("\"name\"")) {
            identity += "\"name\":\"" + name + "\",";
        }
        return "{" + identity + body;
    }

    private static void notFound(HttpExchange exchange, String path) throws IOException {
        send(exchange, 404, "{\"error\":{\"code\":\"NotFound\",\"message\":\"" + path + " was not found.\"}}");
    }

    // ---- Blob storage

    private void blob(HttpExchange exchange, String account, String path) throws IOException {
        File file = new File(dataDir, "blob/" + account + path);
        var headers = exchange.getResponseHeaders();
        headers.set("x-ms-version", "2021-12-02");
        headers.set("x-ms-request-id", String.valueOf(System.nanoTime()));
        if (!file.isFile()) {
            headers.set("x-ms-error-code", "BlobNotFound");
            send(exchange, 404, "<?xml version=\"1.0\" encoding=\"utf-8\"?><Error><Code>BlobNotFound</Code>"
                + "<Message>The specified blob does not exist.</Message></Error>", "application/xml");
            return;
        }
        byte[] content = Files.readAllBytes(file.toPath());
        headers.set("ETag", "\"0x" + Integer.toHexString(Arrays.hashCode(content)) + "\"");
        // Last-Modified is one fixed value for every blob, not the file's modification time, and
        // the ETag follows the content hash.
        headers.set("Last-Modified", "Thu, 01 Jan 2026 00:00:00 GMT");
        headers.set("x-ms-blob-type", "BlockBlob");
        headers.set("Accept-Ranges", "bytes");
        String range = exchange.getRequestHeaders().getFirst("x-ms-range");
        if (range == null) {
            range = exchange.getRequestHeaders().getFirst("Range");
        }
        // Only bytes=start- and bytes=start-end are honoured. A suffix range such as bytes=-500,
        // which HTTP defines as the last 500 bytes, matches nothing here, so the whole blob comes
        // back with 200.
        Matcher bytes = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(String.valueOf(range));
        if (!bytes.matches()) {
            send(exchange, 200, content, "application/octet-stream");
            return;
        }
        long start = Long.parseLong(bytes.group(1));
        if (start >= content.length) {
            headers.set("Content-Range", "bytes */" + content.length);
            headers.set("x-ms-error-code", "InvalidRange");
            send(exchange, 416, "<?xml version=\"1.0\" encoding=\"utf-8\"?><Error><Code>InvalidRange</Code>"
                + "<Message>The range specified is invalid for the current size of the resource.</Message></Error>", "application/xml");
            return;
        }
        long end = bytes.group(2).isEmpty() ? content.length - 1 : Math.min(Long.parseLong(bytes.group(2)), content.length - 1);
        headers.set("Content-Range", "bytes " + start + "-" + end + "/" + content.length);
        send(exchange, 206, Arrays.copyOfRange(content, (int) start, (int) end + 1), "application/octet-stream");
    }

    // ---- Databricks workspace and DBFS

    private void databricks(HttpExchange exchange, String path, Map<String, String> query) throws IOException {
        String target = query.getOrDefault("path", "/");
        File workspace = new File(dataDir, "databricks/workspace");
        File dbfs = new File(dataDir, "databricks/dbfs");
        switch (path) {
            case "/api/2.0/workspace/list" -> {
                File dir = new File(workspace, target);
                if (!dir.isDirectory()) {
                    missing(exchange, target);
                    return;
                }
                List<String> objects = new ArrayList<>();
                for (File file : sorted(dir)) {
                    String child = (target.endsWith("/") ? target : target + "/") + file.getName();
                    // The type is guessed from the name: a folder is DIRECTORY, a name with a dot
                    // FILE, anything else NOTEBOOK, and no language is reported for notebooks.
                    String type = file.isDirectory() ? "DIRECTORY" : file.getName().contains(".") ? "FILE" : "NOTEBOOK";
                    objects.add("{\"path\":\"" + child + "\",\"object_type\":\"" + type + "\",\"object_id\":" + objectId(child) + "}");
                }
                send(exchange, 200, "{\"objects\":[" + String.join(",", objects) + "]}");
            }
            case "/api/2.0/workspace/export" -> {
                File file = new File(workspace, target);
                if (!file.isFile()) {
                    missing(exchange, target);
                    return;
                }
                // Any format parameter is ignored; the stored bytes always come back
                // Base64-encoded as they are on disk.
                send(exchange, 200, "{\"content\":\"" + Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath())) + "\"}");
            }
            case "/api/2.0/dbfs/get-status" -> {
                File file = new File(dbfs, target);
                if (!file.exists()) {
                    missing(exchange, target);
                    return;
                }
                send(exchange, 200, dbfsInfo(target, file));
            }
            case "/api/2.0/dbfs/list" -> {
                File dir = new File(dbfs, target);
                if (!dir.exists()) {
                    missing(exchange, target);
                    return;
                }
                List<String> files = new ArrayList<>();
                for (File file : dir.isDirectory() ? sorted(dir) : List.of(dir)) {
                    String child = dir.isDirectory() ? (target.endsWith("/") ? target : target + "/") + file.getName() : target;
                    files.add(dbfsInfo(child, file));
                }
                send(exchange, 200, "{\"files\":[" + String.join(",", files) + "]}");
            }
            case "/api/2.0/dbfs/read" -> {
                File file = new File(dbfs, target);
                if (!file.isFile()) {
                    missing(exchange, target);
                    return;
                }
                byte[] content = Files.readAllBytes(file.toPath());
                int offset = (int) Math.min(Long.parseLong(query.getOrDefault("offset", "0")), content.length);
                // A length above 1 MB is clipped to what is left, never refused as the real DBFS
                // read does; with a 3000-byte file and offset 2500 the default gives 500 bytes.
                int length = (int) Math.min(Long.parseLong(query.getOrDefault("length", "1048576")), content.length - offset);
                send(exchange, 200, "{\"bytes_read\":" + length + ",\"data\":\""
                    + Base64.getEncoder().encodeToString(Arrays.copyOfRange(content, offset, offset + length)) + "\"}");
            }
            default -> send(exchange, 404, "{\"error_code\":\"ENDPOINT_NOT_FOUND\",\"message\":\"No API found for " + path + "\"}");
        }
    }

    /**
     * The workspace object id of a path: stable for the path, so an export can name it.
     */
    public static long objectId(String workspacePath) {
        return workspacePath.hashCode() & 0xffffffffL;
    }

    private static String dbfsInfo(String path, File file) {
        return "{\"path\":\"" + path + "\",\"is_dir\":" + file.isDirectory() + ",\"file_size\":" + (file.isDirectory() ? 0 : file.length()) + "}";
    }

    private static void missing(HttpExchange exchange, String path) throws IOException {
        send(exchange, 404, "{\"error_code\":\"RESOURCE_DOES_NOT_EXIST\",\"message\":\"Path (" + path + ") doesn't exist.\"}");
    }

    // ---- helpers

    private static List<File> sorted(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return List.of();
        }
        Arrays.sort(files);
        return Arrays.asList(files);
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        send(exchange, status, body.getBytes(StandardCharsets.UTF_8), "application/json");
    }

    private static void send(HttpExchange exchange, int status, String body, String contentType) throws IOException {
        send(exchange, status, body.getBytes(StandardCharsets.UTF_8), contentType);
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String contentType) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
