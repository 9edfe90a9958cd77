/*
 * Copies standard input to standard output, decoding by the charset named in args[0] and encoding
 * by args[1]. A conversion error stops the copy, prints the wrapped exception's message to
 * standard error and exits with status 1.
 */
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.CoderMalfunctionError;
import jp.co.telranex.util.charset.CharsetDecoderWrapper;
import jp.co.telranex.util.charset.CharsetEncoderWrapper;

/**
 * 標準入力を FROM から TO へ変換する例。
 */
public class Convert {

    public static void main(String[] args) throws Exception {
        Reader in = new InputStreamReader(System.in,
                new CharsetDecoderWrapper(Charset.forName(args[0]).newDecoder()));
        Writer out = new OutputStreamWriter(System.out,
                new CharsetEncoderWrapper(Charset.forName(args[1]).newEncoder()));
        try {
            in.transferTo(out);
            // Closing flushes the encoder's last bytes, so it can fail too and stays inside the
            // try.
            out.close();
        } catch (CoderMalfunctionError e) {
            // The JDK coder hands the CharsetConvertException on as the cause.
            System.err.println(e.getCause().getMessage());
            System.exit(1);
        }
    }

}
