package com.selmevik.automate.utils.utils.general;

import au.com.bytecode.opencsv.CSVReader;

import com.google.common.io.CharSink;
import com.google.common.io.FileWriteMode;
import com.selmevik.automate.utils.utils.FormattingUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Exchanger;
import java.util.concurrent.Phaser;
import java.util.concurrent.SynchronousQueue;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.BOMInputStream;
import org.apache.commons.lang.StringUtils;

/**
 * File utilities class
 */
public class FileUtils {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(FileUtils.class);
    /**
     * In this class, used only for its locale when building help paths.
     */
    private static InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

    /**
     * Loaded lazily and only touched inside the synchronized getKnownFileExtension.
     */
    private static Set<String> knownFileExtensions = null;

    public static final String UTF_BOM = "\ufeff";

    /**
     * Writes bytes from readableByteChannel to fileChannel
     *
     * @param fileChannel     File channel to write
     * @param byteChannel     Channel to read source data
     */
    public static void writeWithSingleThread(FileChannel fileChannel, ReadableByteChannel byteChannel)
        throws IOException {
        FileUtils.writeWithSingleThread(fileChannel, byteChannel, 8192);
    }

    /**
     * Writes bytes from readableByteChannel to fileChannel
     *
     * @param fileChannel     File channel to write
     * @param byteChannel     Channel to read source data
     * @param bufferSize      Size of buffer to use
     */
    public static void writeWithSingleThread(FileChannel fileChannel, ReadableByteChannel byteChannel,
        int bufferSize) throws IOException {
        FileUtils.writeWithSingleThread(fileChannel, byteChannel, bufferSize, null);
    }

    /**
     * Writes bytes from readableByteChannel to fileChannel, computing message digests as necessary
     *
     * @param fileChannel     File channel to write
     * @param byteChannel     Channel to read source data
     * @param bufferSize      Size of buffer to use
     * @param digestCollection     Digests to update
     */
    public static void writeWithSingleThread(FileChannel fileChannel, ReadableByteChannel byteChannel,
        int bufferSize, Collection<MessageDigest> digestCollection) throws IOException {
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(bufferSize);
        byte[] byteArray = null;
        if (digestCollection != null && digestCollection.size() > 0) {
            // Digest copies go through a heap array of at most 8192 bytes. The array stays null,
            // and hashing is skipped, when there are no digests.
            byteArray = new byte[Math.min(bufferSize, 8192)];
        }

        // Repeat loop until we fail to read data
        while (fullReadIntoBuffer(byteChannel, byteBuffer) != -1) {

            // Flip the buffer
            byteBuffer.flip();

            // Update digests
            if (byteArray != null) {
                // Hashes through a read-only view so the digest reads don't move byteBuffer's
                // position, and the write below still sees every byte.
                updateDigestsWithByteBuffer(digestCollection, byteBuffer.asReadOnlyBuffer(), byteArray);
            }

            // Drain buffer to fileChannel
            while (byteBuffer.hasRemaining()) {
                // A channel write may take fewer bytes than remain, so it loops until drained.
                fileChannel.write(byteBuffer);
            }

            // The buffer is fully drained here, so compact leaves it empty for the next read. The
            // loop stops only on a read call that returns -1 with nothing read, so a final short
            // block is written first.
            byteBuffer.compact();
        }
    }

    /**
     * Writes bytes from readableByteChannel to fileChannel. Reads from byteChannel and writes to fileChannel in
     * different threads
     *
     * @param fileChannel     File channel to write
     * @param byteChannel     Channel to read source data
     */
    public static void writeWithSeparateWriteThread(FileChannel fileChannel, ReadableByteChannel byteChannel)
        throws IOException {
        // Defaults to 64 KiB buffers, against 8 KiB for the single-thread path.
        FileUtils.writeWithSeparateWriteThread(fileChannel, byteChannel, 65536, null);
    }

    /**
     * Writes bytes from readableByteChannel to fileChannel. Reads from byteChannel and writes to fileChannel in
     * different threads
     *
     * @param fileChannel     File channel to write
     * @param byteChannel     Channel to read source data
     * @param bufferSize      Size of buffer to use
     */
    public static void writeWithSeparateWriteThread(FileChannel fileChannel, ReadableByteChannel byteChannel,
        int bufferSize) throws IOException {
        FileUtils.writeWithSeparateWriteThread(fileChannel, byteChannel, bufferSize, null);
    }

    /**
     * Writes bytes from readableByteChannel to fileChannel, computing message digests as necessary. Reads from
     * byteChannel and writes to fileChannel in different threads
     *
     * @param fileChannel     File channel to write
     * @param byteChannel     Channel to read source data
     * @param bufferSize      Size of buffer to use
     * @param digestCollection     Digests to update
     */
    public static void writeWithSeparateWriteThread(FileChannel fileChannel, ReadableByteChannel byteChannel,
        int bufferSize, Collection<MessageDigest> digestCollection) throws IOException {
        // The caller reads, a write thread drains to fileChannel, and with digests a third thread
        // updates them while the write runs.
        final BlockingQueue<ByteBuffer> hashQueue;
        final Phaser phaser;

        // If we're updating digests, spawn a digest update thread
        if (digestCollection != null && digestCollection.size() > 0) {
            // A SynchronousQueue has no capacity, so each put waits until the hash thread takes
            // the view.
            hashQueue = new SynchronousQueue<>();
            // Two parties: the hash thread and the write thread.
            phaser = new Phaser(2);
            Thread t = new Thread(
                new Runnable() {
                    // Hashing copies through this heap array in chunks of at most 8192 bytes,
                    // whatever the size of the direct buffer.
                    private final byte[] digestBuffer = new byte[Math.min(bufferSize, 8192)];

                    @Override
                    public void run() {
                        try {
                            while (true) {
                                ByteBuffer buffer = hashQueue.take();
                                // Capacity 0 is the terminator. A data buffer with nothing
                                // remaining still has full capacity and only costs an empty
                                // update.
                                if (buffer.capacity() == 0) {
                                    // Empty buffer indicates closing
                                    break;
                                }
                                if (digestCollection.size() > 0) {
                                    updateDigestsWithByteBuffer(digestCollection, buffer, digestBuffer);
                                }
                                phaser.arrive();
                            }
                        } catch (InterruptedException ex) {
                            LOGGER.error("Error updating digest", ex);
                        }
                    }
                }
            );

            t.setName("Selmevik Upload Hash Thread");
            t.start();
        } else {
            hashQueue = null;
            phaser = null;
        }

        // Reader and writer swap buffers here, so at most two direct buffers of bufferSize are in
        // use: the writer drains one while the reader fills the other. The writer's first exchange
        // hands over null, which makes the reader allocate the second buffer.
        Exchanger<ByteBuffer> bufferExchanger = new Exchanger<>();
        final IOException[] writeError = new IOException[1];
        Thread t = new Thread(
            () -> {
                try {
                    ByteBuffer buffer = null;

                    while (true) {
                        // Refill the buffer
                        buffer = bufferExchanger.exchange(buffer);

                        // If we've been told to update digests, do so
                        if (hashQueue != null) {
                            // Handed over before the terminator check so the hash thread also
                            // receives the zero-capacity buffer and stops. The put blocks until
                            // that thread takes the view. The view has its own position, so
                            // hashing and the write below read the same bytes independently.
                            hashQueue.put(buffer.asReadOnlyBuffer());
                        }

                        // An empty buffer indicates no more data to fill
                        if (buffer.capacity() == 0) {
                            // Only the zero-capacity buffer from the final exchange ends the loop.
                            // The buffer holding the EOF read keeps its full capacity with nothing
                            // remaining, so it passes through as a no-op write.
                            break;
                        }

                        // Drain buffer to fileChannel, unless an earlier write failed. After a
                        // failure the loop keeps exchanging so the reader and hash thread finish.
                        try {
                            while (writeError[0] == null && buffer.hasRemaining()) {
                                fileChannel.write(buffer);
                            }
                        } catch (IOException ex) {
                            LOGGER.error("Error writing to file channel", ex);
                            writeError[0] = ex;
                        }

                        // If hashing thread, wait for hashing to finish before taking the next buffer
                        if (phaser != null) {
                            // Holds the reader's next exchange until the hash thread has arrived
                            // for this buffer, so a buffer is never refilled while its read-only
                            // view is still being hashed. Both parties arrive once per data
                            // buffer, and neither arrives for the zero-capacity terminator.
                            phaser.arriveAndAwaitAdvance();
                        }
                    }
                } catch (InterruptedException ex) {
                    LOGGER.error("Error writing to file channel", ex);
                }
            }
        );

        t.setName("Selmevik Upload Write Thread");
        t.start();

        try {
            int amountRead;
            ByteBuffer buffer = null;

            do {
                // Fill the buffer
                if (buffer == null) {
                    // Allocates only on the first two passes; later each exchange returns the
                    // buffer the writer just drained.
                    buffer = ByteBuffer.allocateDirect(bufferSize);
                }

                // Read into the buffer
                buffer.clear();
                // amountRead is -1 only when nothing was read. That last buffer is still flipped
                // to limit 0 and exchanged, so the writer gets an empty data buffer before the
                // terminator.
                amountRead = fullReadIntoBuffer(byteChannel, buffer);

                // Prepare buffer for draining
                buffer.flip();

                // Hand off buffer
                buffer = bufferExchanger.exchange(buffer);
            } while (amountRead != -1);
        } catch (InterruptedException ex) {
            LOGGER.error(ex);
        }

        // Wait for write thread to terminate
        try {
            // A zero-capacity buffer tells the writer, and through it the hash thread, to stop.
            // Joining the writer is enough for the digests: it awaits the phaser after every data
            // buffer, so all hashing is done by the time it exits.
            bufferExchanger.exchange(ByteBuffer.allocate(0));
            t.join();
        } catch (InterruptedException ex) {
            LOGGER.error(ex);
        }
        if (writeError[0] != null) {
            throw writeError[0];
        }
    }

    /**
     * Updates digests with data from a byte buffer
     *
     * @param digestCollection The digests to update
     * @param inputBuffer      (read-only) The input buffer
     * @param workBuffer       A temp buffer used for copying
     */
    public static void updateDigestsWithByteBuffer(Collection<MessageDigest> digestCollection, ByteBuffer inputBuffer,
        byte[] workBuffer) {
        // Advances inputBuffer's position to its limit, which is why callers pass a read-only
        // view. workBuffer must be non-empty or the loop never ends. Example: 20000 bytes with an
        // 8192-byte workBuffer are hashed as 8192, 8192 and 3616.
        for (int remaining = inputBuffer.remaining(); remaining > 0; remaining -= workBuffer.length) {

            // Limit what we write to what's left.
            int toWrite = Math.min(remaining, workBuffer.length);

            // Send bytes to workBuffer
            inputBuffer.get(workBuffer, 0, toWrite);

            for (MessageDigest md : digestCollection) {
                // Update the digest
                md.update(workBuffer, 0, toWrite);
            }
        }
    }

    /**
     * Fully reads from a byte channel into a buffer, until EOF is reached or the buffer is full.
     *
     * @param byteChannel
     * @param buffer
     * @return
     * @throws IOException
     */
    public static int fullReadIntoBuffer(ReadableByteChannel byteChannel, ByteBuffer buffer) throws IOException {
        // Fill buffer from input stream
        int b = 0;
        // Returns -1 only when EOF comes before any byte is read. Once bytes are in, a later EOF
        // returns their count, and the caller sees -1 on the next call. Example: reads of 5 then
        // -1 return 5. A buffer with no room returns 0. An EOFException from the channel counts as
        // a -1 read.
        int r;
        do {
            try {
                r = byteChannel.read(buffer);
            } catch (EOFException e) {
                // Treat EOF exception as end of data
                r = -1;
            }
            // The b == 0 case lets a first -1, or a 0 followed by -1, turn the total into -1. A
            // later -1 never subtracts from a non-zero total.
            if (r > 0 || b == 0) {
                b += r;
            }

        } while (r != -1 && buffer.hasRemaining());

        return b;
    }

    /**
     * Calculates buffer size for writing
     *
     * @param  byteCount       Amount of bytes to read
     * @return                 Buffer size to use
     */
    public static int calculateBufferSize(long byteCount) {
        return FileUtils.calculateBufferSize(byteCount, 65536);
    }

    /**
     * Calculates buffer size for writing
     *
     * @param  byteCount            Amount of bytes to read
     * @param  uploadBufferSizeMax  Maximum size of the buffer to use (KiB)
     * @return                      Buffer size to use
     */
    public static int calculateBufferSize(long byteCount, Integer uploadBufferSizeMax) {
        // Below 64 KiB the whole content fits in one buffer. Above that, half the byte count is
        // used, since the separate-write path holds two buffers, capped at uploadBufferSizeMax
        // KiB. The result is at least 8 and a multiple of 8. Examples: 1000 gives 1000; 5 gives 8;
        // 100003 gives 50001, rounded to 50000; 200000000 with the 8192 KiB default gives 8388608.
        final long minSizeForParallelWrite = 65536;
        final int minBufferSize = 8;
        final int bufferDivisor = 2;

        int result;

        if (byteCount < minSizeForParallelWrite) {
            // The cast is exact because byteCount is below 65536 here. Zero or negative counts are
            // lifted to 8 below.
            result = (int) byteCount;
        } else {

            if (uploadBufferSizeMax == null || uploadBufferSizeMax <= 0) {
                // A null or non-positive max falls back to 8192 KiB (8 MiB). The one-argument
                // overload passes 65536 KiB (64 MiB).
                uploadBufferSizeMax = 8192;
            }

            // Available memory - divide by 2 (we have two buffers)
            int availableMemory = (int) Math.min(uploadBufferSizeMax * 1024L, Integer.MAX_VALUE);
            // The KiB-to-bytes product above is computed as a long and clamped to
            // Integer.MAX_VALUE, so a large max cannot overflow the int.
            result = (int) Math.min(byteCount / bufferDivisor, availableMemory);
        }

        // Check for lower limit
        if (result < minBufferSize) {
            result = minBufferSize;
        }

        // Make sure we have a round number for the buffer size
        return (result / minBufferSize) * minBufferSize;
    }

    /**
     * Checks if a provided directory is empty
     *
     */
    public static boolean isDirectoryEmpty(Path directory) throws IOException {
        try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(directory)) {
            return !dirStream.iterator().hasNext();
        }
    }

    /**
     * Skips the amount of bytes from an input stream.
     *
     */
    public static void skipInputStream(InputStream in, long n) throws IOException {
        // skip may return 0 without being at EOF. One read() then tells a stall from EOF and
        // counts as one skipped byte. Reaching EOF ends the loop quietly, with fewer than n bytes
        // skipped and no exception.
        while (n > 0) {
            long amt = in.skip(n);
            if (amt > 0) {
                n -= amt;
            } else {
                if (amt != 0) {
                    throw new IOException("skip() returned a negative value. This should never happen");
                }

                if (in.read() == -1) {
                    // EOF
                    break;
                }

                n--;
            }
        }
    }

    /**
     * Writes to file from a stream
     *
     */
    public static void readerToFile(Reader reader, File targetFile) throws IOException {
        // Appends to an existing file rather than replacing it, encoding with the platform default
        // charset.
        CharSink charSink = com.google.common.io.Files.asCharSink(targetFile, Charset.defaultCharset(),
            FileWriteMode.APPEND);
        charSink.writeFrom(reader);
    }

    /**
     * Writes loadfile data from loadfile_1.dat to loadfile.dat in the specified export folder.
     * Keeps only one header from loadfile.dat, removing the header from loadfile_1.dat.
     *
     * @param exportFolder     The existing export folder.
     */
    public static boolean mergeLoadfiles(String exportFolder) throws IOException {
        File file1 = new File(exportFolder + "/loadfile.dat");
        File file2 = new File(exportFolder + "/loadfile_1.dat");

        // Returns false and changes nothing unless both files exist.
        if (file1.exists() && file2.exists()) {
            try (
                BufferedWriter bufferedWriter = new BufferedWriter(
                    new OutputStreamWriter(Files.newOutputStream(file1.toPath(), StandardOpenOption.APPEND),
                        StandardCharsets.UTF_8));

                BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(Files.newInputStream(file2.toPath()), StandardCharsets.UTF_8))
            ) {
                // Skip loadfile_1.dat header
                String line = bufferedReader.readLine();
                // The first readLine discarded the header. An empty loadfile_1.dat leaves line
                // null, and nothing is appended.
                line = bufferedReader.readLine();

                // Merge loadfile_1.dat rows to loadfile.dat
                while (line != null) {
                    bufferedWriter.write(line);
                    // Every appended row ends in CRLF, whatever the line ending in loadfile_1.dat.
                    // Rows go straight after loadfile.dat's last byte, so that file must already
                    // end with a line break for the first row to start on its own line.
                    bufferedWriter.write("\r\n");
                    line = bufferedReader.readLine();
                }
            }

            // Remove loadfile_1.dat
            file2.delete();

            return true;
        }

        return false;
    }

    /**
     * Writes string data to a file, using UTF-8 without BOM
     *
     * @param stringBuilder The string data to write
     * @param path The file path
     */
    public static void writeToFile(StringBuilder stringBuilder, Path path) throws IOException {
        writeToFile(stringBuilder, path, false);
    }

    /**
     * Writes string data to a file, using UTF-8
     *
     * @param stringBuilder The string data to write
     * @param path The file path
     * @param writeBom Whether to write a BOM
     */
    public static void writeToFile(StringBuilder stringBuilder, Path path, boolean writeBom)
        throws IOException {
        // newOutputStream with no options creates the file or truncates an existing one.
        Writer writer = new OutputStreamWriter(Files.newOutputStream(path), StandardCharsets.UTF_8);
        try {
            if (writeBom) {
                // U+FEFF encodes as the three UTF-8 bytes EF BB BF at the start of the file.
                writer.write(UTF_BOM);
            }
            writer.write(stringBuilder.toString());
        } finally {
            writer.close();
        }
    }

    /**
     * Writes string data to a file, using UTF-8 without BOM
     *
     * @param content The string data to write
     * @param path The file path
     */
    public static void writeToFile(String content, Path path) throws IOException {
        writeToFile(content, path, false);
    }

    /**
     * Writes string data to a file, using UTF-8
     *
     * @param content The string data to write
     * @param path The file path
     * @param writeBom Whether to write a BOM
     */
    public static void writeToFile(String content, Path path, boolean writeBom) throws IOException {
        Writer writer = new OutputStreamWriter(Files.newOutputStream(path, StandardOpenOption.CREATE,
            StandardOpenOption.TRUNCATE_EXISTING),
            StandardCharsets.UTF_8);

        // Add a UTF-8 BOM
        if (writeBom) {
            writer.write(UTF_BOM);
        }

        writer.write(content);
        writer.close();
    }

    /**
     * Extracts file extension without dot.
     *
     * @param fileName Name of the file with extension.
     * @return extension of the file.
     */
    public static String getFileExtension(String fileName) {
        String fileExtension = "";
        int dotIndex = fileName.lastIndexOf('.');
        // dotIndex > 0 treats a leading dot as part of the name: ".gitignore" and "README" both
        // give "", "report.tar.gz" gives "gz", and "a." gives "".
        if (dotIndex > 0) {
            fileExtension = fileName.substring(dotIndex + 1);
        }
        return fileExtension;
    }

    /**
     * Extracts file name without extension.
     *
     * @param filePath Path of the file with extension.
     * @return name of the file without extension.
     */
    public static String getFileNameWithoutExtension(String filePath) {
        int dotIndex = filePath.lastIndexOf('.');
        // "archive.tar.gz" gives "archive.tar"; ".profile" and names without a dot come back
        // unchanged.
        if (dotIndex > 0) {
            return filePath.substring(0, dotIndex);
        } else {
            return filePath;
        }
    }

    /**
     * Checks if extension of the specified file is known. Returns "Other" if it's not known.
     *
     * @param fileName Name of the file.
     * @return Known extension of the file or "Other" if extension is unknown.
     */
    public static synchronized String getKnownFileExtension(String fileName) {
        // synchronized guards the one-time load of the shared set. The set is assigned before
        // loading, so if reading the dictionary fails it stays empty for the life of the class,
        // and every name maps to "Other".
        try {
            // Init hash set if it's not yet set
            if (knownFileExtensions == null) {
                // Read extensions from file
                knownFileExtensions = new HashSet<String>();
                try (InputStream stream = FileUtils.class.getResourceAsStream("/dictionary/FileExtensions.txt")) {
                    String dictionary = IOUtils.toString(stream);
                    // Splitting on runs of CR/LF accepts either line ending and skips blank lines
                    // between entries.
                    String[] extensions = dictionary.split("[\\r\\n]+");
                    for (String extension : extensions) {
                        // Entries are stripped and lower-cased to match the lower-cased lookup
                        // below.
                        knownFileExtensions.add(StringUtils.strip(extension).toLowerCase());
                    }
                } catch (IOException exception) {
                    LOGGER.error("Cannot read dictionary", exception);
                }
            }

            // Extract file extension
            String[] splitNameSingleDot = fileName.split("\\.");
            // Takes the text after the last dot, lower-cased. A name with no dot is looked up
            // whole, so "PDF" matches like "x.pdf". split drops trailing empty parts, so "a."
            // looks up "a".
            String extension = splitNameSingleDot[splitNameSingleDot.length - 1].toLowerCase();

            // Check against the known file extensions
            if (!knownFileExtensions.contains(extension)) {
                return "Other";
            }
            return extension;
        } catch (Exception exception) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Cannot get file extension", exception);
            }
            // Any failure, including a null name, yields "Other" rather than an exception.
            return "Other";
        }
    }

    /**
     * Safely appends the specified child to the path argument. It allows only to step one directory deeper per child
     * without any attempts to traverse the directory hierarchy using ".." or some other way.
     *
     * @param path First part of the path.
     * @param child Additional child directory/files of the first part of the path. Note: it's allowed to provide
     *              multiple children, but they all need to be loaded in memory in a String format.
     * @return Path with the specified subdirectories/files appended to the first path argument.
     * @throws FileTraversalException Exception thrown if we are trying to tranverse the directory hierarchy, while
     * appending child files/directories.
     */
    public static Path safePathAppend(String path, String... child) throws FileTraversalException {
        Path parentPath = Paths.get(path);
        for (String subChild : child) {
            Path currentPath = parentPath.resolve(subChild);
            // Each child must resolve to a direct child of the current path. "..", a nested "a/b",
            // an empty child or an absolute child all change the parent and are rejected. The
            // check works on path text only; nothing is looked up on disk.
            if (!parentPath.toFile().equals(currentPath.toFile().getParentFile())) {
                throw new FileTraversalException("Path: " + parentPath.toString() + ", child: " + subChild);
            }
            parentPath = currentPath;
        }
        return parentPath;
    }

    /**
     * Safely appends the specified child to the path argument. It allows only to step one directory deeper as a child
     * without any attempts to traverse the directory hierarchy using ".." or some other way.
     *
     * @param parentPath First part of the path.
     * @param child Additional child directory/file of the first part of the path.
     * @return Path with the specified subdirectory/file appended to the first path argument.
     * @throws FileTraversalException Exception thrown if we are trying to tranverse the directory hierarchy, while
     * appending child file/directory.
     */
    public static Path safeResolve(Path parentPath, String child) throws FileTraversalException {
        Path currentPath = parentPath.resolve(child);
        // Same one-level rule as safePathAppend, for a single child.
        if (!parentPath.toFile().equals(currentPath.toFile().getParentFile())) {
            throw new FileTraversalException("Path: " + parentPath.toString() + ", child: " + child);
        }
        return currentPath;
    }

    /**
     * Safely appends the specified child or children to the path argument. It allows only to step one directory deeper
     * as a child or multiple deeper if there are multiple children specified. It does not allow to traverse the
     * directory hierarchy using ".." or some other way.
     *
     * @param path First part of the path.
     * @param children Additional child directory/files of the first part of the path. Note: it's allowed to provide
     *              multiple children, but they all need to be loaded in memory in a String format.
     * @return Path with the specified subdirectories/files appended to the first path argument.
     * @throws FileTraversalException Exception thrown if we are trying to tranverse the directory hierarchy, while
     * appending child files/directories.
     */
    public static Path safeResolveParent(String path, String... children)
        throws FileTraversalException {
        return safeResolveParent(Paths.get(path), children);
    }

    /**
     * Safely appends the specified child or children to the path argument. It allows only to step one directory deeper
     * as a child or multiple deeper if there are multiple children specified. It does not allow to traverse the
     * directory hierarchy using ".." or some other way.
     *
     * @param parentPath First part of the path.
     * @param children Additional child directory/files of the first part of the path. Note: it's allowed to provide
     *              multiple children, but they all need to be loaded in memory in a String format.
     * @return Path with the specified subdirectories/files appended to the first path argument.
     * @throws FileTraversalException Exception thrown if we are trying to tranverse the directory hierarchy, while
     * appending child files/directories.
     */
    public static Path safeResolveParent(Path parentPath, String... children)
        throws FileTraversalException {
        // Children may go several levels deep and may contain ".." as long as the normalized
        // result stays under parentPath. For example, "/data" with "a", "../b" gives "/data/b",
        // while "../etc" is rejected.
        Path resultPath = Paths.get(parentPath.toString(), children).normalize();
        // Path.startsWith compares whole name elements, so "/data2" is not under "/data".
        // resultPath keeps the form of parentPath while the prefix is absolute, so parentPath must
        // already be absolute and normalized to pass. With no children, parentPath itself is
        // returned.
        if (!resultPath.startsWith(parentPath.toAbsolutePath())) {
            throw new FileTraversalException("Path: " + resultPath.toString() + ", children: "
                + String.join(";", children));
        }
        return resultPath;
    }

    /**
     * Moves source directory contents (even if this source directory contains files/directories) to the specified
     * destination directory. If the destination directory exists, directories with the same name are merged together.
     *
     * @param source the path to the file to move or directory with its contents
     * @param dest the path to the target file or directory to move to
     */
    public static void moveMergeDirectories(Path source, Path dest) throws IOException {
        // If destination doesn't exist, we can simply move source contents.
        if (!Files.exists(dest)) {
            // With no destination, the whole source is moved in one step.
            Files.move(source, dest, StandardCopyOption.REPLACE_EXISTING);
            return;
        }
        // Create destination directory.
        Files.createDirectories(dest);
        // Loop through source directory contents.
        Stream<Path> filesList = Files.list(source);
        try {
            // The listing is collected first so entries are not moved while the directory is still
            // being iterated.
            for (Path p : filesList.collect(Collectors.toList())) {
                // If source content is a directory, we need to traverse it additionally.
                if (Files.isDirectory(p)) {
                    Path dPath = dest.resolve(p.getFileName().toString());
                    // When dPath already exists, this source subdirectory is merged into it and left
                    // behind empty; otherwise it is moved whole.
                    moveMergeDirectories(p, dPath);
                // If source is a file, we can simply move it as we are not traversing directories anymore.
                } else {
                    // Without REPLACE_EXISTING, a file whose name already exists in the destination
                    // makes the move fail.
                    Files.move(p, dest.resolve(p.getFileName().toString()));
                }
            }
        } finally {
            filesList.close();
        }
    }

    /**
     * Purpose:
     *      To return the contents of a text file by autodetecting based on the byte order mark (if any). Note that this
     *      routine will strip the BOM so in order to save an encoded file (e.g. UTF-8 w/BOM) you'll need to prepend the
     *      proper BOM affiliated with the text only.
     * @param resourceFile The file containing text to be read.
     * @return The file's text with the BOM removed.
     * @throws IOException If an I/O problem such as file-not-found takes place.
     */
    public static String readFileWithAutodetectEncoding(File resourceFile) throws IOException {
        String result;

        // Read file contents into string
        try (BOMInputStream bomStream = new BOMInputStream(
            org.apache.commons.io.FileUtils.openInputStream(resourceFile),
            ByteOrderMark.UTF_8,
            ByteOrderMark.UTF_16BE,
            ByteOrderMark.UTF_16LE,
            ByteOrderMark.UTF_32BE,
            ByteOrderMark.UTF_32LE)) {

            // The charset of the detected BOM. The BOM bytes themselves are excluded from the
            // stream.
            String charsetName = bomStream.getBOMCharsetName();
            String printableCharsetName = charsetName;
            if (charsetName == null) {
                // Without a BOM, the file is read as UTF-8.
                charsetName = "UTF-8";
                printableCharsetName = charsetName + " (default)";
            }
            LOGGER.info("Opening " + resourceFile + " with charset " + printableCharsetName);

            // Reads the whole file into one String.
            result = IOUtils.toString(bomStream, charsetName);
        }

        return result;
    }

    /**
     * Purpose:
     *     To return the contents of a text file which is not the source of any autodetection -- simple read from file.
     * @param resourceFile The file containing text to be read.
     * @param charsetName The charset name which indicates what charset to use to execute the simple read from file.
     * @return The text file contents as string.
     * @throws IOException If an I/O problem such as file-not-found takes place.
     */
    public static String readFileWithEncoding(File resourceFile, String charsetName) throws IOException {
        String result;
        byte[] encoded = org.apache.commons.io.FileUtils.readFileToByteArray(resourceFile);
        // An unknown charsetName fails here with UnsupportedEncodingException, which is an
        // IOException.
        result = new String(encoded, charsetName);

        // Check if first char is a BOM byte.
        // Decoding keeps a BOM as U+FEFF; only one leading U+FEFF is dropped.
        if (result.startsWith(UTF_BOM)) {
            // Code point is a BOM byte, drop it
            result = result.substring(1);
        }

        return result;
    }

    /**
     * Purpose:
     *      To return a set of non-blank strings based on file autodetection.
     * @param resourceFile
     * @param trim
     * @param toLower
     * @return
     * @throws IOException
     */
    public static Set<String> readFileNonBlankLinesWithAutodetectEncoding(File resourceFile,
        boolean trim, boolean toLower) throws IOException {
        String fileContents = FileUtils.readFileWithAutodetectEncoding(resourceFile);
        Set<String> result = new HashSet<String>();
        // split drops trailing empty lines. The Set collapses duplicate lines and does not keep
        // file order.
        for (String line : fileContents.split("\\r?\\n")) {
            if (trim) {
                line = line.trim();
            }
            if (toLower) {
                line = line.toLowerCase();
            }
            // Without trim, whitespace-only lines count as non-blank and are kept.
            if (line.length() > 0) {
                result.add(line);
            }
        }
        return result;
    }

    /**
     * Purpose:
     *      To return a list of lines based on file autodetection.
     * @param resourceFile
     * @return
     * @throws IOException
     */
    public static List<String> readFileLinesWithAutodetectEncoding(File resourceFile) throws IOException {
        String fileContents = FileUtils.readFileWithAutodetectEncoding(resourceFile);
        List<String> list = new ArrayList<String>();
        // Copied into an ArrayList so callers get a resizable list. split drops trailing empty
        // lines, and an empty file gives one empty string.
        list.addAll(Arrays.asList(fileContents.split("\\r?\\n")));
        return list;
    }

    /**
     * Purpose: To load \n or \r\n delimited lines from a file
     * @param f The source file.
     * @return A list of String arrays assumed 1 column per array.
     * @throws IOException
     */
    public static List<Object[]> loadNoColumnTsv(File f) throws IOException {
        LOGGER.info("Reading file " + f + " as TSV");
        String fileContents = FileUtils.readFileWithAutodetectEncoding(f);
        List<Object[]> list = new ArrayList<>();
        for (String line : fileContents.split("\\r?\\n")) {
            // Tabs are not split; each line is one value.
            list.add(new String[] {line});
        }
        return list;
    }

    /**
     * Purpose: To load a 2-column TSV, CSV, or JSON file, choosing the format by the file extension.
     *          Files that are neither CSV nor JSON are loaded as TSV.
     * @param f The source file.
     * @param listName The name of the list in a JSON file.
     * @param column1Name The name of the first column.
     * @param column2Name The name of the second column.
     * @return A list of String arrays.
     * @throws IOException
     */
    public static List<Object[]> loadTwoColumnDetectFormat(File f, String listName, String column1Name,
        String column2Name) throws IOException {
        LOGGER.info("Reading file " + f + " as 2 column with detect format");

        String extension = getFileExtension(f.getName());
        // The extension match is case-insensitive. Anything other than csv or json, including no
        // extension, is read as TSV.
        switch (extension.toLowerCase()) {
            case "csv":
                return loadTwoColumnCsv(f, column1Name, column2Name);
            case "json":
                return loadTwoColumnJson(f, listName, column1Name, column2Name);
            default:
                // Load TSV by default
                return loadTwoColumnTsv(f);
        }
    }

    /**
     * Purpose: To load a 2-column TSV file.
     *          The line separator for a TSV is \n or \r\n .
     * @param f The source file.
     * @return A list of String arrays holding the two column values and a message that is set when additional
     *         columns were ignored.
     * @throws IOException
     */
    private static List<Object[]> loadTwoColumnTsv(File f) throws IOException {
        LOGGER.info("Loading file " + f + " as 2 column TSV");
        String fileContents = FileUtils.readFileWithAutodetectEncoding(f);
        String[] listEntry;
        String[] wordsArray;
        List<Object[]> list = new ArrayList<>();
        for (String line : fileContents.split("\\r?\\n")) {
            // Each entry holds exactly three strings: the two columns and a note that stays empty
            // unless extra columns were found.
            listEntry = new String[3];
            // split drops trailing empty fields. "a\t" gives one field, so the second column
            // becomes "", and "a\tb\t" is not reported as having a third column. A line of only
            // tabs gives no fields at all.
            wordsArray = line.split("\\t");
            if (wordsArray.length > 0) {
                listEntry[0] = wordsArray[0];
            } else {
                listEntry[0] = "";
            }
            if (wordsArray.length > 1 && wordsArray[1] != null) {
                listEntry[1] = wordsArray[1];
            } else {
                listEntry[1] = "";
            }

            // Create a message if we detect additional columns
            if (wordsArray.length > 2) {
                listEntry[2] = "Additional text detected in 3rd column was ignored";
            } else {
                listEntry[2] = "";
            }

            list.add(listEntry);
        }
        return list;
    }

    /**
     * Purpose: To load a variable-column TSV or CSV file, choosing the format by the file extension.
     *          Files that are not CSV are loaded as TSV.
     * @param f The source file.
     * @return A list of String arrays where each array contains the number of columns listed in the first
     *         row of the file and the first row in the file is considered a header and it is copied as the first array
     *         of string values.
     * @throws IOException
     */
    public static List<Object[]> loadVariableColumnDetectFormatFile(File f) throws IOException {

        LOGGER.info("Reading file " + f + " with detected format");

        String extension = FileUtils.getFileExtension(f.getName());
        switch (extension.toLowerCase()) {
            case "csv":
                return loadVariableColumnCsv(f);
            default:
                // Load TSV by default
                return loadVariableColumnTsv(f);
        }
    }

    /**
     * Purpose: To load a TSV file, autodetecting its encoding.
     * @param f The source file.
     * @return A list of String arrays where each array contains at most the number of columns listed in the first
     *         row of the file and the first row in the file is considered a header and it is copied as the first array
     *         of string values.
     * @throws IOException
     */
    public static List<Object[]> loadVariableColumnTsv(File f) throws IOException {
        LOGGER.info("Reading file " + f + " as TSV");
        String fileContents = FileUtils.readFileWithAutodetectEncoding(f);
        return loadVariableColumnTsv(fileContents);
    }

    /**
     * Purpose: To load a TSV file using the specified charset.
     * @param f The source file.
     * @param charsetName
     * @return A list of String arrays where each array contains at most the number of columns listed in the first
     *         row of the file and the first row in the file is considered a header and it is copied as the first array
     *         of string values.
     * @throws IOException
     */
    public static List<Object[]> loadVariableColumnTsv(File f, String charsetName) throws IOException {
        LOGGER.info("Reading file " + f + " as TSV with charset " + charsetName);
        String fileContents = FileUtils.readFileWithEncoding(f, charsetName);
        return loadVariableColumnTsv(fileContents);
    }

    /**
     * Purpose: To load string content delimited by '\r\n' or '\n'
     * @param fileContents
     * @return
     */
    public static List<Object[]> loadVariableColumnTsv(String fileContents) {
        List<Object[]> list = new ArrayList<>();
        boolean header = true;
        int columnsCount = 0;
        // Empty content yields a single entry holding one empty string.
        for (String line : fileContents.split("\\r?\\n")) {
            if (header) {
                // The first line fixes the column count and is kept as the first entry. split
                // drops trailing empty header fields, so "a\tb\t" counts 2 columns.
                columnsCount = line.split("\\t").length;
                header = false;
            }
            String[] listEntry = new String[columnsCount];
            String[] wordsArray = line.split("\\t");
            // Longer rows are cut to the header width; shorter rows are padded with null, not "".
            // Example: with 3 header columns, "x\ty" gives ["x", "y", null].
            System.arraycopy(wordsArray, 0, listEntry, 0, Math.min(columnsCount, wordsArray.length));
            list.add(listEntry);
        }
        return list;
    }

    /**
     * Purpose: To load a variable-column CSV file, autodetecting its encoding.
     *
     * @param f The source file.
     * @return A list of String arrays where each array contains at most the number of columns listed in the first
     *         row of the file and the first row in the file is considered a header and it is copied as the first array
     *         of string values.
     * @throws IOException
     */
    public static List<Object[]> loadVariableColumnCsv(File f) throws IOException {
        LOGGER.info("Reading file " + f + " as CSV");
        String fileContents = FileUtils.readFileWithAutodetectEncoding(f);
        return loadVariableColumnCsv(fileContents);
    }


    /**
     * Purpose: To load a variable-column CSV file that is presented as a string.
     * @param fileContents
     * @return
     * @throws IOException
     */
    public static List<Object[]> loadVariableColumnCsv(String fileContents) throws IOException {
        List<Object[]> list = new ArrayList<>();

        boolean header = true;
        int columnsCount = 0;
        // CSVReader handles quoting, using its default separator and quote characters.
        try (CSVReader csvReader = new CSVReader(new StringReader(fileContents))) {
            String[] values;
            String[] listEntry;
            while ((values = csvReader.readNext()) != null) {
                if (header) {
                    columnsCount = values.length;
                    header = false;
                }
                listEntry = new String[columnsCount];
                // Same header-width rule as the TSV loader: extra values are dropped, and missing
                // ones stay null.
                System.arraycopy(values, 0, listEntry, 0, Math.min(columnsCount, values.length));
                list.add(listEntry);
            }
        }

        return list;
    }

    /**
     * Purpose: To load a 2-column CSV file, skipping a header row with the given column names.
     *
     * @param f The source file.
     * @return A list of String arrays of exactly two values.
     * @throws IOException
     */
    public static List<Object[]> loadTwoColumnCsv(File f, String column1Name, String column2Name) throws IOException {
        LOGGER.info("Reading file " + f + " as 2 column TSV");

        String[] listEntry;
        List<Object[]> list = new ArrayList<>();

        String fileContents = FileUtils.readFileWithAutodetectEncoding(f);
        boolean header = true;
        int columnsCount = 2;
        try (CSVReader csvReader = new CSVReader(new StringReader(fileContents))) {
            String[] values;
            while ((values = csvReader.readNext()) != null) {
                listEntry = new String[columnsCount];
                // Rows are cut or null-padded to two values.
                System.arraycopy(values, 0, listEntry, 0, Math.min(columnsCount, values.length));

                // If header column combination has been found, skip it.
                boolean isHeaderRow = header && listEntry[0].equalsIgnoreCase(column1Name) &&
                    listEntry[1] != null && listEntry[1].equalsIgnoreCase(column2Name);
                // Only the first row may be taken as a header, and only when both names match
                // ignoring case; otherwise it is kept as data.
                header = false;
                if (isHeaderRow) {
                    continue;
                }

                list.add(listEntry);
            }
        }

        return list;
    }

    /**
     * Purpose: To load a 2-column JSON file.
     * @param f The source file.
     * @param listName The name of the list in the JSON object. If it is missing and the object has a single key,
     *                 the list under that key is used.
     * @param column1Name
     * @param column2Name
     * @return A list of String arrays of exactly two values.
     * @throws IOException
     */
    public static List<Object[]> loadTwoColumnJson(File f, String listName, String column1Name, String column2Name)
        throws IOException {
        LOGGER.info("Reading file " + f + " as 2 column JSON");

        String[] listEntry;
        List<Object[]> list = new ArrayList<>();

        String fileContents = FileUtils.readFileWithAutodetectEncoding(f);

        try {
            // Expects a top-level object. Any parse or cast failure, including the format error
            // thrown below, is rethrown as "Invalid JSON file format".
            Map<String, Object> result = SerializationUtils.fromJson(fileContents, Map.class);

            // Get the list of search objects
            String key = listName;
            // If listName is absent, the object must have exactly one key, and the list under that
            // key is used.
            if (!result.containsKey(key)) {
                if (result.keySet().size() != 1) {
                    throw new IOException("Invalid JSON file format");
                }
                key = result.keySet().iterator().next();
            }

            List<Map<String, Object>> searches = (List<Map<String, Object>>) result.get(key);

            for (Map<String, Object> search : searches) {
                listEntry = new String[2];
                // String.valueOf turns a missing field into the text "null", not a null entry.
                listEntry[0] = String.valueOf(search.get(column1Name));
                listEntry[1] = String.valueOf(search.get(column2Name));
                list.add(listEntry);
            }

            return list;
        } catch (Exception e) {
            throw new IOException("Invalid JSON file format", e);
        }
    }

    public static String normalize(String fileName) {
        Path p = Paths.get(fileName);
        // Purely lexical: removes "." and name/.. pairs without touching the file system, so
        // "a/./b/../c" becomes "a/c". A leading ".." in a relative path is kept.
        p = p.normalize();
        return p.toString();
    }

    /***
     * returns true if the given path equals its absolute form.
     *
     * @param filePath
     * @return
     */
    public static boolean isPathAbsolute(String filePath) {
        boolean pathIsAbsolute = false;

        // check with system
        String fileAbsolutePath = new File(filePath).getAbsolutePath();
        // File drops a trailing separator from its absolute form, so one extra trailing character
        // is removed from the input before comparing, e.g. "C:\data\" against "C:\data". A
        // relative input differs from its absolute form and fails every check.
        if (filePath.length() > fileAbsolutePath.length()) {
            // remove the trailing / to avoid two checks
            filePath = filePath.substring(0, filePath.length() - 1);
        }
        pathIsAbsolute = filePath.equals(fileAbsolutePath);
        if (pathIsAbsolute) {
            return true;
        }

        // consider / as \ and check again
        pathIsAbsolute = filePath.replace("/", "\\").equals(fileAbsolutePath);
        if (pathIsAbsolute) {
            return true;
        }

        // consider test as TEST and check again
        pathIsAbsolute = filePath.replace("/", "\\").equalsIgnoreCase(fileAbsolutePath);
        if (pathIsAbsolute) {
            return true;
        }
        return false;
    }

    /**
     * Purpose:
     *      To create an HTML page that redirects to a provided URL.
     * @param address The target URL, such as "https://www.google.com/"
     * @return The HTML page contents.
     */
    public static String createRedirectPage(String address) {
        // The meta refresh redirects after one second, the script redirects at once, and the link
        // covers browsers that do neither. The address is inserted as given in all three places.
        return "<!DOCTYPE HTML>"
            + "<meta charset=\"UTF-8\">"
            + "<meta http-equiv=\"refresh\" content=\"1; url=" + address + "\">"
            + "<script>window.location.href = \"" + address + "\"</script>"
            + "<title>Page Redirection</title>"
            + "If you are not redirected automatically, follow the <a href='" + address + "'>link</a>";
    }

    /**
     * Purpose:
     *      To download text from a URL.
     * @param address The target URL, such as "https://www.google.com/"
     * @return The contents fetched from the provided URL.
     */
    public static String downloadUrl(String address) {
        InputStream is = null;
        try {
            URL url = new URL(address);
            is = url.openStream();
            // Decoded with the platform default charset.
            return IOUtils.toString(is);
        } catch (IOException ex) {
            LOGGER.error("Cannot download link", ex);
            // On failure, including a malformed address, the caller gets the printable error
            // message in place of the content, not an exception or null.
            return FormattingUtils.getExceptionPrintableMessage(ex);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException ex) {
                // ignore exception if it occurs here
            }
        }
    }

    /**
     * Returns a URI to a temporary file that contains the redirect page for the provided URL.
     *
     * @param address
     * @return
     */
    public static URI createRedirectTempFile(String address) {
        File tmpFile = null;
        try {
            tmpFile = File.createTempFile("pophelp", ".html", null);
            // Kept until the JVM exits so the browser can still open it after this method returns.
            tmpFile.deleteOnExit();
            try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
                Files.newOutputStream(tmpFile.toPath()), StandardCharsets.UTF_8))) {
                writer.write(createRedirectPage(address));
            }
        } catch (IOException ex) {
            LOGGER.error("Cannot create redirect file", ex);
            // Null signals failure to the caller.
            return null;
        }
        return tmpFile.toURI();
    }

    /**
     * Shows help file in the browser.
     *
     */
    public static void showHelp(String address) {
        // Defaults to the user-guide page.
        showHelp(address, "user-guide");
    }

    /**
     * Shows help file in the browser.
     *
     */
    public static void showHelp(String address, String document) {
        // The help page is looked up under a fixed install folder, in a subfolder named by the
        // locale of the WorkflowText bundle.
        File helpFile = new File("C:\\Program Files\\Selmevik\\Automate\\Workflow\\Help\\" + iu.getLocale() + "\\"
            + document + ".html");
        // address is appended after ".html" as a raw suffix, and backslashes become forward
        // slashes. The browser opens the redirect page, which then loads that location.
        String uri = helpFile.getAbsolutePath().replace('\\', '/') + address;
        try {
            if (Desktop.isDesktopSupported()) {
                Desktop desktop = Desktop.getDesktop();
                if (desktop.isSupported(Desktop.Action.BROWSE)) {
                    desktop.browse(FileUtils.createRedirectTempFile(uri));
                }
            }
        } catch (Exception ex) {
            // Failures are only logged. Without desktop or browse support, nothing happens at all.
            LOGGER.error("Cannot open documentation HTML file.", ex);
        }
    }

}
