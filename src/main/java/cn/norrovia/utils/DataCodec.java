/*
 * Gzips save bytes for transfer and unzips them again, so decode(encode(x)) returns x.
 */
package cn.norrovia.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * 存档的传输编码(gzip)
 */
public class DataCodec {

    public static byte[] encode(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            GZIPOutputStream gzip = new GZIPOutputStream(out);
            gzip.write(data);
            gzip.close();
        } catch (IOException e) {
            // Writing into an in-memory stream leaves no real I/O failure to report, so the
            // checked exception is rethrown unchecked.
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    public static byte[] decode(byte[] data) throws IOException {
        // Throws IOException when the bytes are not gzip data; HttpClient.readAll closes the
        // stream after reading.
        return HttpClient.readAll(new GZIPInputStream(new ByteArrayInputStream(data)));
    }
}
