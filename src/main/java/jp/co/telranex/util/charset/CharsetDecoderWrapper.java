/*
 * Wraps an existing CharsetDecoder so that decoding runs the wrapped decoder's own decodeLoop,
 * reached by reflection, but stops with a CharsetConvertException at the first malformed or
 * unmappable input instead of returning that result. The constructor looks the method up once and
 * caches it. Each decodeLoop call from the CharsetDecoder machinery then passes the wrapper's
 * buffers straight to the wrapped instance, and reset is forwarded too.
 */
package jp.co.telranex.util.charset;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;

/**
 * decoder ラッパ。
 */
public class CharsetDecoderWrapper extends CharsetDecoder {

    CharsetDecoder decoder;

    // decodeLoop
    Method decodeLoop;

    /**
     * decoder ラッパ。
     */
    public CharsetDecoderWrapper(CharsetDecoder org) {
        super(org.charset(), org.averageCharsPerByte(),
                org.maxCharsPerByte());
        decoder = org;

        // decodeLoop 参照取得
        try {
            Class<?> decoderCls = org.getClass();
            // getDeclaredMethod sees only methods declared on the wrapped object's exact class, so
            // a decoder that merely inherits decodeLoop makes the constructor throw.
            Method method = decoderCls.getDeclaredMethod("decodeLoop",
                    new Class[] { ByteBuffer.class, CharBuffer.class });
            method.setAccessible(true);
            decodeLoop = method;
        } catch (Exception ex) {
            throw new RuntimeException("get method error.", ex);
        }
    }

    /**
     * decodeLoop
     */
    protected CoderResult decodeLoop(CharsetDecoder dec, ByteBuffer in,
            CharBuffer out) {
        try {
            return (CoderResult) decodeLoop.invoke(dec, new Object[] { in, out });
        } catch (Exception ex) {
            throw new RuntimeException("invoke error.", ex);
        }
    }

    @Override
    protected CoderResult decodeLoop(ByteBuffer in, CharBuffer out) {

        CoderResult result = decodeLoop(decoder, in, out);

        // Throwing here means the wrapper's own malformed and unmappable actions never apply. The
        // message gives the input position where decoding stopped and the length of the bad
        // sequence.
        if (result.isMalformed() || result.isUnmappable()) {

            // position
            int pos = in.position();
            throw new CharsetConvertException("decode error. " + result + " ("
                    + pos + ":" + result.length() + ")");
        }

        return result;
    }

    @Override
    protected void implReset() {
        // Clears the wrapped decoder's state together with the wrapper's, so the next decode
        // starts fresh in both.
        decoder.reset();
    }

}
