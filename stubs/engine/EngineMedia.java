// Engine stand-in: the media files the video engine reads and writes. It reads an MP4 (ISO base
// media) file's own header for the duration, picture size and audio format, and writes a
// header-only file of that form for a finished recording or save: the stand-in encodes no samples.

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

final class EngineMedia {
    int durationMs;
    int width;
    int height;
    int channels;
    int sampleRate;
    long fileBytes;

    /** The header of the file at path; null when it cannot be read or has no duration. */
    static EngineMedia read(String path) {
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            EngineMedia media = new EngineMedia();
            media.fileBytes = file.length();
            long pos = 0;
            while (pos + 8 <= file.length()) {
                file.seek(pos);
                long size = file.readInt() & 0xFFFFFFFFL;
                String type = type(file.readInt());
                int header = 8;
                if (size == 1) {
                    size = file.readLong();
                    header = 16;
                } else if (size == 0) {
                    size = file.length() - pos;
                }
                if (size < header) {
                    return null;
                }
                if (type.equals("moov")) {
                    byte[] moov = new byte[(int) (size - header)];
                    file.readFully(moov);
                    media.parse(ByteBuffer.wrap(moov), moov.length, new int[4]);
                    return media.durationMs > 0 ? media : null;
                }
                pos += size;
            }
        } catch (IOException | RuntimeException e) {
            // unreadable or not an MP4 file
        }
        return null;
    }

    boolean hasAudio() {
        return channels > 0 && sampleRate > 0;
    }

    /** Estimated over the whole file, as the header gives no bitrate of its own. */
    int bitrate() {
        return durationMs > 0 ? (int) (fileBytes * 8000 / durationMs) : 0;
    }

    private static String type(int code) {
        return new String(new char[]{(char) (code >>> 24), (char) (code >> 16 & 0xFF),
                (char) (code >> 8 & 0xFF), (char) (code & 0xFF)});
    }

    /** Walks the boxes up to end; track holds the current track's handler, size and audio format. */
    private void parse(ByteBuffer b, int end, int[] track) {
        while (b.position() + 8 <= end) {
            int start = b.position();
            int size = b.getInt();
            String type = type(b.getInt());
            if (size < 8 || start + size > end) {
                return;
            }
            int version = size > 8 ? b.get(b.position()) & 0xFF : 0;
            if (type.equals("trak")) {
                int[] t = new int[4];
                parse(b, start + size, t);
                if (t[0] == 'v') {
                    width = t[1];
                    height = t[2];
                } else if (t[0] == 's') {
                    channels = t[1];
                    sampleRate = t[2];
                }
            } else if (type.equals("mdia") || type.equals("minf") || type.equals("stbl")) {
                parse(b, start + size, track);
            } else if (type.equals("stsd")) {
                b.position(b.position() + 8);
                parse(b, start + size, track);
            } else if (type.equals("mvhd")) {
                b.position(b.position() + (version == 1 ? 20 : 12));
                long scale = b.getInt() & 0xFFFFFFFFL;
                long duration = version == 1 ? b.getLong() : b.getInt() & 0xFFFFFFFFL;
                durationMs = scale > 0 ? (int) (duration * 1000 / scale) : 0;
            } else if (type.equals("tkhd")) {
                b.position(b.position() + (version == 1 ? 36 : 24) + 52);
                track[1] = b.getInt() >>> 16;
                track[2] = b.getInt() >>> 16;
            } else if (type.equals("hdlr")) {
                b.position(b.position() + 8);
                track[0] = b.get();
            } else if (type.equals("mp4a") && track[0] == 's') {
                b.position(start + 24);
                track[1] = b.getShort();
                b.position(start + 32);
                track[2] = b.getInt() >>> 16;
            }
            b.position(start + size);
        }
    }

    /** Writes a header-only MP4 file: a video track when width > 0, an audio track when channels > 0. */
    static void write(String path, int durationMs, int width, int height, int channels, int sampleRate)
            throws IOException {
        ByteArrayOutputStream moov = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(moov);
        // mvhd: version 0, times, timescale 1000, duration, rate 1.0, volume 1.0, matrix, next track
        byte[] mvhd = new byte[100];
        ByteBuffer.wrap(mvhd).putInt(12, 1000).putInt(16, durationMs).putInt(20, 0x10000)
                .putShort(24, (short) 0x100).putInt(36, 0x10000).putInt(52, 0x10000)
                .putInt(68, 0x40000000).putInt(96, 3);
        box(out, "mvhd", mvhd);
        if (width > 0) {
            box(out, "trak", track(1, durationMs, width, height, "vide", new byte[0]));
        }
        if (channels > 0) {
            // mp4a sample entry: reference index 1, channel count, 16 bits, rate in 16.16
            byte[] mp4a = new byte[28];
            ByteBuffer.wrap(mp4a).putShort(6, (short) 1).putShort(16, (short) channels)
                    .putShort(18, (short) 16).putInt(24, sampleRate << 16);
            byte[] stsd = join(new byte[]{0, 0, 0, 0, 0, 0, 0, 1}, box("mp4a", mp4a));
            byte[] minf = box("stbl", box("stsd", stsd));
            box(out, "trak", track(2, durationMs, 0, 0, "soun", box("minf", minf)));
        }
        try (FileOutputStream file = new FileOutputStream(path)) {
            file.write(box("ftyp", "isom\0\0\2\0isommp41".getBytes("ISO-8859-1")));
            file.write(box("moov", moov.toByteArray()));
        }
    }

    private static byte[] track(int id, int durationMs, int width, int height, String handler, byte[] minf)
            throws IOException {
        byte[] tkhd = new byte[84];
        ByteBuffer.wrap(tkhd).putInt(0, 3).putInt(12, id).putInt(20, durationMs).putInt(40, 0x10000)
                .putInt(56, 0x10000).putInt(72, 0x40000000).putInt(76, width << 16).putInt(80, height << 16);
        byte[] hdlr = new byte[25];
        System.arraycopy(handler.getBytes("ISO-8859-1"), 0, hdlr, 8, 4);
        return join(box("tkhd", tkhd), box("mdia", join(box("hdlr", hdlr), minf)));
    }

    private static byte[] box(String type, byte[] body) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        box(new DataOutputStream(bytes), type, body);
        return bytes.toByteArray();
    }

    private static void box(DataOutputStream out, String type, byte[] body) throws IOException {
        out.writeInt(body.length + 8);
        out.writeBytes(type);
        out.write(body);
    }

    private static byte[] join(byte[] a, byte[] b) {
        byte[] all = new byte[a.length + b.length];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }
}
