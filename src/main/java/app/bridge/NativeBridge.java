/*
 * Holds the mutable bridge state shared by MessageHandler, VerifyTask and VerifyResultTask, and
 * builds the outgoing JSON for commands and verify results. MessageHandler sets and clears the
 * sinks. A nav command records the id and target that a later navResult must match.
 */
package app.bridge;

import java.util.UUID;

import org.json.JSONObject;

import reply.ReplyChannel;

/**
 * 遊戲頁橋接的共用狀態：指令與面板的回覆對象、待回覆的導覽指令，以及震動與驗證的節流時間。
 */
public final class NativeBridge {
    /** 最近一次驗證開始的時間。 */
    public long lastVerifyTime;
    /** 最近一次震動的時間。 */
    public long lastHapticTime;
    /** 是否有驗證正在進行。 */
    public boolean verifying;
    /** 接收原生指令的頁面回覆對象。 */
    public ReplyChannel commandSink;
    /** 目前開啟面板的頁面回覆對象。 */
    public ReplyChannel navSink;
    /** 待回覆的導覽指令 ID。 */
    public String pendingCommandId;
    /** 待回覆導覽指令的目標。 */
    public String pendingTarget;

    /** 送出原生指令給頁面；"nav" 指令另附新的 commandId 以便對應結果。失敗時清空所有回覆對象。 */
    public boolean sendCommand(String t, String target) {
        ReplyChannel callback = commandSink;
        // With no registered command sink, this returns false and leaves the pending state
        // untouched.
        if (callback == null) return false;
        try {
            JSONObject r = new JSONObject();
            r.put("nativeCommand", t);
            r.put("target", target);
            if ("nav".equals(t)) {
                // A new nav replaces any earlier pending id, so a late result for the previous
                // command no longer matches.
                pendingCommandId = UUID.randomUUID().toString();
                pendingTarget = target;
                r.put("commandId", pendingCommandId);
            }
            callback.send(r.toString());
            return true;
        } catch (Exception e) {
            // Any failure while building or sending drops both sinks and the pending command.
            // Later sends then return false until a page registers again.
            commandSink = null;
            navSink = null;
            pendingCommandId = null;
            pendingTarget = null;
            return false;
        }
    }

    /** 組出回覆頁面的驗證結果：成功時附上應用狀態，失敗時附上錯誤訊息。 */
    public static JSONObject buildVerifyResult(String id, JSONObject s) {
        JSONObject verifyResult = new JSONObject();
        try {
            verifyResult.put("id", id);
            // optBoolean yields false for missing keys, so input without success is reported as a
            // failure.
            verifyResult.put("success", s.optBoolean("success"));
            verifyResult.put("transient", s.optBoolean("transient"));
            verifyResult.put("authExpired", s.optBoolean("authExpired"));
            if (!s.optBoolean("success")) verifyResult.put("error", s.optBoolean("authExpired") ? "請返回 APP 重新登入" : "暫時無法驗證，請稍後再試");
            else verifyResult.put("user", AuthSession.getSessionInfo(true));
        } catch (Exception ignored) {
        }
        // If a put throws, the partly filled object is still returned.
        return verifyResult;
    }
}
