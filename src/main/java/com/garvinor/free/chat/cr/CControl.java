/*
 * Holds the touch input and on-screen widget helpers that the rest of the app reaches through
 * static state. Touch callbacks add the CPort offsets to raw coordinates and append each event to
 * a fixed 50-slot queue of x, y and type, under a lock on pointerType. DoIt runs on the game side,
 * lets the current screen process keys, then replays that queue onto CGame.curScreen and empties
 * it. The constructor has to run first: it registers Instance and creates the text boxes and the
 * browser on the UI thread. The paint helpers draw selection, input and combo frames through
 * GameRenderer.
 */
package com.garvinor.free.chat.cr;

import android.content.Context;
import android.os.Vibrator;

import com.garvinor.free.chat.browser.BrowserViewController;
import com.garvinor.free.chat.browser.VPointerHandler;
import com.garvinor.free.chat.browser.VTextBox;
import com.garvinor.free.chat.chat.SmileView;
import com.garvinor.free.chat.gl.GameRenderer;

public class CControl
{
     /**
      * Width that paintMenuAction reports for any menu item.
      */
     public final static int MIN_MENU_DW = 50; 
     public static boolean bPressCentr = false;
     /**
      * Half-size in pixels of the central square that isCentr tests and paintTouchCentr outlines;
      * with 40 the square is 80 pixels wide around the game screen's midpoint.
      */
     public static int CentrR = 40;

    public static VTextBox textBox;
    public static VTextBox textBoxVB;
    public static BrowserViewController browser;
    private VPointerHandler pointerHandler;

    /**
     * browser is null until the constructor's UI-thread task has run, and before that this call
     * throws NullPointerException.
     */
    public static void closeBrowser(){
       browser.close();
    }

    /**
     * Rendering is posted to the UI thread, so callers on any thread can use this; the loading
     * indicator is hidden only after the page has been handed to the browser.
     */
    public static void ShowBrowserPage(final String html) {
        MainActivity.Instance.runOnUiThread(new Runnable() {
            public void run() {
                 browser.renderPage(html);
                 CGame.showObjLoading(false);
            }
        });
    }

    public static BrowserViewController getMainBrowser(){

      return browser;
    }

     public static void ShowMessage(final String msg) 
     {
     }

     public static void onMenuAction(String cm)
     {
     }

     public CControl()
     {
        Instance = this;
        
        // Views must be built and attached on the UI thread, so they are created asynchronously;
        // textBox, textBoxVB and browser stay null until this runnable runs, which is why GetText
        // checks textBox first.
        MainActivity.Instance.runOnUiThread(new Runnable() {
            public void run() {
               textBox = new VTextBox(MainActivity.Instance);
               textBoxVB = new VTextBox(MainActivity.Instance);
               pointerHandler = new VPointerHandler();
               browser = new BrowserViewController(MainActivity.Instance);
               MainActivity.Instance.addView(browser.getBrowserView());
               browser.setVisibility(false);
            }
         });
      
     }

     public static boolean DoItPress(int action) 
     {

       return false;  
     }

     /**
      * curScreen is read again before each keyProcess call, so a screen that becomes null in
      * between ends the tick before the touch queue is touched.
      */
     public void  DoIt()
     {
      if(CGame.curScreen==null)return;
        CGame.curScreen.keyProcess();
        if(CGame.curScreen==null)return;
        CGame.curScreen.keyProcess();
        
          // replay the queued touch events on the current screen, then empty the queue
          synchronized(pointerType){    
             // Events are delivered in arrival order from pointerStart up to pointerEnd; types 1,
             // 2 and 3 are press, drag and release, matching what pointerPressed, pointerDragged
             // and pointerReleased store.
             while(pointerStart!=pointerEnd){
                if(pointerType[pointerStart] == 1){
                    CGame.curScreen.pointerPressed(pointerX[pointerStart],pointerY[pointerStart]);
                  }else
                  if(pointerType[pointerStart] == 2){
                    CGame.curScreen.pointerDragged(pointerX[pointerStart],pointerY[pointerStart]);
                  }else
                  if(pointerType[pointerStart] == 3){
                    CGame.curScreen.pointerReleased(pointerX[pointerStart],pointerY[pointerStart]);
                  }
                 pointerStart++; 
             }
             // After a full drain both indices go back to 0, so the next event is written at slot
             // 0.
             pointerStart = 0;
             pointerEnd = 0;
          }      
      }

    /**
     * Does nothing until the constructor's UI task has created textBox.
     */
    public static void GetText(String oldText, final int TypeIdShow)
    {
          if(textBox != null){
              textBox.activate(CMain.Game,TypeIdShow,oldText);
          }
     }
     
     public static void GetText(String oldText,String title, final int TypeIdShow)
     {
          if(textBox != null){
              textBox.activate(CMain.Game,TypeIdShow,oldText);
          }
     }
     
     public void keyPress(int key)
     {
      }

      public void keyRelease(int key)
      {
      }
      public static int pointPressX, pointPressY;
      public static int pointReleasedX, pointReleasedY;
      public static int pointerStart = 0,pointerEnd = 0;
      /**
       * Parallel arrays that form the touch queue: slot i holds the offset coordinates and event
       * type of one event, and a writer that reaches slot 50 wraps back to 0.
       */
      public static int pointerX[] = new int[50];
      public static int pointerY[] = new int[50];
      public static byte pointerType[] = new byte[50];

     /**
      * Draws a 4x4 square centred on the last press point and outlines the central zone that
      * isCentr tests, both in game-screen coordinates.
      */
     public static void paintTouchCentr()
     {
      GameRenderer.Instance.SetColor(0x0000FE);
      GameRenderer.Instance.fillRect(pointPressX - 2, pointPressY - 2, 4.0F, 4.0F);

      GameRenderer.Instance.SetColor(0x00FF00);
      GameRenderer.Instance.drawRect(CCanvas.SCREEN_GAME_W / 2 - CentrR, CCanvas.SCREEN_GAME_H / 2 - CentrR, 2 * CentrR, 2 * CentrR);

     }

    public static int paintMenuAction(String name, int action1, int action2, int anchor)
    {
       return MIN_MENU_DW;
    }

    public static void saveClip()
    {
    }

    /**
     * Sets the clip to the full real screen; because saveClip keeps no state, every paint helper
     * that brackets its drawing with these two leaves the clip at full screen.
     */
    public static void restoreClip()
    {
       GameRenderer.Instance.setClip(0,0,CCanvas.SCREEN_REAL_W,CCanvas.SCREEN_REAL_H);
    }

    public static void paintSelect(int x, int y, int dw, int dh, boolean unselected)
    {

        saveClip();

           GameRenderer.Instance.SetColor(0x7799FF);
           GameRenderer.Instance.drawRect(x,y,dw,dh);

        restoreClip();
    }

    public static void paintInput(int x, int y, int dw, int dh, boolean unselected)
    {
       saveClip();

        // When unselected is true the frame is red, otherwise light blue.
        if(unselected){
            GameRenderer.Instance.SetColor(0xFF0000);
         }else{
            GameRenderer.Instance.SetColor(0x7799FF);
         }
         GameRenderer.Instance.drawRect(x,y,dw,dh);

       restoreClip();
    }


    /**
     * Fills the box white, or light grey when unselected is true, then draws the blue border over
     * the fill so the border stays visible.
     */
    public static void paintCombo(int x, int y, int dw, int dh, boolean unselected)
    {
       saveClip();
       
       GameRenderer.Instance.SetColor(0xFFFFFF);
       if(!unselected){
           GameRenderer.Instance.SetColor(0xFFFFFF);
       }else{
           GameRenderer.Instance.SetColor(0xEEEEEE);
       }
       GameRenderer.Instance.fillRect(x,y,dw,dh);
       GameRenderer.Instance.SetColor(0x7799FF);
       GameRenderer.Instance.drawRect(x,y,dw,dh);
       restoreClip();
    }

    public static void paintAnchor(int x, int y, int dw, int dh, boolean unselected)
    {

       saveClip();

         GameRenderer.Instance.SetColor(0x7799FF);
         GameRenderer.Instance.drawRect(x,y,dw,dh);

       restoreClip();

    }

    public static void paintRamka(int x, int y, int dw, int dh, int hLine)
    {
         GameRenderer.Instance.SetColor(0x7799FF);
         GameRenderer.Instance.drawRect(x,y,dw,dh);
   }

   public static void paintScroll(int x, int y, int dwMAX, int dhMAX, int dhPL, int dXPL)
    {
    }

    public static void CloseMenu(){
        CGame.delGameStatus(CGame.GAME_STATUS_SHOW_MENU);
    }

    /**
     * Uses strict comparisons, so points on the square's edge are outside; for example, with
     * SCREEN_GAME_W 480 and CentrR 40, x must lie strictly between 200 and 280.
     */
    public static boolean isCentr( int x, int y){
          return (Math.abs(x - CCanvas.SCREEN_GAME_W / 2) < CentrR) &&
                 (Math.abs(y - CCanvas.SCREEN_GAME_H / 2) < CentrR);
    }

    public static CControl Instance=null;
    public long timeStartPressPound = 0;
    public static long timeReleased = 0;

     /**
      * Stores the offset press point both in pointPressX/Y, for dragging and drawing, and in the
      * queue; when pointerEnd reaches 50 it wraps to slot 0 before writing.
      */
     public static void pointerPressed(int x, int y)
     {
      synchronized(pointerType){    
          pointPressX = x + CPort.TOUCH_DX;
          pointPressY = y + CPort.TOUCH_DY;

          if(pointerEnd == pointerX.length){
            pointerEnd = 0;
          }
          pointerX[pointerEnd] = pointPressX;
          pointerY[pointerEnd] = pointPressY; 
           pointerType[pointerEnd] = 1;
           pointerEnd++;
        }         


      }

     public static void pointerDragged(int x, int y)
     {

      if((Math.abs(x - pointPressX) < 10)&&(Math.abs(y - pointPressY) > 40)){
          if(y > pointPressY){
               int status = CCanvas.STATUS_DOWN;
          }else{
               int status = CCanvas.STATUS_UP;
          }
      }
      if((Math.abs(y - pointPressY) < 10)&&(Math.abs(x - pointPressX) > 40)){
          if(x > pointPressX){
                 int status = CCanvas.STATUS_RIGHT;
          }else{     
                 int status = CCanvas.STATUS_LEFT;
          }
      }
      x += CPort.TOUCH_DX;
      y += CPort.TOUCH_DY;
      // Drag points use the same 50-slot queue and wrap rule as presses, with the CPort offsets
      // already applied just above.
      synchronized(pointerType){  
          if(pointerEnd == pointerX.length){
            pointerEnd = 0;
          }
          pointerX[pointerEnd] = x;
          pointerY[pointerEnd] = y; 
           pointerType[pointerEnd] = 2;
           pointerEnd++;
        }         
      
     }

     /**
      * Records the release time and the offset release point, queues a type 3 event, then clears
      * bPressCentr.
      */
     public static void pointerReleased(int x, int y)
     {
        timeReleased = System.currentTimeMillis();

        pointReleasedX = x + CPort.TOUCH_DX;
        pointReleasedY = y + CPort.TOUCH_DY;

        synchronized(pointerType){    
          if(pointerEnd == pointerX.length){
            pointerEnd = 0;
          }
          pointerX[pointerEnd] = pointReleasedX;
          pointerY[pointerEnd] = pointReleasedY; 
           pointerType[pointerEnd] = 3;
           pointerEnd++;
        }         

       bPressCentr = false;
     }

     public static void updateTextBox(SmileView smiles[])
     {
     }

   /**
     *
     * @param time int время в миллисекундах
     */
     public static void Vibra(int frequency, int time)
     {
         // The vibrator service is looked up on first use and cached in vibra, so later calls skip
         // the lookup; MainActivity.Instance must be set by then.
         if(vibra == null)
         vibra =(Vibrator) MainActivity.Instance.getSystemService(Context.VIBRATOR_SERVICE);

         vibra.vibrate(time);
     }

    public static void VibraOnSelObj(){
    }

    public static Vibrator vibra;

}
