/*
 * Builds an app home in a temp dir and runs the launcher in a child JVM, then checks the exit code
 * and the combined output. A tiny Target class is compiled once from source into
 * target/launch-targets, and zipped into lib/app.jar of each home. The tests then add resources to
 * config/log, lib/ext and lib to check which place the class path searches first, which file
 * suffixes it takes, and how usage and load failures are reported.
 */
package com.cr.compass.launcher;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.tools.ToolProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs CompassLauncher as its users do, in a child JVM, against a home made in a temp dir. The
 * helpers home and run serve LauncherServiceTest too.
 */
class CompassLauncherTest
{
  /**
   * Passed as the main class on the child JVM's command line.
   */
  private static final String LAUNCHER = "com.cr.compass.launcher.CompassLauncher";

  /**
   * Target prints its arguments, user.dir, where it was loaded from and the java.class.path
   * property, then each argument that names a resource, with the resource's first line. NoMain has
   * no main.
   */
  private static final String TARGET_SOURCE = "public class Target {\n"
          + "  public static void main(String[] args) throws Exception {\n"
          + "    System.out.println(\"Target \" + String.join(\" \", args) + \" in \" + System.getProperty(\"user.dir\")\n"
          + "        + \" from \" + Target.class.getProtectionDomain().getCodeSource().getLocation().getPath()\n"
          + "        + \" cp \" + System.getProperty(\"java.class.path\"));\n"
          + "    for (String arg : args) {\n"
          + "      java.net.URL url = Target.class.getClassLoader().getResource(arg);\n"
          + "      if (url != null) System.out.println(arg + \" -> \" + new java.util.Scanner(url.openStream()).nextLine());\n"
          + "    }\n"
          + "  }\n"
          + "}\n"
          + "class NoMain {}\n";

  /**
   * Compiled once on the first call to targets() and then shared by every test in this JVM,
   * LauncherServiceTest included.
   */
  private static Path targets;

  /**
   * JUnit makes a fresh directory for each test, so homes never share files.
   */
  @TempDir
  Path home;

  @Test
  void launchesTheMainOfAClassInALibJarWithTheGivenArguments() throws Exception
  {
    home(home);
    String out = run(0, "-Dcompass.dir=" + home, LAUNCHER, "Target", "x", "y");
    assertTrue(out.contains("Target x y in "), out);
    // Target reports its code source, which shows that it came from the jar in lib.
    assertTrue(out.contains(" from " + home.resolve("lib/app.jar")), out);
  }

  @Test
  void putsTheFilePathsOnTheClassPathPropertyForAHomeWithASpace() throws Exception
  {
    Path dir = home(home.resolve("my home"));
    String out = run(0, "-Dcompass.dir=" + dir, LAUNCHER, "Target");
    // The separator before the path shows that the jar is not the first entry, and the space
    // appears as is in the file path rather than encoded.
    assertTrue(out.contains(File.pathSeparator + dir.resolve("lib/app.jar")), out);
  }

  @Test
  void printsTheUsageAndExits1WithNoArguments() throws Exception
  {
    // The output is trimmed, so the trailing line break after the usage line does not matter.
    assertEquals("CompassLauncher CLASS_TO_LAUNCH [ARGS]", run(1, LAUNCHER).trim());
  }

  @Test
  void printsTheBufferedLogAndTheStackTraceAndExits1ForAnUnknownClass() throws Exception
  {
    home(home);
    String out = run(1, "-Dcompass.dir=" + home, LAUNCHER, "no.Such");
    // The log lines are only shown because loading failed, so seeing the home dir here shows that
    // the buffered log is printed on error.
    assertTrue(out.contains("CompassHomeDir:" + home), out);
    assertTrue(out.contains("java.lang.ClassNotFoundException: no.Such"), out);
  }

  @Test
  void searchesConfigLogThenLibExtThenLib() throws Exception
  {
    home(home);
    // one.txt is in both config/log and ext.zip, and the config/log copy must win; two.txt is in
    // both ext.zip and more.jar, and the lib/ext copy must win.
    Files.write(home.resolve("config/log/one.txt"), "config/log".getBytes(UTF_8));
    archive(home.resolve("lib/ext/ext.zip"), false, "one.txt", "lib/ext", "two.txt", "lib/ext");
    archive(home.resolve("lib/more.jar"), false, "two.txt", "lib");
    String out = run(0, "-Dcompass.dir=" + home, LAUNCHER, "Target", "one.txt", "two.txt");
    assertTrue(out.contains("one.txt -> config/log"), out);
    assertTrue(out.contains("two.txt -> lib/ext"), out);
  }

  @Test
  void leavesFilesNotEndingInJarOrZipOffTheClassPath() throws Exception
  {
    home(home);
    // With its jar renamed to .txt, Target can no longer be found, so the launcher exits 1.
    Files.move(home.resolve("lib/app.jar"), home.resolve("lib/app.txt"));
    String out = run(1, "-Dcompass.dir=" + home, LAUNCHER, "Target");
    assertTrue(out.contains("java.lang.ClassNotFoundException: Target"), out);
  }

  /** Makes a home in dir: config/log, lib/ext, and lib/app.jar holding Target and NoMain. */
  static Path home(Path dir) throws IOException
  {
    // createDirectories also makes dir itself, such as the "my home" directory.
    Files.createDirectories(dir.resolve("config/log"));
    Files.createDirectories(dir.resolve("lib/ext"));
    archive(dir.resolve("lib/app.jar"), true);
    return dir;
  }

  /** Writes a zip file holding the compiled targets, if asked, and then each name and text pair. */
  private static void archive(Path file, boolean withTargets, String... namesAndTexts) throws IOException
  {
    try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file)))
    {
      // Without targets the loop runs over an empty array, so only the name and text pairs are
      // written.
      for(String name : withTargets ? new String[] { "Target.class", "NoMain.class" } : new String[0])
      {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(Files.readAllBytes(targets().resolve(name)));
      }
      // The arguments come in name, text pairs; an odd count would make the index i + 1 run past
      // the end.
      for(int i = 0; i < namesAndTexts.length; i += 2)
      {
        zip.putNextEntry(new ZipEntry(namesAndTexts[ i ]));
        zip.write(namesAndTexts[ i + 1 ].getBytes(UTF_8));
      }
    }
  }

  private static Path targets() throws IOException
  {
    if(targets == null)
    {
      Path dir = Files.createDirectories(Paths.get("target", "launch-targets"));
      Path source = Files.write(dir.resolve("Target.java"), TARGET_SOURCE.getBytes(UTF_8));
      // The null arguments leave the compiler on the default streams, and a result of 0 means it
      // compiled; both Target and NoMain come out as separate class files in dir.
      assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.toString(),
              source.toString()));
      targets = dir;
    }
    return targets;
  }

  /**
   * Runs java -cp target/classes with the arguments in a child JVM, its standard input closed, and
   * returns what it printed, after checking its exit code.
   */
  static String run(int expectedExit, String... args) throws Exception
  {
    // The java binary of the running JVM is used; target/classes is relative, so it resolves
    // against the working directory of the test.
    List<String> command = new ArrayList<>(Arrays.asList(
            Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", "target/classes"));
    command.addAll(Arrays.asList(args));
    File out = File.createTempFile("launch", ".out");
    try
    {
      // Standard error is merged into the file, so stack traces show up in the returned text.
      Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out).start();
      // Closing standard input gives the child an immediate end of input, which is what lets
      // ServiceHost go straight on to stop.
      process.getOutputStream().close();
      assertTrue(process.waitFor(60, TimeUnit.SECONDS), "still running: " + command);
      // Joining the lines with "\n" drops the final line break.
      String printed = Files.readAllLines(out.toPath()).stream().collect(Collectors.joining("\n"));
      // The printed output becomes the failure message, so a wrong exit code shows what the child
      // printed.
      assertEquals(expectedExit, process.exitValue(), printed);
      return printed;
    }
    finally
    {
      // The temp file is removed even when an assertion above fails.
      out.delete();
    }
  }
}
