package com.cr.compass.launcher;

import java.io.File;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/**
 * Class which acts as a service launcher to another main class, building a class loader and the
 * classpath from the app home dir.
 * <p>
 * Arguments: APP_HOME_DIR CLASS_TO_LAUNCH [ARGS]
 */
public class LauncherService
{
  /**
   * Set from args[0] by start and stop.
   */
  private static String APP_HOME_DIR = null;
  // We have to hold on to logging stuff during startup since the application
  // loading a separate classpath piece, too.
  private static ArrayList logObjects = new ArrayList();
  // Now for custom classloader stuff
  private static ClassLoader newLoader;

  // Prevent instantiation
  private LauncherService()
  {
    super();
  }

  /**
   * Arguments are APP_HOME_DIR, CLASS_TO_LAUNCH and then the target's arguments. With no
   * arguments, args[0] throws before the try block.
   */
  public static void start(String[] args)
  {
    System.out.println(LauncherService.class.getName() + " Starting " + new Date());

    for(String arg : args)
    {
      log("start --> arg:" + arg);
    }

    // Pull out the user's dir as the APP_HOME_DIR
    APP_HOME_DIR = args[ 0 ];
    System.out.println("APP_HOME_DIR: " + APP_HOME_DIR);
    // set the user's dir to the app dir
    System.setProperty("user.dir", APP_HOME_DIR);

    // drop the app home dir, newArgs[ 0 ] is the class name
    String[] newArgs = new String[ args.length - 1 ];
    // Example: {"/opt/app", "a.Main", "x"} gives newArgs {"a.Main", "x"} and, below, realArgs
    // {"x"}.
    System.arraycopy(args, 1, newArgs, 0, newArgs.length);

    try
    {
      URL[] urls = getClassPath();
      newLoader = new URLClassLoader(urls);

      setSystemClasspath(urls);

      Thread.currentThread().setContextClassLoader(newLoader);

      // args[1] is the same value as newArgs[0].
      String cl1 = args[ 1 ];
      System.out.println("classname to load:" + cl1);

      for(String arg : newArgs)
      {
        log("start --> realArgs:" + arg);
      }

      Class cl = null;
      try
      {
        cl = newLoader.loadClass(cl1);

      }
      catch(ClassNotFoundException cnfe)
      {
        // A missing class exits at once with status 1, without printing the buffered log.
        cnfe.printStackTrace(System.err);
        System.exit(1);
      }

      // replace all dots (.) by slash (/)
      if(!cl1.startsWith("/"))
      {
        cl1 = "/" + cl1;
      }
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

      Method main = cl.getMethod("main", new Class[] { args.getClass() });

      String[] realArgs = new String[ newArgs.length - 1 ];
      System.arraycopy(newArgs, 1, realArgs, 0, newArgs.length - 1);
      // The target main runs on this thread; start returns only after it returns.
      main.invoke(null, new Object[] { realArgs });
    }
    catch(Exception e)
    {
      logForError();
      e.printStackTrace();
      System.exit(1);
    }

    System.out.println(LauncherService.class.getName() + " Finished Start" + new Date());

  }

  /**
   * Same sequence as start, but with a new URLClassLoader. Classes from the lib jars are loaded
   * again, so their static state from start is not visible here unless the parent loader supplied
   * them.
   */
  public static void stop(String[] args)
  {
    System.out.println(LauncherService.class.getName() + " Stopping " + new Date());

    for(String arg : args)
    {
      log("stop --> arg:" + arg);
    }

    // Pull out the user's dir as the APP_HOME_DIR
    APP_HOME_DIR = args[ 0 ];
    System.out.println("APP_HOME_DIR: " + APP_HOME_DIR);
    // set the user's dir to the app dir
    System.setProperty("user.dir", APP_HOME_DIR);

    // drop the app home dir, newArgs[ 0 ] is the class name
    String[] newArgs = new String[ args.length - 1 ];
    System.arraycopy(args, 1, newArgs, 0, newArgs.length);

    try
    {
      URL[] urls = getClassPath();
      // Replaces the loader kept by start.
      newLoader = new URLClassLoader(urls);

      // Each call appends to the current property, so start followed by stop in one JVM lists the
      // entries twice.
      setSystemClasspath(urls);
      Thread.currentThread().setContextClassLoader(newLoader);

      String cl1 = args[ 1 ];
      System.out.println("classname to load:" + cl1);

      for(String arg : newArgs)
      {
        log("stop --> realArgs:" + arg);
      }

      Class cl = null;
      try
      {
        cl = newLoader.loadClass(cl1);

      }
      catch(ClassNotFoundException cnfe)
      {
        cnfe.printStackTrace(System.err);
        System.exit(1);
      }

      // replace all dots (.) by slash (/)
      if(!cl1.startsWith("/"))
      {
        cl1 = "/" + cl1;
      }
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

      Method main = cl.getMethod("main", new Class[] { args.getClass() });

      String[] realArgs = new String[ newArgs.length - 1 ];
      System.arraycopy(newArgs, 1, realArgs, 0, newArgs.length - 1);

      main.invoke(null, new Object[] { realArgs });
    }
    catch(Exception e)
    {
      // Unlike start, a failure here does not exit, so "Finished Stop" is still printed.
      logForError();
      e.printStackTrace();
    }

    System.out.println(LauncherService.class.getName() + " Finished Stop" + new Date());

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
    File[] files = libDir.listFiles(new ClassPathFilter());
    URL[] urls = null;
    if(files != null)
    {
      log("files: " + files.length);
      int oldUrlsLen = oldUrls.length;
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
      // Only this launcher records a directory that yields no listing.
      log("no files to add from: " + libDir);
      urls = oldUrls;
    }
    return urls;
  }

  /**
   * Returns a list of URLs to add to a classloader: the config/log directory and the jar and zip
   * files in lib/ext and lib
   * 
   * @return list of Urls which include a classpath defined by the app home dir and lib
   * @throws URISyntaxException
   * @throws MalformedURLException
   */
  private static URL[] getClassPath() throws URISyntaxException, MalformedURLException
  {
    String dir = getAppHomeDir();
    log("AppHomeDir:" + dir);
    File libDir = null;
    URL[] urls = new URL[ 1 ];

    urls[ 0 ] = new File(dir, "config/log").toURI().toURL();

    libDir = new File(dir, "lib/ext");
    if(libDir.exists())
    {
      log("libDir ext :" + libDir);
      log("urls ext:" + urls);
      urls = addClassPathOfDir(libDir, urls);
    }

    libDir = new File(dir, "lib");
    log("libDir:" + libDir);
    log("urls:" + urls);
    urls = addClassPathOfDir(libDir, urls);

    return urls;
  }

  /**
   * Gets the system property named by APP_HOME_DIR, or the current user dir if it is not set
   */
  private static String getAppHomeDir()
  {
    // Reads the system property whose name is the current APP_HOME_DIR value. If none exists, it
    // returns user.dir.
    return System.getProperty(APP_HOME_DIR) == null ? System.getProperty("user.dir")
            : System.getProperty(APP_HOME_DIR);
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

    if(cpBuf.length() > 0 && cpBuf.charAt(0) == File.pathSeparatorChar)
    {
      cpBuf.deleteCharAt(0);
    }
    System.setProperty("java.class.path", cpBuf.toString());
    log("Classpath: " + cpBuf.toString());

  }

  private static synchronized void log(Object o)
  {
    // Buffered only; printed by logForError on failures inside the try blocks.
    logObjects.add(o);
  }

  private static synchronized void logForError()
  {
    Iterator iter = logObjects.iterator();
    while(iter.hasNext())
    {
      System.out.println(iter.next());
    }
  }

}
