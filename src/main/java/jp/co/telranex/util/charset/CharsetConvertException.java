/*
 * Unchecked exception carrying the message of a failed decode or encode.
 */
package jp.co.telranex.util.charset;

/**
 * 変換例外。
 */
public class CharsetConvertException extends RuntimeException {

    /**
     * 変換例外。
     */
    public CharsetConvertException(String message) {
        super(message);
    }

}
