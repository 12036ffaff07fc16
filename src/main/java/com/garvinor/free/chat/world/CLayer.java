/*
 * Keeps a layer's views in the first ViewCnt slots of a growable array. AddView appends a view and
 * flags both the layer and its parent world for sorting. sortList moves attachable child views
 * into their parent's view and then orders the rest by ySort. paint draws the views, either
 * directly or through a GameBuffer that is redrawn only when the content changed or an animation
 * is present. paintView also compacts out the views of deleted objects.
 */
package com.garvinor.free.chat.world;

import com.garvinor.free.chat.cr.CCanvas;
import com.garvinor.free.chat.cr.CGame;
import com.garvinor.free.chat.cr.CPort;
import com.garvinor.free.chat.gl.GameBuffer;
import com.garvinor.free.chat.gl.GameRenderer;

public class CLayer{
	/**
	 * This is both the initial capacity and the growth step of listView.
	 */
	public static int MAX_VIEW_CNT = 10;
	
	public CWorld m_Parent;
	public int ViewCnt, LayerIndex;
	/**
	 * bNeedRefresh or bHasAnimation makes paint redraw the layer into its buffer instead of
	 * reusing it.
	 */
	private boolean bNeedSort = false, bNeedRefresh = false, bHasAnimation = false;
	private GameBuffer _buf;
	
	public long timeSort = 0;
	public CGameView[] listView = new CGameView[MAX_VIEW_CNT];
	
	public CLayer(int index){
		this.LayerIndex = index;
	}

	public void AddView(CGameView view) {
		// When the array is full it grows by MAX_VIEW_CNT, for example from 10 to 20 slots, and
		// the old entries are copied over.
		if (this.ViewCnt < this.listView.length)
			this.listView[this.ViewCnt++] = view;
		else {
			CGameView[] mas = new CGameView[this.listView.length+CLayer.MAX_VIEW_CNT];
			try {
				   int i;
				   for (i=0; i<listView.length; i++)
						 mas[i] = this.listView[i];
			} catch (Exception ex){
				  ex.printStackTrace();
			}			
			this.listView = mas;
			this.listView[this.ViewCnt++] = view;
		}
		this.bNeedSort = true;
		this.bNeedRefresh = true;
		// m_Parent must be set before the first AddView, because this line dereferences it.
		this.m_Parent.onNeedSort = true;
		
		// A single animation view makes buffered painting redraw the whole layer every frame.
		if (view.getType() == CGameView.TYPE_DRAW_ANIMATION)
			this.bHasAnimation = true;
	}
	
	/**
	 * Counts the views of non-deleted objects whose checkLoadImage returns false, meaning their
	 * image is not ready yet.
	 */
	public int checkLoadImage(){
		int cnt = 0;
		for (int i=0; i<this.ViewCnt; i++){
			if (this.listView[i] != null && this.listView[i].m_Parent != null)
				if (!this.listView[i].m_Parent.bDel)
					if (!this.listView[i].checkLoadImage())
						cnt++;				
		}
		return cnt;
	}
	
	public void sortList() {
		if (CPort.disableLayerSort)
			return;
		// Берём из основного списка все дочерние объекты и присоединяем их к основным
		for (int i=0; i<this.ViewCnt; i++){
			// Only created views of created objects attached with ATTACH_SYNC_VIEW, and not shown
			// in all states, are moved, and only when their parent object is also created.
			if (this.listView[i] == null || !this.listView[i].m_Create)
                  continue;
            CGameView view_i = this.listView[i];
            if (view_i.m_Parent == null||!view_i.m_Parent.m_Create)
                  continue;
            if (!(view_i.m_Parent.m_AttachType == CGameObj.ATTACH_SYNC_VIEW))
                  continue;
            if (view_i.getStatusShow() == CGameObj.STATE_SHOW_ALL)
                  continue;
            CGameObj parent_obj = view_i.m_Parent.getParentObj();
            if (parent_obj == null || !parent_obj.m_Create)
                  continue;            
            if (parent_obj.m_CharObj != null){
                  CGameView view = parent_obj.getCharView();
                  
                  if (view_i.m_Parent.m_CharObj == null)
                         continue;
                  
        		   // A worn item attaches to the parent character's piece of the same Type and
        		   // animates with that piece's view for the current state. Without such a piece
        		   // or view, it stays in this layer.
        		   if (view_i.m_Parent.m_CharObj.isWear){
	        			  CCharObj ch_obj = parent_obj.m_CharObj.findObj(view_i.m_Parent.m_CharObj.Type, false);
	        			  if (ch_obj == null)
	        				  continue;
	        				CGameView stateView = ch_obj.GameCharObject.getViewForState(view_i.getStatusShow());
	        				if (stateView != null) {
	        					view_i.m_ParentAnimationView = stateView;
	        					view.addAttachView(view_i);
		                  
		                  // The view is removed by moving the last entry into slot i, and i--
		                  // makes that moved entry get examined next. This breaks the ordering,
		                  // which the insertion sort below restores.
		                  this.listView[i] = this.listView[this.ViewCnt - 1];
		                  i--;
		                  this.ViewCnt--;
	        				}
	        		   } else {
	                  view.addAttachView(view_i);
	                  
	                  this.listView[i] = this.listView[this.ViewCnt - 1];
	                  i--;
	                  this.ViewCnt--;	        			  
	        		   }
        		   
            } else {
                  CGameView view = parent_obj.getViewForState(view_i.getStatusShow());
                  if (view == null)
                         continue;
        			if (view.getStatusShow() == CGameObj.STATE_SHOW_ALL && view_i.getStatusShow() == CGameObj.STATE_SHOW_ALL)
        				continue;
                                    
         	       	// A child of a non-character parent takes over the layer of the parent's view
         	       	// before being attached.
         	       	view_i.setLayer(view.m_Layer);
                  view.addAttachView(view_i);
                  
                  this.listView[i] = this.listView[this.ViewCnt-1];
                  i--;
                  this.ViewCnt--;
            }
      }

      // обновлям ysort для всех представлений на слою
      for (int i=0; i<this.ViewCnt; i++)
           if (this.listView[i] != null)
                  this.listView[i].updateYSort();

            // сортировка массива, вставки
            //алгоритм быстрый на почти отсортированных данных
      for (int i=1; i<this.ViewCnt; ++i){
    	  // This is an insertion sort by ascending ySort. The strict less-than keeps equal keys in
    	  // their current order, so ySort 5,3 becomes 3,5. A null entry stops the backward scan.
    	  CGameView view_i = this.listView[i];
    	  if (view_i == null)
    		  continue;    	  
          int j = i-1;
          boolean end = false;
          while ((j>=0) && (listView[j]!= null) && !end)
               if (view_i.ySort<listView[j].ySort){                             
                     listView[j+1] = listView[j];
                     j--;
               } else
                     end = true;
                     
           listView[j+1] = view_i;
           view_i.bNeedSort = false;
      }
      
		this.bNeedSort = false;
	}
	
	public int paintYCMP(int x, int y){
	    GameRenderer.Instance.SetColor(0xff0000);
	    
		for (int i=0; i<this.ViewCnt; i++)
			if (this.listView[i] != null){
				// Debug aid that draws a red 10-pixel line at each view's absolute y.
				int y2 = this.listView[i].m_Parent.getPosY()+this.listView[i].m_Y;    		
	            GameRenderer.Instance.drawLine(x, y2, x+10, y2);
			}
		return 0;
	}

	/**
	 * The buffer is created once, and setupBuffer is called on every redraw so that drawing goes
	 * into it.
	 */
	private void initBuf(boolean reuse) {
		if (this._buf == null)
			this._buf = new GameBuffer(GameRenderer.gl);
		this._buf.setupBuffer(GameRenderer.gl);
		
	}

	public int paint(int x, int y, int LayerMovedx, int LayerMovedy) {
		// In buffer mode the views are redrawn only when something changed or an animation is
		// present. Otherwise the stored buffer is flushed as it is.
		if (CPort.bDrawlayerInbuffer) {
			if (this.bNeedRefresh || this.bHasAnimation) {
				initBuf(true);
				paintView(x, y, LayerMovedx, LayerMovedy);
				this._buf.disableBuffer(GameRenderer.gl);
				this._buf.flushBuffer(GameRenderer.gl);
			} else {
				this._buf.flushBuffer(GameRenderer.gl);
			}
		} else {
			paintView(x, y, LayerMovedx, LayerMovedy);
		}
		return 0;
	}

	private int paintView(int x, int y, int LayerMovedx, int LayerMovedy) {
		//LayerMovexy - перемещение слоя для параллакса          
		//ofX, ofY - offsets for scale parallax      
		int cnt = 0;
		for (int i=0; i<this.ViewCnt; i++){
			CGameView view = this.listView[i];
            if (view != null)
            	if (!view.m_Parent.bDel && !view.bNeedDelete){
            		int ofX = 0, ofY = 0;
            		// Parallax applies only in the world named "game". The offset grows with the
            		// view's distance from the screen center, scaled by LayerMoved/1000. For
            		// example, a half width of 400, x=0, view x 300 and LayerMovedx 100 give
            		// -(100*100)/1000 = -10.
            		if ((LayerMovedx != 0 || LayerMovedy!=0) && this.m_Parent == CGame.getWorld("game")){
            			ofX = -((CCanvas.SCREEN_GAME_W/2 + x - view.getPosViewX())*(LayerMovedx))/1000;
            			ofY = -((CCanvas.SCREEN_GAME_H/2 + y - view.getPosViewY())*(LayerMovedy))/1000;
            		}
            		if (view.m_Parent.m_DrawOrder != 0)
            			view.paint(x, y, ofX, ofY);
            		else
            			view.paint(x, y, ofX, ofY);
            	}
            	else {
                     // Views of deleted objects, or views marked for deletion, are deleted and
                     // their slot is nulled. Slots that were already null are counted too.
                     view.delete();
                     this.listView[i] = null;
                     cnt++;
            	}
            	else
            		cnt++;
		}
		//removing deleted views
		if (cnt > 0){
			// Each non-null entry that follows a gap moves to just after the last non-null entry
			// before it, so [A,null,B] becomes [A,B,null]. ViewCnt and the global CGame.ViewCount
			// then drop by cnt, here by 1.
			int t=0;
			// removing all null (deleted) views from the list
			for (int i=0; i<this.ViewCnt; i++)				
				if (this.listView[i] != null){
					if (t>0)
					{
						int k;
						for (k=i-1; k>=0 && this.listView[k]==null; k--){};
						this.listView[k+1] = this.listView[i];
						this.listView[i] = null;
					}
				}
				else t++;

			
			CGame.ViewCount -= cnt;
			this.ViewCnt -= cnt;
		}
		return cnt;
	}
	
	/**
	 * Forces the next paint to redraw and the next check to resort.
	 */
	public void onChangeContent(){
		this.bNeedRefresh = true;
		this.bNeedSort = true;
	}
	
	public boolean needSort(){
		return this.bNeedSort;
	}
}
