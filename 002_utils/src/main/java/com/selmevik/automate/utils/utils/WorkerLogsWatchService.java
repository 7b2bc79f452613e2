/*
 * Follows the log files that workers write under one job folder and forwards their new content to
 * the LogHandler singleton as LogEventModel events. getThread returns an unstarted thread that
 * creates the WatchService, waits for the folder and then walks it. The walk registers every
 * directory with the watch service and every file as a WorkerLogChannel, reading what each file
 * already holds, before looping in processEvents. Each loop polls for up to a second, rereads
 * files whose modification time differs from the stored one, and walks entries reported as
 * created. Interrupting the thread reads every channel once more and closes the watch service.
 */
package com.selmevik.automate.utils.utils;

import com.selmevik.automate.utils.models.internal.logging.LogEventModel;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Centralises log events for a scheduling Job */
public class WorkerLogsWatchService {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger( WorkerLogsWatchService.class );
    private LogHandler logHandler = LogHandler.getInstance();

    private WatchService watchService;
    /**
     * Maps each watch key to its directory, because events only carry names relative to that
     * directory.
     */
    private Map<WatchKey, Path> keys;
    /**
     * One channel per registered file path.
     */
    private Map<Path, WorkerLogChannel> channels = new HashMap<>();


    private Path logFolder;
    private String jobId;
    private String nuixJobGuid;
    private Path workerDirectory;

    public WorkerLogsWatchService() {
        this.keys = new HashMap<>();
    }

    private void registerDirectory(Path dir) throws IOException
    {
        // Only creation events are acted on in processEvents; modified files are found by
        // comparing modification times instead.
        WatchKey key = dir.register(watchService, StandardWatchEventKinds.ENTRY_CREATE,
                StandardWatchEventKinds.ENTRY_DELETE, StandardWatchEventKinds.ENTRY_MODIFY);
        this.keys.put(key, dir);
        LOGGER.info("Registered "+dir.toString()+" worker directory ");
    }

    private void registerFile(Path filePath) throws IOException
    {
        SchedulerComponent component = componentFromFilename(filePath.getFileName().toString());

        if(component == null){
            return;
        }

        File channel = filePath.toFile();
        // The parent directory's name identifies the worker; for example, .../worker-3/nuix.log
        // gives the id "job-<guid>/worker-3/nuix.log".
        String id = filePath.getParent().getFileName().toString();
        String fileName = filePath.getFileName().toString();
        long lastModified = filePath.toFile().lastModified();

        WorkerLogChannel workerChannel = new WorkerLogChannel(
                "job-" + nuixJobGuid + "/" + id + "/" + fileName,
                jobId, channel, component, lastModified);
        // Replaces any earlier channel for the same path, so a recreated file is read again from
        // offset 0 and its event numbering restarts at 1.
        channels.put(filePath, workerChannel);
        LOGGER.info("Registered "+component.name()+" of worker " + id );
    }

    private void walkWorkerFolder( Path start) throws IOException
    {
        // When start is a regular file, walkFileTree visits just that file, so a created file and
        // a created directory tree are both handled here.
        Files.walkFileTree(start, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                WorkerLogsWatchService.this.registerDirectory(dir);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {

                WorkerLogsWatchService.this.registerFile(file);

                // Reads the file's existing contents at once so that text written before
                // registration is forwarded too.
                if(WorkerLogsWatchService.this.channels.containsKey(file)) {
                    WorkerLogsWatchService.this.readChannel(WorkerLogsWatchService.this.channels.get(file));
                }

                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Synchronized together with readChannel, because reads also come from the directory walk. A
     * failure on one file is logged and the other files are still checked.
     */
    private synchronized void processFileEvents(){

        if(channels.size() > 0) {
            for (Path filePath: channels.keySet()) {
                try {
                    if(channels.get(filePath) != null) {
                        // The stored time is set only at registration, so once a file has changed
                        // it goes to readChannel on every loop, and readChannel's position check
                        // keeps it to new bytes.
                        long lastModified = filePath.toFile().lastModified();
                        if(channels.get(filePath).getLastModified() != lastModified) {
                            readChannel(channels.get(filePath));
                        }
                    }
                } catch (Exception e) {
                    LOGGER.info("Cannot read channel: " + e.getMessage());
                }
            }
        }

    }

    private synchronized void readChannel(WorkerLogChannel channel) throws IOException {

        if(channel == null){
            return;
        }

        // Bytes not yet forwarded: the file length minus the stored offset; for example, length
        // 250 and position 100 give 150.
        int bufferSize = (int) (channel.getChannel().length() - channel.getPosition()) ;

        if(bufferSize > 0) {
            try (BufferedInputStream bin = new BufferedInputStream(Files.newInputStream(channel.getChannel().toPath()))) {
                long skipped = bin.skip(channel.getPosition());

                // One event carries everything available after the skip; for example, skipping 100
                // bytes of a 250-byte file and reading 150 moves the position to 250.
                byte[] buffer = new byte[bin.available()];
                int read = bin.read(buffer, 0, buffer.length);

                LogEventModel event = channel.getLogEventTemplate();
                event.setMessage(buffer);
                logHandler.addWorkerLogEvent(event);

                long position = skipped + read;
                channel.setPosition(position);
            }
        } else if (channel.getPosition() < 1L) {
            LogEventModel event = channel.getLogEventTemplate();
            event.setMessage("".getBytes(StandardCharsets.UTF_8));
            logHandler.addWorkerLogEvent( event );
        }

    }

    public void processEvents() throws InterruptedException {
        for(;;) {

            // Returns null after one second without events; keys.get(null) then finds nothing and
            // the loop continues, so processFileEvents still runs about once a second.
            WatchKey key = watchService.poll(1, TimeUnit.SECONDS);
            processFileEvents();


            Path dir = keys.get(key);

            if(dir==null)
                continue;

            for(WatchEvent<?> event: key.pollEvents())
            {
                WatchEvent.Kind kind = event.kind();
                Path name = ((WatchEvent<Path>) event).context();
                Path child = dir.resolve(name);

                // Delete and modify events are drained without any action.
                if(kind.equals(StandardWatchEventKinds.ENTRY_CREATE)) {
                    try {
                        walkWorkerFolder( child );
                    } catch (IOException e){
                        LOGGER.error("Failed to register "+child.toString()+" retrying");
                    }
                }
            }


            // reset re-arms the key and returns false once the directory can no longer be watched,
            // for example after it is deleted; the loop ends when no watched directories remain.
            boolean valid = key.reset();
            if(!valid)
            {
                keys.remove(key);
                if(keys.isEmpty()) {
                    break;
                }
            }

        }
    }


    public Thread getThread(Path logFolder, String jobId, String nuixJobGuid ){

        return new Thread(()-> {
            try {
                LOGGER.info("Starting watch service  " + logFolder);
                this.watchService = FileSystems.getDefault().newWatchService();
                this.nuixJobGuid = nuixJobGuid;

                this.logFolder = logFolder;
                this.jobId = jobId;

                // Waits at most 300 × 100 ms = 30 s for the folder; if it still does not exist,
                // the walk below throws an IOException and the thread logs it and ends.
                for(int count = 0 ; count != 300 && !logFolder.toFile().exists() ; count++ ){
                    Thread.sleep(100);
                }

                workerDirectory = Paths.get(logFolder.toString());

                walkWorkerFolder( workerDirectory );
                processEvents();

            } catch (IOException e)
            {
                LOGGER.error("Unable to start watch service", e);
            } catch (InterruptedException e) {
                // An interrupt during the poll or the sleep ends the loop; each channel is read
                // once more so output written since the last poll is forwarded before closing.
                try {

                    for(Path path: this.channels.keySet()){
                        File channel = this.channels.get(path).getChannel();
                        if(channel != null) {
                            this.readChannel( this.channels.get( path ) );
                        }
                    }

                    this.watchService.close();

                } catch (IOException e1) {
                    LOGGER.error("Unable to close watch service", e1);
                }
                LOGGER.info("Closed watch service");
            } finally {
                // Closing an already closed watch service has no effect.
                closeWatchService();
            }
        });
    }

    private void closeWatchService() {
        try {
            if (this.watchService != null) {
                this.watchService.close();
            }
        } catch (IOException e) {
            LOGGER.error("Unable to close watch service", e);
        }
    }

    /**
     * Any other name maps to OTHER, so every visited file becomes a channel.
     */
    private SchedulerComponent componentFromFilename(String filename){
        switch (filename) {
            case "nuix.log":
                return SchedulerComponent.NUIX_LOG;
            case "derby.log":
                return SchedulerComponent.NUIX_DERBY_LOG;
            case "stdout.log":
                return SchedulerComponent.NUIX_STD_OUT_LOG;
            case "stderr.log":
                return SchedulerComponent.NUIX_STD_ERR_LOG;
            default:
                return SchedulerComponent.OTHER;
        }
    }
}
