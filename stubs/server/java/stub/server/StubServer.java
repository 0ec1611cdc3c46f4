/*
 * Serves the app's backend, image recognition and WeChat login from one local HTTPS server. Each
 * request is dispatched by Host header and path to BackEnd, Vision, WeChat or the generated
 * picture and audio files. Test hooks set the next empty backend reply, the current edition and
 * expired tokens, and can pause recognition requests between holdVision and releaseVision.
 */
package stub.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * 替身服务器（stand-in），代替应用访问的三处外部服务，在 127.0.0.1:443 上以 HTTPS 提供：
 * <ul>
 * <li>https://api.example/Index/&lt;branch&gt;/ 应用自己的后台（{@link BackEnd}），以及它给出的地址：
 *     /pic/&lt;id&gt;.jpg、/pic/&lt;id&gt;_s.jpg（上传的图片与缩略图）、/img/&lt;rrggbb&gt;.png（画出的色块，默认头像等）、
 *     /audio/&lt;名&gt;.wav（生成的提示音，充当读音）；</li>
 * <li>https://api.vision-service.example/&lt;service&gt; 图像识别服务（{@link Vision}）；</li>
 * <li>https://api.weixin.qq.com/sns/... 微信登录（{@link WeChat}）。</li>
 * </ul>
 * 证书取自 -Dstub.keystore（构建时 keytool 生成，口令 changeit），这些主机名由
 * -Djdk.net.hosts.file=stubs/hosts 指到本机，-Djavax.net.ssl.trustStore 让客户端信任它。
 * 测试与启动类调用 {@link #start()}；手动启动（需 root 才能占 443 端口）：
 * java -cp &lt;classes&gt;:&lt;gson.jar&gt; -Dstub.keystore=target/stub-key.jks stub.server.StubServer
 */
public class StubServer {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final SecureRandom RND = new SecureRandom();
    private static HttpsServer server;
    private static volatile String emptyBranch;
    private static volatile CountDownLatch visionGate;
    private static final Semaphore visionHeld = new Semaphore(0);

    /** 启动一次（每个 JVM 一次），再调用直接返回 */
    public static synchronized void start() {
        if (server != null) return;
        System.setProperty("java.awt.headless", "true");
        try {
            char[] pw = "changeit".toCharArray();
            KeyStore ks = KeyStore.getInstance("JKS");
            try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
                ks.load(in, pw);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pw);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer s = HttpsServer.create(new InetSocketAddress(System.getProperty("stub.bind", "127.0.0.1"), 443), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            s.createContext("/", StubServer::handle);
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }));
            // 在守护线程里 start：HTTP-Dispatcher 线程继承守护属性，不拦着测试或启动类的 JVM 退出
            Thread starter = new Thread(s::start);
            starter.setDaemon(true);
            starter.start();
            // Waiting here means server is assigned only after s.start() has returned and the
            // dispatcher is running.
            starter.join();
            server = s;
            log("HTTPS " + s.getAddress().getAddress().getHostAddress() + ":443 已启动（api.example, api.vision-service.example, api.weixin.qq.com）");
        } catch (Exception e) {
            throw new IllegalStateException("stub server 启动失败: " + e, e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        Thread.currentThread().join();
    }

    // ===== 给测试用的几个读写口 =====

    /** 最近发给这个手机号、还没用掉的验证码（短信的替身），没有则 null */
    public static String lastCode(String tel) {
        return BackEnd.lastCode(tel);
    }

    /** 让这个用户现有的 token 失效，之后带旧 token 的请求得到 9001 */
    public static void expireToken(String uid) {
        BackEnd.expireToken(uid);
    }

    /** 后台这个分支的下一次回答是空正文（200，像后台出错时那样） */
    public static void answerEmpty(String branch) {
        emptyBranch = branch;
    }

    /** 服务器上的“当前版本”，edition 分支回答它 */
    public static void setEdition(int code, String name, String content) {
        BackEnd.setEdition(code, name, content);
    }

    /** 之后识别服务收到的请求先扣住，直到 releaseVision（让一次识别停在半路） */
    public static void holdVision() {
        visionGate = new CountDownLatch(1);
    }

    /** 等到有一个识别请求被扣住 */
    public static boolean visionHeld() throws InterruptedException {
        return visionHeld.tryAcquire(10, TimeUnit.SECONDS);
    }

    /** 放行扣住的识别请求 */
    public static void releaseVision() {
        visionGate.countDown();
        visionGate = null;
    }

    // ===== 分发 =====

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String path = ex.getRequestURI().getPath();
            Map<String, String> form = form(ex);
            Object answer;
            if (host.equals("api.vision-service.example")) {
                CountDownLatch gate = visionGate;
                // Each request that finds the gate set signals visionHeld and then waits. One
                // releaseVision frees every waiting request, and a request waits at most 10
                // seconds in any case.
                if (gate != null) {
                    visionHeld.release();
                    gate.await(10, TimeUnit.SECONDS);
                }
                answer = Vision.answer(path.substring(1), form);
            } else if (host.equals("api.weixin.qq.com")) {
                answer = WeChat.answer(path, form);
            } else if (path.startsWith("/Index/") && path.split("/")[2].equals(emptyBranch)) {
                emptyBranch = null;
                answer = "";
            } else if (path.startsWith("/Index/")) {
                answer = BackEnd.answer(path.split("/")[2], form);
            } else {
                byte[] file = path.startsWith("/pic/") ? BackEnd.picFile(path) : file(path);
                String type = path.endsWith(".wav") ? "audio/wav" : path.endsWith(".png") ? "image/png" : "image/jpeg";
                send(ex, file == null ? 404 : 200, type, file == null ? new byte[0] : file);
                return;
            }
            if (answer == null) {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                String json = answer instanceof String ? (String) answer : GSON.toJson(answer);
                send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** 查询串与 application/x-www-form-urlencoded 正文里的字段 */
    private static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> map = new HashMap<>();
        String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
        for (String s : new String[]{ex.getRequestURI().getRawQuery(), body}) {
            if (s == null) continue;
            for (String kv : s.split("&")) {
                int i = kv.indexOf('=');
                // Body fields are read after the query, so a key present in both takes the body's
                // value; pieces with no key before '=' are dropped.
                if (i > 0) map.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
        }
        return map;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** /img/rrggbb.png 画一块纯色；/audio/xxx.wav 生成一段提示音（音高由名字定） */
    private static byte[] file(String path) throws IOException {
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (path.startsWith("/img/") && name.matches("[0-9a-fA-F]{6}\\.png")) {
            BufferedImage img = new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(new Color(Integer.parseInt(name.substring(0, 6), 16)));
            g.fillRect(0, 0, 120, 120);
            g.dispose();
            return encode(img, "png");
        }
        if (path.startsWith("/audio/") && name.endsWith(".wav")) {
            int rate = 8000, n = rate * 6 / 10;
            // The pitch depends only on the file name: 330 Hz plus twice its low hash byte, giving
            // 330 to 840 Hz. The 4800 8-bit mono samples at 8000 Hz last 0.6 s and fade out
            // linearly.
            double hz = 330 + (name.hashCode() & 0xff) * 2;
            ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
            b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16)
                    .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate)
                    .putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(n);
            for (int i = 0; i < n; i++) {
                b.put((byte) (128 + 60 * Math.sin(2 * Math.PI * hz * i / rate) * (1 - i / (double) n)));
            }
            return b.array();
        }
        return null;
    }

    // ===== 共用的小工具 =====

    static void log(String msg) {
        System.out.println("[stub-server] " + msg);
    }

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) map.put((String) kv[i], kv[i + 1]);
        return map;
    }

    static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    static int toInt(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return def;
        }
    }

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RND.nextBytes(b);
        return hex(b);
    }

    static int random(int bound) {
        return RND.nextInt(bound);
    }

    static String sha1(String s) {
        try {
            return hex(MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    /** base64 解码；未经表单编码的 '+' 到这里已变成空格，先换回来；忽略换行 */
    static byte[] base64(String s) {
        try {
            return s == null ? null : Base64.getMimeDecoder().decode(s.replace(' ', '+'));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    static BufferedImage read(byte[] b) {
        try {
            return b == null ? null : ImageIO.read(new ByteArrayInputStream(b));
        } catch (IOException e) {
            return null;
        }
    }

    /** 等比缩到长边不超过 max（不放大），结果为 RGB，可存 JPEG */
    static BufferedImage scaled(BufferedImage img, int max) {
        double k = Math.min(1, max / (double) Math.max(img.getWidth(), img.getHeight()));
        int w = Math.max(1, (int) (img.getWidth() * k)), h = Math.max(1, (int) (img.getHeight() * k));
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(img, 0, 0, w, h, null);
        g.dispose();
        return out;
    }

    static byte[] encode(BufferedImage img, String format) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, format, out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        try (InputStream i = in) {
            return i.readAllBytes();
        }
    }
}
