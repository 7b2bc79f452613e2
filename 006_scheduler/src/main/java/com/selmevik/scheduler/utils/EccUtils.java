/*
 * Finds the on-disk log and data folders that ECC jobs write for each computer in a collection,
 * and packs those logs into a zip stream. Most path helpers share buildLogPath, which matches a
 * job's UTC begin time to a log folder name. When nothing matches, they return null instead of
 * throwing. Other methods classify a collection's task order, estimate a computer's percentage
 * complete, and turn crawl output files into file info batches. The only shared state is the
 * scheduler application handed to the first getInstance call.
 */
package com.selmevik.scheduler.utils;

import com.selmevik.automate.utils.models.api.collection.EccCollection;
import com.selmevik.automate.utils.models.api.collection.ecc.EccComputerDetails;
import com.selmevik.automate.utils.models.api.collection.ecc.LogStrategy;
import com.selmevik.automate.utils.models.api.dataset.Dataset;
import com.selmevik.automate.utils.models.api.dataset.FileInfo;
import com.selmevik.automate.utils.models.internal.collection.ComputerPlatform;
import com.selmevik.automate.utils.models.internal.dataset.BatchFileInfoModel;
import com.selmevik.automate.utils.models.internal.ecc.EccProfileModel;
import com.selmevik.automate.utils.utils.ecc.responses.CollectionType;
import com.selmevik.automate.utils.utils.ecc.responses.collections.CollectionJob;
import com.selmevik.automate.utils.utils.ecc.responses.jobs.Job;
import com.selmevik.automate.utils.utils.ecc.responses.jobs.JobStatus;
import com.selmevik.automate.utils.utils.ecc.responses.tasks.TaskType;
import com.selmevik.automate.utils.utils.general.FileUtils;
import com.selmevik.automate.utils.utils.FormattingUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.scheduler.SchedulerApplication;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang3.NotImplementedException;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class EccUtils {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(EccUtils.class);
    /**
     * Set by the first getInstance call. The constructor is public, so other instances can also be
     * built directly.
     */
    private static EccUtils instance;

    private final SchedulerApplication schedulerApplication;

    /**
     * Later calls return the first instance and ignore their argument. The method is synchronized
     * so that concurrent first calls create only one instance.
     */
    public static synchronized EccUtils getInstance(SchedulerApplication schedulerApplication) {
        if (instance == null) {
            instance = new EccUtils(schedulerApplication);
        }

        return instance;
    }

    public EccUtils(SchedulerApplication schedulerApplication) {
        this.schedulerApplication = schedulerApplication;
    }

    /**
     * Returns the API-TARGET folder inside the matching run log folder. It returns null for
     * deploy, relocate and launch tasks, and also for a missing Logs folder, an empty listing or
     * no name match. The computer argument is not read.
     */
    public Path buildLogPath(EccCollection collection, Job job, EccComputerDetails computer) {
        if(job.getTaskType() == TaskType.DEPLOY ||
                job.getTaskType() == TaskType.RELOCATE ||
                job.getTaskType() == TaskType.LAUNCH_COMMAND) {
            return null;
        }

        // Expected layout: <ECC base folder>/<case name>/<collection name>/API-TARGET/Logs, whose
        // entries are matched below.
        Path logsPath = Paths.get(collection.getEccBaseFolder(), job.getCaseName(), job.getCollectionName(), "API-TARGET", "Logs");

        // No need for additional errors being thrown. If logs folder does not exist, just return
        if (!logsPath.toFile().exists()) {
            return null;
        }

        // Log folder names end with the minute and second of the job's UTC begin time; allow one second of drift
        LocalTime jobBeginTime = Instant.parse(job.getBeginTime()).atOffset(ZoneOffset.UTC).toLocalTime();
        LocalTime jobBeginTimePlus = jobBeginTime.plus(1, ChronoUnit.SECONDS);
        LocalTime jobBeginTimeMinus = jobBeginTime.minus(1, ChronoUnit.SECONDS);

        // Example: a begin time of 10:04:59Z gives suffixes 04-59, 05-00 and 04-58. LocalTime
        // wraps, so 23:59:59 plus one second gives 00-00.
        String[] folderSuffix = {
                String.format("%02d-%02d", jobBeginTime.getMinute(), jobBeginTime.getSecond()),
                String.format("%02d-%02d", jobBeginTimePlus.getMinute(), jobBeginTimePlus.getSecond()),
                String.format("%02d-%02d", jobBeginTimeMinus.getMinute(), jobBeginTimeMinus.getSecond())
        };

        // listFiles returns null when the path is not a readable directory. Both null and an empty
        // array end the search.
        File[] existingLogFolders = logsPath.toFile().listFiles();
        if (existingLogFolders == null || !(existingLogFolders.length > 0)) {
            return null;
        }
        // The first entry in listing order whose name ends with any suffix wins. Files are tested
        // as well as folders, and File does not define the listing order.
        for (File existingLogFolder : existingLogFolders) {
            for (String suffix : folderSuffix) {
                if (existingLogFolder.getName().endsWith(suffix)) {
                    return Paths.get(existingLogFolder.getAbsolutePath(), "API-TARGET");
                }
            }
        }

        return null;
    }

    /**
     * For example, this gives .../API-TARGET/Collection/Collection Log.csv. A null from
     * buildLogPath passes straight through.
     */
    public Path resolveCollectionLogPath(EccCollection collection, Job collectionJob, EccComputerDetails computer) {
        Path path = buildLogPath(collection, collectionJob, computer);
        if(path != null) {
            return path.resolve(Paths.get("Collection", "Collection Log.csv"));
        }

        return null;
    }

    /**
     * Survey output lives in the Crawl folder of the matched run.
     */
    public Path resolveSurveyLogPath(EccCollection collection, Job surveyJob, EccComputerDetails computer) {
        Path path = buildLogPath(collection, surveyJob, computer);

        if (path != null) {
            return path.resolve(Paths.get("Crawl"));
        }

        return null;
    }

    /**
     * Deletion and Not Deleted output sit side by side under the same run folder, so both
     * resolvers share one lookup.
     */
    public Path resolveDeletionLogPath(EccCollection collection, Job deleteJob, EccComputerDetails computer) {
        Path path = buildLogPath(collection, deleteJob, computer);

        if (path != null) {
            return path.resolve(Paths.get("Deletion"));
        }

        return null;
    }

    public Path resolveNotDeletedLogPath(EccCollection collection, Job deleteJob, EccComputerDetails computer) {
        Path path = buildLogPath(collection, deleteJob, computer);

        if (path != null) {
            return path.resolve(Paths.get("Not Deleted"));
        }

        return null;
    }

    /**
     * Creates <ECC base folder>/Logs on first use and returns its absolute path. Returns null when
     * the collection has no base folder. The mkdirs result is not checked, so the path is returned
     * either way.
     */
    public String getTempCollectionLogDirectory(EccCollection collection) {
        if (collection.getEccBaseFolder() != null) {
            Path collectionTempLogs = Paths.get(collection.getEccBaseFolder(), "Logs");

            if (!collectionTempLogs.toFile().exists()) {
                collectionTempLogs.toFile().mkdirs();
            }

            return collectionTempLogs.toFile().getAbsolutePath();
        }

        return null;
    }

    /**
     * Maps each task type to where its output lands. Survey and delete use the log lookup. Disk
     * images use the folder holding the destination file, so /evidence/PC1/disk.E01 gives
     * /evidence/PC1. Collect-style tasks use the destination itself. Unlisted types throw
     * NotImplementedException.
     */
    public Path resolveTaskDataPath(EccCollection collection, Job job, EccComputerDetails computer) {
        switch (job.getTaskType()) {
            case DEPLOY:
            case RELOCATE:
            case LAUNCH_COMMAND:
                return null;
            case SURVEY:
                return resolveSurveyLogPath(collection, job, computer);
            case DELETE:
                return resolveDeletionLogPath(collection, job, computer);
            case DISK_IMAGE:
                return Paths.get(job.getDestination()).getParent();
            case COLLECT:
            case NETWORK_CAPTURE:
            case COLLECT_AND_DELETE:
                return Paths.get(job.getDestination());
            default:
                throw new NotImplementedException("Task type " + job.getTaskType() + " not supported");
        }
    }

    /**
     * Walks up from the given path until a folder is named exactly the computer name or
     * API-TARGET. For example, /base/case/PC1/Collect/files with computer PC1 returns
     * /base/case/PC1. Precondition: the path itself or one of its ancestors has such a name.
     */
    public Path resolveComputerBaseFolder(Path evidenceFolder, String computerName) {
        if (!evidenceFolder.toFile().getName().equals(computerName) &&
                !evidenceFolder.toFile().getName().equals("API-TARGET")) {
            return resolveComputerBaseFolder(evidenceFolder.getParent(), computerName);
        }

        return evidenceFolder;
    }

    /**
     * Entries go under '<sanitized name> Logs-<UTC date>/'. The leading space in baseFolder
     * separates the name from Logs. Each entry starts with a BOM and holds the file text, with its
     * encoding autodetected and then re-encoded as UTF-8. putNextEntry closes the previous entry,
     * so no entry is closed here.
     */
    public void addLogsToZip(EccComputerDetails computer, EccCollection collection, ZipOutputStream zOut) throws Exception {
        String baseFolder = " Logs-" + FormattingUtils.dateTimeToInternationalDateString(DateTime.now(DateTimeZone.UTC));

        // Remote logs are added only for LDAP computers, and only while some computer in the
        // collection is unfinished. Listed files that no longer exist are skipped.
        if(computer.getPlatform() == ComputerPlatform.LDAP && !collection.areAllComputersFinished()) {
            // Remote logs gathered by the LDAP deployer
            if(computer.getRemoteLogs() != null && computer.getRemoteLogs().size() > 0) {
                for(String logFilePath : computer.getRemoteLogs()) {
                    File logFile = new File(logFilePath);

                    if(logFile.exists()) {
                        String sanitizedComputerName = com.selmevik.automate.utils.utils.FormattingUtils.sanitizeFilename(computer.getName());
                        String evaluatedFileName = sanitizedComputerName + baseFolder + "/Remote Logs/" + logFile.getName();
                        zOut.putNextEntry(new ZipEntry(evaluatedFileName));
                        com.selmevik.automate.utils.utils.FormattingUtils.appendBOM(zOut);

                        String fileData = FileUtils.readFileWithAutodetectEncoding(logFile);
                        zOut.write(fileData.getBytes(StandardCharsets.UTF_8));
                    }
                }
            }
        }

        File logsDirectory = null;
        String logsFolder = "";

        // A computer in a terminal state that has a dataset has its logs in <dataset path>/Logs.
        // For any strategy other than MOVE, the method returns here, after any remote logs have
        // been written.
        if(computer.getStatus() != null && EnumSet.of(JobStatus.FINISHED, JobStatus.CANCELLED, JobStatus.FAILED).contains(computer.getStatus())
                && computer.getDatasetId() != null) {
            // Logs have already been transferred.
            Dataset model = schedulerApplication.getDatasetResource().getDataset(computer.getDatasetId());
            DatasetUtils dUtils = DatasetUtils.getDatasetUtils(schedulerApplication);

            if (collection.getLogStrategy() != LogStrategy.MOVE) {
                return;
            }

            Path datasetPath = dUtils.getDatasetPath(model).resolve("Logs");
            logsDirectory = datasetPath.toFile();
            logsFolder = logsDirectory.getAbsolutePath();
        } else {
            // collection in progress where logs are not yet transferred
            if (computer.getEccJobs() == null) {
                // No jobs yet
                return;
            }

            // Only the first job in the list locates in-progress logs. An empty list leaves
            // runningJob null, and the method returns.
            Job runningJob = null;
            for (Job job : computer.getEccJobs()) {
                runningJob = job;
                break;
            }

            if (runningJob == null) {
                return;
            }

            Path inProgressLogs = buildLogPath(collection, runningJob, computer);
            if (inProgressLogs == null) {
                return;
            }

            logsDirectory = inProgressLogs.toFile();
            logsFolder = logsDirectory.getAbsolutePath();
        }

        // This point is reached only when a logs directory was resolved. On every early return
        // above, ECC Errors.log is not written.
        String sanitizedComputerName = com.selmevik.automate.utils.utils.FormattingUtils.sanitizeFilename(computer.getName());

        if(computer.getErrors() != null && computer.getErrors().size() > 0) {
            String eccErrorLog = sanitizedComputerName + baseFolder + "/ECC Errors.log";
            zOut.putNextEntry(new ZipEntry(eccErrorLog));
            com.selmevik.automate.utils.utils.FormattingUtils.appendBOM(zOut);
            String errors = String.join("\n", computer.getErrors());
            zOut.write(errors.getBytes(StandardCharsets.UTF_8));
        }

        List<File> logs = getFileList(logsDirectory);
        for (File file : logs) {
            if (file.isFile()) {
                // Entry names drop the logs folder prefix. With logsFolder /data/ds/Logs, the file
                // /data/ds/Logs/Crawl/a.csv becomes '<name> Logs-<date>/Crawl/a.csv'.
                String evaluatedFileName = sanitizedComputerName + baseFolder + file.getAbsolutePath().replace(logsFolder, "");
                zOut.putNextEntry(new ZipEntry(evaluatedFileName));

                com.selmevik.automate.utils.utils.FormattingUtils.appendBOM(zOut);
                String fileData = FileUtils.readFileWithAutodetectEncoding(file);
                zOut.write(fileData.getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /**
     * Lists every file and directory beneath logDirectory at any depth, directories included.
     * Direct children come first, then each subdirectory's contents in turn. A path that cannot be
     * listed yields an empty list.
     */
    public List<File> getFileList(File logDirectory) {
        File[] files = logDirectory.listFiles();
        List<File> resultList = new ArrayList<>();

        if (files != null) {
            resultList.addAll(Arrays.asList(files));

            for (File file : files) {
                if (file.isDirectory()) {
                    resultList.addAll(getFileList(file.getAbsoluteFile()));
                }
            }
        }

        return resultList;
    }

    /**
     * Builds one file info for each regular file directly in dataFolder; subfolders are not
     * descended. Returns null when the folder cannot be listed and an empty list when it holds no
     * files.
     */
    public List<BatchFileInfoModel> generateCrawlFileInfo(Path dataFolder, EccComputerDetails computer, String folderName) {
        List<BatchFileInfoModel> batchedFileInfoModels = new ArrayList<>();
        File[] logFiles = dataFolder.toFile().listFiles();

        if (logFiles == null) {
            return null;
        }

        for(File path : logFiles) {
            if (!path.isDirectory()) {
                // The data folder's absolute prefix is swapped for folderName. With dataFolder
                // /run/Crawl and folderName Crawl, /run/Crawl/a.csv becomes Crawl/a.csv.
                String relativePath = path.getAbsolutePath().replace(dataFolder.toFile().getAbsolutePath(), folderName);
                String filename = path.getName();

                FileInfo fileInfo = new FileInfo();
                fileInfo.setName(filename);
                fileInfo.setDatasetId(computer.getDatasetId());
                fileInfo.setRelativePath(relativePath, true);
                // computeId runs after the name, dataset id and relative path are set, so any of
                // these it reads are already in place.
                fileInfo.computeId();
                fileInfo.setMetadata(null);
                fileInfo.setSize(path.length());
                fileInfo.incrementFileCount();
                fileInfo.setAddedDate(new DateTime(DateTimeZone.UTC).getMillis());
                fileInfo.setUploadDuration(0L);
                fileInfo.setHashes(null);

                if (!fileInfo.isRoot()) {
                    DatasetUtils.getDatasetUtils(schedulerApplication).createOrUpdateRootFileInfo(fileInfo);
                }

                // Convert to BatchFileInfoModel instance
                batchedFileInfoModels.add(new BatchFileInfoModel(fileInfo));
            }
        }

        return batchedFileInfoModels;
    }

    /**
     * True only when the text from the last dot starts with .mfs, checked case-sensitively. For
     * example, case.mfs01 matches and image.E01 does not. Null or dot-free names give false.
     */
    public boolean isFileSafeJob(String jobDestinationName) {
        if (jobDestinationName == null) {
            return false;
        }

        if (!jobDestinationName.contains(".")) {
            return false;
        }

        String extension = jobDestinationName.substring(jobDestinationName.lastIndexOf("."));
        return extension.startsWith(".mfs");
    }

    /**
     * Finds the first job whose task number equals taskNum and compares its type. A taskNum not
     * below the list size returns false before the search, so with two jobs, taskNum 2 is false.
     */
    public boolean resolveTask(int taskNum, TaskType type, List<CollectionJob> jobs) {
        if (jobs == null || taskNum >= jobs.size()) {
            return false;
        }

        for(CollectionJob job : jobs) {
            if(job.getTaskNum() == taskNum) {
                return job.getTaskType() == type;
            }
        }

        return false;
    }

    /**
     * Classifies by the first job's total task count. Counts 2, 3 and 4 are checked against fixed
     * orders and otherwise give CUSTOM_TWO, CUSTOM_THREE or CUSTOM_FOUR. Any other count gives
     * SIMPLE, and a null list gives null. Example: totalTasks 2 with only one job listed makes
     * resolveTask(1, ...) false, so the result is CUSTOM_TWO.
     */
    public CollectionType resolveCollectionType(List<CollectionJob> jobs) {
        if (jobs != null) {
            CollectionJob job = jobs.get(0);
            if(job.getTotalTasks() == 2) {
                if(resolveTask(0, TaskType.COLLECT, jobs) &&
                        resolveTask(1, TaskType.RELOCATE, jobs)) {
                    return CollectionType.COLLECT_RELOCATE;
                } else if(resolveTask(0, TaskType.DEPLOY, jobs) &&
                        resolveTask(1, TaskType.LAUNCH_COMMAND, jobs)) {
                    return CollectionType.DEPLOY_LAUNCH;
                }

                return CollectionType.CUSTOM_TWO;
            } else if(job.getTotalTasks() == 3) {
                // deploy, collect, relocate
                if(resolveTask(0, TaskType.DEPLOY, jobs) &&
                        resolveTask(1, TaskType.COLLECT, jobs) &&
                        resolveTask(2, TaskType.RELOCATE, jobs)) {
                    return CollectionType.DEPLOY_COLLECT_RELOCATE;
                }

                return CollectionType.CUSTOM_THREE;
            } else if(job.getTotalTasks() == 4) {
                // deploy, launch, collect, relocate
                if(resolveTask(0, TaskType.DEPLOY, jobs) &&
                        resolveTask(1, TaskType.LAUNCH_COMMAND, jobs) &&
                        resolveTask(2, TaskType.COLLECT, jobs) &&
                        resolveTask(3, TaskType.RELOCATE, jobs)) {
                    return CollectionType.DEPLOY_LAUNCH_COLLECT_RELOCATE;
                }

                return CollectionType.CUSTOM_FOUR;
            }

            return CollectionType.SIMPLE;
        }

        return null;
    }

    /**
     * For LDAP computers, each of the deploy and remove options reserves 5 points and lowers the
     * job weight by 0.05, so the maximum stays 100. Example: both options on, collection ready,
     * computer still running, one finished job and one collect at 50%. That gives (100 + 50) / 2 ×
     * 0.9 = 67.5, plus 5, for 72.5.
     */
    public Double getPercentageComplete(EccComputerDetails computer, EccProfileModel profile) {
        double ECC_WEIGHT = 1d;
        double progress = 0d;

        // Suspending, suspended and cancelling also count as done, so such a job contributes 100.
        EnumSet<JobStatus> finishedJobStates = EnumSet.of(JobStatus.FINISHED, JobStatus.CANCELLED, JobStatus.FAILED, JobStatus.SUSPENDING, JobStatus.SUSPENDED, JobStatus.CANCELLING);

        if(computer.getPlatform() == ComputerPlatform.LDAP) {
            if(profile.getDeployBeforeCollection()) {
                ECC_WEIGHT -= 0.05d;
                if(computer.getCollectionReady()) {
                    progress += 5d;
                }
            }

            if(profile.getRemoveAfterCollection()) {
                ECC_WEIGHT -= 0.05d;
                if(computer.getStatus() != null && finishedJobStates.contains(computer.getStatus())) {
                    progress += 5d;
                }
            }
        }

        double eccJobProgress = 0d;
        if(computer.getEccJobs() != null && computer.getEccJobs().size() > 0) {
            for (Job job : computer.getEccJobs()) {
                if(job.getStatus() != null && finishedJobStates.contains(job.getStatus())) {
                    eccJobProgress += 100d;
                } else {
                    eccJobProgress += calculateTaskProgress(job);
                }
            }

            eccJobProgress = ((eccJobProgress / computer.getEccJobs().size()) * ECC_WEIGHT);
        }

        return progress + eccJobProgress;
    }

    /**
     * Only byte-counting tasks report partial progress. The others stay at 0 until their job
     * reaches a finished state. Unlisted types throw NotImplementedException.
     */
    public Double calculateTaskProgress(Job job) {
        switch (job.getTaskType()) {
            case LAUNCH_COMMAND:
            case DEPLOY:
            case RELOCATE:
            case SURVEY:
            case DELETE:
                return 0d;
            case DISK_IMAGE:
            case COLLECT:
            case NETWORK_CAPTURE:
            case COLLECT_AND_DELETE:
                return calculatePercentage(job.getBytesCollected(), job.getBytesToCollect());
            default:
                throw new NotImplementedException("Task type " + job.getTaskType() + " not supported");
        }
    }

    /**
     * Returns bytesCollected as a percentage of bytesToCollect, capped at 100, and 0 when either
     * is null. For example, 750 of 1000 gives 75.0 and 1200 of 1000 gives 100.
     */
    public double calculatePercentage(Long bytesCollected, Long bytesToCollect) {
        double percent = 0;

        if (bytesCollected != null && bytesToCollect != null) {
            percent = (double) bytesCollected / (double) bytesToCollect * 100.0;

            // Cap at 100%
            if (percent > 100.0) {
                percent = 100;
            }

            // A zero on either side forces 0. This also replaces the Infinity (already capped to
            // 100) or NaN that division by zero yields.
            if (bytesCollected == 0L || bytesToCollect == 0L) {
                percent = 0.0;
            }
        }

        return percent;
    }

}
