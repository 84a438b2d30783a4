package renlevo.dutacristian;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * A track's tags, read from the file's own bytes: the ID3v2 tag at its start (versions 2.3 and
 * 2.4: frames TIT2, TPE1, TALB and TYER or TDRC) and the 128-byte ID3v1 tag at its end. A value
 * the ID3v2 tag lacks is taken from the ID3v1 tag. Fields are never null; a missing tag gives "".
 */
final class TrackInfo {

    /** The text frames read, in the order of the fields; the last two both give the year. */
    private static final List<String> FRAMES = Arrays.asList("TIT2", "TPE1", "TALB", "TYER", "TDRC");

    final String title;
    final String artist;
    final String album;
    /** The year only, e.g. "2004" also for an ID3v2.4 date "2004-05-06". */
    final String year;

    private TrackInfo(String[] values) {
        title = values[0];
        artist = values[1];
        album = values[2];
        year = values[3];
    }

    /**
     * The size of the ID3v2 tag that follows the 10-byte header, or 0 when header is not the
     * header of a version 2.3 or 2.4 tag. The loaders read that many bytes next.
     */
    static int id3v2Size(byte[] header) {
        if (header.length < 10 || header[0] != 'I' || header[1] != 'D' || header[2] != '3'
                || (header[3] != 3 && header[3] != 4)) {
            return 0;
        }
        return syncsafe(header, 6);
    }

    /**
     * The tags of a file, given its first 10 bytes, the id3v2Size bytes after them (possibly
     * fewer, at the end of a short file) and its last 128 bytes (null when unknown).
     */
    static TrackInfo from(byte[] header, byte[] body, byte[] tail) {
        String[] values = new String[4];
        if (id3v2Size(header) > 0) {
            readFrames(header[3], header[5], body, values);
        }
        boolean v1 = tail != null && tail.length == 128
                && tail[0] == 'T' && tail[1] == 'A' && tail[2] == 'G';
        for (int i = 0; i < values.length; i++) {
            if ((values[i] == null || values[i].isEmpty()) && v1) {
                // ID3v1 fields: title, artist and album 30 bytes each from offset 3, year 4 bytes.
                values[i] = text(tail, 3 + 30 * i, i < 3 ? 30 : 4, StandardCharsets.ISO_8859_1);
            }
            if (values[i] == null) {
                values[i] = "";
            }
        }
        return new TrackInfo(values);
    }

    /** Fills values (title, artist, album, year) from the frames of an ID3v2 tag body. */
    private static void readFrames(int version, int flags, byte[] body, String[] values) {
        if (version == 3 && (flags & 0x80) != 0) {
            // Version 2.3 unsynchronises the whole tag; 2.4 flags each frame instead.
            body = resync(body, 0, body.length);
        }
        int position = 0;
        if ((flags & 0x40) != 0 && body.length >= 4) {
            // The extended header's size leaves itself out in 2.3 and counts itself in 2.4.
            position = version == 3 ? 4 + integer(body, 0) : syncsafe(body, 0);
        }
        while (position >= 0 && position + 10 <= body.length && body[position] != 0) {
            String id = new String(body, position, 4, StandardCharsets.ISO_8859_1);
            int size = version == 4 ? syncsafe(body, position + 4) : integer(body, position + 4);
            int format = body[position + 9];
            int start = position + 10;
            position = start + size;
            int slot = Math.min(FRAMES.indexOf(id), 3);
            if (size < 0 || position > body.length || slot < 0 || values[slot] != null) {
                continue;
            }
            byte[] data;
            if (version == 4) {
                if ((format & 0x0c) != 0) {
                    continue; // compressed or encrypted
                }
                // A grouping byte and a data length indicator come before the text.
                start += ((format & 0x40) != 0 ? 1 : 0) + ((format & 0x01) != 0 ? 4 : 0);
                data = (format & 0x02) != 0 ? resync(body, start, position)
                        : Arrays.copyOfRange(body, start, position);
            } else {
                if ((format & 0xc0) != 0) {
                    continue; // compressed or encrypted
                }
                start += (format & 0x20) != 0 ? 1 : 0;
                data = Arrays.copyOfRange(body, start, position);
            }
            if (data.length == 0) {
                continue;
            }
            Charset charset = data[0] == 1 ? StandardCharsets.UTF_16
                    : data[0] == 2 ? StandardCharsets.UTF_16BE
                    : data[0] == 3 ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1;
            values[slot] = text(data, 1, data.length - 1, charset);
            if (slot == 3 && values[slot].length() > 4) {
                values[slot] = values[slot].substring(0, 4);
            }
        }
    }

    /** Decodes a text up to its first NUL (ID3 ends and separates texts with one), trimmed. */
    private static String text(byte[] bytes, int offset, int length, Charset charset) {
        String text = new String(bytes, offset, length, charset);
        int end = text.indexOf('\0');
        return (end >= 0 ? text.substring(0, end) : text).trim();
    }

    /** Undoes unsynchronisation: the 0x00 written after each 0xFF is dropped. */
    private static byte[] resync(byte[] bytes, int from, int to) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = from; i < to; i++) {
            out.write(bytes[i]);
            if (bytes[i] == (byte) 0xff && i + 1 < to && bytes[i + 1] == 0) {
                i++;
            }
        }
        return out.toByteArray();
    }

    /** A 28-bit number stored 7 bits a byte, as ID3v2 stores its sizes. */
    private static int syncsafe(byte[] bytes, int offset) {
        return (bytes[offset] & 0x7f) << 21 | (bytes[offset + 1] & 0x7f) << 14
                | (bytes[offset + 2] & 0x7f) << 7 | (bytes[offset + 3] & 0x7f);
    }

    /** A big-endian 32-bit number, as ID3v2.3 stores frame sizes. */
    private static int integer(byte[] bytes, int offset) {
        return (bytes[offset] & 0xff) << 24 | (bytes[offset + 1] & 0xff) << 16
                | (bytes[offset + 2] & 0xff) << 8 | (bytes[offset + 3] & 0xff);
    }
}
