/*
 * Runs each service-facing operation inside a full workflow and then checks its effect. The effect
 * is read from the reopened case, from built-in parameters, from files on disk, or from what a
 * local HTTP, SMTP or PostgreSQL server received. The overridden run builds a new shared static
 * context on every call, carrying licence modules and a licensor-backed engine, before handing
 * over to the base class's run. Because of that, parameter() only ever reads the most recent run.
 * Tests that need tesseract or PostgreSQL are skipped through JUnit assumptions when the tool is
 * absent rather than failing.
 */
package com.selmevik.workflow.core.execution.operations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.automate.utils.licence.services.LicenceInfo;
import com.selmevik.automate.utils.workflow.StaticParameter;
import com.selmevik.workflow.core.execution.options.script.ScriptType;
import com.selmevik.workflow.core.execution.options.sqlcommand.SqlPlatform;
import com.selmevik.workflow.core.execution.options.switchlicence.LicenceSourceType;
import com.selmevik.workflow.core.execution.workflow.Engine;
import com.selmevik.workflow.core.execution.workflow.WorkflowExecution;
import com.selmevik.workflow.core.nuix.ExecutionContext;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.mail.internet.MimeMessage;

import nuix.Case;
import nuix.Item;
import nuix.Licence;
import nuix.MutablePrintedImage;
import nuix.StandInUtilities;
import nuix.engine.AvailableLicence;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * OCR, printing, SQL, scripts, programs, HTTP calls, notifications and licences, each run in a
 * workflow on a stand-in case against a local service the test starts.
 */
class ServiceOperationsTest extends WorkflowOperationsTestBase {

	/**
	 * Two items, so a scoped operation can be checked by comparing the item inside the scope with
	 * the one left out.
	 */
	static final Map<String, String> FILES = Map.of("a.txt", "alpha", "b.txt", "beta");
	/**
	 * Static and replaced on every run, so parameter() and the licence test see the context of the
	 * last workflow only.
	 */
	static ExecutionContext context;

	@Override
	WorkflowExecution run(Map<String, String> files, Operation... operations) throws Exception {
		// Unlike the base run, this context also gets a LicensorEngine, which the licence switch
		// test goes through.
		context = new ExecutionContext(null, null, null, utilities, StandInUtilities.VERSION, false, null, new LicensorEngine());
		// The product licence state the native OCR and API operations check, handed over by the test.
		context.licenceInfo = new LicenceInfo();
		context.licenceInfo.setModules(Set.of(ModuleType.NATIVE_OCR, ModuleType.API_ADVANCED));
		return run(context, files, operations);
	}

	/**
	 * Reads a built-in parameter by its braced name, such as "{last_exit_code}", from the context
	 * of the most recent run.
	 */
	static String parameter(String name) throws Exception {
		return context.getExecutionBuiltInParameters().get(name).getValue();
	}

	/** A Nuix user data folder holds the "Default" imaging and OCR profiles. */
	@BeforeAll
	static void defaultProfiles() throws Exception {
		// Each folder gets an empty "Default.profile" under tmp/user, the folder the base class
		// passes to the engine as userDataDirs, so operations asking for the Default imaging and
		// OCR profiles find one.
		for (String kind : List.of("Imaging Profiles", "OCR Profiles")) {
			Files.writeString(Files.createDirectories(tmp.resolve("user").resolve(kind)).resolve("Default.profile"), "");
		}
	}

	@Test
	void ocrSendsTheScopedItemsToTheOcrProcessor() throws Exception {
		OcrOperation ocr = new OcrOperation();
		ocr.scope = "name:a.txt";
		WorkflowExecution execution = run(FILES, ocr);
		assertFinished(execution);
		// The stage the OCR processor reports is named from the text bundle.
		assertFalse(execution.getWorkflow().operations.get(2).getRunningLog().getLastLog().getValue().contains("MimeType.Stage"));
		Case nuixCase = openCase();
		assertEquals(true, item(nuixCase, "a.txt").getProperties().get("OCR Performed"));
		// The out-of-scope item never gets the property, so the lookup yields null.
		assertNull(item(nuixCase, "b.txt").getProperties().get("OCR Performed"));
		nuixCase.close();
	}

	@Test
	void generatePrintedImagesPrintsTheScopedItems() throws Exception {
		GeneratePrintedImagesOperation print = new GeneratePrintedImagesOperation();
		print.scope = "name:a.txt";
		assertFinished(run(FILES, print));
		Case nuixCase = openCase();
		assertTrue(item(nuixCase, "a.txt").getPrintedImage().getPageCount() > 0);
		// An item that was never printed reports zero pages.
		assertEquals(0, item(nuixCase, "b.txt").getPrintedImage().getPageCount());
		nuixCase.close();
	}

	// An item without a "Page Count" property, as a printed email, counts the pages of its printed image.
	@Test
	@SuppressWarnings("unchecked")
	void printedImagesUtilizationCountsThePrintedPagesOfItemsWithoutAPageCount() throws Exception {
		// This run only builds the case; the operation is then called directly on the reopened
		// case, outside any workflow.
		assertFinished(run(Map.of("a.txt", "alpha")));
		Case nuixCase = openCase();
		// A printed image that answers 3 to getPageCount and null to every other call.
		MutablePrintedImage threePages = (MutablePrintedImage) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {MutablePrintedImage.class}, (proxy, method, args) -> method.getName().equals("getPageCount") ? 3 : null);
		GeneratePrintedImagesOperation print = new GeneratePrintedImagesOperation();
		// Set by hand because the operation is not started by a workflow here, which would
		// otherwise supply its context.
		print.executionContext = new ExecutionContext(null, null, null, utilities, StandInUtilities.VERSION, false);
		// Every call is forwarded to the real case, but each item returned by searchUnsorted is
		// wrapped so its getPrintedImage gives the three-page image while its other calls go to
		// the real item.
		print.executionContext.nuixCase = (Case) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Case.class}, (proxy, method, args) -> {
			Object result = method.invoke(nuixCase, args);
			if (!method.getName().equals("searchUnsorted")) {
				return result;
			}
			Set<Item> items = new HashSet<>();
			for (Item item : (Set<Item>) result) {
				items.add((Item) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Item.class},
						(itemProxy, itemMethod, itemArgs) -> itemMethod.getName().equals("getPrintedImage") ? threePages : itemMethod.invoke(item, itemArgs)));
			}
			return items;
		});
		// The only text/plain item, a.txt, has no "Page Count" property, so its pages come from
		// the printed image: 3.
		assertEquals(3L, print.getMimeTypeVolumes().stream().filter(volume -> volume.getMimeTypeId().equals("text/plain")).findFirst().get().getPagesCount());
		nuixCase.close();
	}

	static ConfigureNativeOcrOperation tesseract() {
		// Aborts the test as skipped, not failed, when no tesseract binary is at that path.
		Assumptions.assumeTrue(new File("/usr/bin/tesseract").exists(), "tesseract-ocr is not installed");
		ConfigureNativeOcrOperation configure = new ConfigureNativeOcrOperation();
		configure.ocrEngineBinariesFolderEnabled = true;
		// The folder where the check above found the binary.
		configure.ocrEngineBinariesFolder = "/usr/bin";
		return configure;
	}

	static void writeTextImage(Path file, String text) throws Exception {
		// A 900 by 200 white canvas with black bold 72-point text drawn at x 40, baseline y 130,
		// giving large, high-contrast text for the OCR engine.
		BufferedImage image = new BufferedImage(900, 200, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = image.createGraphics();
		graphics.setColor(Color.WHITE);
		graphics.fillRect(0, 0, 900, 200);
		graphics.setColor(Color.BLACK);
		graphics.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 72));
		graphics.drawString(text, 40, 130);
		graphics.dispose();
		// ImageIO.write does not create missing folders, so the parent is made first.
		Files.createDirectories(file.getParent());
		ImageIO.write(image, "png", file.toFile());
	}

	@Test
	void configureNativeOcrAndNativeOcrImagesWriteTheTextOfEachImage() throws Exception {
		writeTextImage(tmp.resolve("images/scan.png"), "HELLO WORLD");
		NativeOcrImagesOperation ocr = new NativeOcrImagesOperation();
		ocr.sourceImagesFolder = tmp.resolve("images").toString();
		ocr.destinationTextFolder = tmp.resolve("ocr-text").toString();
		// The configure operation is listed before the OCR operation, so the engine binaries
		// folder is set when the images are read.
		assertFinished(run(FILES, tesseract(), ocr));
		// Each text file is named after its image, so scan.png yields scan.txt.
		assertTrue(Files.readString(tmp.resolve("ocr-text/scan.txt")).contains("HELLO WORLD"));
	}

	@Test
	void nativeOcrItemsReplacesTheTextOfImageItems() throws Exception {
		NativeOcrItemsOperation ocr = new NativeOcrItemsOperation();
		ocr.scope = "name:*.png";
		ocr.replaceText = true;
		// Called before the image is written, so a skipped test leaves no file behind.
		ConfigureNativeOcrOperation configure = tesseract();
		// The run is given no files of its own, so the image goes straight into the folder the
		// next run adds as evidence; nextEvidenceFolder uses runs + 1 and must be called before
		// run increments it.
		writeTextImage(nextEvidenceFolder().resolve("scan.png"), "HELLO WORLD");
		assertFinished(run(Map.of(), configure, ocr));
		Case nuixCase = openCase();
		assertTrue(item(nuixCase, "scan.png").getTextObject().toString().contains("HELLO WORLD"));
		nuixCase.close();
	}

	@Test
	void scriptRunsJavaScriptAndKeepsItsOutput() throws Exception {
		ScriptOperation script = new ScriptOperation();
		script.scriptType = ScriptType.ECMA_SCRIPT;
		// print writes to standard output, which is kept as the script output, and the value of
		// the last expression, 6 * 7 = 42, becomes the return value.
		script.scriptCode = "print('from script'); 6 * 7";
		assertFinished(run(FILES, script));
		assertEquals("from script", parameter("{last_script_output}").trim());
		assertEquals("42", parameter("{last_script_return_value}"));
	}

	@Test
	void scriptRunsPythonAndRubyWithTheWorkflowObjects() throws Exception {
		ScriptOperation python = new ScriptOperation();
		python.scriptType = ScriptType.PYTHON;
		// Python stores the count of .txt items (2, from FILES) as a string in a new parameter.
		// Ruby, a later operation in the same workflow, reads it back and prints 2 * 5 = 10.
		python.scriptCode = "parameters.put('{txt_count}', str(current_case.count('name:*.txt')))";
		ScriptOperation ruby = new ScriptOperation();
		ruby.scriptType = ScriptType.RUBY;
		ruby.scriptCode = "puts $parameters.get('{txt_count}').to_i * 5";
		assertFinished(run(FILES, python, ruby));
		assertEquals("10", parameter("{last_script_output}").trim());
	}

	@Test
	void runExternalApplicationLogsTheProgramOutput() throws Exception {
		RunExternalApplicationOperation application = new RunExternalApplicationOperation();
		application.applicationLocation = "/bin/echo";
		application.applicationArguments = "printed-by-echo";
		WorkflowExecution execution = run(FILES, application);
		assertFinished(execution);
		// The full log is the failure message, so a failing run shows what the program printed.
		assertTrue(execution.getExecutionLog().contains("printed-by-echo"), execution.getExecutionLog());
		// /bin/echo exits with 0 after printing.
		assertEquals("0", parameter("{last_exit_code}"));
	}

	// The program's path is one argument, spaces included.
	@Test
	void runExternalApplicationRunsAProgramWhosePathHasASpace() throws Exception {
		Path program = Files.createDirectories(tmp.resolve("my tools")).resolve("print.sh");
		// The script prints "printed " followed by its first argument, so "printed by-script"
		// shows that the path stayed whole and the argument arrived separately.
		Files.writeString(program, "#!/bin/sh\necho \"printed $1\"\n");
		program.toFile().setExecutable(true);
		RunExternalApplicationOperation application = new RunExternalApplicationOperation();
		application.applicationLocation = program.toString();
		application.applicationArguments = "by-script";
		WorkflowExecution execution = run(FILES, application);
		assertFinished(execution);
		assertTrue(execution.getExecutionLog().contains("printed by-script"), execution.getExecutionLog());
	}

	@Test
	void callApiSendsTheBodyAndKeepsTheResponse() throws Exception {
		List<String> received = new ArrayList<>();
		// Port 0 lets the system pick a free port, which is read back when building the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/echo", exchange -> {
			// Records the method and body, so they can be checked after the run.
			received.add(exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			byte[] body = "{\"ok\":true}".getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "application/json");
			// 201 rather than 200, so the stored response code is clearly the one the server sent.
			exchange.sendResponseHeaders(201, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			CallApiOperation call = new CallApiOperation();
			call.url = "http://localhost:" + server.getAddress().getPort() + "/echo";
			call.bodyRaw = "{\"id\":\"7\"}";
			assertFinished(run(FILES, call));
		} finally {
			// Stopped in finally so a failing run does not leave the port bound.
			server.stop(0);
		}
		// Only the URL and body are set, so the POST shows the method the operation uses by
		// default, with the body passed through unchanged.
		assertEquals(List.of("POST {\"id\":\"7\"}"), received);
		assertEquals("201", parameter("{call_api_response_code}"));
		assertEquals("{\"ok\":true}", parameter("{call_api_response_body}"));
	}

	@Test
	void notifySendsTheEmail() throws Exception {
		// dynamicPort picks a free SMTP port, which the operation is given below.
		GreenMail mail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		mail.start();
		try {
			NotifyOperation notify = new NotifyOperation();
			notify.email = true;
			notify.emailTLS = false;
			notify.emailSmtpServer = "localhost";
			notify.emailSmtpPort = mail.getSmtp().getPort();
			notify.emailTo = "lead@example.com";
			// {workflow_name} resolves to "Test", the name the base run gives every workflow.
			notify.emailSubject = "Workflow {workflow_name} done";
			notify.emailMessage = "All good";
			notify.emailMessageIsHtml = false;
			notify.attachReport = false;
			assertFinished(run(FILES, notify));
			MimeMessage[] messages = mail.getReceivedMessages();
			assertEquals(1, messages.length);
			assertEquals("Workflow Test done", messages[0].getSubject());
			assertEquals("lead@example.com", messages[0].getAllRecipients()[0].toString());
		} finally {
			mail.stop();
		}
	}

	@Test
	void switchLicenceAcquiresALicenceWithTheLocalWorkerCount() throws Exception {
		ConfigurationOperation configuration = new ConfigurationOperation();
		// The configuration sets the worker count parameter to 2 while the licence operation asks
		// for 1; the final count of 2 shows that the parameter wins.
		configuration.parameters = new ArrayList<>(List.of(new StaticParameter("{local_worker_count}", "2")));
		SwitchLicenceOperation licence = new SwitchLicenceOperation();
		licence.licenceSourceType = LicenceSourceType.NMS;
		licence.nmsName = "localhost";
		licence.workers = 1;
		assertFinished(run(FILES, configuration, licence));
		assertEquals(2, utilities.getLicence().getWorkers());
	}

	/** The engine program's licence switch, done with the stand-in engine's licensor. */
	static class LicensorEngine implements Engine {
		/**
		 * Looks through the licences the engine's licensor offers for the requested source type
		 * and acquires the first whose short name equals the filter, with the requested worker
		 * count. It returns null when none matches and wraps any exception in an
		 * IllegalStateException.
		 */
		@Override
		public Licence switchLicence(String filter, LicenceSourceType licenceSourceType, int workers, String nmsName, int nmsPort,
				String username, String password, int timeout) {
			try {
				// The enum constant's name is the source option, so NMS is passed as "NMS".
				for (AvailableLicence licence : nuixEngine.getLicensor().findAvailableLicences(Map.of("sources", licenceSourceType.name()))) {
					if (licence.getShortName().equals(filter)) {
						licence.acquire(Map.of("workerCount", workers));
						return licence;
					}
				}
				return null;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public String getMessage() {
			return "";
		}

		@Override
		public void pause() {
		}
	}

	/**
	 * Zero means the server has not been started yet; postgres() uses this as its once-per-class
	 * guard.
	 */
	static int pgPort;
	static Path pgRoot;
	/**
	 * A command prefix that runs the PostgreSQL tools as the postgres user when the tests run as
	 * root; otherwise it stays empty.
	 */
	static List<String> asUser = new ArrayList<>();
	static String pgBin;

	/**
	 * Starts a private PostgreSQL server (Debian's postgresql package) on a free port, once for the
	 * class, as CaseOperationsTest does; the SQL tests are skipped when it is not installed.
	 */
	static Connection postgres() throws Exception {
		if (pgPort == 0) {
			// Prefers /usr/local/bin/initdb, and otherwise takes the first versioned folder under
			// /usr/lib/postgresql.
			File initdb = new File("/usr/local/bin/initdb");
			File[] installed = new File("/usr/lib/postgresql").listFiles();
			if (!initdb.exists() && installed != null && installed.length > 0) {
				initdb = new File(installed[0], "bin/initdb");
			}
			Assumptions.assumeTrue(initdb.exists(), "PostgreSQL is not installed");
			pgRoot = Files.createTempDirectory("pg");
			// rwxr-xr-x lets the postgres user enter the folder when the tests run as root.
			Files.setPosixFilePermissions(pgRoot, PosixFilePermissions.fromString("rwxr-xr-x"));
			Path data = Files.createDirectories(pgRoot.resolve("data"));
			if ("root".equals(System.getProperty("user.name"))) {
				// PostgreSQL refuses to run as root.
				for (Path path : List.of(pgRoot, data)) {
					Files.setOwner(path, pgRoot.getFileSystem().getUserPrincipalLookupService().lookupPrincipalByName("postgres"));
				}
				asUser.addAll(List.of("runuser", "-u", "postgres", "--"));
			}
			// Binding port 0 and closing the socket at once yields a free port number for the
			// server.
			try (ServerSocket socket = new ServerSocket(0)) {
				pgPort = socket.getLocalPort();
			}
			// The canonical path resolves links, so pg_ctl is looked up beside the real initdb.
			pgBin = initdb.getCanonicalFile().getParent();
			// Trust authentication lets the tests connect with an empty password; --no-sync skips
			// flushing to disk.
			CaseOperationsTest.exec(asUser, pgBin + "/initdb", "-D", data.toString(), "-A", "trust", "-U", "postgres", "--no-sync");
			// -w waits until the server accepts connections, -k puts its socket in pgRoot, and
			// listening is limited to localhost.
			CaseOperationsTest.exec(asUser, pgBin + "/pg_ctl", "-D", data.toString(), "-l", pgRoot.resolve("log").toString(), "-w", "-o",
					"-p " + pgPort + " -k " + pgRoot + " -c listen_addresses=localhost", "start");
		}
		// Each call opens a new connection, which the caller must close.
		return DriverManager.getConnection("jdbc:postgresql://localhost:" + pgPort + "/postgres", "postgres", "");
	}

	@AfterAll
	static void stopPostgres() throws Exception {
		// Only a server this class started is stopped, in immediate mode.
		if (pgPort != 0) {
			CaseOperationsTest.exec(asUser, pgBin + "/pg_ctl", "-D", pgRoot.resolve("data").toString(), "-m", "immediate", "stop");
		}
	}

	@Test
	void metadataToSqlWritesARowPerItem() throws Exception {
		// Starts the server on first use; the probe connection is closed because the operation
		// opens its own.
		postgres().close();
		MetadataToSqlOperation toSql = new MetadataToSqlOperation();
		toSql.sqlPlatform = SqlPlatform.POSTGRES_SQL;
		toSql.port = pgPort;
		toSql.databaseName = "postgres";
		toSql.username = "postgres";
		// Trust authentication ignores whatever password is sent.
		toSql.password = "unused";
		toSql.tableName = "items";
		assertFinished(run(FILES, toSql));
		List<String> names = new ArrayList<>();
		try (Connection connection = postgres(); ResultSet rows = connection.createStatement().executeQuery("select * from items")) {
			while (rows.next()) {
				names.add(rows.getString("Name"));
			}
		}
		// Compared as sets, since the query does not fix the row order.
		assertEquals(Set.of("a.txt", "b.txt"), Set.copyOf(names));
	}

	@Test
	void sqlCommandRunsTheStatement() throws Exception {
		postgres().close();
		SqlCommandOperation command = new SqlCommandOperation();
		command.sqlPlatform = SqlPlatform.POSTGRES_SQL;
		command.port = pgPort;
		command.databaseName = "postgres";
		command.username = "postgres";
		command.password = "unused";
		command.sqlQuery = "CREATE TABLE made_by_command (id integer)";
		assertFinished(run(FILES, command));
		// The query only succeeds if the command created the table, and count(*) always returns
		// one row.
		try (Connection connection = postgres(); ResultSet rows = connection.createStatement().executeQuery("select count(*) from made_by_command")) {
			assertTrue(rows.next());
		}
	}
}
