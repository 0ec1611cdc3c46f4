/*
 * Answers the app's backend form posts from static in-memory maps under the class lock, so all
 * users, tokens, codes, pictures, entries and feedback vanish when the JVM exits. get_code and
 * login need no session, while every other branch first checks uid against token and replies with
 * code 9001 on a mismatch. Users, entries and pictures all draw their ids from one shared counter.
 */
package stub.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static stub.server.StubServer.empty;
import static stub.server.StubServer.log;
import static stub.server.StubServer.m;

/**
 * 替身（stand-in）：应用自己的后台 https://api.example/Index/&lt;branch&gt;/ （OkGoUtils.postSkByOkGo）。
 * 收 POST 表单，回 {"code":0,"msg":"..",...}，形状与各调用处解析的 bean 一致
 * （BaseBean、UserBean、VersionBean、CollectBean、DetailBean、ShareImgBean）。
 * 数据只存在内存里：用户、token、验证码、图片、历史条目（每个名字一条）、收藏标记、意见。
 * 名字对应的读音、百科、诗词、猜你喜欢来自 stub/words.json（键为识别替身给出的颜色名）。
 */
class BackEnd {

    private static final String HOST = "https://api.example";
    private static final int PAGE_SIZE = 10;

    private static class User {
        String uid, token, nickname, head;
        final List<Entry> entries = new ArrayList<>(); // 最新的在前
    }

    private static class Entry {
        String id, name;
        boolean coll;
        final List<Pic> pics = new ArrayList<>(); // 最新的在前
    }

    private static class Pic {
        String id, time, position;
        byte[] jpg, small;
    }

    private static final Map<String, User> byLogin = new HashMap<>(), byUid = new HashMap<>();
    private static final Map<String, String> codes = new HashMap<>();
    private static final Map<String, Pic> pics = new HashMap<>();
    private static final List<String> opinions = new ArrayList<>();
    private static int nextId = 1;
    private static int editionCode = Integer.getInteger("stub.edition", 1);
    private static String editionName = "1.0", editionContent = "当前已是最新版本";
    private static JsonObject words;

    static synchronized Object answer(String branch, Map<String, String> f) {
        if (branch.equals("get_code")) {
            // The code is only kept in the map and logged, and no message is sent; a second
            // request for the same number replaces the first code.
            String code = String.format("%05d", StubServer.random(100000));
            codes.put(f.get("tel"), code);
            log("短信（替身）发往 " + f.get("tel") + "：验证码 " + code);
            return ok("验证码已发送", null);
        }
        if (branch.equals("login")) return login(f);

        User u = byUid.get(f.get("uid"));
        if (u == null || !u.token.equals(f.get("token"))) {
            log(branch + "：uid " + f.get("uid") + " 与 token 不符，回 9001");
            return fail(9001, "登录信息已失效，请重新登录");
        }
        switch (branch) {
            case "edition":
                return ok("获取成功", m("edition_code", editionCode, "edition_name", editionName, "edition_content", editionContent));
            case "upload": {
                Pic p = store(f.get("pic"), f.get("position"));
                if (p == null) return fail(1, "图片格式错误");
                String name = null;
                // Only the first non-blank piece of a |-separated type_name names the entry, so "
                // |cat|dog" files the picture under "cat".
                for (String s : String.valueOf(f.get("type_name")).split("\\|")) {
                    if (!s.trim().isEmpty()) {
                        name = s.trim();
                        break;
                    }
                }
                if (name == null) return fail(1, "type_name 为空");
                Entry e = entryByName(u, name);
                if (e == null) {
                    e = new Entry();
                    e.id = String.valueOf(nextId++);
                    e.name = name;
                }
                u.entries.remove(e);
                u.entries.add(0, e);
                e.pics.add(0, p);
                log("upload：uid " + u.uid + " 的图片 " + p.id + " 归入「" + name + "」");
                return ok("上传成功", null);
            }
            case "collection_list": {
                boolean onlyColl = "collection".equals(f.get("type"));
                // Paging counts only entries that pass the filter, so page 2 covers matches 10 to
                // 19; a missing or unparsable page counts as 1.
                int from = (StubServer.toInt(f.get("page"), 1) - 1) * PAGE_SIZE, i = 0;
                List<Object> page = new ArrayList<>();
                for (Entry e : u.entries) {
                    if (onlyColl && !e.coll) continue;
                    if (i >= from && i < from + PAGE_SIZE) {
                        page.add(m("id", e.id, "type_name", e.name, "iscoll", e.coll ? "1" : "0",
                                "picture", e.pics.isEmpty() ? m() : pic(e.pics.get(0)), "list", detail(e.name, e)));
                    }
                    i++;
                }
                return ok("获取成功", page);
            }
            case "collection_detials": {
                String name = String.valueOf(f.get("type_name"));
                Map<String, Object> d = m("type_name", name);
                d.putAll(detail(name, entryByName(u, name)));
                return ok("获取成功", d);
            }
            case "collection_del": {
                Entry e = entryById(u, f.get("collection_id"));
                if (e == null) return fail(1, "记录不存在");
                u.entries.remove(e);
                for (Pic p : e.pics) pics.remove(p.id);
                return ok("删除成功", null);
            }
            case "collection_click": {
                Entry e = entryById(u, f.get("collection_id"));
                if (e == null) return fail(1, "记录不存在");
                e.coll = !e.coll;
                return ok(e.coll ? "收藏成功" : "已取消收藏", null);
            }
            case "image_del": {
                Pic p = pics.get(f.get("image_id"));
                for (Entry e : u.entries) {
                    if (p != null && e.pics.remove(p)) {
                        pics.remove(p.id);
                        return ok("删除成功", null);
                    }
                }
                return fail(1, "图片不存在");
            }
            case "share_image": {
                byte[] img;
                if (empty(f.get("image_url"))) {
                    img = card(u);
                } else {
                    Pic p = picByUrl(f.get("image_url"));
                    if (p == null) return fail(1, "图片不存在");
                    img = p.jpg;
                }
                return m("code", 0, "msg", "获取成功", "image", Base64.getEncoder().encodeToString(img));
            }
            case "opinion":
                opinions.add(u.uid + "：" + f.get("content"));
                log("意见反馈 uid " + u.uid + "：" + f.get("content"));
                return ok("提交成功", null);
            case "user_name":
                u.nickname = f.get("nickname");
                return ok("修改成功", null);
            case "user_head": {
                Pic p = store(f.get("pic"), "");
                if (p == null) return fail(1, "图片格式错误");
                u.head = HOST + "/pic/" + p.id + ".jpg";
                return ok("修改成功", user(u));
            }
            default:
                return null;
        }
    }

    /** 按序列号、手机号加验证码、或 qq/wx 的 openid 找到或建立用户，每次登录发新 token */
    private static Object login(Map<String, String> f) {
        String type = String.valueOf(f.get("type")), key;
        if (type.equals("sn")) {
            key = "sn:" + f.get("sn");
        } else if (type.equals("tel")) {
            String code = codes.get(f.get("tel"));
            if (code == null || !code.equals(f.get("code"))) return fail(1, "验证码错误");
            codes.remove(f.get("tel"));
            key = "tel:" + f.get("tel");
        } else if (type.equals("qq") || type.equals("wx")) {
            // The openid is taken as given, and nothing here checks it with QQ or WeChat.
            key = type + ":" + f.get("openid");
        } else {
            return fail(1, "不支持的登录方式");
        }
        User u = byLogin.get(key);
        if (u == null) {
            u = new User();
            u.uid = String.valueOf(nextId++);
            u.nickname = empty(f.get("nickname")) ? "用户" + u.uid : f.get("nickname");
            u.head = empty(f.get("head_image")) ? HOST + "/img/" + StubServer.sha1(key).substring(0, 6) + ".png" : f.get("head_image");
            byLogin.put(key, u);
            byUid.put(u.uid, u);
        }
        // Each login issues a fresh token, so any older token for the same user stops working.
        u.token = StubServer.randomHex(16);
        log("login " + key + " -> uid " + u.uid + " token " + u.token);
        return ok("登录成功", user(u));
    }

    private static Map<String, Object> ok(String msg, Object data) {
        return m("code", 0, "msg", msg, "data", data);
    }

    private static Map<String, Object> fail(int code, String msg) {
        return m("code", code, "msg", msg);
    }

    private static Map<String, Object> user(User u) {
        return m("uid", u.uid, "token", u.token, "nickname", u.nickname, "head_image", u.head);
    }

    private static Map<String, Object> pic(Pic p) {
        return m("img_id", p.id, "src", HOST + "/pic/" + p.id + ".jpg", "small_src", HOST + "/pic/" + p.id + "_s.jpg",
                "img_time", p.time, "position", p.position);
    }

    /** 名字的读音、百科、诗词、猜你喜欢，加上这个条目的全部图片（最新在前） */
    private static Map<String, Object> detail(String name, Entry e) {
        if (words == null) {
            words = JsonParser.parseReader(new InputStreamReader(
                    BackEnd.class.getResourceAsStream("/stub/words.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        }
        JsonObject w = words.has(name) ? words.getAsJsonObject(name) : new JsonObject();
        Map<String, Object> category = m("type_name", name);
        for (String k : new String[]{"type_pinyin", "type_english", "type_audio"}) {
            category.put(k, w.has(k) ? w.get(k).getAsString() : "");
        }
        List<Object> list = new ArrayList<>();
        if (e != null) for (Pic p : e.pics) list.add(pic(p));
        JsonElement guess = w.get("guess_like");
        return m("category", category, "ency", w.get("ency"), "poetry", w.get("poetry"), "picture", list,
                "guess_like", guess != null ? guess : new ArrayList<>());
    }

    /** 存一张 base64 图片：原图转存为 JPEG，另做长边 160 的缩略图 */
    private static Pic store(String base64, String position) {
        BufferedImage img = StubServer.read(StubServer.base64(base64));
        if (img == null) return null;
        Pic p = new Pic();
        p.id = String.valueOf(nextId++);
        p.time = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
        p.position = position == null ? "" : position;
        // Integer.MAX_VALUE keeps the original size, since scaled never enlarges, and the copy is
        // re-encoded as JPEG.
        p.jpg = StubServer.encode(StubServer.scaled(img, Integer.MAX_VALUE), "jpg");
        p.small = StubServer.encode(StubServer.scaled(img, 160), "jpg");
        pics.put(p.id, p);
        return p;
    }

    private static Pic picByUrl(String url) {
        Matcher mt = Pattern.compile("^https://api\\.example/pic/(\\d+)(_s)?\\.jpg$").matcher(String.valueOf(url));
        return mt.matches() ? pics.get(mt.group(1)) : null;
    }

    /** GET /pic/<id>.jpg 与 /pic/<id>_s.jpg */
    static synchronized byte[] picFile(String path) {
        Pic p = picByUrl(HOST + path);
        return p == null ? null : path.endsWith("_s.jpg") ? p.small : p.jpg;
    }

    /** 识别替身读本服务器自己的图片用 */
    static synchronized byte[] picBytes(String url) {
        Pic p = picByUrl(url);
        return p == null ? null : p.jpg;
    }

    private static Entry entryByName(User u, String name) {
        for (Entry e : u.entries) if (e.name.equals(name)) return e;
        return null;
    }

    private static Entry entryById(User u, String id) {
        for (Entry e : u.entries) if (e.id.equals(id)) return e;
        return null;
    }

    /** 分享应用时没有图片：画一张应用卡片，含用户最近识别的几样东西的缩略图 */
    private static byte[] card(User u) {
        BufferedImage img = new BufferedImage(540, 720, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(0xFFC107));
        g.fillRect(0, 0, 540, 720);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 64));
        g.drawString("identifiar", 40, 120);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 28));
        g.drawString("Point the camera, know the world", 40, 170);
        g.drawString(u.entries.size() + " things recognised", 40, 680);
        int i = 0;
        for (Entry e : u.entries) {
            if (i == 6) break;
            if (e.pics.isEmpty()) continue;
            g.drawImage(StubServer.read(e.pics.get(0).small), 40 + i % 3 * 160, 240 + i / 3 * 180, 140, 140, null);
            i++;
        }
        g.dispose();
        return StubServer.encode(img, "jpg");
    }

    static synchronized String lastCode(String tel) {
        return codes.get(tel);
    }

    static synchronized void expireToken(String uid) {
        User u = byUid.get(uid);
        if (u != null) u.token = StubServer.randomHex(16);
    }

    static synchronized void setEdition(int code, String name, String content) {
        editionCode = code;
        editionName = name;
        editionContent = content;
    }
}
