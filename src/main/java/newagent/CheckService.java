package newagent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/**
 * Watches for a ".1" file every few seconds; when its first line is
 * "kill yourself" the raid agent shuts itself down.
 */

public class CheckService
    extends Thread {
  Agent agent;
  public CheckService(Agent agent)
  {
      this.agent=agent;
  }

  public void run() {
      try
      {
          // A ".1" file left over from an earlier run is removed, so the service does not shut
          // down as soon as it starts.
          new File(".1").delete();
      }
      catch(Exception e) {}
    System.out.println("Start check service");
    for (;;) {
        try
        {
                File f;
                if((f=new File(".1")).exists())
                {
                    BufferedReader reader = new BufferedReader(new FileReader(f));
                    String s = reader.readLine();
                    reader.close();
                    // An empty file yields null here. The exception is swallowed below and the
                    // file is read again on the next pass.
                    if(s.equalsIgnoreCase("kill yourself"))
                    {
                        //1. stop all thread in the monitoring service
                        //2. reset the controller
                        //3. stop the thread in the raid agent
                        try
                        {
                            // This is wrapped separately so that a failed interrupt does not skip
                            // the shutdown steps below.
                            agent.initThread.interrupt();
                        }
                        catch(Exception e)
                        {}
                        if(agent.conMgr!=null)
                        {
                            // Clients are notified with code 1 before event managers stop and
                            // connections close.
                            agent.conMgr.notifyReset(1);
                            agent.conMgr.stopAllEvtMgr();
                            agent.conMgr.closeAllConnection();
                        }
                        f.delete();
                        agent.exit();
                    }
            }
        }
        catch (Exception e) {
        }
        try {
            // The file is polled every 3000 ms.
            Thread.currentThread().sleep(3000);
        }
        catch (Exception e) {
            // interrupted() also clears the thread's interrupt flag. Any other exception from
            // sleep just starts the next pass.
            if (e instanceof InterruptedException || Thread.currentThread().interrupted()) {
                System.out.println("Stop check service");
                return;
            }
        }
    }
  }
}
