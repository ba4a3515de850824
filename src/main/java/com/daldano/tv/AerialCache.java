/*
 * Downloads a remote video into a cache directory and publishes it as a complete file. Each URL
 * maps to SHA-256-named files: a .part file collects the body, an .etag file keeps the quoted ETag
 * and total length for resuming with Range and If-Range, and an atomic rename yields the .mov.
 * Every download runs under one static lock shared by all instances. The open connection is
 * exposed while a request runs, and the caller's cancel flag is polled before and during the copy.
 */
package com.daldano.tv;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Downloads Aerial screen savers into a cache directory.
 */
public final class AerialCache {
    /**
     * Holds every .mov, .part and .etag file; used() sums all of them.
     */
    public final File directory;
    /**
     * Byte ceiling checked against used(); the constructor sets Long.MAX_VALUE, so the free-space
     * margin and the five-video count are the checks that can refuse a download.
     */
    public final long limit;
    /**
     * Set only while a request is in flight and cleared in the finally block; volatile so other
     * threads see the current value.
     */
    public volatile HttpURLConnection connection;

    /**
     * Creates a cache backed by the supplied directory.
     *
     * @param directory Cache directory.
     */
    public AerialCache(File directory) {
        this.directory = directory;
        this.limit = Long.MAX_VALUE;
    }

    /**
     * Returns a complete cached video.
     *
     * @param video Remote video URL.
     * @return Local file, or null when it has not finished downloading.
     */
    public File cached(String video) {
        try {
            File file = file(video, ".mov");
            // A .mov appears only through an atomic move, so a non-empty one is complete.
            return file.isFile() && file.length() > 0L ? file : null;
        } catch (IOException ignore) {
            return null;
        }
    }

    /**
     * Downloads and atomically publishes a video file.
     *
     * @param video Remote video URL.
     * @param cancel Caller-owned cancellation token.
     * @return Cached video, or null when no safe cache capacity remains.
     */
    public File download(String video, final AtomicBoolean cancel) throws IOException {
        // The static lock keeps two callers from writing the same .part at once.
        synchronized (LOCK) {
            if (cancel.get()) throw new InterruptedIOException();
            File ready = cached(video);
            if (ready != null) return ready;
            File[] videos = directory.listFiles(new FileSuffixFilter(0));
            // This runs after the cache lookup, so existing videos are still returned once five
            // .mov files exist.
            if ((videos == null ? 0 : videos.length) >= 5) return null;
            if (!directory.isDirectory() && !directory.mkdirs())
                throw new IOException("Cache unavailable");
            File partialFile = file(video, ".part");
            File etagFile = file(video, ".etag");
            String validator = "";
            if (etagFile.isFile())
                validator = new String(Files.readAllBytes(etagFile.toPath()), StandardCharsets.UTF_8);
            // Metadata is "validator\ntotal", e.g. "\"abc\"\n1048576" gives stored 1048576; with
            // no file the split yields [""] and stored stays -1, as it does for an unparsable
            // number.
            String[] metadata = validator.split("\\n", -1);
            validator = metadata[0];
            long stored = -1L;
            try {
                if (metadata.length == 2) stored = Long.parseLong(metadata[1]);
            } catch (NumberFormatException ignore) {
            }
            long offset = partialFile.length();
            // A .part already holding the stored total, e.g. 1048576 of 1048576 bytes, is
            // published with no request.
            if (offset > 0L && offset == stored && used() <= limit) {
                File output = file(video, ".mov");
                Files.move(partialFile.toPath(), output.toPath(), StandardCopyOption.ATOMIC_MOVE);
                Files.deleteIfExists(etagFile.toPath());
                return output;
            }
            // If-Range needs a quoted ETag, so without one the partial bytes are dropped and the
            // transfer restarts.
            if (offset > 0L && (validator == null || validator.length() < 2 || !validator.startsWith("\"") || !validator.endsWith("\""))) {
                Files.deleteIfExists(partialFile.toPath());
                offset = 0L;
            }
            // Keeps at least 16 MiB free on the volume.
            if (used() >= limit || directory.getUsableSpace() < 16777216L) return null;
            HttpURLConnection connection = (HttpURLConnection) new URL(video).openConnection();
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(10000);
            this.connection = connection;
            try {
                // With no content coding, byte offsets and lengths refer to the bytes stored on
                // disk.
                connection.setRequestProperty("Accept-Encoding", "identity");
                if (offset > 0L) {
                    connection.setRequestProperty("Range", "bytes=" + offset + "-");
                    connection.setRequestProperty("If-Range", validator);
                }
                int code = connection.getResponseCode();
                long total;
                if (code == 206 && offset > 0L) {
                    // A missing header becomes "null", which fails the match.
                    Matcher matcher = RANGE.matcher(String.valueOf(connection.getHeaderField("Content-Range")));
                    if (!matcher.matches()) throw new IOException("Invalid Content-Range");
                    try {
                        total = Long.parseLong(matcher.group(3));
                        // For offset 400 the server must answer "bytes 400-999/1000", and the
                        // total must equal any stored total.
                        if (Long.parseLong(matcher.group(1)) != offset || Long.parseLong(matcher.group(2)) != total - 1L || total <= offset || (stored > 0L && total != stored)) throw new IOException("Unexpected range");
                    } catch (NumberFormatException exception) {
                        throw new IOException(exception);
                    }
                    String representation = connection.getHeaderField("ETag");
                    if (representation != null && !validator.equals(representation)) throw new IOException("Changed representation");
                } else if (code == 200) {
                    // A 200 means the server sent the whole body, so old partial data and metadata
                    // are discarded and writing starts at zero.
                    Files.deleteIfExists(partialFile.toPath());
                    Files.deleteIfExists(etagFile.toPath());
                    // An unknown length comes back as -1 and is refused by the check below.
                    total = connection.getContentLengthLong();
                    offset = 0L;
                } else if (code == 416) {
                    // The server rejected the offset; clearing both files lets the next call start
                    // fresh.
                    Files.deleteIfExists(partialFile.toPath());
                    Files.deleteIfExists(etagFile.toPath());
                    throw new IOException("Stale partial transfer");
                } else {
                    throw new IOException("Video HTTP " + code);
                }
                // Partial bytes already count toward used() and are part of total, so they are
                // added back.
                long available = limit - used() + partialFile.length();
                if (total <= 0L || total > available) {
                    Files.deleteIfExists(partialFile.toPath());
                    Files.deleteIfExists(etagFile.toPath());
                    return null;
                }
                // Compares the bytes still to fetch with free space beyond the 16 MiB margin.
                if (total - offset > directory.getUsableSpace() - 16777216L) return null;
                String representation = connection.getHeaderField("ETag");
                byte[] metadataBytes = representation != null && representation.length() >= 2 && representation.startsWith("\"") && representation.endsWith("\"") ? (representation + "\n" + total).getBytes(StandardCharsets.UTF_8) : new byte[0];
                // Projects the directory size once the old partial and metadata are replaced by
                // the full video and the new metadata.
                if (used() - partialFile.length() - etagFile.length() + total + metadataBytes.length > limit) {
                    Files.deleteIfExists(partialFile.toPath());
                    Files.deleteIfExists(etagFile.toPath());
                    return null;
                }
                // Metadata is written before the body so an interrupted transfer can resume.
                if (metadataBytes.length > 0) Files.write(etagFile.toPath(), metadataBytes);
                // Appends when resuming and truncates when starting from zero.
                try (InputStream input = connection.getInputStream(); FileOutputStream output = new FileOutputStream(partialFile, offset > 0L)) {
                    byte[] buffer = new byte[65536];
                    while (true) {
                        // Checked before each read; a read can block for up to the ten-second
                        // timeout.
                        if (cancel.get()) throw new InterruptedIOException();
                        int count = input.read(buffer);
                        if (count == -1) {
                            // The stream must end exactly at the declared total.
                            if (offset != total) throw new IOException("Incomplete video");
                            // Flushes to disk before the rename so the published file holds the
                            // full content.
                            output.getFD().sync();
                            break;
                        }
                        offset += count;
                        // Checked before writing, so bytes beyond total never reach the file.
                        if (offset > total) throw new IOException("Video exceeds declared length");
                        output.write(buffer, 0, count);
                    }
                }
                // A cancel after a full copy leaves a complete .part; when metadata was written,
                // the next call publishes it without a request.
                if (cancel.get()) throw new InterruptedIOException();
                File published = file(video, ".mov");
                Files.move(partialFile.toPath(), published.toPath(), StandardCopyOption.ATOMIC_MOVE);
                Files.deleteIfExists(etagFile.toPath());
                return published;
            } finally {
                // Runs on every exit path, including returns of null and thrown exceptions.
                connection.disconnect();
                this.connection = null;
            }
        }
    }

    /**
     * Returns the deterministic local file for a video.
     */
    public File file(String video, String extension) throws IOException {
        try {
            // 32 digest bytes become 64 hex characters, so one URL gets the same stem for every
            // extension.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(video.getBytes(StandardCharsets.UTF_8));
            StringBuilder name = new StringBuilder();
            // Masking with 0xff stops negative bytes from printing as sign-extended values.
            for (byte value : digest) name.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            return new File(directory, name + extension);
        } catch (NoSuchAlgorithmException exception) {
            throw new IOException(exception);
        }
    }

    /**
     * Returns bytes used by the cache directory.
     */
    public long used() {
        long bytes = 0L;
        // Null when the directory is missing, which counts as zero; only top-level entries are
        // summed.
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) bytes += file.length();
        }
        return bytes;
    }

    /**
     * Groups are first byte, last byte and total length; an unknown "*" total does not match.
     */
    public static final Pattern RANGE = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)");
    public static final Object LOCK = new Object();
}
