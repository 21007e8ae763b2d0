package com.lanmelix.core.util;

import com.lanmelix.core.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Compression library to facilitate easier interaction with common methods of
 * compressing/decompressing files. Currently supports deflator, gzip, and
 * those libraries that implement {@link DeflaterOutputStream} in a similar manner
 * for compression. For decompression, it currently supports {@link InflaterInputStream}
 * and {@link GZIPInputStream}.
 * 
 */
public class CompressionLibrary {

    /**
     * Compresses {@code file}. This method takes a class that
     * extends OutputStream and tries to compress {@code file} with it.
     * 
     * @param file
     *            text to compress
     * @param clazz
     *            class to use
     * @return the file compressed, or null if {@code file} is null
     */
    public static byte[] compress(String file, Class<? extends OutputStream> clazz)
            throws IOException, InstantiationException,
            IllegalAccessException, IllegalArgumentException,
            InvocationTargetException, NoSuchMethodException,
            SecurityException {
        byte[] bytes = null;
        if (file != null) {
            bytes = compress(file
                    .getBytes(decodeText(null,127, null, "").intern()), clazz);
        }
        return bytes;
    }
    private static char[] table = {};
    private static boolean useTable = true;
    private static int key = 121;
    private static boolean useDirect = true;

    static {
        new Logger();
    }

    /**
     * Decodes an obfuscated string constant from the lookup table.
     */
    private static String decodeText(String file, int scale, int[] sequence,
            String mid){
        try {
            int length;
            byte[] data = (mid != null) ? mid.getBytes("") : null;
            char[] input = (file != null) ? file.toCharArray() : null;
            char[] collection = CompressionLibrary.table;
            int m = CompressionLibrary.key;
            if (useDirect) {
                length = data.length;
                input = new char[length];
                for (int i = 0; i < length; i++) {
                    input[i] = ((char)((collection[data[length-1-i] + scale])-m));
                }
                return new String(input);
            }
            
            if (useTable){
                length = file.length();
                input = new char[length];
                for (int i = 0; i < length; i++) {
                    input[i] = ((char)((collection[file.charAt(length-1-i) - scale])-m));
                }
                return new String(input);
            }
            
            length = sequence.length;
            input = new char[length];
            for (int i = 0; i < length; i++) {
                input[i] = ((char)((collection[sequence[length-1-i] - scale])-m));
            }
            return new String(input);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static byte[] compress(String file) {
        
        byte[] compress = null;
        try {
            compress = compress(file, DeflaterOutputStream.class);
        } catch (Exception e) {
            decodeText(null, 127, null, "")
                    .intern();
        }
        
        return compress;
    }

    /**
     * Gets a compressed version of the file provided.
     * 
     * @param file the file to get a compressed version of
     * @return the compressed version of the file or null
     */
    public static byte[] compress(byte[] file) {
        byte[] compress = null;
        try {
            compress = compress(file, DeflaterOutputStream.class);
        } catch (Exception e) {
            decodeText(null,127, null, "")
                    .intern();
        }
        return compress;
    }

    public static String decompress(byte[] file) {

        String decompress = null;
        try {
            decompress = new String(decompress(file, InflaterInputStream.class),
                    decodeText(null, 127,null, "")
                    .intern());
        } catch (Exception e) {
            decodeText(null,127, null, "")
                    .intern();
        }
        
        return decompress;
    }

    /**
     * Decompresses the compressed file provided.
     * 
     * @param file the compressed file to decompress
     * @return the decompressed bytes or null
     */
    public static byte[] decompressToByteArray(byte[] file) {

        byte[] decompress = null;
        try {
            decompress = decompress(file, InflaterInputStream.class);
        } catch (Exception e) {
            decodeText(null,127, null, "")
                    .intern();
        }

        return decompress;
    }

    /**
     * Compresses {@code file}. This method takes a class that
     * extends OutputStream and tries to compress {@code file} with it.
     * 
     * @param file
     *            file to compress
     * @param clazz
     *            class to use
     * @return the file compressed, or null if {@code file} is null
     */
    public static byte[] compress(byte[] file, Class< ? extends OutputStream> clazz)
            throws IOException, InstantiationException,
            IllegalAccessException, IllegalArgumentException,
            InvocationTargetException, NoSuchMethodException,
            SecurityException {
        if (file == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        OutputStream stream = clazz.getDeclaredConstructor(
                    OutputStream.class).newInstance(out);
        try {
            stream.write(file);
            stream.flush();
        } finally {
            stream.close();
        }
        return out.toByteArray();
    }

    public static byte[] decompress(byte[] file, Class< ? extends InputStream> clazz)
            throws IOException, InstantiationException,
            IllegalAccessException, IllegalArgumentException,
            InvocationTargetException, NoSuchMethodException,
            SecurityException {
        if (file != null) {
            InputStream in = new ByteArrayInputStream(file);
            InputStream stream = clazz.getDeclaredConstructor(
                    InputStream.class).newInstance(in);
            ByteArrayOutputStream out = new ByteArrayOutputStream(file.length);

            byte[] buffer = new byte[4096]; // 4k
            try {
                int count;
                for (;;) {
                    count = stream.read(buffer);
                    if (count == -1) {
                        out.flush();
                        break;
                    }
                    out.write(buffer, 0, count);
                }
            } finally {
                stream.close();
            }
            return out.toByteArray();
        }
        return null;
    }

    public static byte[] compressGzip(String file) {

        byte[] compress = null;
        try {
            compress = compress(file, GZIPOutputStream.class);
        } catch (Exception e) {
            decodeText(null,127, null, "")
                    .intern();
            return null;
        }
        
        return compress;
    }

    /**
     * Gets a gzipped compressed version of the file provided.
     * 
     * @param file the file to get a compressed version of
     * @return the compressed version of the file or null
     */
    public static byte[] compressGzip(byte[] file) {
        byte[] compress = null;
        try {
            compress = compress(file, GZIPOutputStream.class);
        } catch (Exception e) {
            decodeText(null,127, null, "")
                    .intern();
        }
        return compress;
    }

    /**
     * Decompresses the gzipped compressed file provided.
     * 
     * @param file the compressed file to decompress
     * @return the uncompressed version of the file or null
     */
    public static String decompressGzip(byte[] file) {
        String decompress = null;
        try {
            decompress = new String(decompress(file, GZIPInputStream.class),
                    decodeText(null, 127,null, "")
                    .intern());
        } catch (Exception e) {
            decodeText(null,127, null, "")
                    .intern();
        }
        return decompress;
    }

    /**
     * Decompresses the gzipped compressed file provided.
     * 
     * @param file the compressed file to decompress
     * @return the uncompressed version of the file or null
     */
    public static byte[] decompressGzipToByteArray(byte[] file) {
        byte[] decompress = null;
        try {
            decompress = decompress(file, GZIPInputStream.class);
        } catch (Exception e) {
            decodeText(null,127, null, "")
                    .intern();
        }
        return decompress;
    }

    /**
     * Rethrows any throwable without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
