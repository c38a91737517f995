// Stand-in for the Windows service wrapper (such as procrun in jvm mode), which these Linux
// machines lack: it calls LauncherService.start on a thread of its own, waits for the stop
// request (a line, or the end, of standard input), then calls LauncherService.stop in the same
// JVM. Run it as a single source file:
// java -cp target/classes example/ServiceHost.java APP_HOME START_CLASS [ARGS] -- APP_HOME STOP_CLASS [ARGS]

import com.cr.compass.launcher.LauncherService;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;

public class ServiceHost
{
  public static void main(String[] args) throws Exception
  {
    // The separator is required: with no "--", indexOf gives -1 and copyOfRange(args, 0, -1)
    // throws; "A x -- B y" gives split 2, startArgs [A, x], stopArgs [B, y].
    int split = Arrays.asList(args).indexOf("--");
    String[] startArgs = Arrays.copyOfRange(args, 0, split);
    String[] stopArgs = Arrays.copyOfRange(args, split + 1, args.length);

    // Start gets its own thread so that main can go on to wait for the stop request while start is
    // still running.
    new Thread(() -> LauncherService.start(startArgs), "start").start();
    // Returns on the first line or at end of input; the tests close standard input, so this
    // returns at once.
    new BufferedReader(new InputStreamReader(System.in)).readLine();
    // Stop runs on the main thread while the start thread may still be busy.
    LauncherService.stop(stopArgs);
  }
}
