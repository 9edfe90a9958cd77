/*
 * Wraps an existing CharsetEncoder so that encoding runs the wrapped encoder's own encodeLoop,
 * reached by reflection, and fails with a CharsetConvertException at the first malformed or
 * unmappable input. The exception message quotes the failing characters in brackets, with up to
 * ten characters of context before and after them. Flushing first ends the wrapped encoder's input
 * and then flushes it into the same output buffer. Reset is forwarded to the wrapped encoder.
 */
package jp.co.telranex.util.charset;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;

/**
 * encoder ラッパ。
 */
public class CharsetEncoderWrapper extends CharsetEncoder {

    CharsetEncoder encoder;

    // encodeLoop
    Method encodeLoop;

    /**
     * encoder ラッパ。
     */
    public CharsetEncoderWrapper(CharsetEncoder org) {
        super(org.charset(), org.averageBytesPerChar(), org.maxBytesPerChar());
        encoder = org;

        // encodeLoop 参照取得
        try {
            Class<?> encoderCls = org.getClass();
            Method method = encoderCls.getDeclaredMethod("encodeLoop",
                    new Class[] { CharBuffer.class, ByteBuffer.class });
            method.setAccessible(true);
            encodeLoop = method;
        } catch (Exception ex) {
            throw new RuntimeException("get method error.", ex);
        }
    }

    /**
     * encodeLoop
     */
    protected CoderResult encodeLoop(CharsetEncoder enc, CharBuffer in,
            ByteBuffer out) {
        try {
            return (CoderResult) encodeLoop.invoke(enc, new Object[] { in, out });
        } catch (Exception ex) {
            throw new RuntimeException("invoke error.", ex);
        }
    }

    @Override
    protected CoderResult encodeLoop(CharBuffer in, ByteBuffer out) {

        CoderResult result = encodeLoop(encoder, in, out);

        if (result.isMalformed() || result.isUnmappable()) {

            // 表示文字数
            int postLen = 10;
            // in.length() counts only the chars remaining from the current position, so the
            // trailing context is capped at what is left.
            if (in.length() < postLen) {
                postLen = in.length();
            }

            // position
            int pos = in.position();

            // 前位置
            int preLen = 10;
            if (pos - preLen < 0) {
                preLen = pos;
            }

            // 表示文字列 切り取り
            in.position(pos - preLen);
            CharBuffer pre = in.subSequence(0, preLen);
            CharBuffer target = in.subSequence(preLen, preLen + result.length());
            CharBuffer post = in.subSequence(preLen + result.length(), preLen
                    + postLen);
            throw new CharsetConvertException("encode error. " + result + " ("
                    + pos + ":" + result.length() + ") \"" + pre + "[" + target
                    + "]" + post + "\"");
        }

        return result;
    }

    @Override
    protected CoderResult implFlush(ByteBuffer out) {
        // Ends the wrapped encoder's input so that its flush writes any closing shift sequence.
        encoder.encode(CharBuffer.allocate(0), out, true);
        // Returning the wrapped encoder's flush result lets the caller see an overflow and retry
        // the flush with more room.
        return encoder.flush(out);
    }

    @Override
    protected void implReset() {
        encoder.reset();
    }

}
