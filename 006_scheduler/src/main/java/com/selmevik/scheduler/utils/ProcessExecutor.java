/*
 * Starts an external command and, for each stream that has a consumer set, feeds that stream's
 * lines to the consumer from a separate named thread. Consumers, and any changes made through
 * getProcessBuilder, must be in place before start, because start reads them only once. A stream
 * without a consumer is not read here. Reader threads are not joined, so the caller waits on the
 * returned Process.
 */
package com.selmevik.scheduler.utils;

import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.function.Consumer;

public class ProcessExecutor {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ProcessExecutor.class);

	private final ProcessBuilder processBuilder;
	private Consumer<String> outputConsumer;
	private Consumer<String> errorConsumer;

	public ProcessExecutor(String... command) {
		processBuilder = new ProcessBuilder(command);
	}

	public Process start() throws IOException {
		LOGGER.info("Starting new process with command: " + String.join(" ", processBuilder.command()));
		Process process = processBuilder.start();
		if (outputConsumer != null) {
			Thread outputReaderThread = new Thread(new StreamReader(process.getInputStream(), outputConsumer));
			outputReaderThread.setName("Process Output Reader");
			outputReaderThread.start();
		}
		if (errorConsumer != null) {
			Thread errorReaderThread = new Thread(new StreamReader(process.getErrorStream(), errorConsumer));
			errorReaderThread.setName("Process Error Reader");
			errorReaderThread.start();
		}
		return process;
	}

	public ProcessBuilder getProcessBuilder() {
		return processBuilder;
	}

	public void setOutputConsumer(Consumer<String> outputConsumer) {
		this.outputConsumer = outputConsumer;
	}

	public void setErrorConsumer(Consumer<String> errorConsumer) {
		this.errorConsumer = errorConsumer;
	}

	/**
	 * Reads lines in the platform default charset until end of stream, passing each to the
	 * consumer, then closes the reader; an IOException is logged and ends the thread.
	 */
	private static class StreamReader implements Runnable {
		private final InputStream inputStream;
		private final Consumer<String> consumer;

		public StreamReader(InputStream inputStream, Consumer<String> consumer) {
			this.inputStream = inputStream;
			this.consumer = consumer;
		}

		@Override
		public void run() {
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
				String line;
				while ((line = reader.readLine()) != null) {
					consumer.accept(line);
				}
			} catch (IOException e) {
				LOGGER.error("Error reading lines from inputStream", e);
			}
		}
	}
}
