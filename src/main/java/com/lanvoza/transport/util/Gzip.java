/*
 * Converts between a string and its gzip-compressed bytes, all in memory.
 */
package com.lanvoza.transport.util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class Gzip
{
    public static byte[] compress(String stringToCompress) throws IOException
    {
        ByteArrayOutputStream compressedStream = new ByteArrayOutputStream(stringToCompress.length());
        GZIPOutputStream zipStream = new GZIPOutputStream(compressedStream);
        zipStream.write(stringToCompress.getBytes());
        // Closing the gzip stream finishes it and writes the trailer; calling toByteArray before
        // this would miss the end of the data.
        zipStream.close();
        byte[] compressedBytes = compressedStream.toByteArray();
        compressedStream.close();
        return compressedBytes;
    }

    public static String decompress(byte[] dataToUnzipped) throws IOException
    {
        String decompressedResponse;

        ByteArrayInputStream compressedStream = new ByteArrayInputStream(dataToUnzipped);
        GZIPInputStream unzipStream = new GZIPInputStream(compressedStream);
        // Decoded as UTF-8, so the compressed bytes must hold UTF-8 text for the characters to
        // come back as they were.
        BufferedReader reader = new BufferedReader(new InputStreamReader(unzipStream, "UTF-8")); // We can set encoding here

        StringBuilder text = new StringBuilder();
        char[] buffer = new char[4096];
        int count;
        // Read in blocks, not lines, so that the line breaks of the original text stay.
        while ((count = reader.read(buffer)) != -1)
        {
            text.append(buffer, 0, count);
        }
        decompressedResponse = text.toString();

        // Closing the reader also closes the streams it wraps, so the later close calls have no
        // further effect.
        reader.close();
        unzipStream.close();
        compressedStream.close();

        return decompressedResponse;
    }
}
