package com.jaldaza.goitstudio.net;

import android.content.Context;
import android.content.SharedPreferences;

import com.jaldaza.goitstudio.ChatListPage;
import com.jaldaza.goitstudio.SettingsPage;

import org.json.JSONObject;

/**
 * 登录状态与本机设置，存于 SharedPreferences「jaldaza_session」。
 * 退出登录只清令牌与用户资料；通知开关、聊天背景（及聊天缓存）保留。
 */
public class Session {

    private static final String SP = "jaldaza_session";
    private static final String K_ACCESS = "access_token";
    private static final String K_REFRESH = "refresh_token";
    private static final String K_USER = "user";
    private static final String K_NOTIFY = "notify_enabled";
    private static final String K_CHAT_BG = "chat_bg_color";

    private static SharedPreferences sp;

    public static void init(Context ctx) {
        sp = ctx.getApplicationContext().getSharedPreferences(SP, Context.MODE_PRIVATE);
    }

    private static String str(String key) {
        return sp == null ? "" : sp.getString(key, "");
    }

    public static boolean isLoggedIn() {
        return str(K_ACCESS).length() > 0;
    }

    public static String accessToken() {
        return str(K_ACCESS);
    }

    public static void save(String accessToken, String refreshToken, JSONObject user) {
        sp.edit().putString(K_ACCESS, accessToken)
                .putString(K_REFRESH, refreshToken)
                .putString(K_USER, user.toString())
                .apply();
    }

    public static void saveUser(JSONObject user) {
        sp.edit().putString(K_USER, user.toString()).apply();
    }

    /** 当前用户资料的副本，改动后需 saveUser 写回；未登录为 null。 */
    public static JSONObject getUser() {
        String s = str(K_USER);
        if (s.length() == 0) return null;
        try { return new JSONObject(s); } catch (Exception e) { return null; }
    }

    public static String myUid() {
        return ChatListPage.pick(getUser(), "uid", "id");
    }

    public static String myNickname() {
        return ChatListPage.pick(getUser(), "nickname", "name", "username");
    }

    /** 通知提醒：未关闭前默认开启。 */
    public static boolean getNotifyEnabled() {
        return sp == null || sp.getBoolean(K_NOTIFY, true);
    }

    public static void setNotifyEnabled(boolean on) {
        sp.edit().putBoolean(K_NOTIFY, on).apply();
    }

    /** 聊天背景色：未选择前为第一个预设（白色）。 */
    public static int getChatBgColor() {
        return sp == null ? SettingsPage.BG_COLORS[0] : sp.getInt(K_CHAT_BG, SettingsPage.BG_COLORS[0]);
    }

    public static void setChatBgColor(int color) {
        sp.edit().putInt(K_CHAT_BG, color).apply();
    }

    public static void clear() {
        sp.edit().remove(K_ACCESS).remove(K_REFRESH).remove(K_USER).apply();
    }
}
