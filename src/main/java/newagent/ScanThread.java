/*
 * Rebuilds the controller connections in one pass for each ScanThread; the constructor starts the
 * thread. run holds the lock on agent.conMgr for the whole pass, so other code locking the
 * connection manager waits until the new NRC, handles and event managers are in place. start and
 * stop only notify waiters and interrupt. run never waits on them, while run_old is a looping
 * variant that does.
 */
package newagent;

import QuadeFen.NRC;

import org.apache.log4j.Logger;

/**
 * One rescan per thread. It drops all handles and the old NRC, rescans the bus, then merges the
 * new controllers into the agent arrays. The local arrays hold at most
 * MAXCOUNTOFCONTROLLER controllers.
 */
public class ScanThread implements Runnable {
  static Logger log = Logger.getLogger("agent_log");
  Thread scan;
  /**
   * Milliseconds run_old sleeps between retries while a handle is still negative.
   */
  int period = 5000;
  NRC nrc;
  int localnumOfController;
  int[] localhandler = new int[Agent.MAXCOUNTOFCONTROLLER];
  int[] localcontroller = new int[Agent.MAXCOUNTOFCONTROLLER];
  Agent agent = null;
  /**
   * Rescans run_old makes for one notification before it waits again.
   */
  static int MAX_SCAN_TRY = 20;

  /**
   * nrc is assigned before the thread starts, so run() can replace it. run() reads agent.nrc
   * directly.
   */
  public ScanThread(Agent agent) {
    this.agent = agent;
    nrc = agent.nrc;
    scan = new Thread(this);
    scan.start();
  }

  public void stop() {
    synchronized (this) {
      this.notifyAll();
    }
    scan.interrupt();
  }

  public void start() {
    synchronized (this) {
      this.notifyAll();
    }
  }

  public void run_old() {
    boolean wait = true;
    int scantry = 0;
  try {
    while (!Thread.currentThread().isInterrupted()) {
        // scantry is reset to MAX_SCAN_TRY at each wait and lowered after each rescan that still
        // leaves a negative handle. One notification therefore yields at most 20 rescans, 5
        // seconds apart.
        if (wait || scantry == 0) {
          scantry=MAX_SCAN_TRY;
          synchronized (this) {
            this.wait();
          }
        }
        
        synchronized (agent.nrc) {
          closeAllHandler(agent.nrc);
          agent.nrc.cls = false;
          agent.nrc.NrcTerminate_rw();
          
          log.debug("scan bus start");
          agent.conMgr.scanScsiBus();
          log.debug("scan bus finish");
          
          //nrc
          nrc = new NRC();
          nrc.NrcInitialize_rw();
          localnumOfController = nrc.NrcGetInfo_rw(localcontroller,
                                                   localcontroller.length);
          openAllHandler(nrc);

          agent.nrc = nrc;
          compare();
          remap();
          
          wait = true;
        }
        for (int i = 0; i < agent.numOfController; i++)
          if (agent.handler[i] < 0) {
            wait = false;
            break;
          }
        if(!wait){
          Thread.currentThread().sleep(period);
          scantry--;
        }
        
      }
    }
    catch (InterruptedException ex1) {
    }
    log.debug("Scan Thread stop");
  }
  public void run() {
    try {
          log.debug("Scan Thread start");
        
        synchronized (agent.conMgr) {
          
          // Handles are closed through the old NRC before that NRC is terminated.
          closeAllHandler(agent.nrc);
          agent.nrc.cls = false;
          agent.nrc.NrcTerminate_rw();
          
          
          log.debug("scan bus start");
          agent.conMgr.scanScsiBus();
          log.debug("scan bus finish");
          
          //nrc
          nrc = new NRC();
          nrc.NrcInitialize_rw();
          localnumOfController = nrc.NrcGetInfo_rw(localcontroller,
                                                   localcontroller.length);
          openAllHandler(nrc);

          // agent.nrc must point at the new NRC before remap, because remap and initEvtMgr close
          // handles through agent.nrc.
          agent.nrc = nrc;
          
          compare();
          remap();        
        }
    }
    catch (Exception ex1) {
    	// Any exception ends this single pass after logging; this class makes no retry.
    	log.debug("", ex1);
    }
    log.debug("Scan Thread stop");
  }
  
  public void closeAllHandler(NRC nrc){
    // Only positive handles are closed, so slots at -1 are skipped.
    for (int i = 0; i < agent.numOfController; i++) {
      if (agent.handler[i] > 0) {
        //close exist handler
        log.debug(agent.handler[i]+":close handler:"+nrc.NrcCloseComm_rw(agent.handler[i]));       
      }
    }
  }
  public void openAllHandler(NRC nrc){
    // localhandler[i] pairs with localcontroller[i]. The count from NrcGetInfo_rw must not exceed
    // MAXCOUNTOFCONTROLLER.
    for (int i = 0; i < localnumOfController; i++) {
      localhandler[i] = nrc.NrcOpenComm_rw(1, localcontroller[i], 0);
    }
  }

  public void remap() {
    for (int i = 0; i < localnumOfController; i++) {
      int sn = localcontroller[i];
      // Example: the agent has serials [A, B] with B's handle at -1, and the scan finds [B, C]. B
      // takes its new handle and a new event manager at index 1. C is appended at index 2, making
      // numOfController 3. A keeps index 0 and its old handle.
      int ctlridx = agent.conMgr.getControllerIndexBySn(sn);
      // An unknown sn is appended at numOfController, so the agent arrays need room. A known sn
      // takes the new handle, with a new manager when its slot is -1. Controllers not found stay
      // in place.
      if (ctlridx==-1) { //add new connection
        log.debug("ScanThread add new ctlr:"+sn);
        int newidx = agent.numOfController;
        agent.numOfController++;
        agent.handler[newidx] = localhandler[i];
        agent.controller[newidx] = localcontroller[i];
        agent.evtMgr[newidx] = new EvtMgr(agent.conMgr, Integer.parseInt(AgentProperty.getValue(AgentProperty.AGENT_DEFAULTEVTPULLTIME)),0,2,agent.controller[newidx]);
        initEvtMgr(newidx);
      }
      else if(agent.handler[ctlridx]==-1){//reinit handler
      
        log.debug("ScanThread reinit ctlr:"+sn);
        agent.handler[ctlridx] = localhandler[i];
        
        if(agent.evtMgr[ctlridx]!=null)       
          agent.evtMgr[ctlridx].interrupt();
        agent.evtMgr[ctlridx] = new EvtMgr(agent.conMgr, Integer.parseInt(AgentProperty.getValue(AgentProperty.AGENT_DEFAULTEVTPULLTIME)),0,2,agent.controller[ctlridx]);
        initEvtMgr(ctlridx);
      }
      else {//the handle it kept was opened before this scan's
        // agent.nrc already holds the new NRC here, so the close goes through it.
        agent.nrc.NrcCloseComm_rw(agent.handler[ctlridx]);
        agent.handler[ctlridx] = localhandler[i];
      }
      
    }
  }

  public void initEvtMgr(int ctlridx) {
    try {
      log.debug("EvtMgr reinit:"+agent.controller[ctlridx]);
      agent.conMgr.initEvtMgr(agent.evtMgr[ctlridx], agent.controller[ctlridx],agent.handler[ctlridx]);
    }
    catch (Exception e) { //remove sn's info
      
      // Setting the handle to -1 makes ScanControllerThread treat the slot as lost and retry it on
      // a later cycle.
      agent.nrc.NrcCloseComm_rw(agent.handler[ctlridx]);
      agent.evtMgr[ctlridx] = null;
      agent.handler[ctlridx] = -1;
      
      log.debug("EvtMgr init failed",e);
    }
  }



  public void compare() {
    log.debug(
        "---------------------------------------------------------------------");
     
    log.debug("Old Controller:" + printArray(agent.controller, agent.numOfController)); 
    log.debug("Old Controller handler:" + printArray(agent.handler, agent.numOfController));
    log.debug("Scan Controller:" + printArray(localcontroller, localnumOfController));
    log.debug("Scan Controller handler:" +printArray(localhandler, localnumOfController));
    log.debug(
        "---------------------------------------------------------------------");
  }

  /**
   * Every element is followed by a comma and a space, so [3, 5] with size 2 prints as "[3, 5, ]".
   */
  public String printArray(int[] arr, int size) {
    StringBuffer str = new StringBuffer();
    str.append("[");
    for (int i = 0; i < size; i++) {
      str.append(arr[i] + ", ");
    }
    str.append("]");
    return str.toString();
  }

}
