package com.selmevik.jar.utils;

import com.selmevik.automate.utils.nuix.Version;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Adds the jars of a library folder to the system class path at run time, through the
 * Instrumentation that the JVM hands to premain when this class's jar is given as -javaagent, and
 * reports the Nuix versions found there. A Nuix jar is recognised by its file name,
 * nuix-engine-VERSION.jar or nuix-workstation-VERSION.jar.
 */
public class LibraryUtils {

	private static final Pattern NUIX_JAR = Pattern.compile("nuix-(engine|workstation)-(\\d[\\w.\\-]*)\\.jar");

	private static Instrumentation instrumentation;

	private final Set<String> nuixEngineVersions = new TreeSet<>();
	private String nuixWorkstationVersion;

	public static void premain(String arguments, Instrumentation instrumentation) {
		LibraryUtils.instrumentation = instrumentation;
	}

	public LibraryUtils() {
	}

	/**
	 * Adds every jar of libDir except excludeJar, descending into subfolders when recursive.
	 */
	public LibraryUtils(String libDir, String excludeJar, boolean recursive, boolean verbose) throws IOException {
		File[] files = new File(libDir).listFiles();
		if (files == null) {
			throw new IOException("Cannot list " + libDir);
		}
		for (File file : files) {
			if (file.isDirectory()) {
				if (recursive) {
					LibraryUtils subfolder = new LibraryUtils(file.getPath(), excludeJar, true, verbose);
					nuixEngineVersions.addAll(subfolder.nuixEngineVersions);
					if (subfolder.nuixWorkstationVersion != null) {
						nuixWorkstationVersion = subfolder.nuixWorkstationVersion;
					}
				}
				continue;
			}
			if (!file.getName().endsWith(".jar") || file.getName().equals(excludeJar)) {
				continue;
			}
			if (verbose) {
				System.out.println("Adding " + file.getAbsolutePath());
			}
			addJarToClasspath(file);
			Matcher matcher = NUIX_JAR.matcher(file.getName());
			if (matcher.matches()) {
				if (matcher.group(1).equals("engine")) {
					nuixEngineVersions.add(matcher.group(2));
				} else {
					nuixWorkstationVersion = matcher.group(2);
				}
			}
		}
	}

	public void addJarToClasspath(File jar) throws IOException {
		if (instrumentation == null) {
			throw new IllegalStateException("Cannot add " + jar + " to the class path: the JVM was not started with -javaagent:selmevik-jar-utils.jar");
		}
		instrumentation.appendToSystemClassLoaderSearch(new JarFile(jar));
	}

	public String getNuixWorkstationVersion() {
		return nuixWorkstationVersion;
	}

	public Set<String> getNuixEngineVersions() {
		return nuixEngineVersions;
	}

	/**
	 * The Nuix Engine version of the jars in enginePath/lib (EngineApplication has checked that
	 * there is exactly one), or the null version when there is none.
	 */
	public static Version getNuixEngineVersion(String enginePath) {
		File[] files = new File(enginePath, "lib").listFiles();
		if (files != null) {
			for (File file : files) {
				Matcher matcher = NUIX_JAR.matcher(file.getName());
				if (matcher.matches() && matcher.group(1).equals("engine")) {
					return new Version(matcher.group(2));
				}
			}
		}
		return new Version(Version.nullVersion);
	}
}
