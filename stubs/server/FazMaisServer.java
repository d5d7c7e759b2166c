/*
 * Stand-in for the web server behind retrofity/FazMaisCloudRequest (the "/appfacil/*.php"
 * endpoints the app calls). Plain JDK, one file, listens on this machine only (127.0.0.1).
 *
 * Start:  java stubs/server/FazMaisServer.java PORT DATA_DIR
 *         e.g. java stubs/server/FazMaisServer.java 8080 stubs/server/data
 *         (PORT 0 picks a free port; the port in use is printed on the first line.)
 *
 * DATA_DIR layout (folders are created when first written; names of versions, serials and
 * codes may hold only letters, digits, '.', '_' and '-', and do not start with '.'):
 *   firmware/<version>.txt        firmware file of <version>, one hex line per line; the newest
 *                                 version is the highest (all-digit names compare as numbers)
 *   downloads/<serial>/<cod>.txt  function file <cod> pending for <serial>; its text is sent with
 *                                 the line breaks removed; marked done by renaming it <cod>.done
 *   download-errors/<cod>         present (any content) when <cod> is an error code
 *   sync/<serial>.txt             one line appended per synchronism call: the "dados" sent
 *   versions/<serial>.txt         the last interface version sent for <serial>
 *
 * Endpoints (GET; query values are URL-decoded; a missing or unusable parameter answers 422):
 *   /appfacil/teste_conexao.php                  "200"
 *   /appfacil/verificar_atualizacao_fazmais.php  hex of the newest firmware version + "&"
 *                                                ("&" alone when there is none)
 *   /appfacil/ler_update_fazmais.php?VersaoUpdate=V   the lines of firmware/V.txt, joined by
 *                                                "\n" (blank lines left out); 404 if unknown
 *   /appfacil/download.php?serial=S              "<count>%<cod>%<text>%<cod>%<text>..." for the
 *                                                pending files of S, sorted by cod
 *   /appfacil/download.php?coddownload=C         marks C done: "OK", or 404 if no C is pending
 *   /appfacil/downloaderro.php?cod=C             "SIM" if C is an error code, else "NAO"
 *   /appfacil/sincronismo.php?serial=S&dados=D   appends D to sync/S.txt: "OK"
 *   /appfacil/atualizar_versao.php?serial=S&versao=V  writes V to versions/S.txt: "OK"
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FazMaisServer {

    private static File dataDir;

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java FazMaisServer.java PORT DATA_DIR");
            System.exit(2);
        }
        dataDir = new File(args[1]);
        if (!dataDir.isDirectory()) {
            System.err.println("not a folder: " + dataDir);
            System.exit(2);
        }

        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0]));
        HttpServer server = HttpServer.create(address, 0);
        server.createContext("/", FazMaisServer::handle);
        server.start();
        System.out.println("FazMaisServer listening on http://127.0.0.1:" + server.getAddress().getPort()
                + "/ with data " + dataDir.getAbsolutePath());
    }

    private static void handle(HttpExchange exchange) throws IOException {
        int code;
        String body;
        try {
            if (!"GET".equals(exchange.getRequestMethod())) {
                code = 405;
                body = "";
            } else {
                Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
                String[] answer = answer(exchange.getRequestURI().getPath(), query);
                code = Integer.parseInt(answer[0]);
                body = answer[1];
            }
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            body = "";
        }

        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + code);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Returns {status code, body}. */
    private static String[] answer(String path, Map<String, String> query) throws IOException {
        switch (path) {
            case "/appfacil/teste_conexao.php":
                return ok("200");
            case "/appfacil/verificar_atualizacao_fazmais.php":
                return ok(toHex(newestFirmware()) + "&");
            case "/appfacil/ler_update_fazmais.php":
                return firmwareFile(query.get("VersaoUpdate"));
            case "/appfacil/download.php":
                if (query.containsKey("coddownload"))
                    return markDownloadDone(query.get("coddownload"));
                return pendingDownloads(query.get("serial"));
            case "/appfacil/downloaderro.php":
                return downloadError(query.get("cod"));
            case "/appfacil/sincronismo.php":
                return synchronize(query.get("serial"), query.get("dados"));
            case "/appfacil/atualizar_versao.php":
                return updateVersion(query.get("serial"), query.get("versao"));
            default:
                return new String[]{"404", ""};
        }
    }

    private static String newestFirmware() {
        String newest = "";
        for (String name : list(new File(dataDir, "firmware"))) {
            if (!name.endsWith(".txt")) continue;
            String version = name.substring(0, name.length() - 4);
            if (isSafeName(version) && (newest.isEmpty() || compareVersions(version, newest) > 0))
                newest = version;
        }
        return newest;
    }

    private static String[] firmwareFile(String version) throws IOException {
        if (!isSafeName(version)) return unusable();
        File file = new File(new File(dataDir, "firmware"), version + ".txt");
        if (!file.isFile()) return new String[]{"404", ""};

        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty()) lines.add(line.trim());
        }
        return ok(String.join("\n", lines));
    }

    private static String[] pendingDownloads(String serial) throws IOException {
        if (!isSafeName(serial)) return unusable();

        File folder = new File(new File(dataDir, "downloads"), serial);
        StringBuilder files = new StringBuilder();
        int count = 0;
        for (String name : list(folder)) {
            if (!name.endsWith(".txt")) continue;
            String cod = name.substring(0, name.length() - 4);
            String text = new String(Files.readAllBytes(new File(folder, name).toPath()), StandardCharsets.UTF_8)
                    .replace("\r", "").replace("\n", "");
            // "%" separates the fields and an empty text would vanish from the split: both skipped
            if (!isSafeName(cod) || text.isEmpty() || text.contains("%")) {
                System.out.println("skipped download file " + new File(folder, name));
                continue;
            }
            files.append('%').append(cod).append('%').append(text);
            count++;
        }
        return ok(count + files.toString());
    }

    private static String[] markDownloadDone(String cod) {
        if (!isSafeName(cod)) return unusable();
        for (String serial : list(new File(dataDir, "downloads"))) {
            File folder = new File(new File(dataDir, "downloads"), serial);
            File pending = new File(folder, cod + ".txt");
            if (pending.isFile() && pending.renameTo(new File(folder, cod + ".done")))
                return ok("OK");
        }
        return new String[]{"404", ""};
    }

    private static String[] downloadError(String cod) {
        if (cod == null) return unusable();
        boolean known = isSafeName(cod) && new File(new File(dataDir, "download-errors"), cod).isFile();
        return ok(known ? "SIM" : "NAO");
    }

    private static String[] synchronize(String serial, String data) throws IOException {
        if (!isSafeName(serial) || data == null) return unusable();
        File folder = new File(dataDir, "sync");
        folder.mkdirs();
        Files.write(new File(folder, serial + ".txt").toPath(), (data + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return ok("OK");
    }

    private static String[] updateVersion(String serial, String version) throws IOException {
        if (!isSafeName(serial) || version == null || version.isEmpty()) return unusable();
        File folder = new File(dataDir, "versions");
        folder.mkdirs();
        Files.write(new File(folder, serial + ".txt").toPath(), (version + "\n").getBytes(StandardCharsets.UTF_8));
        return ok("OK");
    }

    private static String[] ok(String body) {
        return new String[]{"200", body};
    }

    private static String[] unusable() {
        return new String[]{"422", ""};
    }

    /** Parses "a=1&b=x%20y"; the first value of a repeated name is kept. */
    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) return query;
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) continue;
            int equals = pair.indexOf('=');
            String name = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8);
            String value = equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
            query.putIfAbsent(name, value);
        }
        return query;
    }

    /** Names used as file names: no path separators, no leading dot. */
    private static boolean isSafeName(String name) {
        return name != null && name.matches("[A-Za-z0-9_.-]+") && !name.startsWith(".");
    }

    /** All-digit versions compare as numbers, others as text. */
    private static int compareVersions(String a, String b) {
        if (a.matches("[0-9]+") && b.matches("[0-9]+"))
            return new BigInteger(a).compareTo(new BigInteger(b));
        return a.compareTo(b);
    }

    /** Two upper-case hex digits per character, the reverse of Utils.convertHexToAscii. */
    private static String toHex(String text) {
        StringBuilder hex = new StringBuilder();
        for (byte b : text.getBytes(StandardCharsets.US_ASCII)) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    private static List<String> list(File folder) {
        String[] names = folder.list();
        if (names == null) return new ArrayList<>();
        Arrays.sort(names);
        return Arrays.asList(names);
    }
}
