/*
 * Stand-in for Tessar's servers, which can't be had here: the event server
 * (NetUrlConstants.EVENT_URL), the crash server (CRASH_URL), the passport server (PassportAPI) and
 * the crash-report server (EventRecordAPI.recordAppCrash). It does their work on this machine.
 *
 *   java stubs/TelemetryServer.java PORT [FILE]
 *
 * Each POST body is Base64-decoded and AES-decrypted with the SDK's key (EncriptUtils), split into
 * lines, and each line parsed as JSON. Every record is printed and appended to FILE (default
 * telemetry-received.jsonl) as "path<TAB>record". The answer is {"code":0} (ErrorCode.OK) only when
 * every line parsed, {"code":1} otherwise. Run the SDK with -Dtessar.server=http://127.0.0.1:PORT.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class TelemetryServer {
    // the key EncriptUtils encrypts with
    private static final String KEY = "Tessar#Calnotro!";
    private static final int OK = 0;
    private static final int FAILED = 1;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        final String file = args.length > 1 ? args[1] : "telemetry-received.jsonl";
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> handle(exchange, file));
        server.start();
        System.out.println("TelemetryServer listening on " + port + ", records go to " + file);
    }

    private static void handle(HttpExchange exchange, String file) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int code = FAILED;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            List<String> records = new ArrayList<>();
            for (String line : decrypt(body.trim()).split("\n")) {
                new JsonParser(line).parse();
                records.add(line);
            }
            synchronized (TelemetryServer.class) {
                try (Writer out = new FileWriter(file, StandardCharsets.UTF_8, true)) {
                    for (String record : records) {
                        System.out.println(path + "\t" + record);
                        out.write(path + "\t" + record + "\n");
                    }
                }
            }
            code = OK;
        } catch (Exception e) {
            System.out.println(path + "\trejected: " + e);
        }
        byte[] answer = ("{\"code\":" + code + "}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private static String decrypt(String body) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"));
        return new String(cipher.doFinal(Base64.getDecoder().decode(body)), StandardCharsets.UTF_8);
    }

    /** Reads one JSON value that must fill the whole text; throws where the text is not JSON. */
    private static class JsonParser {
        private final String text;
        private int pos;

        JsonParser(String text) {
            this.text = text;
        }

        void parse() {
            value();
            skipSpace();
            if (pos != text.length()) {
                throw error();
            }
        }

        private void value() {
            skipSpace();
            char c = peek();
            if (c == '{') {
                members('}', true);
            } else if (c == '[') {
                members(']', false);
            } else if (c == '"') {
                string();
            } else if (text.startsWith("true", pos) || text.startsWith("null", pos)) {
                pos += 4;
            } else if (text.startsWith("false", pos)) {
                pos += 5;
            } else {
                int start = pos;
                while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) {
                    pos++;
                }
                Double.parseDouble(text.substring(start, pos));
            }
        }

        // an object's "key": value pairs or an array's values, up to the closing bracket
        private void members(char close, boolean keyed) {
            pos++;
            skipSpace();
            if (peek() == close) {
                pos++;
                return;
            }
            while (true) {
                if (keyed) {
                    skipSpace();
                    string();
                    skipSpace();
                    expect(':');
                }
                value();
                skipSpace();
                if (peek() == close) {
                    pos++;
                    return;
                }
                expect(',');
            }
        }

        private void string() {
            expect('"');
            while (peek() != '"') {
                if (text.charAt(pos) < 0x20) {
                    throw error();
                }
                pos += text.charAt(pos) == '\\' ? 2 : 1;
            }
            pos++;
        }

        private void expect(char c) {
            if (peek() != c) {
                throw error();
            }
            pos++;
        }

        private char peek() {
            if (pos >= text.length()) {
                throw error();
            }
            return text.charAt(pos);
        }

        private void skipSpace() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        private IllegalArgumentException error() {
            return new IllegalArgumentException("not JSON at " + pos);
        }
    }
}
