package newagent;

import java.io.InputStream;

/**
 * Launches the raid agent in a separate process and echoes its output
 * until the process stream ends.
 */

public class AgentService {

  public AgentService() {
  }

  /**
   * Starts the agent and reads its output until end of stream
   */
  public static void main(String[] args) {
      Process p = null;
      try {
          // The agent runs as a child process; its standard error is read with its output.
          p = new ProcessBuilder("javaw", "-cp", "NewAgent.jar", "newagent.Agent").redirectErrorStream(true).start();
          InputStream inp = p.getInputStream();
          byte[] c = new byte[512];
          while(true) {
              int count = inp.read(c,0,512);
              // read returns -1 only at end of stream. This loop blocks until the child closes its
              // output.
              if(count < 0)
                  break;
              // The bytes are passed on as they came, so lines and characters stay whole.
              System.out.write(c, 0, count);
              System.out.flush();

          }
          p.destroy();
      }
      catch (Exception e) {
          e.printStackTrace();
          if (p != null)
              p.destroy();
      }
  }
}
