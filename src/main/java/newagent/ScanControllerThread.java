/*
 * Runs a daemon thread that rescans the SCSI bus and reconnects any controller whose handle or
 * event manager was lost. The constructor starts the thread at once, but the thread blocks until
 * start() is called. After a cycle in which no handle is negative, it blocks again for the next
 * start(). While any handle is still negative, it keeps polling without waiting. setPauseTime
 * stretches the next sleep, and stop() ends the loop.
 */
package newagent;

import org.apache.log4j.Logger;

public class ScanControllerThread implements Runnable{
  Thread scan = null;
  Agent agent = null;
  static int pollTime = 20000;
  /**
   * Milliseconds a controller may stay without a handle before its client links are closed,
   * counted from fail_time.
   */
  static int try_before_close=90000;
  static Logger log = Logger.getLogger("agent_log");
  boolean stop = false;
  long pauseSTTime;
  long pauseTime;
  boolean started = false; // a start() that run has not taken yet
  public ScanControllerThread(Agent agent) {
    this.agent = agent;
    scan = new Thread(this);
    scan.setDaemon(true);
    scan.start();
  }
  public void stop(){
    stop = true;
    if(scan!=null)
      scan.interrupt();      
    
  }
  public void start(){
    synchronized(this){
      started = true;
      notifyAll();
    }
  }
  public void setPauseTime(int sec){
    // Pause is kept in milliseconds. Zero clears it and interrupts the thread, so the loop starts
    // over and waits for start() again if the last cycle left no handle negative.
    pauseTime = sec*1000;    
    if(sec==0){
      pauseSTTime=0;
      scan.interrupt();
    }
    else
      pauseSTTime = System.currentTimeMillis();    
  }
  public void run() {
    boolean wait = true;
    while (!stop) {
      try {
        if(wait){
          synchronized(this){
            while(!started)
              wait();
            started = false;
            log.debug("ScanControllerThread->start");
          }
        }        
        Thread.sleep(pollTime); 
        // Example: with a 60-second pause set at time T, this sleep after the 20-second poll lasts
        // until T+60 s. The scan below runs after either branch.
        if(pauseSTTime!=0&&System.currentTimeMillis()<pauseSTTime+pauseTime)
          Thread.sleep(pauseSTTime+pauseTime-System.currentTimeMillis());
        else
          pauseSTTime=0;
          
          log.debug("ScanControllerThread->scanScsiBusIN");
          agent.conMgr.scanScsiBus();
          log.debug("ScanControllerThread->scanScsiBusOUT");
          
          for (int i=0;i<agent.controller.length;i++) {        
            // A slot is reconnected when its handle is negative, when it has a nonzero serial but
            // no event manager, or when its manager has died or been interrupted.
            if((agent.handler[i]<0)||
                ((agent.controller[i]!=0)&&
                 agent.evtMgr[i]==null)||
                 (agent.evtMgr[i]!=null&&
                 (!agent.evtMgr[i].isAlive()||agent.evtMgr[i].isInterrupted()))
                 ){//reconnect              
              int sn = agent.controller[i];
              log.debug("try to re-connect controller i:"+i+" sn:"+sn);
              if(agent.handler[i]<0)
                agent.handler[i] = agent.nrc.NrcOpenComm_rw(1, sn, 0);
              log.debug("try to re-connect controller open sn:"+sn+" ,open:"+agent.handler[i]);
              // Only positive handles count as open, so a handle of 0 gets no new manager.
              if(agent.handler[i]>0){
                log.debug("ScanControllerThread->reconnect controller successed "+sn);
                if(agent.evtMgr[i]!=null&&!agent.evtMgr[i].isInterrupted())//interrupt EvtMgr
                  agent.evtMgr[i].interrupt();            
                agent.evtMgr[i] = new EvtMgr(agent.conMgr, Integer.parseInt(AgentProperty.getValue(AgentProperty.AGENT_DEFAULTEVTPULLTIME)),0,2,agent.controller[i]);
                try{
                  log.debug("try to init new event manager "+sn);
                  agent.conMgr.initEvtMgr(agent.evtMgr[i],agent.controller[i],agent.handler[i]);
                  log.debug("init new event manager successed " +sn);
                  agent.fail_time[i]=0;
                  agent.conMgr.notifyAgentInit(agent.controller[i],true);
                }
                catch(Exception e){
                  // The slot goes back to handle -1 with no manager, so the next cycle retries it.
                  log.debug("ScanControllerThread->init new event manager failed "+sn,e);
                  agent.nrc.NrcCloseComm_rw(agent.handler[i]);
                  agent.evtMgr[i] = null;
                  agent.handler[i] = -1;
                }
              }
            }

          }

          wait = true;
          for(int i=0;i<agent.numOfController;i++)
            if(agent.handler[i]<0){
              wait = false;
              // Closing repeats at most once per try_before_close window, because fail_time is
              // reset to now after each close.
              if(System.currentTimeMillis()-agent.fail_time[i]>try_before_close){
                // disconnect all client links to same sn
                log.debug("ScanControllerThread->closeClientsOnSn");
                agent.conMgr.closeClientsOnSn(agent.controller[i]);
                agent.fail_time[i]=System.currentTimeMillis();
                
              }
            }
      }
      catch (InterruptedException ex) {
      }
    }
    log.debug("ScanControllerThread->finish");
  }
}
