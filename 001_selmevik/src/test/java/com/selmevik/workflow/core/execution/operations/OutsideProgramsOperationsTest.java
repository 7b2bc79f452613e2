/*
 * Runs operations that shell out to outside programs inside a full workflow, then checks what each
 * leaves behind: downloaded files and a counted volume, a converted logical image whose items
 * reach the case, and a parameter set from an exit code. The class setup runs the install script
 * once before any test, and the teardown deletes the copies it made in the working folder. Every
 * test goes through the overridden run, which makes a context licensed for COLLECTIONS and keeps
 * it in a static field so assertions can read the parameters of the run that just ended.
 */
package com.selmevik.workflow.core.execution.operations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobServiceClientBuilder;
import com.azure.storage.blob.sas.BlobContainerSasPermission;
import com.azure.storage.blob.sas.BlobServiceSasSignatureValues;
import com.azure.storage.common.StorageSharedKeyCredential;
import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.workflow.core.execution.options.addevidence.SourceScope;
import com.selmevik.workflow.core.execution.workflow.WorkflowExecution;
import com.selmevik.workflow.core.nuix.ExecutionContext;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.OffsetDateTime;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import nuix.Case;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The operations that run outside programs (azcopy, ConvertToNli.exe, powershell.exe), each reaching the replacement
 * in stubs/ the way it reaches the real program on Linux: installed by stubs/install-programs.sh under its Windows
 * name on PATH (the pom puts target/standin-bin there) and in the working folder.
 */
class OutsideProgramsOperationsTest extends WorkflowOperationsTestBase {

	/**
	 * The tests must run with the module folder as the working folder, so that its parent holds
	 * stubs/.
	 */
	static final Path ROOT = Paths.get("").toAbsolutePath().getParent();
	/**
	 * These are the Windows paths the script copies programs to. Outside Windows each string is
	 * one relative file name, drive letter and backslashes included, so Paths.get in the teardown
	 * resolves it in the working folder.
	 */
	static final List<String> PROGRAMS = List.of("C:\\Program Files\\Selmevik\\Automate\\bin\\azcopy\\azcopy.exe",
			"C:\\Program Files\\Selmevik\\Automate\\bin\\ConvertToNLI\\ConvertToNli.exe", "C:\\Windows\\System32\\WindowsPowerShell\\v1.0\\powershell.exe",
			"C:\\Program Files\\Selmevik\\Automate\\bin\\RelativityClient\\Versions\\Latest\\bin\\RelativityClient.exe");
	static ExecutionContext context;

	@BeforeAll
	static void installPrograms() throws Exception {
		// The arguments are the test classpath, the folder for programs on PATH, and the working
		// folder for the copies under Windows paths. A nonzero exit fails the setup, and with it
		// every test in the class.
		Process install = new ProcessBuilder("sh", ROOT.resolve("stubs/install-programs.sh").toString(), System.getProperty("java.class.path"),
				Paths.get("target", "standin-bin").toAbsolutePath().toString(), ".").inheritIO().start();
		assertEquals(0, install.waitFor());
	}

	@AfterAll
	static void removeWorkingFolderCopies() throws Exception {
		// deleteIfExists lets the teardown finish even when installation stopped early and some
		// copies were never made.
		for (String program : PROGRAMS) {
			Files.deleteIfExists(Paths.get(program));
		}
	}

	@Override
	WorkflowExecution run(Map<String, String> files, Operation... operations) throws Exception {
		// A fresh context for each run, kept in the static field so that
		// powerShellRunsTheEncodedCommand can read {last_exit_code} afterwards.
		context = licensed(ModuleType.COLLECTIONS);
		return run(context, files, operations);
	}

	@Test
	void azureContainerDownloadCopiesTheContainerFromAzurite() throws Exception {
		Path azurite = ROOT.resolve("stubs/node/node_modules/.bin/azurite-blob");
		// Skips rather than fails when the blob emulator is absent, so the other tests in the
		// class still run.
		Assumptions.assumeTrue(Files.isExecutable(azurite), "azurite is not installed (.ci/run installs it into stubs/node)");
		// A random 64-byte account key. It goes to the emulator through AZURITE_ACCOUNTS and to
		// the client credential below, so both sides sign and check requests with the same key.
		byte[] key = new byte[64];
		new SecureRandom().nextBytes(key);
		String account = "account1";
		int port;
		// Port 0 lets the system pick a free port. The socket is closed again before the emulator
		// binds that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		ProcessBuilder builder = new ProcessBuilder(azurite.toString(), "--blobPort", String.valueOf(port), "--inMemoryPersistence",
				"--skipApiVersionCheck", "--disableTelemetry", "--silent").directory(tmp.toFile()).redirectErrorStream(true);
		builder.environment().put("AZURITE_ACCOUNTS", account + ":" + Base64.getEncoder().encodeToString(key));
		Process process = builder.start();
		try {
			BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
			// Reads the emulator output until its listening line appears, so that no upload starts
			// before the server accepts connections. If the process ends first, readLine returns
			// null and the loop stops.
			for (String line = ""; line != null && !line.contains("successfully listens"); line = output.readLine()) {
			}
			// The endpoint puts the account name in the path, and the client creates the container
			// evidence there.
			BlobContainerClient container = new BlobServiceClientBuilder().endpoint("http://127.0.0.1:" + port + "/" + account)
					.credential(new StorageSharedKeyCredential(account, Base64.getEncoder().encodeToString(key))).buildClient().createBlobContainer("evidence");
			// One blob sits under a virtual folder and one at the root, so the test can check that
			// the download keeps the folder structure.
			container.getBlobClient("docs/a.txt").upload(com.azure.core.util.BinaryData.fromString("alpha"));
			container.getBlobClient("b.txt").upload(com.azure.core.util.BinaryData.fromString("beta!"));

			AzureContainerDownloadOperation download = new AzureContainerDownloadOperation();
			download.storageContainerUrl = container.getBlobContainerUrl();
			// A container SAS valid for one day, with read and list rights, which let the download
			// enumerate the blobs and fetch them.
			download.storageAccountSasToken = container.generateSas(new BlobServiceSasSignatureValues(OffsetDateTime.now().plusDays(1),
					new BlobContainerSasPermission().setReadPermission(true).setListPermission(true)));
			download.downloadLocation = tmp.resolve("download").toString();
			WorkflowExecution execution = run(Map.of("c.txt", "gamma"), download);
			assertFinished(execution);
			// Every line azcopy prints on its error output is a warning: the replacement prints none.
			assertFalse(execution.getWorkflow().operations.get(2).getEncounteredWarnings(), execution::getExecutionLog);
			assertEquals("alpha", Files.readString(tmp.resolve("download/evidence/docs/a.txt")));
			// The volume of 10 asserted below is 5 bytes of alpha plus 5 of beta!. The file c.txt
			// belongs to the case evidence, not to the container, and is not counted.
			assertEquals("beta!", Files.readString(tmp.resolve("download/evidence/b.txt")));
			// Each file is counted from the azcopy log with its size.
			assertEquals(10, ((AzureContainerDownloadOperationImplementation) execution.getWorkflow().operations.get(2)).getVolume(null));
		} finally {
			// Stops the emulator even when an assertion fails, so it does not outlive the test.
			process.destroy();
		}
	}

	@Test
	void convertPurviewExportMakesALogicalImageThatAddsTheItems() throws Exception {
		Path export = tmp.resolve("purview-export");
		Files.createDirectories(export.resolve("Exchange"));
		Files.writeString(export.resolve("Exchange/message one.txt"), "first message");
		Files.writeString(export.resolve("Exchange/message two.txt"), "second message");
		// CRLF rows with backslash native paths. The third row points at Exchange\missing.txt,
		// which is never written.
		Files.writeString(export.resolve("Export_load_file.csv"), "Item Identity,Subject/Title,Native path\r\n"
				+ "1,One,Exchange\\message one.txt\r\n2,Two,Exchange\\message two.txt\r\n3,Gone,Exchange\\missing.txt\r\n");
		ConvertPurviewExportOperation convert = new ConvertPurviewExportOperation();
		convert.purviewExportLocation = export.toString();
		convert.resultingNliLocation = tmp.resolve("nli/purview.nli").toString();
		AddEvidenceOperation addNli = new AddEvidenceOperation();
		addNli.source = convert.resultingNliLocation;
		// The resulting NLI is the source of this add. The path check below expects purview.nli
		// above Exchange.
		addNli.sourceScope = SourceScope.PATH_ITEM;
		addNli.timeZoneId = "UTC";
		WorkflowExecution execution = run(Map.of("c.txt", "gamma"), convert, addNli);
		assertFinished(execution);
		// The row naming no file is the converter's one warning.
		assertTrue(execution.getExecutionLog().contains("Failed converter files: 1"), execution.getExecutionLog());
		// The finally closes this case even when an assertion fails.
		Case nuixCase = openCase();
		try {
			assertEquals("second message", item(nuixCase, "message two.txt").getTextObject().toString());
			// subList(1, 4) skips the first path element and takes the next three: the NLI file,
			// the Exchange folder and the message.
			assertEquals(List.of("purview.nli", "Exchange", "message one.txt"), item(nuixCase, "message one.txt").getPathNames().subList(1, 4));
		} finally {
			nuixCase.close();
		}
	}

	@Test
	void powerShellRunsTheEncodedCommand() throws Exception {
		PowerShellOperation powerShell = new PowerShellOperation();
		powerShell.powerShellCode = "Write-Output 'from the workflow'";
		WorkflowExecution execution = run(Map.of("c.txt", "gamma"), powerShell);
		assertFinished(execution);
		// The logged command line shows the code in readable form after -EncodedCommand.
		assertTrue(execution.getExecutionLog().contains("-EncodedCommand Write-Output 'from the workflow'"), execution.getExecutionLog());
		// The program's zero exit code shows up as the built-in {last_exit_code}, read from the
		// context of this run.
		assertEquals("0", context.getExecutionBuiltInParameters().get("{last_exit_code}").getValue());
	}
}
