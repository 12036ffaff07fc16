/*
 * Runs the app's game loop on its own thread. Creating a CMain registers it as Instance, builds
 * its chat object and starts the thread, whose run does one-time init and then calls step forever.
 * Each due tick pumps the network listener, control, game logic and character manager, and flush
 * then asks the sprite renderer to repaint and waits for bFlipped. Most state is static, so other
 * classes reach Game, Control, netListener and the counters through CMain directly.
 */
package com.garvinor.free.chat.cr;

import com.garvinor.free.chat.chat.CGameChat;

import java.util.Locale;

public class CMain
  extends Thread
{
  public static CMain Instance = null;
  public static boolean bRunning = true;
  public static int TICK_DT = 50;

  public static long Time = 0L;
  public static int TICKCOUNT = 0;
  private static long time = 0L;
  public static int FPS = 0;

  public static int paintArea = 0;
  public static int paintImgCount = 0;
  public static volatile boolean bFlipped = true;
  public static int srcProcess;

  public static int flushFPS = 0;
  public static int gameFPS = 0;
  public static long lastMem = Runtime.getRuntime().freeMemory();
  public static long timeLastMemFree = 0L;

  public static String m_Locale = "";
  public static CControl Control = null;
  public static CGame Game = null;
  public static CListen netListener = null;
  public static boolean bGameInit = false;

  public static long TimeStart = 0L;
  public static int TimeCalc = 0;
  int fps = 0;
  int sec_cnt = 0;
  private long t_closeProfile = 0L;

  public CMain()
  {
    Instance = this;

    chat_ = new CGameChat();

    // Started last, once Instance and chat_ are set, because run and step rely on both.
    start();
  }

  public void setProfileCloseTime(long closeTime)
  {
    t_closeProfile = closeTime;
  }

  public void run() {
    bFlipped = true;

    init();

    time = System.currentTimeMillis();
    while (true) step();
  }

  public static boolean connect()
  {
    return netListener.connect();
  }

  public void step()
  {
    Time = System.currentTimeMillis();
    // Once a full second has passed, the ticks done in it are published as FPS and the per-second
    // counters restart.
    if (Time - time >= 1000L) {
      sec_cnt += 1;
      FPS = fps;
      flushFPS = 0;
      gameFPS = 0;

      CPort.DrawTextureCountTotal = 0;
      CPort.DrawAtlasTextureCount = 0;

      flushTime = 0L;
      fps = 0;
      time = Time;
    }

    // Ticks are paced inside the second. With TICK_DT 50, fps 2 and 120 ms elapsed, 50*2=100 <=
    // 120, so a tick runs and fps becomes 3; the next tick needs 150 ms. That allows at most 20
    // ticks a second, and a late loop catches up on consecutive passes.
    if (TICK_DT * fps <= Time - time)
    {
      TICKCOUNT += 1;
      fps += 1;
      try {
        Step();
        long lastFlushTime = System.currentTimeMillis();
        flush();
        flushTime += System.currentTimeMillis() - lastFlushTime;
      }
      catch (Exception e) {
        e.printStackTrace();
      }

    }
    else {
      try {
        // Sleeping half a tick means a due tick is noticed within about 25 ms without spinning.
        sleep(TICK_DT / 2);
      } catch (Exception e) {
      }
    }

    // A positive t_closeProfile is a pending deadline. Zeroing it first makes the close fire once,
    // and the close is posted to the activity's UI thread instead of running on this loop thread.
    if ((t_closeProfile>0)&&(t_closeProfile - Time <=0)) {
      t_closeProfile=0;
      MainActivity.Instance.runOnUiThread(new Runnable(){
        public void run() {

            chat_.setProfileOpened(false,true);
        }
      });
    }

  }

  public void Step()
  {
    if (!CPort.bUseListenThread) {
      if (netListener != null) netListener.DoIt();

    }
    if (Control != null) Control.DoIt();
    if (Game != null) {
      Game.LogicStep();
      gameFPS += 1;
    }
    CCharManager.Update();
  }

  public long flushTime = 0L;

  public void flush()
  {
      CPort.DrawTextureCount = 0;
      if (bFlipped) {
        bFlipped = false;
        repaint();
        // wait until the renderer has drawn the frame
        while (!bFlipped)
          Thread.yield();
        bFlipped = true;
      }
  }

  private void repaint()
  {
    if (CRApplication.spriteRenderer != null)
    {
      CRApplication.spriteRenderer.repaint();
    }
    else {
      // With no renderer there is nothing to wait for, so the frame counts as flipped at once;
      // otherwise flush would spin forever.
      bFlipped = true;
    }
  }

  public static void UpdateClient(String url, String text) {
    CGame.setGameStatus(CGame.GAME_STATUS_NEED_UPDATE_CLIENT);
    CPort.runLink(url);
  }

  public void fnCheckMem()
  {
    // The 10 s gate counts from the last forced collection, and checks happen only while free
    // memory is under half the total. A drop of over 50000 bytes below lastMem forces a gc. A rise
    // of over 50000 only moves the baseline. Otherwise a gc is forced when free memory is under
    // 80000 bytes.
    if (System.currentTimeMillis() > timeLastMemFree + 10000L)
    {

      if (Runtime.getRuntime().freeMemory() < Runtime.getRuntime().totalMemory() / 2L)
      {
        if (Runtime.getRuntime().freeMemory() + 50000L < lastMem)
        {
          System.gc();
          lastMem = Runtime.getRuntime().freeMemory();
          timeLastMemFree = System.currentTimeMillis();
        }
        else if (Runtime.getRuntime().freeMemory() > lastMem + 50000L)
        {
          lastMem = Runtime.getRuntime().freeMemory();
        }
        else if (Runtime.getRuntime().freeMemory() < 80000L)
        {
          System.gc();
          lastMem = Runtime.getRuntime().freeMemory();
          timeLastMemFree = System.currentTimeMillis();
        }
      }
    }
  }

  public void init() {
    // Runs once: bGameInit is set even if construction throws, so a failed init is not retried,
    // and the status is still advanced after an exception.
    if (!bGameInit) {
      try {
        initProperty();
        Control = new CControl();
        Game = new CGame();
        Game.init();
        netListener = new CListen();
      } catch (Exception ex) {
        ex.printStackTrace();
      }
      TimeStart = System.currentTimeMillis() + 200L;

      CGame.setGameStatus(CGame.GAME_STATUS_SHOW_LOGO);
      CGame.setGameStatus(CGame.GAME_STATUS_NEED_GET_START_INFO);
    }
    bGameInit = true;
  }

  public void initProperty() {
    m_Locale = Locale.getDefault().toString();
  }

  public void switchToListen() {
  }

  public void pauseApp() {
  }

  private CGameChat chat_;
  public CGameChat getChat(){return chat_;}
}
