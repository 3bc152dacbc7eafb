/*
 * Stand-in for what can't be had here: the GeoPhinex report server, its file server and the survey
 * device. The JDK alone runs it: java stubs/GeoPhinexServer.java [folder]
 *
 * - Report server, 127.0.0.1:1880. GET /req?s_name&c_name&depth&place&lat&lon builds that survey's
 *   report as <folder>/GeoPhinex/profile.pdf; GET /WD_3D_MF with the same and h_range builds
 *   <folder>/GeoPhinex/wd_3D_MF/<c_name with spaces as _>.zip. Both answer {"status":…,"file":…}.
 *   A missing or empty parameter answers "error"; a request with no query at all is a connection
 *   check and answers {"status":"Connected"}.
 * - File server, 127.0.0.1:80: serves the files built above.
 * - Device, a plain stand-in on 127.0.0.1:8080: POST / answers {"status":"Connected"}; POST /up,
 *   /right and /down answer a status naming the move.
 *
 * The folder defaults to target/stub-files.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class GeoPhinexServer {
    static final String[] PARAMETERS = {"s_name", "c_name", "depth", "place", "lat", "lon"};
    static Path root;

    public static void main(String[] args) throws IOException {
        root = Paths.get(args.length > 0 ? args[0] : "target/stub-files").toAbsolutePath().normalize();
        HttpServer reports = listen(1880);
        reports.createContext("/req", exchange -> report(exchange, false));
        reports.createContext("/WD_3D_MF", exchange -> report(exchange, true));
        listen(80).createContext("/", GeoPhinexServer::file);
        listen(8080).createContext("/", GeoPhinexServer::device);
        System.out.println("GeoPhinex stand-in: report server :1880, files :80 from " + root + ", device :8080");
    }

    static HttpServer listen(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.start();
        return server;
    }

    static void report(HttpExchange exchange, boolean threeD) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        if (query == null || query.isEmpty()) {
            answer(exchange, 200, "{\"status\":\"Connected\"}");
            return;
        }
        Map<String, String> values = new HashMap<>();
        for (String pair : query.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                values.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        List<String> lines = new ArrayList<>();
        lines.add("GeoPhinex survey report");
        List<String> wanted = new ArrayList<>(List.of(PARAMETERS));
        if (threeD) wanted.add("h_range");
        for (String name : wanted) {
            String value = values.get(name);
            if (value == null || value.isEmpty()) {
                answer(exchange, 200, "error");
                return;
            }
            lines.add(name + ": " + value);
        }
        String file;
        if (threeD) {
            file = "GeoPhinex/wd_3D_MF/" + values.get("c_name").replace(" ", "_") + ".zip";
            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            try (ZipOutputStream out = new ZipOutputStream(zip)) {
                out.putNextEntry(new ZipEntry("survey.txt"));
                out.write((String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
            }
            write(file, zip.toByteArray());
        } else {
            file = "GeoPhinex/profile.pdf";
            write(file, pdf(lines));
        }
        answer(exchange, 200, "{\"status\":\"Report File Ready\",\"file\":\"" + file.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}");
    }

    static void write(String file, byte[] data) throws IOException {
        Path path = root.resolve(file).normalize();
        if (!path.startsWith(root)) throw new IOException("outside " + root + ": " + file);
        Files.createDirectories(path.getParent());
        Files.write(path, data);
    }

    /** A one-page PDF that shows the lines in Helvetica. */
    static byte[] pdf(List<String> lines) {
        StringBuilder text = new StringBuilder("BT /F1 12 Tf 16 TL 72 760 Td");
        for (String line : lines) {
            text.append(" (").append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") '");
        }
        text.append(" ET");
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(start).append("\n%%EOF\n");
        // Latin-1 keeps one byte a character, so the offsets above are byte offsets.
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    static void file(HttpExchange exchange) throws IOException {
        Path path = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (!path.startsWith(root) || !Files.isRegularFile(path)) {
            answer(exchange, 404, "not found");
            return;
        }
        String name = path.getFileName().toString();
        exchange.getResponseHeaders().set("Content-Type", name.endsWith(".pdf") ? "application/pdf" : "application/zip");
        send(exchange, 200, Files.readAllBytes(path));
    }

    static void device(HttpExchange exchange) throws IOException {
        String move = exchange.getRequestURI().getPath().substring(1);
        if (move.isEmpty()) {
            answer(exchange, 200, "{\"status\":\"Connected\"}");
        } else if (List.of("up", "right", "down").contains(move)) {
            answer(exchange, 200, "{\"status\":\"Moved " + move + "\"}");
        } else {
            answer(exchange, 404, "{\"status\":\"Unknown move\"}");
        }
    }

    static void answer(HttpExchange exchange, int code, String body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", body.startsWith("{") ? "application/json" : "text/plain");
        send(exchange, code, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.getRequestBody().readAllBytes();
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        exchange.close();
    }
}
