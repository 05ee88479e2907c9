// Stands in for the app's server at https://app.delivery.example/cos, which can't be had.
// A small working replacement: JDK HttpsServer on loopback with the certificate in server.p12
// (app.delivery.example), the app reaching it through the JVM's proxy settings
// (https.proxyHost/https.proxyPort) and the CONNECT tunnel in front of it. State lives in memory,
// loaded from seed.json, and every answer is worked out from it: {errno, errmsg, result}, errno
// 1001 for an unknown token.
package server;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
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
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DeliveryServer {
    public static final String BASE = "https://app.delivery.example/cos";
    /** The server's key and certificate for app.delivery.example; also the tests' trust store. */
    static final char[] KEYSTORE_PASSWORD = "runningman".toCharArray();
    /** Page size of every paged list (orders, statement lines, messages). */
    public static final int PAGE_SIZE = 10;
    /** Status codes as Order.load maps them: 1 待接单 ... 7 订单取消. */
    static final String[] ORDER_STATUS = {"未知", "待接单", "已接单", "采购中", "配送中", "已完成", "已送达", "订单取消"};
    /** Statuses that end an order for the courier: the is_close=1 list. */
    static final List<Integer> CLOSED = Arrays.asList(5, 6, 7);
    static final int CAPTCHA_SECONDS = 600;

    /** Fields every courier has; a seed entry may leave any of them out. */
    static final String COURIER_DEFAULTS = "{type:1,password:'',name:'',gender:0,avatar:'',idcard:'',idcard_p:'',"
            + "idcard_o:'',score:0,credit:0,amount:0,status:0,bank_type:'',bank_name:'',bank_id:'',"
            + "company_name:'',business_license:'',business_license_id:'',work:'pause',push_channel:''}";
    static final List<String> IMAGE_FIELDS = Arrays.asList("avatar", "idcard_p", "idcard_o", "business_license");
    static final List<String> MODIFY_FIELDS = Arrays.asList("avatar", "name", "gender", "bank_type", "bank_name", "bank_id");
    static final List<String> PATCH_FIELDS = Arrays.asList("avatar", "name", "gender", "idcard", "idcard_p", "idcard_o",
            "company_name", "business_license", "business_license_id");

    private final HttpsServer http;
    private final ServerSocket proxy;
    private final ExecutorService executor;
    private final JSONObject data;
    private final Map<String, byte[]> files = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    /** A refusal: answered as {errno, errmsg}. */
    static class Refusal extends RuntimeException {
        final int errno;

        Refusal(int errno, String errmsg) {
            super(errmsg);
            this.errno = errno;
        }
    }

    /** One multipart file part. */
    static class Part {
        String filename, type;
        byte[] bytes;
    }

    private DeliveryServer(int port, File seed) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8));
        load();
        http = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(tls(new File(seed.getParentFile(), "server.p12"))));
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "delivery-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
        proxy = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        executor.execute(this::tunnel);
    }

    private static SSLContext tls(File keystore) throws IOException {
        try (InputStream in = new FileInputStream(keystore)) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, KEYSTORE_PASSWORD);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, KEYSTORE_PASSWORD);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            return tls;
        } catch (Exception e) {
            throw new IOException("keystore: " + e.getMessage(), e);
        }
    }

    /** The proxy the app is pointed at: each CONNECT is tunnelled to the HTTPS server. */
    private void tunnel() {
        while (!proxy.isClosed()) {
            try {
                Socket client = proxy.accept();
                executor.execute(() -> {
                    try (Socket c = client; Socket server = new Socket(InetAddress.getLoopbackAddress(), http.getAddress().getPort())) {
                        StringBuilder head = new StringBuilder();
                        InputStream in = c.getInputStream();
                        while (!head.toString().endsWith("\r\n\r\n")) {
                            int b = in.read();
                            if (b < 0) {
                                return;
                            }
                            head.append((char) b);
                        }
                        if (!head.toString().startsWith("CONNECT ")) {
                            c.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                            return;
                        }
                        c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                        executor.execute(() -> pipe(server, c));
                        pipe(c, server);
                    } catch (IOException e) {
                        // the connection ended
                    }
                });
            } catch (IOException e) {
                return;
            }
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            // the other side closed
        }
    }

    public static DeliveryServer start(int port, File seed) throws IOException {
        try {
            return new DeliveryServer(port, seed);
        } catch (JSONException e) {
            throw new IOException("seed: " + e.getMessage(), e);
        }
    }

    /** The port of the proxy that the app is pointed at. */
    public int port() {
        return proxy.getLocalPort();
    }

    public void stop() {
        try {
            proxy.close();
        } catch (IOException e) {
            // already closed
        }
        http.stop(0);
        executor.shutdownNow();
    }

    /** The live state; tests may read and change it (hold the server's lock while changing). */
    public JSONObject data() {
        return data;
    }

    /** The code last sent by captcha/send to this mobile and not yet used, or null. */
    public synchronized String lastCaptcha(String mobile) {
        JSONObject c = data.optJSONObject("captchas").optJSONObject(mobile);
        return c == null ? null : c.optString("code");
    }

    /** The bytes stored under an upload hash, or null. */
    public synchronized byte[] file(String hash) {
        return files.get(hash);
    }

    public static void main(String[] args) throws Exception {
        DeliveryServer s = start(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "stubs/server/seed.json"));
        System.out.println("服务器已启动: 127.0.0.1:" + s.port() + " (" + BASE + ")");
    }

    // ================= seed =================

    private void load() throws JSONException {
        for (String name : new String[]{"couriers", "shops", "orders", "statements", "messages", "payments",
                "feedback", "packages"}) {
            if (!data.has(name)) data.put(name, new JSONArray());
        }
        for (String name : new String[]{"tokens", "captchas", "files", "articles", "platform"}) {
            if (!data.has(name)) data.put(name, new JSONObject());
        }
        JSONArray seedFiles = (JSONArray) data.remove("seed_files");
        for (int i = 0; seedFiles != null && i < seedFiles.length(); i++) {
            JSONObject f = seedFiles.getJSONObject(i);
            storeFile(f.optString("name"), f.optString("type"), Base64.getDecoder().decode(f.getString("base64")));
        }
        for (JSONObject c : list("couriers")) {
            JSONObject defaults = new JSONObject(COURIER_DEFAULTS);
            for (Iterator<String> k = defaults.keys(); k.hasNext(); ) {
                String key = k.next();
                if (!c.has(key)) c.put(key, defaults.get(key));
            }
            if (!c.has("invite_code")) c.put("invite_code", String.format("RM%05d", c.getInt("id")));
        }
        long now = now();
        for (JSONObject o : list("orders")) {
            if (o.has("deadline_in")) o.put("deadline", now + o.getLong("deadline_in")).remove("deadline_in");
            if (!o.has("refund_apply")) o.put("refund_apply", 0);
            if (!o.has("is_reserve")) o.put("is_reserve", 0);
            if (!o.has("confirm_time")) o.put("confirm_time", 0);
            if (!o.has("tickets")) o.put("tickets", new JSONArray());
        }
    }

    // ================= HTTP =================

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (!path.startsWith("/cos/")) {
                send(ex, 404, "text/plain; charset=utf-8", "Not Found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String cmd = path.substring("/cos/".length());
            Map<String, String> p = parseForm(ex.getRequestURI().getRawQuery());
            Map<String, Part> parts = new HashMap<>();
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) {
                parseMultipart(body, match(type, "boundary=\"?([^\";]+)"), p, parts);
            } else if (body.length > 0) {
                p.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
            }
            synchronized (this) {
                if (!page(ex, cmd, p)) {
                    JSONObject answer = new JSONObject();
                    int code = 200;
                    try {
                        answer.put("errno", 0).put("errmsg", "").put("result", api(cmd, p, parts));
                    } catch (Refusal r) {
                        answer.put("errno", r.errno).put("errmsg", r.getMessage());
                        if (r.errno == 404) code = 404;
                    }
                    send(ex, code, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "application/json; charset=utf-8",
                    "{\"errno\":500,\"errmsg\":\"服务器内部错误\"}".getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static Map<String, String> parseForm(String s) {
        Map<String, String> map = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return map;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }

    private static void parseMultipart(byte[] body, String boundary, Map<String, String> p, Map<String, Part> parts) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delim, 0);
        while (at >= 0) {
            int start = at + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF after the boundary
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0 || headEnd > next) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headEnd + 4, next - 2); // CRLF before the boundary
            String name = match(head, "[; ]name=\"([^\"]*)\""), filename = match(head, "[; ]filename=\"([^\"]*)\"");
            if (filename == null) {
                p.put(name, new String(content, StandardCharsets.UTF_8));
            } else {
                Part part = new Part();
                part.filename = filename;
                part.type = match(head, "(?i)content-type:\\s*([^\\r\\n;]+)");
                part.bytes = content;
                parts.put(name, part);
            }
            at = next;
        }
    }

    /** The first group of the regex's first match in s, or null. */
    private static String match(String s, String regex) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile(regex).matcher(s);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = from; i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ================= pages and files (not in the envelope) =================

    private boolean page(HttpExchange ex, String cmd, Map<String, String> p) throws Exception {
        if (cmd.startsWith("files/") && !cmd.equals("files/upload")) {
            String hash = cmd.substring("files/".length());
            byte[] bytes = files.get(hash);
            if (bytes == null) send(ex, 404, "text/plain; charset=utf-8", "文件不存在".getBytes(StandardCharsets.UTF_8));
            else send(ex, 200, data.getJSONObject("files").getJSONObject(hash).getString("type"), bytes);
        } else if (cmd.equals("article/special")) {
            JSONObject a = data.getJSONObject("articles").optJSONObject(p.getOrDefault("type", ""));
            if (a == null) html(ex, 404, "页面不存在", "<p>没有这个页面。</p>");
            else html(ex, 200, a.getString("title"), a.getString("body"));
        } else if (cmd.equals("promotion/invite") || cmd.equals("promotion/qrcode")) {
            JSONObject c = find("couriers", "invite_code", p.getOrDefault("code", ""));
            if (c == null) html(ex, 404, "邀请码无效", "<p>邀请码无效。</p>");
            else if (cmd.endsWith("invite"))
                html(ex, 200, "邀请", "<p>" + platform().optString("share_text") + "</p><p>邀请码：" + c.getString("invite_code") + "</p>");
            else send(ex, 200, "image/png", qrCode(c.getString("invite_code")));
        } else if (cmd.equals("version/download")) {
            JSONObject pkg = find("packages", "version", p.getOrDefault("version", ""));
            byte[] bytes = pkg == null ? null : files.get(pkg.optString("file"));
            if (bytes == null) send(ex, 404, "text/plain; charset=utf-8", "安装包不存在".getBytes(StandardCharsets.UTF_8));
            else send(ex, 200, "application/vnd.android.package-archive", bytes);
        } else {
            return false;
        }
        return true;
    }

    private static void html(HttpExchange ex, int code, String title, String body) throws IOException {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>"
                + title + "</h3>" + body + "</body></html>";
        send(ex, code, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    /** The courier's invitation link, handed out by promotion/list and drawn into the QR. */
    private static String inviteUrl(String code) {
        return BASE + "/promotion/invite?code=" + code;
    }

    /** The invitation QR image: the QR code of the courier's invitation link. */
    private static byte[] qrCode(String code) throws Exception {
        BitMatrix m = new QRCodeWriter().encode(inviteUrl(code), BarcodeFormat.QR_CODE, 160, 160);
        BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < m.getWidth(); x++)
            for (int y = 0; y < m.getHeight(); y++)
                img.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xFFFFFF);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ================= API =================

    private Object api(String cmd, Map<String, String> p, Map<String, Part> parts) throws Exception {
        switch (cmd) {
            case "captcha/send": return captchaSend(p);
            case "user/signup": return signUp(p);
            case "user/login": return login(p);
            case "user/reset": return reset(p);
            case "feedback": return feedback(p);
            case "version/check": return versionCheck(p);
        }
        JSONObject c = courier(p);
        switch (cmd) {
            case "user/info": return info(c);
            case "user/modify_info": return modifyInfo(c, p);
            case "user/patch_info": return patchInfo(c, p);
            case "user/bind": c.put("push_channel", req(p, "push_user_id")); return new JSONObject();
            case "user/unbind":
                if (c.getString("push_channel").equals(req(p, "push_user_id"))) c.put("push_channel", "");
                return new JSONObject();
            case "bond/pay": return bondPay(c, p);
            case "run": return run(c, p);
            case "geographic/position": return position(c, p);
            case "order/list": return orderList(c, p);
            case "order/sign": return sign(c, p);
            case "order/begin_stock": return beginStock(c, p);
            case "order/stock_goods": return stockGoods(c, p);
            case "order/begin_ship": return beginShip(c, p);
            case "order/delivery": return delivery(c, p);
            case "order/cancle": return cancel(c, p);
            case "order/shops": return shops(c, p);
            case "order/upload_ticket": return upload(parts.get("ticket"), "请上传购物小票图片");
            case "files/upload": return upload(parts.get("file"), "请选择要上传的文件");
            case "capital/detail": return capitalDetail(c, p);
            case "capital/take_out": return takeOut(c, p);
            case "message/list": return messageList(c, p);
            case "promotion/list": return promotion(c);
        }
        throw new Refusal(404, "接口不存在");
    }

    // ---------- accounts ----------

    private Object captchaSend(Map<String, String> p) throws JSONException {
        String mobile = req(p, "mobile").trim();
        if (!mobile.matches("1\\d{10}")) throw refuse("手机号码格式不正确");
        String code = String.format("%04d", random.nextInt(10000));
        data.getJSONObject("captchas").put(mobile, new JSONObject().put("code", code).put("time", now()));
        System.out.println("[短信] " + mobile + "：您的验证码是" + code + "，" + CAPTCHA_SECONDS / 60 + "分钟内有效。");
        return new JSONObject();
    }

    /** Checks the code sent to this mobile and uses it up. */
    private void useCaptcha(String mobile, String code) {
        JSONObject captchas = data.optJSONObject("captchas");
        JSONObject c = captchas.optJSONObject(mobile);
        if (c == null || !c.optString("code").equals(code) || now() - c.optLong("time") > CAPTCHA_SECONDS)
            throw refuse("验证码错误或已过期");
        captchas.remove(mobile);
    }

    private Object signUp(Map<String, String> p) throws JSONException {
        String mobile = req(p, "mobile"), passwd = req(p, "passwd");
        int type = reqInt(p, "type");
        if (type != 1 && type != 2) throw refuse("账号类型不正确");
        if (find("couriers", "mobile", mobile) != null) throw refuse("该手机号已注册");
        String companyName = type == 2 ? req(p, "company_name") : "", userName = type == 2 ? req(p, "user_name") : "";
        useCaptcha(mobile, req(p, "captcha"));
        int id = nextId("couriers");
        JSONObject c = new JSONObject(COURIER_DEFAULTS).put("id", id).put("type", type).put("mobile", mobile)
                .put("password", passwd).put("name", userName).put("company_name", companyName)
                .put("invite_code", String.format("RM%05d", id));
        data.getJSONArray("couriers").put(c);
        return new JSONObject().put("id", id);
    }

    private Object login(Map<String, String> p) throws JSONException {
        JSONObject c = find("couriers", "mobile", req(p, "mobile"));
        if (c == null || !c.getString("password").equals(req(p, "passwd"))) throw refuse("手机号或密码错误");
        byte[] b = new byte[16];
        random.nextBytes(b);
        String token = hex(b);
        data.getJSONObject("tokens").put(token, c.getInt("id"));
        return new JSONObject().put("token", token);
    }

    private Object reset(Map<String, String> p) throws JSONException {
        JSONObject c = find("couriers", "mobile", req(p, "mobile"));
        if (c == null) throw refuse("该手机号未注册");
        String passwd = req(p, "passwd");
        useCaptcha(c.getString("mobile"), req(p, "captcha"));
        c.put("password", passwd);
        return new JSONObject();
    }

    private JSONObject courier(Map<String, String> p) {
        JSONObject tokens = data.optJSONObject("tokens");
        String token = p.getOrDefault("token", "");
        JSONObject c = token.isEmpty() || !tokens.has(token) ? null : find("couriers", "id", tokens.opt(token));
        if (c == null) throw new Refusal(1001, "登录已失效，请重新登录");
        return c;
    }

    private Object info(JSONObject c) throws JSONException {
        JSONObject user = new JSONObject().put("mobile", c.getString("mobile")).put("name", c.getString("name"))
                .put("gender", c.getInt("gender")).put("avatar", url(c.getString("avatar")))
                .put("idcard", c.getString("idcard")).put("idcard_p", url(c.getString("idcard_p")))
                .put("idcard_o", url(c.getString("idcard_o"))).put("score", c.getInt("score"))
                .put("credit", money(c.getDouble("credit"))).put("amount", money(c.getDouble("amount")));
        JSONObject bank = new JSONObject().put("bank_type", c.getString("bank_type"))
                .put("bank_name", c.getString("bank_name")).put("bank_id", c.getString("bank_id"));
        JSONObject res = new JSONObject().put("user", user).put("bank", bank).put("type", c.getInt("type"))
                .put("status", c.getInt("status")).put("need_pay_credit", money(needPay(c)))
                .put("hotline", platform().getString("hotline"));
        if (c.getInt("type") == 2) {
            res.put("company", new JSONObject().put("company_name", c.getString("company_name"))
                    .put("business_license", url(c.getString("business_license")))
                    .put("business_license_id", c.getString("business_license_id")));
        }
        return res;
    }

    private Object modifyInfo(JSONObject c, Map<String, String> p) throws JSONException {
        apply(c, p, MODIFY_FIELDS);
        return new JSONObject();
    }

    /** Profile for the audit: only before or after a refused audit; complete, it goes to auditing. */
    private Object patchInfo(JSONObject c, Map<String, String> p) throws JSONException {
        int status = c.getInt("status");
        if (status != 0 && status != 3) throw refuse("当前账号状态不能提交审核资料");
        List<String> required = new ArrayList<>(Arrays.asList("name", "idcard", "idcard_p", "idcard_o"));
        if (c.getInt("type") == 2) required.addAll(Arrays.asList("company_name", "business_license", "business_license_id"));
        for (String key : required) {
            if (p.getOrDefault(key, c.getString(key)).trim().isEmpty()) throw refuse("审核资料不完整");
        }
        apply(c, p, PATCH_FIELDS);
        c.put("status", 1);
        return new JSONObject();
    }

    /** Checks the given fields among the allowed ones, then stores them all. */
    private void apply(JSONObject c, Map<String, String> p, List<String> allowed) throws JSONException {
        for (String key : allowed) {
            if (!p.containsKey(key)) continue;
            String v = p.get(key);
            if (IMAGE_FIELDS.contains(key) && !files.containsKey(v)) throw refuse("图片不存在，请重新上传");
            if (key.equals("gender") && !v.matches("[012]")) throw refuse("性别不正确");
            if (key.equals("bank_type") && !strings(platform().getJSONArray("banks")).contains(v))
                throw refuse("不支持该银行");
        }
        for (String key : allowed) {
            if (p.containsKey(key)) c.put(key, key.equals("gender") ? (Object) Integer.valueOf(p.get(key)) : p.get(key));
        }
    }

    private double needPay(JSONObject c) throws JSONException {
        return Math.max(0, round(platform().getDouble("bond") - c.getDouble("credit")));
    }

    // ---------- deposit ----------

    /** Makes the payment parameters for the chosen pay type; nothing pays them here. */
    private Object bondPay(JSONObject c, Map<String, String> p) throws Exception {
        String payType = req(p, "pay_type");
        if (!payType.equals("alipay") && !payType.equals("wxpay")) throw refuse("不支持的支付方式");
        if (c.getInt("status") != 2) throw refuse("审核通过后才能缴纳保证金");
        double amount = needPay(c);
        if (amount <= 0) throw refuse("保证金已缴纳，无需支付");
        int id = nextId("payments");
        long now = now();
        String tradeNo = String.format("BOND%d%06d", now, id);
        data.getJSONArray("payments").put(new JSONObject().put("id", id).put("courier", c.getInt("id"))
                .put("pay_type", payType).put("amount", amount).put("out_trade_no", tradeNo).put("paid", false)
                .put("ctime", now));
        byte[] nonce = new byte[16];
        random.nextBytes(nonce);
        if (payType.equals("wxpay")) {
            JSONObject wx = platform().getJSONObject("wxpay");
            Map<String, String> req = new java.util.TreeMap<>();
            req.put("appid", wx.getString("app_id"));
            req.put("partnerid", wx.getString("partner_id"));
            req.put("prepayid", "wx" + tradeNo);
            req.put("noncestr", hex(nonce));
            req.put("timestamp", String.valueOf(now));
            req.put("package", "Sign=WXPay");
            String sign = md5(join(req, false) + "&key=" + wx.getString("key")).toUpperCase();
            return new JSONObject().put("app_id", req.get("appid")).put("partner_id", req.get("partnerid"))
                    .put("prepay_id", req.get("prepayid")).put("nonce_str", req.get("noncestr"))
                    .put("timestamp", req.get("timestamp")).put("package_val", req.get("package")).put("sign", sign);
        }
        JSONObject ali = platform().getJSONObject("alipay");
        Map<String, String> req = new LinkedHashMap<>();
        req.put("partner", ali.getString("partner"));
        req.put("seller_id", ali.getString("seller_id"));
        req.put("out_trade_no", tradeNo);
        req.put("subject", "保证金");
        req.put("body", "跑腿员保证金");
        req.put("total_fee", money(amount));
        req.put("notify_url", BASE + "/bond/notify");
        req.put("service", "mobile.securitypay.pay");
        req.put("payment_type", "1");
        req.put("_input_charset", "utf-8");
        String info = join(req, true);
        return info + "&sign=\"" + md5(info + ali.getString("key")) + "\"&sign_type=\"MD5\"";
    }

    // ---------- work ----------

    private Object run(JSONObject c, Map<String, String> p) throws JSONException {
        int status = reqInt(p, "status");
        if (status != 0 && status != 1) throw refuse("工作状态不正确");
        if (c.getInt("status") != 2) throw refuse("账号未通过审核，不能上班");
        if (status == 1 && needPay(c) > 0) throw refuse("请先缴纳保证金");
        c.put("work", status == 1 ? "start" : "pause").put("work_time", now());
        return new JSONObject();
    }

    private Object position(JSONObject c, Map<String, String> p) throws JSONException {
        double lat, lng;
        try {
            lat = Double.parseDouble(req(p, "latitude"));
            lng = Double.parseDouble(req(p, "longitude"));
        } catch (NumberFormatException e) {
            throw refuse("位置信息不正确");
        }
        c.put("position", new JSONObject().put("latitude", lat).put("longitude", lng).put("time", now()));
        return new JSONObject();
    }

    // ---------- orders ----------

    private Object orderList(JSONObject c, Map<String, String> p) throws JSONException {
        String flag = req(p, "is_close");
        boolean closed = flag.equals("1") || flag.equals("true");
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject o : list("orders")) {
            if (o.optInt("courier") == c.getInt("id") && CLOSED.contains(o.getInt("status")) == closed) mine.add(o);
        }
        mine.sort(Comparator.comparingInt((JSONObject o) -> o.optInt("id")).reversed());
        JSONArray res = new JSONArray();
        for (JSONObject o : page(mine, p)) res.put(orderJson(o));
        return res;
    }

    /** An order as Order.load reads it. */
    private JSONObject orderJson(JSONObject o) throws JSONException {
        int status = o.getInt("status");
        boolean refund = o.getInt("refund_apply") == 1;
        double amount = 0;
        JSONArray goods = new JSONArray();
        for (JSONObject g : list(o.getJSONArray("goods"))) {
            double sum = round(g.getDouble("price") * g.getInt("quantity"));
            amount += sum;
            goods.put(new JSONObject().put("id", g.getInt("id")).put("name", g.getString("name"))
                    .put("cover", url(g.optString("cover"))).put("quantity", g.getInt("quantity")).put("amount", sum)
                    .put("price", g.getDouble("price")).put("ship_status", g.optInt("ship_status"))
                    .put("ship_status_text", g.optInt("ship_status") == 1 ? "已采购" : "未采购"));
        }
        amount = round(amount);
        long limit = CLOSED.contains(status) ? 0 : Math.max(0, o.optLong("deadline") - now());
        JSONObject info = new JSONObject().put("order_id", o.getInt("id")).put("order_sn", o.getString("sn"))
                .put("status", status)
                .put("status_text", ORDER_STATUS[status] + (refund && status != 7 ? "（申请退款）" : ""))
                .put("amount", amount).put("pay_money", round(amount + o.getDouble("ship_fee")))
                .put("ship_fee", o.getDouble("ship_fee")).put("payment_type", o.getString("payment_type"))
                .put("confirm_time", o.getLong("confirm_time")).put("limit_time", limit)
                .put("is_reserve", o.getInt("is_reserve")).put("order_note", o.optString("note"))
                .put("refund_apply", o.getInt("refund_apply"));
        JSONObject to = o.getJSONObject("consignee");
        JSONObject ship = new JSONObject().put("consignee_name", to.getString("name"))
                .put("consignee_avatar", url(to.optString("avatar"))).put("consignee_mobile", to.getString("mobile"))
                .put("consignee_address", to.getString("address"))
                .put("consignee_latitude", String.valueOf(to.getDouble("latitude")))
                .put("consignee_longitude", String.valueOf(to.getDouble("longitude")));
        return new JSONObject().put("order_info", info).put("goods", goods).put("ship", ship);
    }

    /** The courier's own order named by order_id, in one of the given statuses. */
    private JSONObject order(JSONObject c, Map<String, String> p, String refusal, Integer... statuses) throws JSONException {
        JSONObject o = find("orders", "id", reqInt(p, "order_id"));
        if (o == null || o.optInt("courier") != c.getInt("id")) throw refuse("订单不存在");
        if (statuses.length > 0 && !Arrays.asList(statuses).contains(o.getInt("status"))) throw refuse(refusal);
        return o;
    }

    private Object sign(JSONObject c, Map<String, String> p) throws JSONException {
        JSONObject o = order(c, p, "订单已被处理，不能再接单或拒单", 1);
        if (reqInt(p, "is_refuse") == 1) {
            if (o.getInt("is_reserve") != 1) throw refuse("只有预约订单可以拒绝");
            if (!o.has("refused_by")) o.put("refused_by", new JSONArray());
            o.getJSONArray("refused_by").put(c.getInt("id"));
            o.put("courier", 0);
        } else {
            o.put("status", 2).put("confirm_time", now());
        }
        return new JSONObject();
    }

    private Object beginStock(JSONObject c, Map<String, String> p) throws JSONException {
        order(c, p, "订单当前状态不能开始采购", 2).put("status", 3);
        return new JSONObject();
    }

    private Object stockGoods(JSONObject c, Map<String, String> p) throws JSONException {
        JSONObject o = order(c, p, "订单当前状态不能采购商品", 2, 3);
        JSONObject g = null;
        for (JSONObject each : list(o.getJSONArray("goods"))) if (each.getInt("id") == reqInt(p, "goods_id")) g = each;
        if (g == null) throw refuse("商品不存在");
        if (g.optInt("ship_status") == 1) throw refuse("该商品已采购");
        g.put("ship_status", 1);
        return new JSONObject();
    }

    private Object beginShip(JSONObject c, Map<String, String> p) throws JSONException {
        JSONObject o = order(c, p, "订单当前状态不能开始配送", 3);
        String ticket = p.getOrDefault("ticket", "").trim();
        if (ticket.isEmpty()) throw refuse("请先上传购物小票");
        JSONArray tickets = new JSONArray();
        for (String hash : ticket.split(",")) {
            if (!files.containsKey(hash.trim())) throw refuse("购物小票不存在，请重新上传");
            tickets.put(hash.trim());
        }
        o.put("tickets", tickets).put("status", 4).put("ship_time", now());
        return new JSONObject();
    }

    /** Arrived: the courier earns the order's ship fee. */
    private Object delivery(JSONObject c, Map<String, String> p) throws JSONException {
        JSONObject o = order(c, p, "订单当前状态不能确认送达", 4);
        o.put("status", 6).put("arrive_time", now());
        addStatement(c, 1, "订单" + o.getString("sn") + "配送费", o.getDouble("ship_fee"));
        return new JSONObject();
    }

    private Object cancel(JSONObject c, Map<String, String> p) throws JSONException {
        JSONObject o = order(c, p, null);
        if (o.getInt("refund_apply") != 1) throw refuse("该订单没有退款申请，不能取消");
        if (o.getInt("status") == 5 || o.getInt("status") == 7) throw refuse("订单已结束，不能取消");
        o.put("status", 7).put("cancel_time", now());
        return new JSONObject();
    }

    /** The consignee's place and the pick-up shops of the order's goods (MapActivity). */
    private Object shops(JSONObject c, Map<String, String> p) throws JSONException {
        JSONObject o = order(c, p, null);
        JSONObject to = o.getJSONObject("consignee");
        JSONArray shops = new JSONArray();
        List<Object> seen = new ArrayList<>();
        for (JSONObject g : list(o.getJSONArray("goods"))) {
            JSONObject s = find("shops", "id", g.opt("shop"));
            if (s != null && !seen.contains(s.get("id"))) {
                seen.add(s.get("id"));
                shops.put(place(s));
            }
        }
        return new JSONObject().put("consignee", place(to)).put("shops", shops);
    }

    private static JSONObject place(JSONObject o) throws JSONException {
        return new JSONObject().put("name", o.getString("name")).put("address", o.getString("address"))
                .put("latitude", o.getDouble("latitude")).put("longitude", o.getDouble("longitude"));
    }

    // ---------- files ----------

    private Object upload(Part part, String refusal) throws Exception {
        if (part == null || part.bytes.length == 0) throw refuse(refusal);
        String hash = storeFile(part.filename, part.type, part.bytes);
        return new JSONObject().put("hash", hash).put("url", url(hash));
    }

    private String storeFile(String name, String type, byte[] bytes) throws JSONException {
        String hash = md5(bytes);
        files.put(hash, bytes);
        data.getJSONObject("files").put(hash, new JSONObject().put("name", name == null ? "" : name)
                .put("type", sniff(bytes, type)).put("size", bytes.length).put("ctime", now()));
        return hash;
    }

    private static String sniff(byte[] b, String declared) {
        if (b.length > 3 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xD8) return "image/jpeg";
        if (b.length > 8 && (b[0] & 0xFF) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') return "image/png";
        return declared != null && declared.contains("/") ? declared : "application/octet-stream";
    }

    // ---------- money ----------

    private Object capitalDetail(JSONObject c, Map<String, String> p) throws JSONException {
        List<JSONObject> lines = new ArrayList<>();
        for (JSONObject s : list("statements")) if (s.getInt("courier") == c.getInt("id")) lines.add(s);
        lines.sort(Comparator.comparingLong((JSONObject s) -> s.optLong("ctime"))
                .thenComparingInt(s -> s.optInt("id")).reversed());
        JSONArray detail = new JSONArray();
        for (JSONObject s : page(lines, p)) {
            detail.put(new JSONObject().put("type", s.getInt("type")).put("title", s.getString("title"))
                    .put("amount", s.getDouble("amount")).put("balance", s.getDouble("balance"))
                    .put("ctime", s.getLong("ctime")));
        }
        return new JSONObject().put("amount", money(c.getDouble("amount"))).put("detail", detail);
    }

    private Object takeOut(JSONObject c, Map<String, String> p) throws JSONException {
        double amount;
        try {
            amount = round(Double.parseDouble(req(p, "amount")));
        } catch (NumberFormatException e) {
            throw refuse("提现金额不正确");
        }
        if (amount <= 0) throw refuse("提现金额不正确");
        if (c.getString("bank_name").isEmpty() || c.getString("bank_id").isEmpty()) throw refuse("请先完善提现银行账号信息");
        if (amount > c.getDouble("amount")) throw refuse("提现金额超过账户余额");
        addStatement(c, 2, "提现", -amount);
        return new JSONObject();
    }

    /** A statement line (1 running, 2 withdrawal, 3 award) that moves the courier's balance. */
    private void addStatement(JSONObject c, int type, String title, double amount) throws JSONException {
        double balance = round(c.getDouble("amount") + amount);
        c.put("amount", balance);
        data.getJSONArray("statements").put(new JSONObject().put("id", nextId("statements"))
                .put("courier", c.getInt("id")).put("type", type).put("title", title).put("amount", amount)
                .put("balance", balance).put("ctime", now()));
    }

    // ---------- messages, promotion, feedback, version ----------

    /** The courier's messages and those to everyone (courier 0), newest first. */
    private Object messageList(JSONObject c, Map<String, String> p) throws JSONException {
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject m : list("messages")) {
            if (m.optInt("courier") == 0 || m.optInt("courier") == c.getInt("id")) mine.add(m);
        }
        mine.sort(Comparator.comparingLong((JSONObject m) -> m.optLong("send_time"))
                .thenComparingInt(m -> m.optInt("id")).reversed());
        JSONArray res = new JSONArray();
        for (JSONObject m : page(mine, p)) {
            res.put(new JSONObject().put("id", m.getInt("id")).put("content", m.getString("content"))
                    .put("send_time", m.getLong("send_time")));
        }
        return res;
    }

    private Object promotion(JSONObject c) throws JSONException {
        String code = c.getString("invite_code");
        return new JSONObject().put("code", code).put("url", inviteUrl(code))
                .put("text", platform().getString("share_text"))
                .put("qrcode_url", BASE + "/promotion/qrcode?code=" + code)
                .put("qrcode_text", platform().getString("qrcode_text"));
    }

    private Object feedback(Map<String, String> p) throws JSONException {
        String mobile = req(p, "mobile"), content = req(p, "content");
        data.getJSONArray("feedback").put(new JSONObject().put("id", nextId("feedback")).put("mobile", mobile)
                .put("content", content).put("ctime", now()));
        return new JSONObject();
    }

    /** The newest package above the client's version for its platform, or an empty package. */
    private Object versionCheck(Map<String, String> p) throws JSONException {
        String version = p.getOrDefault("version", ""), platform = p.getOrDefault("platform", "android");
        JSONObject newest = null;
        for (JSONObject pkg : list("packages")) {
            if (!pkg.optString("platform", "android").equals(platform)) continue;
            String v = pkg.getString("version");
            if (compareVersions(v, version) > 0 && (newest == null || compareVersions(v, newest.getString("version")) > 0))
                newest = pkg;
        }
        JSONObject pkg = new JSONObject();
        if (newest != null) {
            pkg.put("version", newest.getString("version")).put("changelog", newest.optString("changelog"))
                    .put("package_url", BASE + "/version/download?version=" + newest.getString("version"));
        }
        return new JSONObject().put("customer_tel", platform().getString("customer_tel"))
                .put("interval", platform().getInt("interval")).put("package", pkg)
                .put("banks", platform().getJSONArray("banks"));
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\D+"), y = b.split("\\D+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long u = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0;
            long v = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
            if (u != v) return Long.compare(u, v);
        }
        return 0;
    }

    // ================= helpers =================

    private JSONObject platform() {
        return data.optJSONObject("platform");
    }

    private static Refusal refuse(String errmsg) {
        return new Refusal(1, errmsg);
    }

    private static String req(Map<String, String> p, String key) {
        String v = p.get(key);
        if (v == null || v.trim().isEmpty()) throw refuse("缺少参数：" + key);
        return v;
    }

    private static int reqInt(Map<String, String> p, String key) {
        try {
            return Integer.parseInt(req(p, key).trim());
        } catch (NumberFormatException e) {
            throw refuse("参数不正确：" + key);
        }
    }

    /** One page (1-based "page", PAGE_SIZE long) of a list. */
    private static List<JSONObject> page(List<JSONObject> all, Map<String, String> p) {
        int page = reqInt(p, "page");
        if (page < 1) throw refuse("页码不正确");
        int from = Math.min(all.size(), (page - 1) * PAGE_SIZE);
        return all.subList(from, Math.min(all.size(), from + PAGE_SIZE));
    }

    private List<JSONObject> list(String name) {
        return list(data.optJSONArray(name));
    }

    private static List<JSONObject> list(JSONArray array) {
        List<JSONObject> res = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) res.add(array.optJSONObject(i));
        return res;
    }

    private static List<String> strings(JSONArray array) {
        List<String> res = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) res.add(array.optString(i));
        return res;
    }

    /** The first entry of a top-level array whose field equals the value (compared as text). */
    private JSONObject find(String name, String field, Object value) {
        for (JSONObject o : list(name)) {
            if (value != null && o.has(field) && String.valueOf(o.opt(field)).equals(String.valueOf(value))) return o;
        }
        return null;
    }

    private int nextId(String name) {
        int max = 0;
        for (JSONObject o : list(name)) max = Math.max(max, o.optInt("id"));
        return max + 1;
    }

    /** A stored file's hash as the URL it is served at; full URLs and "" pass as they are. */
    private static String url(String v) {
        return v == null || v.isEmpty() || v.startsWith("http") ? (v == null ? "" : v) : BASE + "/files/" + v;
    }

    private static String money(double v) {
        return String.format("%.2f", v);
    }

    private static double round(double v) {
        return Math.round(v * 100) / 100.0;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static String join(Map<String, String> m, boolean quoted) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : m.entrySet()) {
            if (sb.length() > 0) sb.append('&');
            sb.append(e.getKey()).append('=').append(quoted ? "\"" + e.getValue() + "\"" : e.getValue());
        }
        return sb.toString();
    }

    private static String md5(String s) {
        return md5(s.getBytes(StandardCharsets.UTF_8));
    }

    private static String md5(byte[] bytes) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(bytes));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }
}
