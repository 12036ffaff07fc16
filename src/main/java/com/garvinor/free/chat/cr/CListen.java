/*
 * Keeps the app's network connections in static fields and moves incoming commands to the game on
 * a fixed tick. Create opens the TCP binary connection, and opens the UDP one with its receiver
 * thread only when bUseUdp is set. runStep calls DoIt about 1000/TICK_DT times a second; this
 * thread loops it every 100 ms when CPort.bUseListenThread is set. DoIt connects when the game
 * status asks for it, moves up to 20 commands into CGame and refreshes the traffic counters.
 */
package com.garvinor.free.chat.cr;

public class CListen extends Thread
{
  public static final byte CONNECT_TCP_BINARY = 1;
  public static final byte CONNECT_UDP = 3;

  public static CUDPRecieve UdpRecieve;
  public static CTCPBinaryConnection TCPConnect;
  public static CUDPConnection UDPConnect;

  private static int conId = 1;
  public static boolean bUseUdp=false;

  private static boolean bTcpConnect=false;
  public static int TraficUdp;
  public static int TraficIn=0;
  public static int TraficOut=0;
  public static long sumTime=0,startTime=0;

  public static int TICK_DT=50;
  public static long Time=0,TimeLastRunDoIt=0;
  public static int TICKCOUNT=0;

  private static long time=0;
  public static long FPS=0;
  int fps=0;

  public CListen()
  {
      // Without CPort.bUseListenThread no thread is started here, and runStep only runs if
      // something else calls it.
      if(CPort.bUseListenThread)new Thread(this).start();
  }

    /**
     * Returns conId and then increments it, so every call gets a new id even when no connection is
     * made; with bUseUdp off a UDP request creates nothing.
     */
    public int Create(String host, String port, byte type) {
       if (type == CONNECT_TCP_BINARY) {
            TCPConnect = new CTCPBinaryConnection(conId, host, port, CTCPBinaryConnection.MAS_MAX_SIZE);
       }
       if((bUseUdp)&&(type == CONNECT_UDP)) {
            UDPConnect = new CUDPConnection(conId,host,port);
            UdpRecieve = new CUDPRecieve(UDPConnect);
            UdpRecieve.start();
       }

        return conId++;
    }

  public CTCPBinaryConnection getConnect(int conType){
      CTCPBinaryConnection c=null;

      if (conType == CONNECT_TCP_BINARY)
         {
            c=TCPConnect;
         }

      return c;
  }

   public void Close(byte conType){
   }

  /**
   * Sends immediately instead of queueing; UDP commands are encrypted with Crypt first, TCP ones
   * are passed on as they are, and a missing connection drops the command.
   */
  public void WriteNow(byte conType, CBinCmd cmd)
  {
      cmd.m_Source=conType;
      if (conType == CONNECT_TCP_BINARY)
      {
         if(TCPConnect != null){
            TCPConnect.Write(cmd);
         }
      }
      else if((conType == CONNECT_UDP)&&(UDPConnect != null))
       {
          cmd.Crypt();
          UDPConnect.Write(cmd);
      }
  }

   /**
    * Both types return the TCP connection's key, so the UDP path relies on the key set on the TCP
    * connection.
    */
   public byte[] getKey(int conType){
      byte key[] = null;
      if((conType == CONNECT_TCP_BINARY)||(conType == CONNECT_UDP))
         key = TCPConnect.getKey();
      return key;
   }

   /**
    * TCP commands go straight to Write, while UDP ones are queued with fnSendCommand and leave
    * with that connection's next SendAll.
    */
   public void Write(byte conType, CBinCmd cmd)
   {
      cmd.m_Source=conType;
      if (conType == CONNECT_TCP_BINARY)
      {
         TCPConnect.Write(cmd);
      }else if((conType == CONNECT_UDP) && (bUseUdp) &&(UDPConnect != null))
      {
            UDPConnect.fnSendCommand(cmd);
      }
  }

  public CBinCmd getCmd(byte conType)
  {
      CBinCmd c=null;

      if (conType == CONNECT_TCP_BINARY)
         if(TCPConnect!=null)
           {
              c=(CBinCmd)TCPConnect.Read();
           }

      return c;
  }

 /**
  * Connects only when GAME_STATUS_NEED_CONNECT is set, then clears the flag so the next tick does
  * not connect again.
  */
 public void checkGameStatus(){
      if((CGame.checkGameStatus(CGame.GAME_STATUS_NEED_CONNECT)!=0)
            ){
            connect();
            CGame.delGameStatus(CGame.GAME_STATUS_NEED_CONNECT);
         }
 }

/**
 * Totals are rebuilt from zero on each call, so they mirror the TCP connection's own counters and
 * read 0 when there is no connection.
 */
public void calcTraf(){

   TraficIn = 0;
   if(TCPConnect!=null){
      TraficIn =TraficIn + TCPConnect.getTraficIn();
   }
   TraficOut = 0;


   if(TCPConnect!=null){
      TraficOut =TraficOut + TCPConnect.getTraficOut();
   }
}

/**
 * startCalc and stopCalc bracket a timed section; sumTime adds up the elapsed milliseconds across
 * all such pairs.
 */
public static void startCalc(){
   startTime=System.currentTimeMillis();
}

public static void stopCalc(){
   sumTime+=System.currentTimeMillis()-startTime;
}
 public void DoIt(){
     TICKCOUNT++;
     TimeLastRunDoIt=System.currentTimeMillis();
     checkGameStatus();
     UpdateNetCommands(20,10);
     calcTraf();
 }

    @Override
    public void run() {
        while (true) {
            runStep();
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                 e.printStackTrace();
            }
        }
    }//run

    // runs DoIt at most once per TICK_DT ms and updates FPS every second
    public void runStep(){
        Time=System.currentTimeMillis();
        if(Time-time>=1000){
            FPS=fps;
            fps=0;
            time = Time;
        }

        // fps counts DoIt calls in the current second, and a call is allowed once elapsed time
        // reaches fps*TICK_DT; with TICK_DT 50 the fourth call needs 150 ms, which keeps the rate
        // near 20 per second, and FPS holds the previous second's count.
        if(fps*TICK_DT<=Time-time){
            fps++;
            // Exceptions from DoIt are caught so one failed tick does not stop the loop.
            try{
                DoIt();
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
    }

    /**
     * The game exits only on a change from connected to disconnected; a connection that has never
     * been connected does not trigger it.
     */
    public void checkConnectStatus(){
        if(TCPConnect!=null){
           if(TCPConnect.IsConnected()){
                bTcpConnect=true;
            }else{
                if(bTcpConnect){
                    bTcpConnect=false;
                    CGame.ExitGame();
                }
            }
        }
    }

    public void UpdateNetCommands(int totalMax, int onconnect)
    {
        int max;
        CBinCmd cmd;
        if ((TCPConnect != null)&&(TCPConnect.IsConnected()))
        {
            max = totalMax;
            cmd = getCmd(CONNECT_TCP_BINARY);
            // Each command is tagged as TCP before it reaches CGame, and the loop stops after
            // totalMax commands even if more are waiting.
            while (cmd != null)
            {
                max--;
                cmd.m_Source=CONNECT_TCP_BINARY;
                CGame.addCmd(cmd);

                if (max <= 0)
                {
                    break;
                }
                cmd = getCmd(CONNECT_TCP_BINARY);
            }
        }
    }

   public void closeConnect(int type){
         if(type == CONNECT_TCP_BINARY){
            TCPConnect.Close();
            TCPConnect = null;
         }
   }

/**
 * Creates a new TCP connection whenever none exists or the current one is down, sends this
 * client's info over it and advances the loading stage; UDP is created only while UDPConnect is
 * null, and the result is always true.
 */
public boolean connect()
    {
            if ((TCPConnect == null)||(!TCPConnect.IsConnected()))
            {
               CGame.setGameStatus(CGame.GAME_STATUS_WAIT_KEY);
               Create(CPort.getServerHostTcp(), CPort.getServerTCPPort(),CONNECT_TCP_BINARY);
                CResManager.sendMyInfo(CListen.TCPConnect);
                CGame.NextStage();
            }

            if (CListen.bUseUdp && CListen.UDPConnect == null){
               Create(CPort.getServerHostUdp(), CPort.getServerUDPPort(),CONNECT_UDP);
               CGame.NextStage();
            }

        return true;
    }

}
