/*
 * Attaches custom metadata from Google Vault export files to matching case items, as a two-stage
 * operation run on a background thread. The first stage finds metadata items in metadataScope,
 * parses each XML or CSV file into the shared keyToTags map of key to tag list, and counts the
 * records. The second stage searches scope, derives keys for each item in parallel chunks, and
 * writes the tags of every matched key into that item's custom metadata. The worker writes the
 * progress fields stageId, stageItems, processedItems and stageName, and the progress methods read
 * them. stopTriggered sets a flag that the worker polls.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.utils.general.ExceptionUtils;
import com.selmevik.automate.utils.utils.general.FileUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.workflow.core.execution.exceptions.WorkflowExecutionStopRequested;
import com.selmevik.workflow.core.execution.options.associategooglevaultmetadata.Batch;
import com.selmevik.workflow.core.execution.options.associategooglevaultmetadata.Document;
import com.selmevik.workflow.core.execution.options.associategooglevaultmetadata.Root;
import com.selmevik.workflow.core.execution.options.associategooglevaultmetadata.Serializer;
import com.selmevik.workflow.core.execution.options.associategooglevaultmetadata.Tag;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import nuix.Item;
import nuix.ItemCustomMetadataMap;

import org.joda.time.DateTime;
import org.openimaj.util.parallel.Parallel;
import org.openimaj.util.parallel.partition.FixedSizeChunkPartitioner;
import org.openimaj.util.parallel.partition.Partitioner;

public class AssociateGoogleVaultMetadataOperationImplementation extends AssociateGoogleVaultMetadataOperation {
  private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(AssociateGoogleVaultMetadataOperation.class);

  /**
   * Replaced at the start of each stage and incremented by worker threads; it is null until the
   * first stage begins, which getPercentageComplete checks.
   */
  private transient AtomicLong processedItems;
  /**
   * Counts key matches, not distinct items: an item whose sender key and message key both hit adds
   * two.
   */
  private transient AtomicLong matchedItems;
  private long metadataItemsCount;

  private transient String stageName;
  private transient long stageItems;
  private transient int stageId;
  private transient int stageCount;
  /**
   * A concurrent map because the parallel matching stage reads it from several threads; a key seen
   * again in a later file replaces the earlier tag list.
   */
  private transient Map<String,List<Tag>> keyToTags;

  /**
   * Keys each Vault document by the file name of its first file and returns the number of
   * documents, so duplicate keys still add to the count.
   */
  private long parseXml(InputStream input) {
    Root root = (Root)Serializer.instance().deserialize(input);
    long count = 0;
    for (Batch batch : root.getBatches()) {
      for (Document document : batch.getDocuments()) {
        // A document with no files makes get(0) throw, and the caller reports that as a warning
        // for the whole file.
        String key = document.getFiles().get(0).getExternalFile().getFilename();
        keyToTags.put(key,document.getTags());
      }
      count += batch.getDocuments().size();
    }
    return count;
  }

  /**
   * Reads the whole stream as UTF-8 and treats the first record as a header: column 0 of each
   * later row is the key, and each other column becomes a tag named by its header.
   */
  private long parseCsv(InputStream input) throws IOException {
    long count = 0;
    String csvText = new BufferedReader(
            new InputStreamReader(input, StandardCharsets.UTF_8))
            .lines()
            .collect(Collectors.joining("\n"));
    List<Object[]> records = FileUtils.loadVariableColumnCsv(csvText);
    // If the CSV yields no records this get(0) throws, and the caller logs the file as
    // unprocessable.
    String[] columns = new String[records.get(0).length];
    for (int r = 0; r < records.size(); r++) {
      Object[] record = records.get(r);
      if (r == 0) {
        for (int i=0; i < record.length; i++) {
          columns[i] = record[i].toString();
        }
      } else {
        count++;
        String key = record[0].toString();
        List<Tag> tags = new ArrayList<>();
        for (int i=1; i < record.length; i++) {
          Tag tag = new Tag();
          tag.setTagName(columns[i]);
          tag.setTagValue(record[i].toString());
          // Header names beginning with Date, e.g. DateSent, are typed DateTime so the matching
          // stage tries to parse their values; all others stay Text.
          if(tag.getTagName().startsWith("Date")) {
            tag.setTagDataType("DateTime");
          } else {
            tag.setTagDataType("Text");
          }
          tags.add(tag);
        }
        keyToTags.put(key,tags);
      }
    }
    return count;
  }

  @Override
  public void startTriggered() throws Exception {
    // Parameters are resolved before the worker starts, so both searches use the final query
    // strings.
    this.scope = executionContext.evalParameters(this.scope,this);
    this.metadataScope = executionContext.evalParameters(this.metadataScope,this);

    executionContext.closeAllTabs();

    // There are two stages, reading metadata files (stageId 0) and matching items (stageId 1).
    stageCount = 2;
    stageId = 0;
    stageItems = 0;
    keyToTags = new ConcurrentHashMap<>();
    matchedItems = new AtomicLong(0);
    // The work runs on its own thread so startTriggered returns at once; any Throwable is stored
    // in exception and sets the ERROR state.
    startTriggerThread = new Thread(()->{
      try {

        stageName = iu.getString("AssociateGoogleVaultMetadataOperation.Stage.SearchingForMetadataItems");

        Set<Item> metadataItems = executionContext.nuixCase.searchUnsorted(metadataScope);
        processedItems = new AtomicLong(0);

        stageName = iu.getString("AssociateGoogleVaultMetadataOperation.Stage.ProcessingMetadataItems");
        stageItems = metadataItems.size();

        metadataItemsCount = 0;
        for(final Item metadataItem : metadataItems) {
          if (metadataItem.getName().toLowerCase().endsWith(".xml")) {
            addExecutionLog(iu.getFormattedString("AssociateGoogleVaultMetadataOperation.Log.ProcessingMetadataFile",metadataItem.getName()));
            try (InputStream input = metadataItem.getBinary().getBinaryData().getInputStream()) {
              long count = parseXml(input);
              if (count == 0) {
                addWarning(iu.getFormattedString("AssociateGoogleVaultMetadataOperation.Log.FileDoesNotContainMetadataItems", metadataItem.getName()));
              } else {
                metadataItemsCount += count;
                addExecutionLog(iu.getNumeralString("AssociateGoogleVaultMetadataOperation.Log.DetectedMetadataItems",count));
              }
              // Only files parsed without an exception count as processed.
              processedItems.incrementAndGet();
            } catch (Exception exc) {
              addWarning(iu.getFormattedString("AssociateGoogleVaultMetadataOperation.Log.CannotProcessMetadataFile",new Object[]{metadataItem.getName(),ExceptionUtils.getExceptionPrintableMessage(exc)}));
            }
          }
          if (metadataItem.getName().toLowerCase().endsWith(".csv")) {
            addExecutionLog(iu.getFormattedString("AssociateGoogleVaultMetadataOperation.Log.ProcessingMetadataFile",metadataItem.getName()));
            try (InputStream input = metadataItem.getBinary().getBinaryData().getInputStream()) {
              long count = parseCsv(input);
              if (count == 0) {
                addWarning(iu.getFormattedString("AssociateGoogleVaultMetadataOperation.Log.FileDoesNotContainMetadataItems", metadataItem.getName()));
              } else {
                metadataItemsCount += count;
                addExecutionLog(iu.getNumeralString("AssociateGoogleVaultMetadataOperation.Log.DetectedMetadataItems",count));
              }
              processedItems.incrementAndGet();
            } catch (Exception exc) {
              addWarning(iu.getFormattedString("AssociateGoogleVaultMetadataOperation.Log.CannotProcessMetadataFile",new Object[]{metadataItem.getName(),ExceptionUtils.getExceptionPrintableMessage(exc)}));
            }
          }
        }
        // With no records there is nothing to match, so the second search is skipped and the
        // operation finishes early.
        if (metadataItemsCount == 0 ) {
          addWarning(iu.getString("AssociateGoogleVaultMetadataOperation.Log.NoMetadataItems"));
          trackFinished();
          return;
        }

        processedItems = new AtomicLong(0);
        stageId++;

        stageName = iu.getString("AssociateGoogleVaultMetadataOperation.Stage.SearchingForItems");
        Set<Item> itemsInScope = executionContext.nuixCase.searchUnsorted(scope);

        stageName = iu.getString("AssociateGoogleVaultMetadataOperation.Stage.ProcessingItems");

        processedItems = new AtomicLong(0);
        stageItems = itemsInScope.size();
        // Items are split into chunks of 1000, and each chunk is handed to a worker as an
        // iterator.
        Partitioner<Item> partitioner = new FixedSizeChunkPartitioner<>(itemsInScope, 1000);

        Parallel.forEachPartitioned(partitioner, (Iterator<Item> itemsCollection) -> {
          // Stop is checked once per chunk and again per item; the thrown exception ends the work
          // and reaches the outer catch.
          if (stopRequested) {
            throw new WorkflowExecutionStopRequested();
          }
          while(itemsCollection.hasNext()) {
            if (stopRequested) {
              throw new WorkflowExecutionStopRequested();
            }
            Item item = itemsCollection.next();
            processedItems.incrementAndGet();

            Set<String> itemKeys = new HashSet<>();

            // Mail items are keyed by the sender taken from the MBOX From line and by the message
            // id.
            if (handleGoogleMail) {
              Object from = item.getProperties().get("MBOX From Line");
              if (from != null) {
                // Drop the leading "From " and keep the part before '@'
                String key = from.toString();
                // The length check guards substring(5); e.g. "From " followed by a sender whose
                // local part is abc gives key abc. A line with no '@' after the prefix, or '@' in
                // first place, yields no key.
                if (key.length() > 5) {
                  key = key.substring(5);
                  int i = key.indexOf('@');
                  if (i > 0) {
                    key = key.substring(0, i);
                    itemKeys.add(key);
                  }
                }
              }
              // The MAPI SMTP id is preferred and an empty one falls back to Message-ID; angle
              // brackets are then removed, so <id> becomes id.
              Object messageId = item.getProperties().get("Mapi-Smtp-Message-Id");
              if (messageId == null || messageId.toString().length() == 0) {
                messageId = item.getProperties().get("Message-ID");
              }
              if (messageId != null) {
                String key = messageId.toString();
                key = key.replace("<", "").replace(">", "");
                if (key.length() > 0) {
                  itemKeys.add(key);
                }
              }
            }

            // Drive items are matched by item name only when no mail key was found.
            if (itemKeys.size() == 0 && handleGoogleDrive) {
              itemKeys.add(item.getName());
            }

            for (String key : itemKeys) {
              List<Tag> itemTags = keyToTags.get(key);
              if (itemTags != null) {
                matchedItems.incrementAndGet();
                ItemCustomMetadataMap itemCustomMetadata = item.getCustomMetadata();
                for (Tag tag : itemTags) {
                  Object value = tag.getTagValue();
                  // A DateTime tag whose text cannot be parsed is stored as the original string.
                  if (tag.getTagDataType().equals("DateTime")) {
                    try {
                      value = DateTime.parse(tag.getTagValue());
                    } catch (Exception ignored) {
                    }
                  }
                  itemCustomMetadata.put(tag.getTagName(), value);
                }
              }
            }
          }
        });

        // Checked again after the parallel loop so the run does not go on to report completion
        // once a stop was requested.
        if (stopRequested) {
          throw new WorkflowExecutionStopRequested();
        }

        // Fewer matches than records raises a warning with the difference; e.g. 120 records and
        // 100 matches warn about 20.
        if (matchedItems.get() < metadataItemsCount) {
          addWarning(iu.getNumeralString("AssociateGoogleVaultMetadataOperation.Log.CouldNotMatchRecords", metadataItemsCount - matchedItems.get()));
        }

        addExecutionLog(iu.getNumeralString("AssociateGoogleVaultMetadataOperation.Log.AssignMetadata", matchedItems.get()));

        stageId++;
        trackFinished();

      } catch (Throwable exc) {
        LOGGER.error("Operation unchecked exception", exc);
        this.exception = exc;
        executionState = ExecutionState.ERROR;
      }
    });
    startTriggerThread.setName("Selmevik - Operation " + getName());
    startTriggerThread.start();
  }

  @Override
  public void stopTriggered() {
    stopRequested = true;
  }

  @Override
  protected double getPercentageComplete() {
    // Overall progress is (fraction of the current stage + number of completed stages) /
    // stageCount; e.g. stage 1 with 250 of 1000 items gives (0.25 + 1) / 2 = 0.625.
    double stageProgress = 0;
    if (processedItems != null) {
      stageProgress = (double) processedItems.get() / stageItems;
    }
    double percentageComplete = (stageProgress + stageId) / stageCount;
    // Clamped to at most 0.9999 until FINISHED and to at least 0.0001 once started.
    if (executionState != ExecutionState.FINISHED) {
      percentageComplete = Math.min(percentageComplete,0.9999);
    }
    if (executionState != ExecutionState.NOT_STARTED) {
      percentageComplete = Math.max(percentageComplete, 0.0001);
    }
    return percentageComplete;
  }

  @Override
  public String getPrintablePercentageComplete() {
    String result = "";
    // A NaN percentage is left out, and the stage name and processed count follow, joined by " /
    // ".
    double percentageComplete = getNormalizedPercentageComplete();
    if(!Double.isNaN(percentageComplete)) {
      result = String.format("%.2f%%", percentageComplete * 100);
    }
    if (stageName != null && stageName.length()>0) {
      if(result.length() > 0) {
        result += " / ";
      }
      result += stageName;
    }
    if(stageItems > 0) {
      if(result.length() > 0) {
        result += " / ";
      }
      // The count shown is for the current stage only, since processedItems is replaced at each
      // stage start.
      result += iu.getNumeralString("AssignCustomMetadataOperation.Progress.ItemsProcessed",processedItems.get());
    }
    return result;
  }
}
