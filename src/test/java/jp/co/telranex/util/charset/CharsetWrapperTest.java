/*
 * Checks the decoder and encoder wrappers with Shift_JIS and ISO-2022-JP. A sample text must
 * convert both ways unchanged, and bad input must end in a CharsetConvertException whose message
 * gives the error kind and its position, plus nearby text when encoding. The error helper reaches
 * that exception through the CoderMalfunctionError the JDK coder raises around it.
 */
package jp.co.telranex.util.charset;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CoderMalfunctionError;
import java.nio.charset.CodingErrorAction;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class CharsetWrapperTest {

    static final Charset SJIS = Charset.forName("Shift_JIS");

    /** "abcあいう" in Shift_JIS. */
    static final byte[] BYTES = { 'a', 'b', 'c', (byte) 0x82, (byte) 0xa0,
            (byte) 0x82, (byte) 0xa2, (byte) 0x82, (byte) 0xa4 };

    /** The JDK coder hands the loop's exception on as the cause. */
    static String error(Executable call) {
        // assertThrows checks the error type and returns the error, so its cause can be checked in
        // turn and the cause's message handed back for comparison.
        Throwable cause = assertThrows(CoderMalfunctionError.class, call).getCause();
        return assertInstanceOf(CharsetConvertException.class, cause).getMessage();
    }

    static ByteBuffer encode(String text) throws Exception {
        // A new Shift_JIS encoder on each call, so no coder state carries over between assertions.
        return new CharsetEncoderWrapper(SJIS.newEncoder()).encode(CharBuffer.wrap(text));
    }

    @Test
    void decodes() throws Exception {
        CharsetDecoderWrapper decoder = new CharsetDecoderWrapper(SJIS.newDecoder());
        assertEquals("abcあいう", decoder.decode(ByteBuffer.wrap(BYTES)).toString());
    }

    @Test
    void malformedInputThrowsWhateverTheAction() {
        byte[] bad = { 'a', 'b', (byte) 0x81, 0x20 };
        CharsetDecoderWrapper decoder = new CharsetDecoderWrapper(SJIS.newDecoder());
        decoder.onMalformedInput(CodingErrorAction.REPLACE);
        // REPLACE does not soften the error. The 2 in the message is the index of 0x81, the byte
        // after 'a' and 'b' where the malformed sequence begins.
        assertEquals("decode error. MALFORMED[1] (2:1)",
                error(() -> decoder.decode(ByteBuffer.wrap(bad))));
    }

    @Test
    void encodes() throws Exception {
        ByteBuffer out = encode("abcあいう");
        byte[] bytes = new byte[out.remaining()];
        out.get(bytes);
        assertArrayEquals(BYTES, bytes);
        // a stateful charset, reused after an error left it shifted: ESC $ B あ ESC ( B
        CharsetEncoderWrapper jis = new CharsetEncoderWrapper(
                Charset.forName("ISO-2022-JP").newEncoder());
        error(() -> jis.encode(CharBuffer.wrap("あ☃")));
        // The output opens with its own ESC $ B and closes with ESC ( B, so the reused encoder
        // starts from its initial state rather than the shifted one.
        assertEquals(ByteBuffer.wrap(new byte[] { 0x1b, '$', 'B', 0x24, 0x22, 0x1b, '(', 'B' }),
                jis.encode(CharBuffer.wrap("あ")));
    }

    @Test
    void unmappableTextShowsItsContext() {
        // The unmappable ☃ sits at index 20. The context shows the ten characters before it and
        // the nine after it, with the character itself in brackets.
        assertEquals("encode error. UNMAPPABLE[1] (20:1) \"abcdefghij[☃]klmnopqrs\"",
                error(() -> encode("0123456789abcdefghij☃klmnopqrstuvwxyz")));
        // context capped at the start and at the end of the text
        assertEquals("encode error. UNMAPPABLE[1] (2:1) \"ab[☃]c\"",
                error(() -> encode("ab☃c")));
    }

}
