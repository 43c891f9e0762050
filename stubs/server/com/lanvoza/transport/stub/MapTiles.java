/*
 * Stand-in for the transit servers (tests and local runs only): placeholder map tiles, one solid
 * colour each, and the offline map as a small MBTiles file (an SQLite database written byte by
 * byte here, so neither a library nor a tool is needed).
 */
package com.lanvoza.transport.stub;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

final class MapTiles {

    /** Offline tiles are beige, online ones grey-blue; neighbouring tiles differ in tone. */
    private static final int[] OFFLINE = {0xEDE6D6, 0xE3DCCB};
    private static final int[] ONLINE = {0xE4EBF0, 0xD8E1E8};
    private static final int PAGE = 4096;

    private MapTiles() { }

    static byte[] tile(int x, int y, boolean offline) {
        return png((offline ? OFFLINE : ONLINE)[Math.floorMod(x + y, 2)]);
    }

    /** A 256x256 one-colour PNG (one-bit palette image). */
    static byte[] png(int rgb) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(raw, new Deflater(Deflater.BEST_COMPRESSION))) {
                z.write(new byte[256 * 33]); // each row: filter 0 and 256 pixels of palette index 0
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(out, "IHDR", new byte[] {0, 0, 1, 0, 0, 0, 1, 0, 1, 3, 0, 0, 0});
            chunk(out, "PLTE", new byte[] {(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
            chunk(out, "IDAT", raw.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        d.writeInt(data.length);
        d.write(name);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }

    /**
     * An MBTiles file covering the box at the zoom levels given: tables metadata(name, value) and
     * tiles(zoom_level, tile_column, tile_row, tile_data), rows counted TMS-style from the south.
     */
    static byte[] mbtiles(String name, double south, double west, double north, double east, int minZoom, int maxZoom) {
        List<Object[]> metadata = new ArrayList<>();
        metadata.add(new Object[] {"name", name});
        metadata.add(new Object[] {"type", "baselayer"});
        metadata.add(new Object[] {"version", "1"});
        metadata.add(new Object[] {"description", "Placeholder tiles of the transit stand-in server"});
        metadata.add(new Object[] {"format", "png"});
        metadata.add(new Object[] {"bounds", String.format(Locale.ROOT, "%.4f,%.4f,%.4f,%.4f", west, south, east, north)});
        metadata.add(new Object[] {"minzoom", String.valueOf(minZoom)});
        metadata.add(new Object[] {"maxzoom", String.valueOf(maxZoom)});
        List<Object[]> tiles = new ArrayList<>();
        for (int z = minZoom; z <= maxZoom; z++) {
            for (int x = tileX(west, z); x <= tileX(east, z); x++) {
                for (int y = tileY(north, z); y <= tileY(south, z); y++)
                    tiles.add(new Object[] {(long) z, (long) x, (long) ((1 << z) - 1 - y), tile(x, y, true)});
            }
        }
        List<byte[]> pages = new ArrayList<>();
        pages.add(new byte[PAGE]);
        List<Object[]> schema = new ArrayList<>();
        schema.add(new Object[] {"table", "metadata", "metadata", (long) table(pages, metadata),
                "CREATE TABLE metadata (name text, value text)"});
        schema.add(new Object[] {"table", "tiles", "tiles", (long) table(pages, tiles),
                "CREATE TABLE tiles (zoom_level integer, tile_column integer, tile_row integer, tile_data blob)"});
        List<byte[]> cells = cells(schema);
        if (!fits(cells, 100))
            throw new IllegalStateException("schema does not fit the first page");
        leaf(pages.get(0), 100, cells);

        byte[] header = pages.get(0);
        System.arraycopy("SQLite format 3\0".getBytes(StandardCharsets.US_ASCII), 0, header, 0, 16);
        put(header, 16, PAGE, 2);
        header[18] = 1; // legacy write and read versions
        header[19] = 1;
        header[21] = 64; // payload fractions
        header[22] = 32;
        header[23] = 32;
        put(header, 24, 1, 4); // change counter
        put(header, 28, pages.size(), 4);
        put(header, 40, 1, 4); // schema cookie
        put(header, 44, 4, 4); // schema format
        put(header, 56, 1, 4); // UTF-8
        put(header, 68, 0x4d504258, 4); // MBTiles application id
        put(header, 92, 1, 4);
        put(header, 96, 3040001, 4);
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        for (byte[] page : pages)
            file.write(page, 0, PAGE);
        return file.toByteArray();
    }

    static int tileX(double lon, int z) {
        return (int) Math.floor((lon + 180) / 360 * (1 << z));
    }

    static int tileY(double lat, int z) {
        double r = Math.toRadians(lat);
        return (int) Math.floor((1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * (1 << z));
    }

    /** Writes a table's rows (rowids 1..n) as leaf pages under one interior page; returns its root page. */
    private static int table(List<byte[]> pages, List<Object[]> rows) {
        List<byte[]> cells = cells(rows);
        List<Integer> leaves = new ArrayList<>();
        List<Long> lastRowids = new ArrayList<>();
        int start = 0;
        while (start < cells.size() || leaves.isEmpty()) {
            int end = start;
            while (end < cells.size() && fits(cells.subList(start, end + 1), 0))
                end++;
            if (end == start && start < cells.size())
                throw new IllegalStateException("row too large for a page");
            byte[] page = new byte[PAGE];
            leaf(page, 0, cells.subList(start, end));
            pages.add(page);
            leaves.add(pages.size());
            lastRowids.add((long) end);
            start = end;
        }
        if (leaves.size() == 1)
            return leaves.get(0);
        List<byte[]> pointers = new ArrayList<>();
        for (int i = 0; i < leaves.size() - 1; i++) {
            ByteArrayOutputStream cell = new ByteArrayOutputStream();
            byte[] child = new byte[4];
            put(child, 0, leaves.get(i), 4);
            cell.write(child, 0, 4);
            varint(cell, lastRowids.get(i));
            pointers.add(cell.toByteArray());
        }
        if (!fits(pointers, 4))
            throw new IllegalStateException("too many tiles");
        byte[] root = new byte[PAGE];
        int content = cellArea(root, 0, 12, pointers);
        root[0] = 0x05;
        put(root, 3, pointers.size(), 2);
        put(root, 5, content, 2);
        put(root, 8, leaves.get(leaves.size() - 1), 4);
        pages.add(root);
        return pages.size();
    }

    private static List<byte[]> cells(List<Object[]> rows) {
        List<byte[]> cells = new ArrayList<>();
        long rowid = 0;
        for (Object[] row : rows) {
            byte[] record = record(row);
            if (record.length > PAGE - 35)
                throw new IllegalStateException("row too large for a page");
            ByteArrayOutputStream cell = new ByteArrayOutputStream();
            varint(cell, record.length);
            varint(cell, ++rowid);
            cell.write(record, 0, record.length);
            cells.add(cell.toByteArray());
        }
        return cells;
    }

    private static boolean fits(List<byte[]> cells, int extraHeader) {
        int size = 12 + extraHeader;
        for (byte[] cell : cells)
            size += cell.length + 2;
        return size <= PAGE;
    }

    private static void leaf(byte[] page, int offset, List<byte[]> cells) {
        int content = cellArea(page, offset, 8, cells);
        page[offset] = 0x0d;
        put(page, offset + 3, cells.size(), 2);
        put(page, offset + 5, content, 2);
    }

    /** Puts the cells at the end of the page and their pointers after the page header; returns where the cells start. */
    private static int cellArea(byte[] page, int offset, int headerSize, List<byte[]> cells) {
        int content = PAGE;
        int pointer = offset + headerSize;
        for (byte[] cell : cells) {
            content -= cell.length;
            System.arraycopy(cell, 0, page, content, cell.length);
            put(page, pointer, content, 2);
            pointer += 2;
        }
        return content;
    }

    private static byte[] record(Object[] values) {
        ByteArrayOutputStream types = new ByteArrayOutputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (Object v : values) {
            if (v instanceof Long) {
                long n = (Long) v;
                int[] sizes = {1, 2, 3, 4, 6, 8};
                int type = 1;
                while (type < 6 && (n < -(1L << (sizes[type - 1] * 8 - 1)) || n >= (1L << (sizes[type - 1] * 8 - 1))))
                    type++;
                varint(types, type);
                for (int i = sizes[type - 1] - 1; i >= 0; i--)
                    body.write((int) (n >> (8 * i)));
            } else {
                boolean text = v instanceof String;
                byte[] bytes = text ? ((String) v).getBytes(StandardCharsets.UTF_8) : (byte[]) v;
                varint(types, bytes.length * 2L + (text ? 13 : 12));
                body.write(bytes, 0, bytes.length);
            }
        }
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        int headerSize = types.size() + 1;
        if (headerSize > 127)
            headerSize++;
        varint(record, headerSize);
        record.write(types.toByteArray(), 0, types.size());
        record.write(body.toByteArray(), 0, body.size());
        return record.toByteArray();
    }

    /** SQLite's big-endian variable-length integer, for values below 2^56. */
    private static void varint(ByteArrayOutputStream out, long value) {
        byte[] groups = new byte[8];
        int n = 0;
        do {
            groups[n++] = (byte) (value & 0x7f);
            value >>>= 7;
        } while (value != 0);
        for (int i = n - 1; i >= 0; i--)
            out.write(groups[i] | (i > 0 ? 0x80 : 0));
    }

    private static void put(byte[] to, int offset, long value, int size) {
        for (int i = 0; i < size; i++)
            to[offset + i] = (byte) (value >> (8 * (size - 1 - i)));
    }
}
