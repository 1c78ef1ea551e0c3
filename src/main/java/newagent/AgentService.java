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
          // The agent runs as a child process. Only its standard output is read.
          p = Runtime.getRuntime().exec("javaw -cp NewAgent.jar newagent.Agent");
          InputStream inp = p.getInputStream();
          byte[] c = new byte[512];
          while(true) {
              int count = inp.read(c,0,512);
              // read returns -1 only at end of stream. This loop blocks until the child closes its
              // output.
              if(count < 0)
                  break;
              // Each chunk is printed with its own newline, so one output line can appear split
              // across two printed lines.
              System.out.println(new String(c, 0, count));

          }
          p.destroy();
      }
      catch (Exception e) {
      }
  }
}
