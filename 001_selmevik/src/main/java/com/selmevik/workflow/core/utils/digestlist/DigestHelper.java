package com.selmevik.workflow.core.utils.digestlist;

import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nuix.Case;

/**
 * Reads and writes Nuix digest lists: files "&lt;name&gt;.hash" (a 13-byte header "F2DL", version
 * 1, the length-prefixed text "MD5", then 16-byte MD5s in ascending order) in the "Digest Lists"
 * folder of the case (Stores/User Data), of the user's Nuix data or of the computer's. A list named
 * without location is looked up in the case, then the user, then the computer folder.
 */
public class DigestHelper {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(DigestHelper.class);
	private static final byte[] MAGIC = "F2DL".getBytes(StandardCharsets.US_ASCII);
	private static final String EXTENSION = ".hash";

	private final Case nuixCase;
	private volatile long itemsProcessed = 0;
	private volatile long itemsToProcess = 1;
	private volatile boolean stopRequested = false;

	public DigestHelper(Case nuixCase) {
		this.nuixCase = nuixCase;
	}

	public long getItemsProcessed() {
		return itemsProcessed;
	}

	public double getExecutionProgress() {
		return (double) itemsProcessed / (double) itemsToProcess;
	}

	public void requestStop() {
		stopRequested = true;
		DigestHelperUtils.requestStop();
	}

	public void createDigestList(String name, DigestLocation location, Set<MD5Hash> md5s) throws IOException {
		writeDigestList(getDigestListPath(name, location), md5s);
	}

	/**
	 * Adds the digests to an existing list (NoSuchFileException when there is none) and returns how
	 * many were new.
	 */
	public int addToDigestList(String name, Set<MD5Hash> md5s) throws IOException {
		Path path = findDigestList(name);
		Set<MD5Hash> existing = readDigestList(path);
		int before = existing.size();
		existing.addAll(md5s);
		writeDigestList(path, existing);
		return existing.size() - before;
	}

	/**
	 * Removes the digests from an existing list and returns how many were in it.
	 */
	public int removeFromDigestList(String name, Set<MD5Hash> md5s) throws IOException {
		Path path = findDigestList(name);
		Set<MD5Hash> existing = readDigestList(path);
		int before = existing.size();
		existing.removeAll(md5s);
		writeDigestList(path, existing);
		return before - existing.size();
	}

	/**
	 * Deletes the list from each of the locations; a location without it is left as it is.
	 */
	public void deleteDigestList(String name, Set<DigestLocation> locations) throws IOException {
		itemsToProcess = locations.size();
		itemsProcessed = 0;
		for (DigestLocation location : locations) {
			if (Files.deleteIfExists(getDigestListPath(name, location))) {
				LOGGER.info("Deleted digest list " + name + " from " + location.name());
			}
			itemsProcessed++;
		}
	}

	/**
	 * Writes the list to a file: a copy of the list for ".hash", else one hex MD5 per line.
	 */
	public void exportDigestList(String name, String exportLocation, boolean overwriteIfExists) throws IOException {
		Set<MD5Hash> md5s = readDigestList(findDigestList(name));
		Path exportPath = Paths.get(exportLocation);
		if (Files.exists(exportPath) && !overwriteIfExists) {
			throw new FileAlreadyExistsException(exportPath.toString());
		}
		if (exportPath.toString().toLowerCase().endsWith(EXTENSION)) {
			writeDigestList(exportPath, md5s);
			return;
		}
		List<MD5Hash> sorted = new ArrayList<>(md5s);
		sorted.sort(null);
		itemsToProcess = Math.max(1, sorted.size());
		itemsProcessed = 0;
		if (exportPath.getParent() != null) {
			Files.createDirectories(exportPath.getParent());
		}
		try (BufferedWriter writer = Files.newBufferedWriter(exportPath, StandardCharsets.UTF_8)) {
			for (MD5Hash md5 : sorted) {
				if (stopRequested) {
					return;
				}
				writer.write(md5.toString());
				writer.newLine();
				itemsProcessed++;
			}
		}
	}

	public void importDigestList(String name, DigestLocation location, Set<MD5Hash> md5s, boolean overwriteIfExists) throws IOException {
		Path path = getDigestListPath(name, location);
		if (Files.exists(path) && !overwriteIfExists) {
			throw new FileAlreadyExistsException(path.toString());
		}
		writeDigestList(path, md5s);
	}

	public boolean getDigestListExists(String name, DigestLocation location) {
		return Files.exists(getDigestListPath(name, location));
	}

	/**
	 * Combines list A with list B (ADD: either, SUBTRACT: A but not B, INTERSECT: both), writes the
	 * result list and returns its size.
	 */
	public int manageDigestLists(String nameA, String nameB, DigestOperation operation, String resultName,
			DigestLocation resultLocation, boolean overwriteIfExists) throws IOException {
		Path resultPath = getDigestListPath(resultName, resultLocation);
		if (Files.exists(resultPath) && !overwriteIfExists) {
			throw new FileAlreadyExistsException(resultPath.toString());
		}
		Set<MD5Hash> result = readDigestList(findDigestList(nameA));
		Set<MD5Hash> listB = readDigestList(findDigestList(nameB));
		switch (operation) {
			case ADD:
				result.addAll(listB);
				break;
			case SUBTRACT:
				result.removeAll(listB);
				break;
			case INTERSECT:
				result.retainAll(listB);
				break;
		}
		writeDigestList(resultPath, result);
		return result.size();
	}

	private Path findDigestList(String name) throws NoSuchFileException {
		for (DigestLocation location : DigestLocation.values()) {
			if (location == DigestLocation.CASE && nuixCase == null) {
				continue;
			}
			Path path = getDigestListPath(name, location);
			if (Files.exists(path)) {
				return path;
			}
		}
		throw new NoSuchFileException("Digest list " + name + " does not exist");
	}

	private Path getDigestListPath(String name, DigestLocation location) {
		Path folder;
		switch (location) {
			case CASE:
				folder = nuixCase.getLocation().toPath().resolve("Stores").resolve("User Data");
				break;
			case USER:
				String appData = System.getenv("APPDATA");
				folder = appData != null ? Paths.get(appData, "Nuix") : Paths.get(System.getProperty("user.home"), ".nuix");
				break;
			default:
				String programData = System.getenv("ProgramData");
				folder = Paths.get(programData != null ? programData : "/var/lib", "Nuix");
		}
		return folder.resolve("Digest Lists").resolve(name + EXTENSION);
	}

	private Set<MD5Hash> readDigestList(Path path) throws IOException {
		byte[] content = Files.readAllBytes(path);
		int count = Math.max(0, (content.length - 13) / 16);
		itemsToProcess = Math.max(1, count);
		itemsProcessed = 0;
		Set<MD5Hash> md5s = new HashSet<>(count * 2);
		for (int i = 0; i < count && !stopRequested; i++) {
			byte[] md5 = new byte[16];
			System.arraycopy(content, 13 + i * 16, md5, 0, 16);
			md5s.add(new MD5Hash(md5));
			itemsProcessed++;
		}
		return md5s;
	}

	private void writeDigestList(Path path, Set<MD5Hash> md5s) throws IOException {
		List<MD5Hash> sorted = new ArrayList<>(md5s);
		sorted.sort(null);
		itemsToProcess = Math.max(1, sorted.size());
		itemsProcessed = 0;
		Files.createDirectories(path.getParent());
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(path)))) {
			out.write(MAGIC);
			out.writeInt(1);
			out.writeShort(3);
			out.write("MD5".getBytes(StandardCharsets.US_ASCII));
			for (MD5Hash md5 : sorted) {
				out.write(md5.getBytes());
				itemsProcessed++;
			}
		}
	}
}
