/*
 * Stand-in for the reports web service that PengaduanActivity calls
 * (http://reports.example/service/index.php/c_webservice/...), which can't be had here.
 * Written from the app's calls, on the JDK alone. From the project's root:
 *     java stubs/ReportsService.java PORT DATADIR
 * (PORT 0 takes a free one; the port is printed). The app reaches it through the JVM's proxy settings
 * http.proxyHost=127.0.0.1 and http.proxyPort=PORT. The cities come from stubs/kabupaten.txt (id;nama);
 * pictures, complaints and ratings are stored in DATADIR.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReportsService {

    static final String[] REQUIRED = {"nama_pengadu", "alamat", "id_kabupaten", "geo_lat", "geo_lon", "telpon",
            "status_pengadu", "nama_korban", "jenis_kelamin", "usia_korban", "ada_no_identitas",
            "indikasi_kekerasan", "kronologi"};

    public static void main(String[] args) throws IOException {
        Path data = Files.createDirectories(Paths.get(args[1]));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/service/index.php/c_webservice/", exchange -> {
            String call = exchange.getRequestURI().getPath().replaceAll(".*/", "");
            byte[] body = exchange.getRequestBody().readAllBytes();
            int code = 200;
            String answer = "";
            switch (call) {
                case "getKabupaten":
                    answer = kabupaten();
                    break;
                case "uploadGambar":
                    code = upload(exchange.getRequestHeaders().getFirst("Content-Type"), body, data) ? 200 : 400;
                    break;
                case "kirimPengaduan":
                    answer = result(pengaduan(form(body), data));
                    break;
                case "kirimRating":
                    String rating = form(body).getProperty("rating", "");
                    Files.writeString(data.resolve("rating.txt"), rating + "\n",
                            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                    answer = result("Rating tersimpan");
                    break;
                default:
                    code = 404;
            }
            byte[] out = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
        System.out.println("Reports service stand-in on 127.0.0.1:" + server.getAddress().getPort() + ", data in " + data);
    }

    static String kabupaten() throws IOException {
        StringBuilder json = new StringBuilder();
        for (String line : Files.readAllLines(Paths.get("stubs", "kabupaten.txt"), StandardCharsets.UTF_8)) {
            String[] city = line.split(";", 2);
            if (city.length < 2) continue;
            json.append(json.length() == 0 ? "" : ",")
                    .append("{\"id\":\"").append(quote(city[0])).append("\",\"nama\":\"").append(quote(city[1])).append("\"}");
        }
        return "{\"result\":[" + json + "]}";
    }

    /** Stores the part named uploadedfile of a multipart body under its file name. */
    static boolean upload(String type, byte[] body, Path data) throws IOException {
        if (type == null || !type.contains("boundary=")) return false;
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int head = text.indexOf("\r\n\r\n");
        if (head < 0) return false;
        Matcher name = Pattern.compile("name=\"uploadedfile\";\\s*filename=\"([^\"/\\\\]+)\"").matcher(text.substring(0, head));
        int end = text.indexOf("\r\n--" + type.substring(type.indexOf("boundary=") + 9), head + 4);
        if (!name.find() || end < 0) return false;
        Files.write(data.resolve(name.group(1)), Arrays.copyOfRange(body, head + 4, end));
        return true;
    }

    static String pengaduan(Properties complaint, Path data) throws IOException {
        for (String field : REQUIRED) {
            if (complaint.getProperty(field, "").isEmpty()) return field + " harus diisi";
        }
        String gambar = complaint.getProperty("gambar", "");
        if (!gambar.isEmpty() && !Files.isRegularFile(data.resolve(gambar))) return "Gambar " + gambar + " tidak diterima";
        try (Writer out = Files.newBufferedWriter(Files.createTempFile(data, "pengaduan-", ".properties"))) {
            complaint.store(out, null);
        }
        return "Data terkirim";
    }

    static Properties form(byte[] body) {
        Properties fields = new Properties();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) fields.setProperty(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return fields;
    }

    static String result(String pesan) {
        return "{\"result\":[{\"pesan\":\"" + quote(pesan) + "\"}]}";
    }

    static String quote(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
