package com.cr.compass.launcher;

import java.io.File;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Class which launches a main class with a class loader built from the compass home dir.
 */
public class CompassLauncher
{
  /**
   * Property name which indicates an application specific configuration directory to expect in the
   * classpath
   */
  private static final String COMPASS_DIR_PROPERTY = "compass.dir";

  // We have to hold up logging stuff during startup since the application
  // loading a separate classpath piece, too.
  private static ArrayList logObjects = new ArrayList();
  // Now for custom classloader stuff
  private static ClassLoader newLoader;

  // Prevent instantiation
  private CompassLauncher()
  {
    super();
  }

  /**
   * Adds to a list of urls a list of urls which indicates all the jar and zip files in a given
   * directory
   * 
   * @param libDir libDir to scan
   * @param oldUrls set of urls to add to
   * @return list of Urls which include urls for the directory
   */
  private static URL[] addClassPathOfDir(File libDir, URL[] oldUrls)
  {
    // If listFiles returns null (not a directory, or an I/O error), oldUrls is returned unchanged.
    // Otherwise the old entries keep their positions and the files follow in listFiles order.
    File[] files = libDir.listFiles(new ClassPathFilter());
    URL[] urls = null;
    if(files != null)
    {
      log("files: " + files.length);
      int oldUrlsLen = oldUrls.length;
      // Example: one old URL and three jars give an array of four, with the jars at indexes 1 to
      // 3.
      urls = new URL[ oldUrls.length + files.length ];
      System.arraycopy(oldUrls, 0, urls, 0, oldUrls.length);
      for(int i = 0; i < files.length; i++)
      {
        try
        {
          urls[ i + oldUrlsLen ] = files[ i ].toURI().toURL();
          log(urls[ i + oldUrlsLen ]);
        }
        catch(MalformedURLException mfue)
        {
          mfue.printStackTrace();
        }

      }
    }
    else
    {
      urls = oldUrls;
    }
    return urls;
  }

  /**
   * Returns a list of URLs to add to a classloader: the config/log directory and the jar and zip
   * files in lib/ext and lib
   * 
   * @return list of Urls which include a classpath defined by the COMPASS_DIR_PROPERTY and lib
   * @throws URISyntaxException
   * @throws MalformedURLException
   */
  private static URL[] getClassPath() throws URISyntaxException, MalformedURLException
  {
    // URLClassLoader searches URLs in array order: config/log, then lib/ext, then lib. An earlier
    // entry wins for duplicate resources.
    String dir = getCompassHomeDir();
    log("CompassHomeDir:" + dir);
    File libDir = null;
    URL[] urls = new URL[ 1 ];

    // File.toURI adds a trailing slash only when the directory exists. URLClassLoader treats a URL
    // without one as a jar.
    urls[ 0 ] = new File(dir, "config/log").toURI().toURL();

    libDir = new File(dir, "lib/ext");
    if(libDir.exists())
    {
      urls = addClassPathOfDir(libDir, urls);
    }

    libDir = new File(dir, "lib");
    // lib is not checked for existence; addClassPathOfDir keeps urls when the listing is null.
    urls = addClassPathOfDir(libDir, urls);

    return urls;
  }

  /**
   * Gets the value of the compass.dir system property, or the current user dir if it is not set
   */
  private static String getCompassHomeDir()
  {
    // compass.dir takes precedence; user.dir is only the fallback.
    return System.getProperty(COMPASS_DIR_PROPERTY) == null ? System.getProperty("user.dir")
            : System.getProperty(COMPASS_DIR_PROPERTY);
  }

  /**
   * Main method for this compass launcher. Takes the compass home dir from the compass.dir system
   * property, or the current directory if that is not set.
   * <p/>
   * There should be the following directories: <li>compass home dir (<tt>.</tt>) <li>compass home
   * dir/config/log <li>compass home dir/lib <li>compass home dir/lib/ext
   * <p/>
   * All of the jar and zip files in the lib and lib/ext directories are added to the system
   * classpath and to the class loader used to launch the class.
   * 
   * @param args Should at least have a valid classname to a java class in argv[ 0 ]
   */
  public static void main(String[] args)
  {
    int argLen = args.length;

    // With no arguments, the usage line and any buffered messages are printed and the JVM exits
    // with status 1.
    if(argLen == 0)
    {
      log("CompassLauncher CLASS_TO_LAUNCH [ARGS]");
      logForError();
      System.exit(1);
    }

    try
    {
      URL[] urls = getClassPath();
      // The parent is the system class loader, so classes already on the launch classpath are
      // found there first.
      newLoader = new URLClassLoader(urls);

      // This only rewrites the java.class.path property for code that reads it; the running system
      // loader is unaffected.
      setSystemClasspath(urls);

      Thread.currentThread().setContextClassLoader(newLoader);

      String cl1 = args[ 0 ];
      String[] realArgs = new String[ argLen - 1 ];
      // The class is loaded with the dotted name before cl1 is rewritten into a resource path.
      Class cl = newLoader.loadClass(cl1);
      // replace all dots (.) by slash (/)
      if(!cl1.startsWith("/"))
      {
        cl1 = "/" + cl1;
      }
      // Example: "com.x.Main" becomes "/com/x/Main.class". The leading slash makes getResource
      // absolute rather than relative to the class's package.
      cl1 = cl1.replace('.', '/');
      cl1 = cl1 + ".class";
      URL clUrl = cl.getResource(cl1);

      if(clUrl != null)
      {
        log("\nClass '" + cl1 + "' found in \n'" + clUrl.getFile() + "'");
      }
      else
      {
        log("\nClass '" + cl1 + "' not found in \n'" + System.getProperty("java.class.path") + "'");
      }

      // args.getClass() is String[].class, so this finds main(String[]).
      Method main = cl.getMethod("main", new Class[] { args.getClass() });

      // Example: {"a.B", "x", "y"} gives realArgs {"x", "y"}.
      System.arraycopy(args, 1, realArgs, 0, argLen - 1);
      // The receiver is null because main is static. realArgs is wrapped so it is passed as one
      // argument, not spread.
      main.invoke(null, new Object[] { realArgs });
    }
    catch(Exception e)
    {
      // The buffered log is only printed here and on the usage path.
      logForError();
      e.printStackTrace();
      System.exit(1);
    }

  }

  private static void setSystemClasspath(URL[] urlList) throws URISyntaxException
  {
    StringBuffer cpBuf = new StringBuffer(80);
    cpBuf = cpBuf.append(System.getProperty("java.class.path"));

    for(int i = 0; i < urlList.length; i++)
    {
      log("CP:" + urlList[ i ]);
      String path = new File(urlList[ i ].toURI()).getPath();
      cpBuf = cpBuf.append(File.pathSeparatorChar).append(path);
    }

    // The leading separator is stripped when the original property was empty.
    if(cpBuf.length() > 0 && cpBuf.charAt(0) == File.pathSeparatorChar)
    {
      cpBuf.deleteCharAt(0);
    }
    System.setProperty("java.class.path", cpBuf.toString());
    log("Classpath: " + cpBuf.toString());

  }

  /**
   * Messages are only buffered; nothing reaches stdout unless logForError runs.
   */
  private static void log(Object o)
  {
    logObjects.add(o);
  }

  private static void logForError()
  {
    Iterator iter = logObjects.iterator();
    while(iter.hasNext())
    {
      System.out.println(iter.next());
    }
  }

}
