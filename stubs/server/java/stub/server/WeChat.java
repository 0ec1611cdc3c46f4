/*
 * Hashes each code into a fixed openid and issues a fresh token mapped to it; unlike WeChat, appid
 * and secret go unchecked, codes can be reused and tokens never expire.
 */
package stub.server;

import java.util.HashMap;
import java.util.Map;

import static stub.server.StubServer.empty;
import static stub.server.StubServer.m;

/**
 * 替身（stand-in）：微信登录 https://api.weixin.qq.com/sns/oauth2/access_token 与 /sns/userinfo
 * （WXEntryActivity.WX_URL_ACCESS_TOKEN、WX_URL_USER_INFO；字段见 WXOpenIdBean、WXUserInfoBean）。
 * access_token：openid 由 code 算出（同一 code 得同一 openid），发一个新 access_token 并记下它属于谁；
 * userinfo：access_token 与 openid 对得上时回昵称与头像地址（头像是本服务器画的色块）。
 */
class WeChat {

    private static final Map<String, String> tokens = new HashMap<>(); // access_token -> openid

    static synchronized Object answer(String path, Map<String, String> f) {
        if (path.equals("/sns/oauth2/access_token")) {
            if (empty(f.get("code"))) return m("errcode", 41008, "errmsg", "missing code");
            String openid = "o" + StubServer.sha1("wx:" + f.get("code")).substring(0, 27);
            String token = StubServer.randomHex(24);
            tokens.put(token, openid);
            return m("access_token", token, "expires_in", 7200, "refresh_token", StubServer.randomHex(24),
                    "openid", openid, "scope", "snsapi_userinfo");
        }
        if (path.equals("/sns/userinfo")) {
            String openid = f.get("openid");
            if (openid == null || !openid.equals(tokens.get(f.get("access_token")))) {
                return m("errcode", 40003, "errmsg", "invalid openid");
            }
            return m("openid", openid, "nickname", "微信用户" + openid.substring(openid.length() - 4), "sex", 0,
                    "headimgurl", "https://api.example/img/" + openid.substring(1, 7) + ".png");
        }
        return null;
    }
}
