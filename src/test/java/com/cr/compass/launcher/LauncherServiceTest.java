/*
 * Runs the example ServiceHost as a single-file source program in a child JVM, reusing the home
 * and run helpers from CompassLauncherTest. Start and stop each launch Target or NoMain from a
 * home built in a temp dir.
 */
package com.cr.compass.launcher;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs LauncherService.start and stop through the example service host in a child JVM, its
 * standard input closed so that stop follows at once. Start and stop run on two threads, so only
 * what is printed is checked, not its order.
 */
class LauncherServiceTest
{
  /**
   * Resolved against the working directory; the child JVM runs it from source, with the arguments
   * that follow.
   */
  private static final String HOST = "example/ServiceHost.java";

  @TempDir
  Path home;

  @Test
  void startAndStopRunTheirClassesWithTheirArgumentsInTheAppHome() throws Exception
  {
    String dir = CompassLauncherTest.home(home).toString();
    String out = CompassLauncherTest.run(0, HOST, dir, "Target", "a", "b", "--", dir, "Target", "c", "d");
    // Target prints user.dir, so "in " + dir shows that start ran the class with the app home as
    // its working directory.
    assertTrue(out.contains("Target a b in " + dir + " from " + home.resolve("lib/app.jar")), out);
    // Stop gets its own arguments, c and d, from after the separator.
    assertTrue(out.contains("Target c d in " + dir + " from "), out);
    assertTrue(out.contains("Finished Start"), out);
    assertTrue(out.contains("Finished Stop"), out);
  }

  @Test
  void putsTheFilePathsOnTheClassPathPropertyForAHomeWithASpace() throws Exception
  {
    Path dir = CompassLauncherTest.home(home.resolve("my home"));
    String out = CompassLauncherTest.run(0, HOST, dir.toString(), "Target", "--", dir.toString(), "Target");
    assertTrue(out.contains(File.pathSeparator + dir.resolve("lib/app.jar")), out);
  }

  @Test
  void startExits1ForAnUnknownClass() throws Exception
  {
    String dir = CompassLauncherTest.home(home).toString();
    // Stop is given a valid class, so the exit code of 1 comes from start's failure.
    String out = CompassLauncherTest.run(1, HOST, dir, "no.Such", "--", dir, "Target");
    assertTrue(out.contains("java.lang.ClassNotFoundException: no.Such"), out);
  }

  @Test
  void stopPrintsTheBufferedLogAndTheStackTraceButFinishesForAClassWithNoMain() throws Exception
  {
    String dir = CompassLauncherTest.home(home).toString();
    // NoMain has no main method, so stop fails to find one, yet the child still exits 0 and stop
    // still reports Finished Stop.
    String out = CompassLauncherTest.run(0, HOST, dir, "Target", "--", dir, "NoMain");
    // The log is keyed AppHomeDir here, not CompassHomeDir as in the launcher's output.
    assertTrue(out.contains("AppHomeDir:" + dir), out);
    assertTrue(out.contains("java.lang.NoSuchMethodException: NoMain.main([Ljava.lang.String;)"), out);
    assertTrue(out.contains("Finished Stop"), out);
  }
}
