/*
 * Immutable pair of an int kind and an untyped bridge object, both fixed at construction.
 */
package callback;

/** 帶著種類與橋接物件的回呼持有者；面板 overlay 的監聽器從這裡取得遊戲頁的 NativeBridge。 */
public final class CallbackWrapper {
    public final int kind;
    public final Object bridge;

    public CallbackWrapper(int kind, Object bridge) {
        this.kind = kind;
        this.bridge = bridge;
    }
}
