/*
 * Creates Relativity folders listed in a one-column CSV file. The listing location and connection
 * parameters are resolved on the calling thread. A worker thread then reads the whole file, checks
 * the header and collects trimmed, non-blank, de-duplicated folder paths into a concurrent deque.
 * A configurable number of threads drain that deque in parallel, each asking the client to resolve
 * or create its folder under the configured root folder. The threads share the deque, the
 * processed-folder counter and the error fields. The worker joins all of them before tracking the
 * operation as finished or stopped.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.utils.general.ExceptionUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.workflow.core.execution.options.legalexport.EndpointType;
import com.selmevik.workflow.core.execution.options.relativity.RelativityRestVersion;
import com.selmevik.workflow.core.utils.relativity.RelativityClient;
import com.selmevik.workflow.core.utils.relativity.RelativityRestException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

public class RelativityCreateFoldersOperationImplementation extends RelativityCreateFoldersOperation {
	 
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(RelativityCreateFoldersOperation.class);
	
	/**
	 * Set once the listing is parsed. It stays zero for an empty file, and progress then shows the
	 * parsing message.
	 */
	private transient long foldersInScope; // the number of unique folders in the listing file
	private transient Set<Integer> lineIdsFailed;
	/**
	 * Counts folders processed, including those that ended in a warning, not only successful
	 * creations. It is initialized at declaration so progress readers never see null before the
	 * run starts.
	 */
	private transient AtomicInteger foldersCreated = new AtomicInteger(); // how many folders the operation has processed
	private transient String relativityUsername;
	private transient String relativityPassword;
	private transient String relativityWorkspaceId;
	private transient String relativityFolderId;
	private transient String relativityHostname;
	private transient String relativityEndpointType;
	private transient String relativityMetadataThreads;
	
	private transient File settingsFile;
	private transient ConcurrentLinkedDeque<String> folderNamesQueue;

   	@Override
	public void startTriggered() throws Exception {
   		// Runs on the caller's thread, so a missing file fails startTriggered itself rather than
   		// the background thread.
   		this.folderListingLocation = this.executionContext.evalParameters(this.folderListingLocation, this);
   		// Check csv location file exists  
		File exportLocationFile = new File(this.folderListingLocation);
		if (!exportLocationFile.exists()) {
			throw new FileNotFoundException(iu.getString("RelativityCreateFoldersOperation.Exception.FileNotFound"));
		}
		
		this.relativityUsername = this.executionContext.evalParameters("{wfn_relativity_username}",this);
		this.relativityWorkspaceId = this.executionContext.evalParameters("{relativity_workspace_id}" ,this);
		this.relativityHostname = this.executionContext.evalParameters("{wfn_relativity_hostname}", this);
		this.relativityEndpointType = this.executionContext.evalParameters("{wfn_relativity_endpoint_type}",this);
		this.relativityMetadataThreads = this.executionContext.evalParameters("{wfn_relativity_metadata_threads}",this);
		this.relativityFolderId = this.executionContext.evalParameters("{relativity_folder_id}",this);
		this.relativityPassword = this.executionContext.evalProtectedParameter("{wfn_relativity_password}");
		 
		// Reset for each run, so a repeated run starts counting from zero.
		this.foldersCreated = new AtomicInteger(0);
		this.addExecutionLog(iu.getFormattedString("RelativityCreateFoldersOperation.Log.FolderListingLocation", this.folderListingLocation));	
		
		this.startTriggerThread = new Thread(() -> {
			try {   
				
				this.folderNamesQueue = new ConcurrentLinkedDeque<String>();

				List<CSVRecord> csvRecords;
				// The whole file is loaded into memory with the default CSV format. The reader and
				// parser close before any folder work starts.
				try (Reader reader = Files.newBufferedReader(Paths.get(this.folderListingLocation));
						CSVParser csvParser = new CSVParser(reader, CSVFormat.DEFAULT)) {
					csvRecords = csvParser.getRecords();
				}
				this.addExecutionLog(iu.getNumeralString("RelativityCreateFoldersOperation.Log.ReadCsvRecords",csvRecords.size()));
				
				// An empty file skips all folder work and goes straight to trackFinished with zero
				// folders in scope.
				if (csvRecords.size()>0){
					CSVRecord headerRecord = csvRecords.get(0);
					if (headerRecord.size()>1){
						throw new Exception("Listing file must only contain 1 column, detected "+headerRecord.size()+" columns");
					}
					String headerName = headerRecord.get(0);
					// The check is case-insensitive and matches substrings, so "Folder Path" or
					// "LOCATIONS" passes but "Name" fails.
					if (headerName.toLowerCase().contains("path")||headerName.toLowerCase().contains("location")||headerName.toLowerCase().contains("folder"))
						//ok
					{}
					else{
						throw new Exception("Listing column header must contain \"Path\", \"Folder\" or \"Location\", detected \""+headerName+"\"");
					}
					
					Set<String> uniqueFolderNames = new HashSet<String>(); 
					
					for (CSVRecord csvRecord : csvRecords) {
						// Compares by reference, so only the first record is skipped even if a
						// later row repeats the header text.
						if (csvRecord == headerRecord) {
							continue;
						}
						// Trimming before adding to the set makes " A/B " and "A/B" a single
						// folder. Because a HashSet feeds the deque, the processing order is not
						// the file order.
						String folderName = csvRecord.get(0).trim();
						if (folderName.length()>0) {
							uniqueFolderNames.add(folderName);
						}
					}
										
					folderNamesQueue.addAll(uniqueFolderNames);
					
					this.addExecutionLog(iu.getNumeralString("RelativityCreateFoldersOperation.Log.DetectedFolders",uniqueFolderNames.size()));
					this.foldersInScope = uniqueFolderNames.size();
					
					RelativityRestVersion relativityRestVersion = RelativityRestVersion.REST_V1;
					RelativityClient relativityClient  = RelativityClient.getInstance(relativityRestVersion, EndpointType.valueOf(this.relativityEndpointType), this.relativityHostname, this.relativityUsername, this.relativityPassword);
					// A thread count of zero starts no threads, so the operation finishes with
					// nothing created.
					Integer threadCount = Integer.parseInt(this.relativityMetadataThreads);
					List<Thread> importThreads = new ArrayList<Thread>();

					Long workspaceId =  Long.parseLong(this.relativityWorkspaceId);
					Long rootFolderId =  Long.parseLong(this.relativityFolderId);
					
					// these threads read from the concurrent deque till exhausted. removeFirst is thread-safe and throws NoSuchElementException on an empty queue
					for (int i = 0; i < threadCount; i++) {
						Thread thread = new Thread(() -> {
							try {
								LOGGER.info("Thread " + Thread.currentThread().getName() + " Starting");
								// The loop ends in one of two ways: when a stop is requested, or
								// when removeFirst on an empty deque throws
								// NoSuchElementException.
								while (!stopRequested) {
									
									String folderToCreate = folderNamesQueue.removeFirst();
									
									try{
										// A REST error for one folder becomes a warning, and the
										// thread moves on to the next folder.
										relativityClient.getFolderArtifactIdId(workspaceId, rootFolderId, folderToCreate, true);
									}catch(RelativityRestException e){
										this.addWarning(iu.getFormattedString("RelativityCreateFoldersOperation.Warning.CannotCreateFolder",folderToCreate,e.getRelativityError().getMessage()));
									}
									
									this.foldersCreated.incrementAndGet();
								}
								// Reached only when stopRequested was seen. An exhausted deque
								// leaves through the NoSuchElementException catch instead.
								return;
							} catch (NoSuchElementException e1) {
								//expected - all folders are done.
							} catch (Throwable e1) {
								LOGGER.error("Operation unchecked exception", e1);
								String message = com.selmevik.automate.utils.utils.general.ExceptionUtils.getExceptionPrintableMessage(e1);	
								this.exception = new Exception(message);
								this.executionState = com.selmevik.automate.utils.workflow.ExecutionState.ERROR;
								
								//not much we can do here except cause the other threads to stop, by clearing the queue
								folderNamesQueue.clear();		
							}
							LOGGER.info("Thread " + Thread.currentThread().getName() + " Finished");
						}
						);
						
						thread.setName("Selmevik - Operation " + this.getName() + " - Create Folders #" + i);
						importThreads.add(thread);
						thread.start();
					}
					
					// The worker waits for every folder thread before deciding between the stopped
					// and finished states.
					for (Thread importThread : importThreads) {
						importThread.join();
					}			
				}
				if (this.stopRequested) {
					this.trackStopped();
				} else {
					this.trackFinished();
				}			
			}  catch (InterruptedException e) {
				LOGGER.error("Aborting operation", e);
				this.executionState = ExecutionState.ERROR;
			}
			catch (Throwable ex) {
				LOGGER.error("Operation unchecked exception", ex);
				String message = com.selmevik.automate.utils.utils.general.ExceptionUtils.getExceptionPrintableMessage(ex);	
				this.exception = new Exception(message);
				this.executionState = com.selmevik.automate.utils.workflow.ExecutionState.ERROR;
			}			
		} ); 
		this.startTriggerThread.setName("Selmevik - Operation " + this.getName());
		this.startTriggerThread.start();

	}
   	
	@Override		
	protected double getPercentageComplete() {
		// The small value avoids dividing by zero before or without any parsed folders. For
		// example, 25 processed of 100 in scope gives 0.25.
		if (this.foldersInScope == 0)
		{ return 0.0001;}
		return (double) this.foldersCreated.get() / foldersInScope;
		}
		@Override		


		public String getPrintablePercentageComplete() {
		// Produces text such as "25.00% / " followed by the creating-folders count. While no
		// folders are in scope it shows the parsing message instead.
		String result = "";
		double percentageComplete = -1;
		percentageComplete = this.getNormalizedPercentageComplete();
		if (!Double.isNaN(percentageComplete)) {
			result = String.format("%.2f%%",(percentageComplete * 100)); 
		}
		
		if (result.length() > 0) {
			result = result + " / ";
		}
		if (this.foldersInScope == 0) {
			result = result + iu.getString("RelativityCreateFoldersOperation.Progress.ParsingListing");
		} else {
			if (this.foldersCreated != null) { 
				result = result + iu.getNumeralString("RelativityCreateFoldersOperation.Progress.CreatingFolders",this.foldersCreated.get());
			}
		}		
		return result;
	}
}
