package com.selmevik.workflow.core.utils.digestlist;

import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import nuix.Item;

/**
 * Static helpers that build sets of MD5Hash from case items or from hash files. They share
 * counters for progress, invalid entries and stop requests across calls.
 */
public class DigestHelperUtils {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(DigestHelperUtils.class);
	private static final Pattern md5Pattern = Pattern.compile("^[A-Fa-f0-9]{32}$");
	private static int invalidMd5sCount;
	private static long itemsProcessed = 0;
	/**
	 * Starts at 1 so progress reads 0, rather than dividing by zero, before any run sets a total.
	 */
	private static long itemsToProcess = 1;
	private static volatile boolean stopRequested = false;
	/**
	 * Returns the number of MD5's that were invalid and thrown away
	 * @return number of invalid MD5's
	 */
	public static int getInvalidMd5sCount(){
		return invalidMd5sCount;
	}

	/**
	 * Get current execution progress
	 * @return double progress as a fraction of the items to process
	 */
	public static double getExecutionProgress(){
		// Example: 250 processed of 1000 to process gives 0.25.
		return (double) itemsProcessed / (double) itemsToProcess;
	}

	/**
	 * Allows to return number of items processed
	 * @return long number of items processed
	 */
	public static long getItemsProcessed(){
		return itemsProcessed;
	}

	/**
	 * Allows to stop the execution of this class
	 */
	static void requestStop() { stopRequested = true; }

	/**
	 * Resets internal state of the class
	 */
	public static void resetState(){
		invalidMd5sCount = 0;
		itemsProcessed = 0;
		itemsToProcess = 1;
		stopRequested = false;
	}
	
	/**
	 * Returns a Set of {@link MD5Hash} from a collection of items
	 * @param items {@link java.util.Set} 
	 * @return {@code HashSet<MD5Hash>}
	 */
	public static Set<MD5Hash> getMd5HashSetFromItems(Set<Item> items){
			// Sets the progress total to the item count. The invalid count is not cleared here, so
			// it keeps growing until resetState() is called.
			resetState(items.size());
			Set<MD5Hash> md5HashSet = new HashSet<>(items.size());
			for (Item item : items) {
				try {
					// Checked before each item, so a stop returns the hashes collected so far.
					if(stopRequested){
						return md5HashSet;
					}
					String md5Hex = item.getDigests().getMd5();
						//noinspection ConstantConditions
						if (md5Hex == null) throw new NullPointerException();
					MD5Hash md5Hash = new MD5Hash(md5Hex);
					md5HashSet.add(md5Hash);
				} catch (NullPointerException e) {
					if(LOGGER != null) {
						LOGGER.info("Item " + item.getGuid() + " md5 is null");
					}
					invalidMd5sCount++;
				}
				// Counted for valid and invalid items alike.
				itemsProcessed++;
			}
			return md5HashSet;
	}

	public static Set<MD5Hash> getMd5HashSetFromFile(String md5FilePath) throws IOException {
		return getMd5HashSetFromFile(Paths.get(md5FilePath));
	}

	static Set<MD5Hash> getMd5HashSetFromFile(Path md5File) throws IOException{
			if(!Files.exists(md5File)){
				throw new NoSuchFileException("Given md5 file does not exist");
			}
			// The text after the last dot picks the parser, ignoring case, so "a.b.HASH" uses
			// "hash". A name with no dot yields the whole name and falls to the default.
			String[] fileNameSplit = md5File.toString().split("\\.");
			String fileExtension = fileNameSplit[fileNameSplit.length - 1].toLowerCase();
			switch (fileExtension){
				case "hash":
					return fromNuixHashFile(md5File);
				case "csv":
					//passthrough
				case "tsv":
					//passthrough
				case "txt":
					return fromTextFile(md5File);
				default:
					//Extension was not recognized, file type may not be supported. Throw an exception
					throw new IllegalArgumentException("The file " + md5File.toAbsolutePath() + " provided does not have a valid extension.");
			}

	}

	private static Set<MD5Hash> fromNuixHashFile(Path hashFile) throws IOException{
		// Estimated record count, used for the progress total and the set capacity. Each record is
		// 16 bytes, so a 1613-byte file gives 100.
		int md5sInFile = (int) Files.size(hashFile) / 16;
		resetState(md5sInFile);
		Set<MD5Hash> md5HashSet = new HashSet<>(md5sInFile);
		try (BufferedInputStream bufferedInputStream = new BufferedInputStream(Files.newInputStream(hashFile))){
			//skipping header
			if(bufferedInputStream.read(new byte[13], 0, 13) == -1){
				throw new EOFException("Unsupported file format");
			}
			// Each following 16-byte block is read as one binary MD5.
			byte[] buffer = new byte[16];
			while (bufferedInputStream.read(buffer) > 0 && !stopRequested){
				byte[] md5ByteArray = Arrays.copyOf(buffer, 16);
				MD5Hash md5Hash = new MD5Hash(md5ByteArray);
				md5HashSet.add(md5Hash);
				itemsProcessed++;
			}
		}
		return md5HashSet;
	}

	private static Set<MD5Hash> fromTextFile(Path textFile) throws IOException{
		Set<MD5Hash> md5HashSet = new HashSet<>();

		// A header is assumed when any column of the first line contains "md5". Otherwise every
		// line is taken as a bare hex MD5.
		int md5ColIndex = getTextFileMd5ColIndex(textFile);
		boolean hasHeader = md5ColIndex >= 0;

		//Count the lines first so that progress can be reported.
		try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(Files.newInputStream(textFile), StandardCharsets.UTF_8))){
			// The total includes the header line, if there is one.
			long totalLines = bufferedReader.lines().count();
			resetState(totalLines);
		}

		try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(Files.newInputStream(textFile), StandardCharsets.UTF_8))){
			String line;
			if(hasHeader){
				//Skip the header
				bufferedReader.readLine();
				while ((line = bufferedReader.readLine()) != null && !stopRequested){
					// Fields are split on commas (tabs for .tsv files) with surrounding spaces trimmed, then double
					// quotes are removed from the MD5 field.
					String[] fields = line.split(getFieldDelimiter(textFile));
					String md5Hex = fields.length > md5ColIndex ? fields[md5ColIndex].replace("\"", "") : null;
					validateAndAddMd5Hash(md5HashSet, md5Hex);
				}
			} else {
				while ((line = bufferedReader.readLine()) != null && !stopRequested){
					validateAndAddMd5Hash(md5HashSet, line);
				}
			}
		}
		return md5HashSet;
	}

	private static int getTextFileMd5ColIndex(Path textFile) throws IOException {
		try(BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(Files.newInputStream(textFile), StandardCharsets.UTF_8))){
			String header = bufferedReader.readLine();
			if(header == null){
				return -1;
			}
			// Column names are matched by substring, ignoring case, so "File MD5" matches. The
			// first match wins.
			String[] headerSplit = header.split(getFieldDelimiter(textFile));
			for (int i = 0; i < headerSplit.length; i++) {
				String col = headerSplit[i];
				if(col.toLowerCase().contains("md5")){
					return i;
				}
			}
			return -1;
		}
	}

	private static String getFieldDelimiter(Path textFile){
		return textFile.toString().toLowerCase().endsWith(".tsv") ? " *\\t *" : "\\s*,\\s*";
	}

	private static void validateAndAddMd5Hash(Set<MD5Hash> md5HashSet, String md5Hex){
		try {
			// Only exactly 32 hex characters pass. Anything else goes to the catch and is counted
			// as invalid.
			if( md5Hex == null ||!md5Pattern.matcher(md5Hex).matches()) {
				throw new NullPointerException();
			}
			MD5Hash md5Hash = new MD5Hash(md5Hex);
			md5HashSet.add(md5Hash);
			// Only valid entries advance progress in this method.
			itemsProcessed++;
		} catch (NullPointerException e){
			if(LOGGER != null) {
				LOGGER.info("Invalid MD5: " + md5Hex);
			}
			invalidMd5sCount++;
		}
	}

	/**
	 * Sets the progress total and clears the processed count. The invalid count and stop flag are
	 * left as they are.
	 */
	private static void resetState(long total){
		itemsToProcess = total;
		itemsProcessed = 0;
	}
}
