/*
 * Stand-in for the search server at http://search.example that the MIDlet calls. It answers the
 * language data (/_tojava/loaddata.php?type=cats|regs&lang=L, /_tojava/main_file.php?lang=L) and
 * the search (/cgi-bin/search) from the data files in this folder, on 127.0.0.1. The MIDlet reaches
 * it through the JVM's proxy setting (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT).
 *
 * Start from the project root: java stubs/SearchServer.java PORT
 * Port 0 takes a free port; the port taken is printed, and then each request, one a line.
 */
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class SearchServer {
    /** Results in one answer of /cgi-bin/search */
    static final int PAGE_SIZE = 3;

    static final File DIR = new File("stubs");

    static int lastQueryId;

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(
            new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", SearchServer::handle);
        server.start();
        System.out.println("listening on 127.0.0.1:" + server.getAddress().getPort());
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        System.out.println("GET " + path + "?" + rawQuery);
        Map<String, String> params = parameters(rawQuery);
        byte[] body = null;
        if (path.equals("/_tojava/loaddata.php")) {
            body = languageData(params.get("type"), params.get("lang"));
        } else if (path.equals("/_tojava/main_file.php")) {
            body = languageData("types", params.get("lang"));
        } else if (path.equals("/cgi-bin/search")) {
            body = search(params).getBytes(StandardCharsets.UTF_8);
        }
        int status = 200;
        if (body == null) {
            status = 404;
            body = "Not found".getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type",
            status == 200 ? "text/xml; charset=utf-8" : "text/plain");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Decodes the %HH escapes of each value; the MIDlet sends the query text's UTF-8 bytes so */
    static Map<String, String> parameters(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery == null) {
            return params;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    /** cats-L.xml, regs-L.xml or types-L.xml of this folder; null for any other type or language */
    static byte[] languageData(String type, String lang) throws IOException {
        if (type == null || lang == null || !lang.matches("[a-z]{2}")
                || !Arrays.asList("cats", "regs", "types").contains(type)) {
            return null;
        }
        File file = new File(DIR, type + "-" + lang + ".xml");
        return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
    }

    /**
     * The documents of corpus.txt that hold every word of q, of type it, in category c and region r,
     * from offset p on, one page at most. A line of corpus.txt is: type, category ids, region ids
     * (ancestors included), link, title and body, parted by tabs.
     */
    static synchronized String search(Map<String, String> params) throws IOException {
        List<String> words = words(params.getOrDefault("q", ""));
        String type = params.get("it");
        String category = params.get("c");
        String region = params.get("r");
        List<String[]> matches = new ArrayList<>();
        for (String line : Files.readAllLines(new File(DIR, "corpus.txt").toPath())) {
            String[] doc = line.split("\t");
            if (doc.length == 6 && doc[0].equals(type)
                    && Arrays.asList(doc[1].split(" ")).contains(category)
                    && Arrays.asList(doc[2].split(" ")).contains(region)
                    && !words.isEmpty() && words(doc[4] + " " + doc[5]).containsAll(words)) {
                matches.add(doc);
            }
        }
        String queryId = params.get("qid");
        if (queryId == null) {
            queryId = "q" + (++lastQueryId);
        }
        int offset = Integer.parseInt(params.getOrDefault("p", "0"));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        xml.append("<AllResults qid=\"").append(queryId)
            .append("\" count=\"").append(matches.size()).append("\">\n");
        for (int i = offset; i < matches.size() && i < offset + PAGE_SIZE; i++) {
            String[] doc = matches.get(i);
            xml.append("<Result><Name>").append(escape(doc[4]))
                .append("</Name><Body>").append(escape(bold(doc[5], words)))
                .append("</Body><Link>").append(escape(doc[3]))
                .append("</Link><LinkCaption>").append(escape(doc[3]))
                .append("</LinkCaption><Image></Image><Relevation>").append(matches.size() - i)
                .append("</Relevation><Engines>stub</Engines></Result>\n");
        }
        return xml.append("</AllResults>\n").toString();
    }

    /** The lower-case words of the text: runs of letters and digits */
    static List<String> words(String text) {
        List<String> words = new ArrayList<>();
        for (String word : text.toLowerCase().split("[^\\p{L}\\p{N}]+")) {
            if (!word.isEmpty()) {
                words.add(word);
            }
        }
        return words;
    }

    /** Wraps each word of the text that is one of the query's words in <b>...</b> */
    static String bold(String text, List<String> queryWords) {
        StringBuilder result = new StringBuilder();
        for (String word : text.split(" ")) {
            if (result.length() > 0) {
                result.append(' ');
            }
            List<String> inner = words(word);
            if (inner.size() == 1 && queryWords.contains(inner.get(0))) {
                result.append("<b>").append(word).append("</b>");
            } else {
                result.append(word);
            }
        }
        return result.toString();
    }

    /** %XX-escapes what would break the XML, and the % sign itself */
    static String escape(String text) {
        StringBuilder result = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == '%' || c == '<' || c == '>' || c == '&') {
                result.append('%').append(String.format("%02X", (int) c));
            } else {
                result.append(c);
            }
        }
        return result.toString();
    }
}
