/*
 * Turns a byte stream into a char array in one of two ways. readUnicode pairs the bytes as 16-bit
 * little-endian units. readEncoded decodes all the bytes with a charset chosen by index, or with
 * the platform default. readUnicode builds its result in one static CharBuffer shared by every
 * call, so two reads must not overlap. Each reader closes the stream it is given.
 */
package app.text;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public final class TextFileLoader {
    /**
     * Index 0 is never used as a charset name, because readEncoded maps it to the platform
     * default. If the device lacks one of the other names, readWithEncoding returns its fixed
     * message as the text.
     */
    public static String[] ENCODINGS = {
        "ANSI", "Unicode16LE", "Unicode16BE", "UTF-8",
        "GBK", "GB2312", "GB18030", "windows-1251"
    };
    
    private static CharBuffer buffer = new CharBuffer();
    
    public static char[] readUnicode(InputStream stream) {
        try {
            byte[] buf = new byte[1024];
            int bytesRead = 0;
            int pending = 0;
            
            buffer.reset(1024);
            
            // Each read fills the array after any carried-over byte, so a byte left unpaired by
            // one read becomes the low byte of the next char. An odd final byte at end of stream
            // is dropped.
            while ((bytesRead = stream.read(buf, pending, 1024 - pending)) > 0) {
                bytesRead += pending;
                int i = 0;
                while (i + 1 < bytesRead) {
                    int low = buf[i++];
                    int high = buf[i++];
                    
                    if (low < 0) low += 256;
                    if (high < 0) high += 256;
                    
                    // The low byte comes first: 0x41 then 0x00 gives 'A'. A leading 0xFF, 0xFE
                    // gives U+FEFF, and that char stays in the result.
                    char ch = (char) (low + (high << 8));
                    
                    // Append char to buffer
                    while (buffer.length >= buffer.data.length) {
                        // The array grows by 8192 chars at a time until the next char fits.
                        buffer.data = CharBuffer.copyChars(buffer.data, buffer.data.length + 8192);
                    }
                    buffer.data[buffer.length++] = ch;
                }
                // An odd byte waits for its pair from the next read.
                pending = bytesRead - i;
                if (pending > 0) buf[0] = buf[i];
            }
            
            stream.close();
            
            // Trim buffer
            if (buffer.length < buffer.data.length) {
                // The array is trimmed to the exact char count, so the returned array's length
                // equals the text length.
                buffer.data = CharBuffer.copyChars(buffer.data, buffer.length);
            }
            
            char[] result = buffer.data;
            buffer.reset(16384);
            System.gc();
            return result;
        } catch (Exception e) {
            // Any failure yields null, whereas readWithEncoding reports its failures as text.
            return null;
        } finally {
            try { stream.close(); } catch (Exception e) {}
        }
    }
    
    private static char[] readWithEncoding(InputStream stream, String encoding) {
        try {
            // available() only sizes the first buffer; the loop still reads to end of stream.
            ByteArrayOutputStream out = new ByteArrayOutputStream(stream.available());
            byte[] chunk = new byte[4096];
            int count;
            while ((count = stream.read(chunk, 0, chunk.length)) > 0) {
                out.write(chunk, 0, count);
            }
            stream.close();
            byte[] buf = out.toByteArray();
            out = null;
            System.gc();
            
            char[] result;
            if (encoding != null) {
                result = new String(buf, encoding).toCharArray();
            } else {
                result = new String(buf).toCharArray();
            }
            System.gc();
            return result;
        } catch (UnsupportedEncodingException e) {
            // An unsupported charset comes back as the returned text, a fixed message built around
            // the encoding name, rather than as an exception.
            StringBuffer sb = new StringBuffer("\u041a\u043e\u0434\u0438\u0440\u043e\u0432\u043a\u0430 ");
            sb.append(encoding);
            sb.append(" \u043d\u0435 \u043f\u043e\u0434\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u0435\u0442\u0441\u044f \u0432\u0430\u0448\u0438\u043c \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u043e\u043c, \u043f\u043e\u0436\u0430\u043b\u0443\u0439\u0441\u0442\u0430 \u0432\u044b\u0431\u0435\u0440\u0438\u0442\u0435 \u0434\u0440\u0443\u0433\u0443\u044e \u043a\u043e\u0434\u0438\u0440\u043e\u0432\u043a\u0443 \u0432 \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0430\u0445");
            return sb.toString().toCharArray();
        } catch (Exception e) {
            // Any other failure likewise returns a fixed prefix plus the exception's text.
            StringBuffer sb = new StringBuffer("\u041e\u0448\u0438\u0431\u043a\u0430: ");
            sb.append(e);
            return sb.toString().toCharArray();
        } finally {
            try { stream.close(); } catch (Exception e) {}
        }
    }
    
    public static char[] readEncoded(InputStream stream, int encodingIndex) {
        // encodingIndex must lie in 0 to 7. The lookup runs outside any try block, so a bad index
        // throws to the caller.
        return readWithEncoding(stream, encodingIndex == 0 ? null : ENCODINGS[encodingIndex]);
    }
}
