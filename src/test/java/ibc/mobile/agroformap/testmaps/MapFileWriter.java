/*
 * Gathers POIs and ways through the chained poi and way calls, then write() produces the whole
 * file in memory and saves it in one pass. write builds one tag table for POIs and one for ways.
 * It lays out one block per base-zoom tile across the bounding box, row by row from north to
 * south, and records each block's offset in a five-byte index entry. It then builds the header and
 * patches the total file size into it. Nothing is written to disk until the last step, so a
 * failure partway leaves no partial file.
 */
package ibc.mobile.agroformap.testmaps;

import org.mapsforge.core.util.MercatorProjection;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes a mapsforge binary map file (format version 3, as mapsforge 0.16's MapFile reads it) from a few POIs and
 * ways: one zoom interval (zoom 0 to 21, blocks of the given base zoom), every item visible from zoom 0, single-delta
 * way nodes, no debug info. Tags are "key=value"; name, addr:housenumber go into the fields the reader turns back
 * into tags, and layer=N into the layer. A way whose last node repeats its first is a closed area.
 */
public final class MapFileWriter {

    /**
     * One POI or way. name, houseNumber and layer are split out of the tag strings; the remaining
     * tags are kept in order. layer stays 0 when no "layer=" tag is given.
     */
    private static final class Item {
        final double[] latLons;
        final List<String> tags = new ArrayList<>();
        String name, houseNumber;
        int layer;

        Item(double[] latLons, String[] tags) {
            this.latLons = latLons;
            for (String t : tags) {
                // 5, 17 and 6 are the lengths of "name=", "addr:housenumber=" and "layer=". A
                // layer value that is not an integer makes parseInt throw NumberFormatException.
                if (t.startsWith("name=")) name = t.substring(5);
                else if (t.startsWith("addr:housenumber=")) houseNumber = t.substring(17);
                else if (t.startsWith("layer=")) layer = Integer.parseInt(t.substring(6));
                else this.tags.add(t);
            }
        }
    }

    private final double minLat, minLon, maxLat, maxLon;
    private final byte baseZoom;
    private final List<Item> pois = new ArrayList<>(), ways = new ArrayList<>();

    public MapFileWriter(double minLat, double minLon, double maxLat, double maxLon, int baseZoom) {
        this.minLat = minLat;
        this.minLon = minLon;
        this.maxLat = maxLat;
        this.maxLon = maxLon;
        this.baseZoom = (byte) baseZoom;
    }

    public MapFileWriter poi(double lat, double lon, String... tags) {
        pois.add(new Item(new double[]{lat, lon}, tags));
        return this;
    }

    /** latLons: lat, lon, lat, lon, ... */
    public MapFileWriter way(double[] latLons, String... tags) {
        ways.add(new Item(latLons, tags));
        return this;
    }

    public void write(File file) throws IOException {
        // Tag ids are positions in these tables, and writeTagsAndFields looks them up there. POIs
        // and ways get separate tables.
        List<String> poiTags = tagTable(pois), wayTags = tagTable(ways);
        int left = MercatorProjection.longitudeToTileX(minLon, baseZoom);
        int right = MercatorProjection.longitudeToTileX(maxLon, baseZoom);
        // top comes from maxLat because tile rows count southward. For example, columns 5 to 6 and
        // rows 3 to 3 give 2 × 1 = 2 blocks.
        int top = MercatorProjection.latitudeToTileY(maxLat, baseZoom);
        int bottom = MercatorProjection.latitudeToTileY(minLat, baseZoom);
        int blocks = (right - left + 1) * (bottom - top + 1);

        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // Each index entry is a 5-byte big-endian offset, counted from the start of the index,
        // which is also the start of the sub-file.
        byte[] index = new byte[blocks * 5];
        int n = 0;
        for (int y = top; y <= bottom; y++) {
            for (int x = left; x <= right; x++, n++) {
                // The offset is taken before writeBlock appends, so it points at the block's first
                // byte.
                long offset = index.length + data.size();
                // i = 0 to 4 shifts by 32, 24, 16, 8 and 0 bits, which writes the low 40 bits with
                // the most significant byte first.
                for (int i = 0; i < 5; i++) index[n * 5 + i] = (byte) (offset >>> (8 * (4 - i)));
                writeBlock(data, x, y, poiTags, wayTags);
            }
        }

        Buf h = new Buf();
        h.i32(3);
        // Reserves 8 bytes for the file size. It is only known once the index and data are sized,
        // and is patched at the end.
        int fileSizeAt = h.size();
        h.i64(0);
        h.i64(System.currentTimeMillis());
        h.i32(micro(minLat)).i32(micro(minLon)).i32(micro(maxLat)).i32(micro(maxLon));
        // Tile size 256, the projection name, then a flags byte of 0, meaning no optional header
        // fields follow.
        h.i16(256).str("Mercator").u8(0);
        h.i16(poiTags.size());
        for (String t : poiTags) h.str(t);
        h.i16(wayTags.size());
        for (String t : wayTags) h.str(t);
        // This is where the sub-file starts: 20 magic bytes, plus the 4-byte header-size field,
        // plus the header so far, plus 1 byte for the interval count, plus 19 bytes for the
        // interval entry. The entry is 3 zoom bytes and two 8-byte numbers. h.size() is read
        // before those 20 bytes are appended.
        int subFileStart = 20 + 4 + h.size() + 1 + 19;
        long subFileSize = index.length + data.size();
        h.u8(1).u8(baseZoom).u8(0).u8(21).i64(subFileStart).i64(subFileSize);

        Buf file0 = new Buf();
        file0.writeBytes("mapsforge binary OSM".getBytes(StandardCharsets.US_ASCII));
        // The header-size field counts only the header that follows it. The magic string and the
        // field itself are not included.
        file0.i32(h.size());
        byte[] header = h.toByteArray();
        long fileSize = subFileStart + subFileSize;
        // The patched file size is the sub-file start plus the index and blocks, written
        // big-endian into the 8 reserved bytes.
        for (int i = 0; i < 8; i++) header[fileSizeAt + i] = (byte) (fileSize >>> (8 * (7 - i)));
        file0.writeBytes(header);
        file0.writeBytes(index);
        data.writeTo(file0);
        try (FileOutputStream out = new FileOutputStream(file)) {
            file0.writeTo(out);
        }
    }

    private void writeBlock(ByteArrayOutputStream out, int x, int y, List<String> poiTags, List<String> wayTags)
            throws IOException {
        double north = MercatorProjection.tileYToLatitude(y, baseZoom);
        // Tile row y + 1 is the southern edge, because rows count southward.
        double south = MercatorProjection.tileYToLatitude(y + 1, baseZoom);
        double west = MercatorProjection.tileXToLongitude(x, baseZoom);
        double east = MercatorProjection.tileXToLongitude(x + 1, baseZoom);
        Buf p = new Buf(), w = new Buf();
        int poiCount = 0, wayCount = 0;
        for (Item poi : pois) {
            // A POI goes only into the one block whose tile contains it.
            if (MercatorProjection.longitudeToTileX(poi.latLons[1], baseZoom) != x
                    || MercatorProjection.latitudeToTileY(poi.latLons[0], baseZoom) != y) continue;
            poiCount++;
            // Coordinates are microdegree offsets from the block's north-west corner, so a
            // latitude south of the edge gives a negative value.
            p.vbeS(micro(poi.latLons[0] - north)).vbeS(micro(poi.latLons[1] - west));
            writeTagsAndFields(p, poi, poiTags);
        }
        for (Item way : ways) {
            // Starting from the opposite extremes, the loop narrows these to the way's bounding
            // box. A way is written into every block its box overlaps, so a way spanning several
            // tiles appears in each of those blocks.
            double s = 90, nn = -90, wl = 180, el = -180;
            for (int i = 0; i < way.latLons.length; i += 2) {
                s = Math.min(s, way.latLons[i]);
                nn = Math.max(nn, way.latLons[i]);
                wl = Math.min(wl, way.latLons[i + 1]);
                el = Math.max(el, way.latLons[i + 1]);
            }
            if (s > north || nn < south || wl > east || el < west) continue;
            wayCount++;
            Buf b = new Buf();
            // All 16 bits of the sub-tile bitmap are set, marking the way for every sub-tile.
            b.i16(0xffff);
            writeTagsAndFields(b, way, wayTags);
            // The flags byte has no data-block flag, so there is a single way data block. It holds
            // one coordinate block (no inner rings) with latLons.length / 2 nodes.
            b.vbeU(1).vbeU(way.latLons.length / 2);
            int prevLat = 0, prevLon = 0;
            for (int i = 0; i < way.latLons.length; i += 2) {
                int lat = micro(way.latLons[i] - north), lon = micro(way.latLons[i + 1] - west);
                // The first node is relative to the block corner and each later node to the one
                // before it. For example, going from -57.775 to -57.745 gives a longitude delta of
                // 30000.
                b.vbeS(lat - prevLat).vbeS(lon - prevLon);
                prevLat = lat;
                prevLon = lon;
            }
            // Each way is preceded by its byte size, so a reader can skip it.
            w.vbeU(b.size());
            b.writeTo(w);
        }
        Buf block = new Buf();
        block.vbeU(poiCount).vbeU(wayCount);
        // The zoom table has one row for each zoom from 0 to 21, giving the POIs and ways first
        // shown at that zoom. Every item is counted at zoom 0, and rows 1 to 21 are zero.
        for (int z = 1; z <= 21; z++) block.vbeU(0).vbeU(0);
        // The size of the POI section lets a reader jump straight to the first way.
        block.vbeU(p.size());
        p.writeTo(block);
        w.writeTo(block);
        block.writeTo(out);
    }

    private static void writeTagsAndFields(Buf b, Item item, List<String> table) {
        // The high nibble is layer + 5 and the low nibble is the tag count, so this fits only
        // layers -5 to 10 and at most 15 tags. For example, layer -5 with one tag gives 0x01.
        b.u8(((item.layer + 5) << 4) | item.tags.size());
        for (String t : item.tags) b.vbeU(table.indexOf(t));
        // 0x80 marks a name and 0x40 a house number. All other optional fields are left out.
        b.u8((item.name != null ? 0x80 : 0) | (item.houseNumber != null ? 0x40 : 0));
        if (item.name != null) b.str(item.name);
        if (item.houseNumber != null) b.str(item.houseNumber);
    }

    /**
     * Lists each distinct tag once, in the order it is first seen.
     */
    private static List<String> tagTable(List<Item> items) {
        List<String> table = new ArrayList<>();
        for (Item item : items)
            for (String t : item.tags) if (!table.contains(t)) table.add(t);
        return table;
    }

    /**
     * For example, -28.495 degrees becomes -28495000.
     */
    private static int micro(double degrees) {
        return (int) Math.round(degrees * 1e6);
    }

    /**
     * Fixed-width writers put the most significant byte first. write(int) keeps only the low 8
     * bits of each value.
     */
    private static final class Buf extends ByteArrayOutputStream {
        Buf u8(int v) { write(v); return this; }
        Buf i16(int v) { write(v >>> 8); write(v); return this; }
        Buf i32(int v) { return i16(v >>> 16).i16(v & 0xffff); }
        Buf i64(long v) { return i32((int) (v >>> 32)).i32((int) v); }

        /**
         * Writes 7 bits per byte, low group first, with the high bit set on every byte but the
         * last. For example, 300 becomes 0xAC 0x02.
         */
        Buf vbeU(int v) {
            while (v > 0x7f) { write((v & 0x7f) | 0x80); v >>>= 7; }
            write(v);
            return this;
        }

        /**
         * Writes the magnitude in 7-bit groups like vbeU, except that the last byte holds only 6
         * bits because 0x40 carries the sign. For example, -100 becomes 0xE4 0x40.
         */
        Buf vbeS(int v) {
            int a = Math.abs(v);
            while (a > 0x3f) { write((a & 0x7f) | 0x80); a >>>= 7; }
            write(a | (v < 0 ? 0x40 : 0));
            return this;
        }

        /**
         * The UTF-8 byte length goes first as an unsigned variable-length number, then the bytes
         * themselves.
         */
        Buf str(String s) {
            byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
            vbeU(bytes.length);
            write(bytes, 0, bytes.length);
            return this;
        }
    }
}
