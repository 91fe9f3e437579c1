// Stand-in for the app's chat server, which is not part of the project (spec/network.md §2).
package com.lanvonia.oldchat.stub;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import fi.iki.elonen.NanoWSD;

import org.json.JSONObject;

/**
 * The chat server replacement: HTTP endpoints, uploads and downloads, the captcha picture, the
 * chat WebSocket ws?user_tel= and the call-audio WebSocket call_ws?call_id=&user_tel=, all on one
 * port of 127.0.0.1, with the state in memory (ChatState).
 * Use: {@code new ChatServer().start()}, {@link #baseUrl()}, {@code stop()}.
 */
public final class ChatServer extends NanoWSD {
    private static final ThreadLocal<Socket> SOCKET = new ThreadLocal<>();
    final ChatState state = new ChatState(this);

    /** A server on a free port, once started. */
    public ChatServer() {
        this(0);
    }

    public ChatServer(int port) {
        super("127.0.0.1", port);
    }

    /** Starts serving in daemon threads; no read timeout, so idle WebSockets stay open. */
    @Override
    public void start() throws IOException {
        start(0, true);
    }

    /** http://127.0.0.1:<bound port>/ */
    public String baseUrl() {
        return "http://127.0.0.1:" + getListeningPort() + "/";
    }

    /** The digits of a captcha that captcha/register handed out, or null. */
    public String captchaCode(String captchaId) {
        synchronized (state) {
            return state.captchas.get(captchaId);
        }
    }

    /** The digits of the latest captcha still unused, or null. */
    public String lastCaptchaCode() {
        synchronized (state) {
            return state.captchas.get(state.lastCaptcha);
        }
    }

    /** Whether the user has an open chat socket. */
    public boolean online(String tel) {
        synchronized (state) {
            return state.online.containsKey(tel);
        }
    }

    /** Sends a kick frame (forced logout) with this text to the user's open sockets. */
    public void kick(String tel, String message) throws Exception {
        synchronized (state) {
            state.push(tel, "kick", new JSONObject().put("message", message));
        }
    }

    /** Ends the user's login on the server, as a session timeout does: syncing is refused until the user logs in again. */
    public void expireLogin(String tel) {
        synchronized (state) {
            state.expired.add(tel);
        }
    }

    /** Posts a server notice (conversation "system_notice") to one user, or to everyone if tel is null. */
    public void notice(String tel, String content) throws Exception {
        state.notice(tel, content);
    }

    /** Publishes a release that app/version offers; the APK is served like an upload. */
    public void setRelease(int versionCode, String versionName, String message, boolean force, byte[] apk) throws Exception {
        synchronized (state) {
            String url = ((JSONObject) state.upload(new ChatState.Upload("release.apk", apk), baseUrl())).getString("url");
            state.release = new JSONObject().put("version_code", versionCode).put("version_name", versionName)
                    .put("apk_url", url).put("message", message).put("force", force ? "1" : "0");
        }
    }

    /** Bug reports (bugs) and user reports (report) received, as their parameters. */
    public List<Map<String, String>> bugReports() {
        synchronized (state) {
            return List.copyOf(state.bugs);
        }
    }

    public List<Map<String, String>> userReports() {
        synchronized (state) {
            return List.copyOf(state.reports);
        }
    }

    /** Runs the server alone: {@code ChatServer [port]} (default 8080). */
    public static void main(String[] args) throws Exception {
        ChatServer server = new ChatServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        server.start();
        System.out.println("chat server at " + server.baseUrl());
        Thread.currentThread().join();
    }

    @Override
    protected ClientHandler createClientHandler(final Socket socket, InputStream in) {
        // Remembers each connection's socket, so that a WebSocket can be dropped without a close frame.
        return new ClientHandler(in, socket) {
            @Override
            public void run() {
                SOCKET.set(socket);
                super.run();
            }
        };
    }

    @Override
    protected boolean useGzipWhenAccepted(Response response) {
        return false;
    }

    @Override
    protected Response serveHttp(IHTTPSession session) {
        String path = path(session);
        String host = session.getHeaders().get("host");
        String base = host == null ? baseUrl() : "http://" + host + "/";
        try {
            if (path.startsWith("files/")) {
                byte[] bytes;
                synchronized (state) {
                    bytes = state.files.get(path.substring(6));
                }
                if (bytes == null) {
                    return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found");
                }
                String mime = getMimeTypeForFile(path);
                return newFixedLengthResponse(Response.Status.OK, mime == null ? "application/octet-stream" : mime,
                        new ByteArrayInputStream(bytes), bytes.length);
            }
            if (path.equals("captcha/image")) {
                String code = captchaCode(first(session.getParameters().get("id")));
                if (code == null) {
                    return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found");
                }
                byte[] png = png(code);
                return newFixedLengthResponse(Response.Status.OK, "image/png", new ByteArrayInputStream(png), png.length);
            }
            Map<String, String> params = new HashMap<>();
            for (Map.Entry<String, List<String>> e : session.getParameters().entrySet()) {
                params.put(e.getKey(), first(e.getValue()));
            }
            ChatState.Upload file = readBody(session, params);
            return envelope("1", "ok", state.handle(path, params, file, base));
        } catch (ChatState.Fail e) {
            return envelope("0", e.getMessage(), "");
        } catch (Exception e) {
            return envelope("0", String.valueOf(e.getMessage()), "");
        }
    }

    private static Response envelope(String status, String info, Object data) {
        String text;
        try {
            text = new JSONObject().put("status", status).put("info", info).put("data", data).put("enc", "0").toString();
        } catch (Exception e) {
            text = "{\"status\":\"0\",\"info\":\"server error\",\"data\":\"\",\"enc\":\"0\"}";
        }
        return newFixedLengthResponse(Response.Status.OK, "application/json; charset=utf-8", text);
    }

    private static String path(IHTTPSession session) {
        String uri = session.getUri() == null ? "" : session.getUri();
        return uri.replaceAll("^/+|/+$", "");
    }

    private static String first(List<String> values) {
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    /**
     * Reads the request body (Content-Length or chunked) into params: a form body, a JSON object
     * or multipart form data, whose first file part is returned.
     */
    private static ChatState.Upload readBody(IHTTPSession session, Map<String, String> params) throws Exception {
        Map<String, String> headers = session.getHeaders();
        DataInputStream in = new DataInputStream(session.getInputStream());
        byte[] body;
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int size; (size = Integer.parseInt(line(in).split(";")[0].trim(), 16)) > 0; line(in)) {
                byte[] chunk = new byte[size];
                in.readFully(chunk);
                out.write(chunk);
            }
            while (!line(in).isEmpty()) {
                // trailer lines
            }
            body = out.toByteArray();
        } else {
            body = new byte[(int) ChatState.number(headers.get("content-length"))];
            in.readFully(body);
        }
        String type = headers.get("content-type") == null ? "" : headers.get("content-type");
        if (type.toLowerCase().startsWith("multipart/")) {
            return multipart(body, type, params);
        }
        String text = new String(body, StandardCharsets.UTF_8).trim();
        if (text.startsWith("{")) {
            JSONObject json = new JSONObject(text);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!json.isNull(key)) params.put(key, json.optString(key));
            }
        } else if (!text.isEmpty()) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return null;
    }

    private static String line(DataInputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) throw new IOException("truncated body");
            if (c != '\r') line.append((char) c);
        }
        return line.toString();
    }

    private static ChatState.Upload multipart(byte[] body, String type, Map<String, String> params) {
        String boundary = type.replaceAll("(?i).*boundary=\"?([^\";]+)\"?.*", "$1");
        // ISO-8859-1 maps each byte to one char, so indexes in the text are byte offsets.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        ChatState.Upload file = null;
        int start = text.indexOf(delimiter);
        while (start >= 0) {
            int headStart = start + delimiter.length();
            if (text.startsWith("--", headStart)) break;
            int headEnd = text.indexOf("\r\n\r\n", headStart);
            int next = text.indexOf("\r\n" + delimiter, headEnd);
            if (headEnd < 0 || next < 0) break;
            String head = text.substring(headStart, headEnd);
            String name = head.replaceAll("(?is).*?\\bname=\"([^\"]*)\".*", "$1");
            String fileName = head.matches("(?is).*filename=\".*") ? head.replaceAll("(?is).*filename=\"([^\"]*)\".*", "$1") : null;
            byte[] data = Arrays.copyOfRange(body, headEnd + 4, next);
            if (fileName != null) {
                if (file == null) file = new ChatState.Upload(new String(fileName.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8), data);
            } else {
                params.put(name, new String(data, StandardCharsets.UTF_8));
            }
            start = next + 2;
        }
        return file;
    }

    /** A PNG showing the digits in black on white, from a 3x5 pixel font scaled by 8. */
    static byte[] png(String digits) throws IOException {
        String[] font = {"111101101101111", "010110010010111", "111001111100111", "111001111001111", "101101111001001",
            "111100111001111", "111100111101111", "111001001001001", "111101111101111", "111101111001111"};
        int scale = 8, width = (digits.length() * 4 + 1) * scale, height = 7 * scale;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            raw.write(0);
            for (int x = 0; x < width; x++) {
                int col = x / scale - 1, row = y / scale - 1, cell = col / 4, cx = col % 4;
                boolean ink = col >= 0 && row >= 0 && row < 5 && cell < digits.length() && cx < 3
                        && font[digits.charAt(cell) - '0'].charAt(row * 3 + cx) == '1';
                raw.write(ink ? 0 : 255);
            }
        }
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(zipped)) {
            raw.writeTo(z);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(png);
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        // IHDR: width, height, 8-bit greyscale, no interlace.
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put((byte) 8).array());
        chunk(out, "IDAT", zipped.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        out.writeInt(data.length);
        out.write(typeBytes);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }

    @Override
    protected WebSocket openWebSocket(IHTTPSession handshake) {
        Ws socket = new Ws(handshake, SOCKET.get());
        // A chat socket is online from its handshake on, so that no push falls between the
        // client's onOpen and the server's; frames wait in pending until the socket is open.
        if (socket.known && socket.callId == null) state.opened(socket);
        return socket;
    }

    /** A chat socket (ws?user_tel=) or a call-audio socket (call_ws?call_id=&user_tel=). */
    final class Ws extends WebSocket {
        final Socket socket;
        final String tel, callId;
        final boolean known;
        private List<String> pending = new java.util.ArrayList<>();

        Ws(IHTTPSession handshake, Socket socket) {
            super(handshake);
            this.socket = socket;
            String path = path(handshake);
            Map<String, List<String>> query = handshake.getParameters();
            String tel = first(query.get("user_tel")), callId = first(query.get("call_id"));
            this.tel = tel == null ? "" : tel.trim();
            this.callId = "call_ws".equals(path) ? (callId == null ? "" : callId.trim()) : null;
            this.known = ("ws".equals(path) || "call_ws".equals(path)) && !this.tel.isEmpty();
        }

        @Override
        protected void onOpen() {
            if (!known) {
                drop();
                return;
            }
            List<String> waiting;
            synchronized (this) {
                waiting = pending;
                pending = null;
            }
            for (String text : waiting) sendText(text);
            if (callId != null) state.opened(this);
        }

        @Override
        protected void onClose(WebSocketFrame.CloseCode code, String reason, boolean initiatedByRemote) {
            if (known) state.closed(this);
        }

        @Override
        protected void onMessage(WebSocketFrame frame) {
            // Text frames ({"type":"ping"}) need no answer; audio is relayed to the other party.
            if (callId != null && frame.getOpCode() == WebSocketFrame.OpCode.Binary) {
                Ws peer = state.audioPeer(this);
                if (peer != null) {
                    try {
                        peer.send(frame.getBinaryPayload());
                    } catch (IOException e) {
                        peer.drop();
                    }
                }
            }
        }

        @Override
        protected void onPong(WebSocketFrame pong) {
        }

        @Override
        protected void onException(IOException exception) {
            if (known) state.closed(this);
        }

        void sendText(String text) {
            synchronized (this) {
                if (pending != null) {
                    pending.add(text);
                    return;
                }
            }
            try {
                send(text);
            } catch (IOException e) {
                drop();
            }
        }

        /** Closes the TCP connection without a close frame, so the client sees a failure at once. */
        void drop() {
            try {
                socket.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }
}
