package com.selmevik.workflow.ui;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Assumptions;

/**
 * Runs a main class in a child JVM with a display: the current one, or else a private Xvfb server
 * started for the run. Without either the calling test is skipped.
 */
final class OnScreen {

    static int run(Class<?> mainClass, String... args) throws Exception {
        Process xvfb = null;
        String display = System.getenv("DISPLAY");
        if (display == null) {
            Assumptions.assumeTrue(Arrays.stream(System.getenv("PATH").split(File.pathSeparator)).anyMatch(p -> Files.isExecutable(Paths.get(p, "Xvfb"))),
                "no display and no Xvfb");
            xvfb = new ProcessBuilder("Xvfb", "-displayfd", "1", "-screen", "0", "1280x1024x24", "-nolisten", "tcp")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            display = ":" + new BufferedReader(new InputStreamReader(xvfb.getInputStream())).readLine().trim();
        }
        try {
            // The child gets this JVM's options (the module opens the code needs) and class path.
            List<String> command = new ArrayList<>();
            command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
            command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
            command.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), mainClass.getName()));
            command.addAll(Arrays.asList(args));
            // The child's output goes to a file (the test JVM's own streams belong to the test
            // runner) and is shown only when the run fails.
            Path log = Files.createTempFile(mainClass.getSimpleName(), ".log");
            ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log.toFile());
            builder.environment().put("DISPLAY", display);
            Process process = builder.start();
            boolean finished = process.waitFor(3, TimeUnit.MINUTES);
            if (!finished)
                process.destroyForcibly();
            if (!finished || process.exitValue() != 0)
                System.err.println(new String(Files.readAllBytes(log)));
            if (!finished)
                fail(mainClass.getSimpleName() + " did not finish");
            return process.exitValue();
        } finally {
            if (xvfb != null)
                xvfb.destroy();
        }
    }
}
