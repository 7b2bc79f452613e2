// Replacement for the azcopy program (not served by any registry): the one command the azureContainerDownload
// operation runs, `azcopy copy <container URL>?<SAS> <folder> --from-to=BlobLocal --recursive --log-level=INFO`,
// done with the Azure Storage SDK, printing the progress lines and writing the log file the operation reads.
package standin.azcopy;

import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobContainerClientBuilder;
import com.azure.storage.blob.models.BlobItem;

import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class AzCopy {

    public static void main(String[] args) throws Exception {
        // Only "copy", the two paths and --from-to=BlobLocal are checked. --recursive and
        // --log-level are ignored and every blob in the container is copied, where azcopy copies a
        // whole container only with --recursive and filters its log by level.
        if (args.length < 3 || !args[0].equals("copy") || !List.of(args).contains("--from-to=BlobLocal")) {
            System.out.println("failed to parse user input: only `copy <container URL> <folder> --from-to=BlobLocal` is supported");
            System.exit(1);
        }
        String jobId = UUID.randomUUID().toString();
        String logFolder = System.getenv("AZCOPY_LOG_LOCATION");
        Path logFolderPath = logFolder != null ? Paths.get(logFolder) : Paths.get(System.getProperty("user.home"), ".azcopy");
        Files.createDirectories(logFolderPath);
        Path logFile = logFolderPath.resolve(jobId + ".log");
        int done = 0;
        int failed = 0;
        try (PrintWriter log = new PrintWriter(Files.newBufferedWriter(logFile), true)) {
            System.out.println("INFO: Scanning...");
            System.out.println();
            System.out.println("Job " + jobId + " has started");
            System.out.println("Log file is located at: " + logFile);
            System.out.println();
            try {
                BlobContainerClient container = new BlobContainerClientBuilder().endpoint(args[1]).buildClient();
                List<BlobItem> blobs = new ArrayList<>();
                container.listBlobs().forEach(blobs::add);
                Path target = Paths.get(args[2]).resolve(container.getBlobContainerName());
                log(log, "INFO: Scheduling " + blobs.size() + " transfers from " + container.getBlobContainerUrl());
                for (BlobItem blob : blobs) {
                    Path file = target.resolve(blob.getName()).toAbsolutePath();
                    try {
                        Files.createDirectories(file.getParent());
                        container.getBlobClient(blob.getName()).downloadToFile(file.toString(), true);
                        done++;
                        log(log, "INFO: [P#0-T#" + (done + failed - 1) + "] DOWNLOADSUCCESSFUL: " + file);
                    } catch (Exception e) {
                        failed++;
                        log(log, "ERROR: [P#0-T#" + (done + failed - 1) + "] DOWNLOADFAILED: " + file + " : " + e.getMessage().replace('\n', ' '));
                    }
                    // Throughput and Skipped stay fixed at 0 here, while azcopy prints measured
                    // throughput and counts skipped files.
                    System.out.println(String.format("%.1f %%, %d Done, %d Failed, %d Pending, 0 Skipped, %d Total, 2-sec Throughput (Mb/s): 0",
                            100.0 * (done + failed) / blobs.size(), done, failed, blobs.size() - done - failed, blobs.size()));
                }
            } catch (Exception e) {
                log(log, "ERROR: " + e.getMessage());
                System.out.println("failed to perform copy command due to error: " + e.getMessage().replace('\n', ' '));
                System.exit(1);
            }
            String status = failed == 0 ? "Completed" : done == 0 ? "Failed" : "CompletedWithErrors";
            log(log, "INFO: Final job status: " + status);
            System.out.println();
            System.out.println("Job " + jobId + " summary");
            System.out.println("Number of File Transfers Completed: " + done);
            System.out.println("Number of File Transfers Failed: " + failed);
            System.out.println("Final Job Status: " + status);
        }
        System.exit(failed == 0 ? 0 : 1);
    }

    private static void log(PrintWriter log, String line) {
        log.println(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss")) + " " + line);
    }
}
