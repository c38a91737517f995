/*
 * Accepts only file names ending in "zip" or "jar", so directory scans pick up archives for a
 * class loader.
 */
package com.cr.compass.launcher;

import java.io.File;
import java.io.FilenameFilter;

class ClassPathFilter implements FilenameFilter
{

  /** Default Constructor */
  public ClassPathFilter()
  {
  }

  public final boolean accept(File dir, String name)
  {
    String f = new File(name).getName();
    // Matching is case-sensitive, so "lib.JAR" is rejected.
    return f.endsWith("zip") || f.endsWith("jar");
  }

}
