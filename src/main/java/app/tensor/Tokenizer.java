package app.tensor;

import java.nio.charset.StandardCharsets;

/**
 * Byte-level tokenizer: each UTF-8 byte of the text is one id in [0, 256).
 */
public final class Tokenizer {

    // 共有インスタンス
    public static final Tokenizer instance = new Tokenizer();

    private Tokenizer() {}

    // maxLen に切り詰め、足りない分は 0 で埋める
    public int[] tokenIds(String text, int maxLen) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        int[] ids = new int[maxLen];
        for (int i = 0; i < Math.min(maxLen, bytes.length); i++) {
            ids[i] = bytes[i] & 0xFF;
        }
        return ids;
    }
}
