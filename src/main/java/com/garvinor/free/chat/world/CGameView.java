/*
 * Draws one visual part of a game object (m_Parent), such as a polyline, a single or multi-frame
 * image, a tiled image grid, a timed animation, a text label or a percentage-width bar, with
 * m_Type choosing the kind. A view is filled from a template's tagged binary data, either in
 * create or lazily on its first paintMy, and it takes and releases CGameImg resources through
 * CResManager, GetThis and delThis. paint draws a tree of views: the back list m_DrawList[0] in
 * reverse, then the view itself, then the front list m_DrawList[1]. The addAttachView methods keep
 * each list ordered by draw order and ySort. Animation frame indexes can be shared between views
 * through seqInd and the flush counter.
 */
package com.garvinor.free.chat.world;

import android.graphics.PointF;

import com.garvinor.free.chat.cr.CBinCmd;
import com.garvinor.free.chat.cr.CCanvas;
import com.garvinor.free.chat.cr.CMain;
import com.garvinor.free.chat.cr.CPort;
import com.garvinor.free.chat.cr.CResManager;
import com.garvinor.free.chat.gl.GameRenderer;
import com.garvinor.free.chat.gl.TextTexture2D;
import com.garvinor.free.chat.gl.Texture2D;

import java.util.Vector;

public class CGameView
{

	// Offsets for the eight neighbour directions
	public static int[]		dx				= { -2, 0, 2, 2, 2, 0, -2, -2 };
	public static int[]		dy				= { 2, 2, 2, 0, -2, -2, -2, 0 };

	private CGameImg		_iso_image;
	public int				LastPosUpdate;
	public int				AttachSyncViewpaintCnt;
	public int				seqIndForAttachSyncView;
	public int				m_DyNew;
	public int				m_DxNew;
	public CGameObj			m_Parent;
	private int				m_Type;
	public int				m_Id;
	private int				m_Align;
	/**
	 * -1 until setStatusShow stores a value; it is only stored and returned here.
	 */
	private int				m_StatusShow	= -1;
	public int				yCmp;
	/**
	 * Bar width as a percent of dim_X for rect views; setParent loads it from object param 1.
	 */
	public int				m_DwNew;
	public CGameView		m_ParentAnimationView;
	public CGameView		m_ParentView;
	public CBase			m_Base;
	public int				ySort;
	public int				m_Layer;
	public boolean			bNeedDelete		= false;
	public boolean			bUseSelectView	= false;
	private CGameImg		image;
	private CGameImg[]		masImages;
	public int[]			masDx;
	public int[]			masDy;
	public int[]			masId;
	private int[]			masSeqDt;
	private boolean			onAnimate;
	private int				animType;
	/**
	 * Current frame index; -1 means the animation has not started, and calcKadr turns it into 0 on
	 * its next call.
	 */
	private int				seqInd			= -1;
	private int				seqDir			= 1;
	public boolean			bNeedSort		= true;
	/**
	 * Transform code per frame; index 0 is the fallback for frames without their own entry, and 0
	 * means draw untransformed.
	 */
	private int[]			transform;
	private int				m_Color;
	public String			m_Text;
	private String[]		m_Texts;
	public TextTexture2D	texture;
	private boolean			m_UseStroke		= true;
	private int				m_StrokeColor	= 0xffffff;
	private long			seqLastTime;
	public int				m_X1;
	public int				m_Dy1;
	public int				m_Y;
	public int				m_X;
	public int				m_Y1;
	public int				m_ViewY;
	public int				m_ViewX;
	public boolean			m_Create		= false;
	public int SelectView_DX;
	public int SelectView_DY;
	public int SelectView_PosX;
	public int SelectView_PosY;
	/**
	 * [0] holds attached views drawn behind this one, [1] those drawn in front; both stay null
	 * until a view is added.
	 */
	public Vector<CGameView>[]	m_DrawList		= new Vector[2];
	/**
	 * Tile counts (columns, rows) for image grids; paintRect uses them as the bar's full width and
	 * height in pixels.
	 */
	private int				dim_X;
	private int				dim_Y;
	/**
	 * Per-row x skew and per-column y skew of a tiled grid; any nonzero value turns off
	 * visible-range clipping for background objects.
	 */
	private int				offset_X_dop;
	private int				offset_Y_dop;
	/**
	 * Extra gap between grid tiles; the step from one tile to the next is image size plus this
	 * gap.
	 */
	private int				offset_X;
	private int				offset_Y;
	private boolean			bShowForChar	= false;
	private boolean			_isoMasImage;

	public CGameView()
	{
	}

	public CGameView(int id)
	{
		super();
		this.m_Id = id;
	}

	public CGameView(int type, int layer)
	{
		this.m_Type = type;
		this.m_Layer = layer;
	}

	public CGameView(CBase base)
	{
		super();
		// Base views draw m_Base's points as lines and need a non-null base.
		m_Type = CGameView.TYPE_DRAW_BASE;
		m_Base = base;
	}

	public void setStatusShow(int st)
	{
		m_StatusShow = st;
	}

	public int getStatusShow()
	{
		return m_StatusShow;
	}

	public void create(CTemplate template)
	{
		m_Id = template.getId();
		// updateBinData also sets m_Create, so paintMy will not reload this template later.
		updateBinData(template.getBinDescr());
	}

	public void setDw(int w)
	{
		m_DwNew = w;
	}

	public void setColor(int cl)
	{
		m_Color = cl;
	}

	public void changeText(String text)
	{
		m_Text = text;
	}

	public void setTextColor(int color)
	{
		m_Color = color;
	}

	public void createText(String str, int dx, int dy, int align)
	{
		m_Type = CGameView.TYPE_DRAW_TEXT;
		m_Text = str;
		m_X = dx;
		m_Y = dy;
		m_Align = align;
		m_UseStroke = true;
		// Text made here gets a black outline, while the field default is white.
		m_StrokeColor = 0x000000;
		m_Create = true;
	}

	public void createTextFromObjProp(String s)
	{
		// Expects at least four fields back: x, y, alignment, then the text; any fewer fields
		// throws. Stroke settings are left as they are.
		String mas[] = CPort.split(s, ",", 3);
		m_Type = CGameView.TYPE_DRAW_TEXT;
		m_Text = mas[3];
		m_X = CPort.parseInt(mas[0]);
		m_Y = CPort.parseInt(mas[1]);
		m_Align = CPort.parseInt(mas[2]);
		m_Create = true;
	}

	public void setStrokeColor(int color)
	{
		m_UseStroke = true;
		m_StrokeColor = color;
	}

	private void updateBinData(byte[] mas)
	{
		CBinCmd cmd = new CBinCmd();
		// Reads tagged records until the reader reaches the end of the array; each record is a tag
		// number followed by its payload.
		cmd.create(mas);
		// Временнные переменны для хранения данных
		int[] img_ids = null;
		int[] img_pos = null;
		int[] img_trans = null;
		int[] img_dt = null;
		// Only the listed tags read a payload; for any other tag, only the tag number is read.
		while (cmd.getPos() < mas.length)
		{
			int data_type = cmd.parseNum();
			switch (data_type)
			{
			case 6:
				// The type must be known before setImage below, which branches on it.
				m_Type = cmd.parseNum();
				break;
			case 7:
				m_Layer = cmd.parseNum();
				break;

			case 8:
				int size = cmd.parseNum();
				img_ids = new int[size];
				for (int i = 0; i < size; i++)
					img_ids[i] = cmd.parseNum();
				break;
			case 9:
				size = cmd.parseNum();
				img_pos = new int[size];
				// Scaled positions in x,y pairs, one pair per image; setImage reuses the first
				// pair for images that have none.
				for (int i = 0; i < size; i++)
					img_pos[i] = cmd.parseNumScale();
				break;
			case 10:
				size = cmd.parseNum();
				img_dt = new int[size];
				for (int i = 0; i < size; i++)
					img_dt[i] = cmd.parseNum();
				break;
			case 11:
				size = cmd.parseNum();
				img_trans = new int[size];
				for (int i = 0; i < size; i++)
					img_trans[i] = cmd.parseNum();
				break;

			case 30:
				// The colour arrives as a hex string.
				m_Color = CPort.parseHex(cmd.parseString());
				break;
			case 22:
				yCmp = cmd.parseNumScale();
				break;
			case 16:
				dim_X = cmd.parseNum();
				dim_Y = cmd.parseNum();
				break;
			case 17:
				offset_X = cmd.parseNumScale();
				offset_Y = cmd.parseNumScale();
				break;
			case 37:
				offset_X_dop = cmd.parseNumScale();
				offset_Y_dop = cmd.parseNumScale();
				// Records that the grid has skew offsets.
				this._isoMasImage = true;
				break;

			}
		}
		// Always leaves transform non-null with at least one entry, so transform[0] is safe to
		// read in the paint routines.
		SetTransform(img_trans);
		// The order matters: setImage needs yCmp from tag 22, and the animation is started only
		// after the frames exist.
		if ((m_Type == CGameView.TYPE_DRAW_IMAGE) || (m_Type == CGameView.TYPE_DRAW_IMAGE_MAS))
			setImage(img_ids, img_pos, img_dt);
		else if (m_Type == CGameView.TYPE_DRAW_ANIMATION)
		{
			setImage(img_ids, img_pos, img_dt);
			seqDir = 1;
			if (m_Type == CGameView.TYPE_DRAW_ANIMATION)
				StartAnimation(CGameView.ANIMTYPE_LOOP);
		}
		m_Create = true;
	}

	public static final int	ANIMTYPE_ONCE	= 1;
	public static final int	ANIMTYPE_LOOP	= 2;

	public void setId(int id)
	{
		m_Id = id;
	}

	public int getId()
	{
		return m_Id;
	}

	public static final int	TYPE_DRAW_BASE			= 5;
	public static final int	TYPE_DRAW_IMAGE			= 6;
	public static final int	TYPE_DRAW_IMAGE_MAS		= 7;
	public static final int	TYPE_DRAW_ANIMATION		= 8;
	public static final int	TYPE_DRAW_TEXT			= 11;
	public static final int	TYPE_DRAW_RECT			= 12;
	public static final int	TYPE_DRAW_VIDEO			= 13;
	public static final int	TYPE_DRAW_CHAT			= 14;
	public void StartAnimation(int type)
	{
		if (m_Type == CGameView.TYPE_DRAW_ANIMATION)
		{
			onAnimate = true;
			animType = type;
			seqInd = -1;
		}
	}

	public void setImage(int[] id, int[] dxy, int[] dt)
	{
		if (id != null)
		{
			// One id on a non-animation view gives a single image; there must be at least one id
			// and dxy must have two entries.
			if ((id.length <= 1) && (m_Type != CGameView.TYPE_DRAW_ANIMATION))
			{
				image = CResManager.GetImage(id[0]);
				image.GetThis();
				// The sort key drops by twice the image's y offset; for example, yCmp 10 and dy -5
				// give yCmp 20.
				yCmp -= dxy[1] * 2;
				m_X = dxy[0];
				m_Y = dxy[1];
			}
			else
			{
				int sz = id.length;
				// The arrays are sized by the first call only and reused on later calls.
				if (masImages == null)
				{
					masDx = new int[sz];
					masDy = new int[sz];
					masSeqDt = new int[sz];
					masImages = new CGameImg[sz];
				}
				for (int k = 0; k < sz; k++)
				{
					// Image k uses the pair at 2k and 2k+1 when that pair exists, otherwise the
					// first pair; with 3 ids and 4 coordinates, image 2 falls back to (dxy[0],
					// dxy[1]).
					masDx[k] = (dxy.length > k * 2 + 1) ? dxy[k * 2 + 0] : dxy[0];
					masDy[k] = (dxy.length > k * 2 + 1) ? dxy[k * 2 + 1] : dxy[1];
					// Frame durations fall back to dt[0] the same way; with no dt, every duration
					// stays 0.
					if (dt != null)
						masSeqDt[k] = (dt.length > k) ? dt[k] : dt[0];
					masImages[k] = CResManager.GetImage(id[k]);
					// Each GetThis here is matched by delThis in delete or delete2.
					masImages[k].GetThis();
				}
			}
		}
	}

	public void delete2()
	{
		// Deletes every child view without checking who owns it, then releases this view's images;
		// the lists themselves keep their entries.
		int i;
		if (m_DrawList[0] != null)
		{
			for (i = 0; i < m_DrawList[0].size(); i++)
				m_DrawList[0].elementAt(i).delete();
		}
		if (m_DrawList[1] != null)
		{
			for (i = 0; i < m_DrawList[1].size(); i++)
				m_DrawList[1].elementAt(i).delete();
		}
		if (image != null)
		{
			image.delThis();
			image = null;
		}
		if (masImages != null)
		{
			for (i = 0; i < masImages.length; i++)
			{
				if (masImages[i] != null)
					masImages[i].delThis();
				masImages[i] = null;
			}
		}
	}

	public void delete()
	{
		int i;
		CGameView v;
		if (m_DrawList[0] != null)
		{
			for (i = 0; i < m_DrawList[0].size(); i++)
			{
				v = m_DrawList[0].elementAt(i);
				// A child that belongs to a different, non-null object is handed back to that
				// object through retView instead of being deleted here.
				if ((v.m_Parent != m_Parent) && (v.m_Parent != null))
					v.m_Parent.retView(v);
				else
					v.delete();
			}
		}
		if (m_DrawList[1] != null)
		{
			for (i = 0; i < m_DrawList[1].size(); i++)
			{
				v = m_DrawList[1].elementAt(i);
				if ((v.m_Parent != m_Parent) && (v.m_Parent != null))
					v.m_Parent.retView(v);
				else
					v.delete();
			}
		}
		if (image != null)
		{
			image.delThis();
			image = null;
		}
		if (masImages != null)
		{
			for (i = 0; i < masImages.length; i++)
			{
				if (masImages[i] != null)
					masImages[i].delThis();
				masImages[i] = null;
			}
		}
	}

	private void SetTransform(int[] trans)
	{
		if (trans != null)
			transform = trans;
		else
		{
			transform = new int[1];
			transform[0] = 0;
		}
	}

	public void setParent(CGameObj obj)
	{
		this.m_Parent = obj;
		if (m_Type == CGameView.TYPE_DRAW_RECT)
		{
			// Rect views take their width percent and colour from parameters 1 and 2 of the owning
			// object.
			m_DwNew = obj.getParam(1);
			m_Color = obj.getParam(2);
		}
	}

	public void setLayer(int layer)
	{
		this.m_Layer = layer;
	}

	public int getLayer()
	{
		return m_Layer;
	}

	public void setPos(int x, int y)
	{
		// Adds to the current offset instead of replacing it.
		m_X += x;
		m_Y += y;
	}

	public int getType()
	{
		return m_Type;
	}

	public void paintText()
	{
		if (m_Text != null)
		{
			// Objects with ids below the local limit are placed relative to the world's scroll
			// position; the others use raw object coordinates.
			if (m_Parent.m_Id < CPort.CONST_OPT_LIMIT_LOCAL_ID)
			{
				m_ViewX = m_Parent.getPosX() + m_X;
				if (m_Parent.getWorld() != null)
				{
					m_ViewX += m_Parent.getWorld().ScreenPosX;
				}
				m_ViewY = ((m_Parent.getPosY() + m_Y));
				if (m_Parent.getWorld() != null)
				{
					m_ViewY += m_Parent.getWorld().ScreenPosY;
				}
			}
			else
			{
				m_ViewX = m_Parent.getPosX() + m_X;
				m_ViewY = ((m_Parent.getPosY() + m_Y));
			}
			// Text is wrapped to the object's TextWidth only once; m_Texts is reused afterwards.
			if ((m_Parent.ObjProperty != null) && (m_Parent.ObjProperty.TextWidth > 0))
			{
				if (m_Texts == null)
					if (m_Text != null)
						m_Texts = TextTexture2D.splitText(m_Text, m_Parent.ObjProperty.TextWidth);
			}
			// The texture is built on the first paint and reused while it stays non-null, so its
			// colour, stroke and text are fixed from then on.
			if (texture == null)
			{
				if (m_Texts != null)
					texture = new TextTexture2D(m_Texts, m_Color, m_UseStroke, m_StrokeColor);
				else
					texture = new TextTexture2D(m_Text, m_Color, m_UseStroke, m_StrokeColor, m_Align);
			}
			if (texture != null)
			{
				texture.drawAtPoint(TextTexture2D.getPoint(m_ViewX, m_ViewY), m_Align);
			}
		}
	}

	public void paintVideo(int dx, int dy)
	{
	}

	public void paintRect(int dx, int dy)
	{
		if (m_Parent.m_Id < CPort.CONST_OPT_LIMIT_LOCAL_ID)
		{
			m_ViewX = m_Parent.getPosX() + m_X;
			if (m_Parent.getWorld() != null)
			{
				m_ViewX += m_Parent.getWorld().ScreenPosX;
			}
			m_ViewY = ((m_Parent.getPosY() + m_Y));
			if (m_Parent.getWorld() != null)
			{
				m_ViewY += m_Parent.getWorld().ScreenPosY;
			}
		}
		else
		{
			m_ViewX = m_Parent.getPosX() + m_X;
			m_ViewY = ((m_Parent.getPosY() + m_Y));
		}
		GameRenderer.Instance.SetColor(m_Color);
		// For example, dim_X 60 and m_DwNew 25 give a bar 15 pixels wide; dx and dy are not used.
		int dw = (dim_X * m_DwNew) / 100;
		GameRenderer.Instance.fillRect(m_ViewX, m_ViewY, dw, dim_Y);
	}

	public void addView(CGameView v1)
	{
		// Adds to the front list without sorting and without setting m_ParentView.
		if (m_DrawList[1] == null)
			m_DrawList[1] = new Vector(10);
		m_DrawList[1].addElement(v1);
	}

	public void paint(int dx, int dy, int LayerMoveDx, int LayerMoveDy)
	{
		m_Parent.m_MyWorld.countPaintObj++;
		// Nothing in this subtree is drawn until the owning object, and its parent object if it
		// has one, are created.
		if (m_Parent.m_Create && ((m_Parent.getParentObj() == null) || (m_Parent.getParentObj().m_Create)))
		{
			if (m_DrawList[0] != null)
			{
				// Back views are drawn from last to first, before this view; front views are drawn
				// afterwards in list order.
				for (int i = m_DrawList[0].size() - 1; i >= 0; i--)
				{
					CGameView v = m_DrawList[0].elementAt(i);
					v.paint(dx, dy, LayerMoveDx, LayerMoveDy);
				}
			}
			paintMy(dx, dy, LayerMoveDx, LayerMoveDy);
			if (m_DrawList[1] != null)
			{
				for (int i = 0; i < m_DrawList[1].size(); i++)
				{
					CGameView v = m_DrawList[1].elementAt(i);
					v.paint(dx, dy, LayerMoveDx, LayerMoveDy);
				}
			}
		}
	}

	public void paintMy(int dx, int dy, int LayerMoveDx, int LayerMoveDy)
	{
		// Lazy load: a view built only with an id fills itself from its template on the first
		// paint.
		if (!m_Create)
			if (m_Id > 0)
			{
				CTemplate t = CResManager.GetTemplateView(m_Id, true);
				if ((t != null) && (t.getBinDescr() != null))
					updateBinData(t.getBinDescr());
			}
		CGameObj objParent = m_Parent;
		// Selection views are placed at a percent of the game screen plus a pixel offset, ignoring
		// dx and dy; for example, PosX 50 on a 480-wide screen puts x at ScreenPosX + 240 + DX.
		if (bUseSelectView)
		{
			if (!objParent.needPaintView(this))
				return;
			m_ViewX = objParent.getWorld().ScreenPosX
					+ ((SelectView_PosX * CCanvas.SCREEN_GAME_W) / 100) + SelectView_DX;
			m_ViewY = objParent.getWorld().ScreenPosY
					+ ((SelectView_PosY * CCanvas.SCREEN_GAME_H) / 100) + SelectView_DY;
			dx = 0;
			dy = 0;
		}
		// For character objects the view is drawn as a character part; normal drawing goes on only
		// when the object has a parent object without a character object and paintCharPart drew
		// nothing.
		if(objParent.m_CharObj!=null){
			boolean b = paintCharPart(dx, dy);
			if(objParent.getParentObj()==null||objParent.getParentObj().m_CharObj!=null||b)
				return;
		}
		if (m_Type == CGameView.TYPE_DRAW_BASE)
		{
			paintBase();
		}
		else if (m_Type == CGameView.TYPE_DRAW_RECT && m_Parent.m_Visible)
		{
			dx = 0;
			dy = 0;
			paintRect(dx, dy);
		}
		else if (m_Type == CGameView.TYPE_DRAW_TEXT)
		{
			//Этот код не должен отображатся
			if (!m_Parent.m_Visible)
				return;
			if (!m_Parent.m_Create)
				return;
			paintText();
		}
		else if (m_Type == CGameView.TYPE_DRAW_VIDEO)
		{
			// video views are not drawn
		}
		else
		{
			if (m_Parent != null)
			{
				if (!m_Parent.needPaintView(this))
					return;
			}
			else
				return;
			if (!bUseSelectView)
			{
				m_ViewX = m_Parent.getPosX() + m_X;
				m_ViewY = m_Parent.getPosY() + m_Y;
			}
			if (m_Parent != null && m_Parent.m_MyWorld != null)
				if (m_Parent.m_MyWorld.Name.equals("multiselect"))
				{
				}
			// Background objects, with ids at or above the local limit, use the layer scroll
			// offsets in place of dx and dy.
			if (m_Parent.m_Id >= CPort.CONST_OPT_LIMIT_LOCAL_ID)
			{
				dx = LayerMoveDx;
				dy = LayerMoveDy;
			}
			if ((m_Type == CGameView.TYPE_DRAW_IMAGE) || (m_Type == CGameView.TYPE_DRAW_IMAGE_MAS))
			{
				if (m_Type == CGameView.TYPE_DRAW_IMAGE)
					paintImg(dx, dy);
				else
					paintImgMas(dx, dy);
			}
			else if (m_Type == CGameView.TYPE_DRAW_ANIMATION)
				paintAnimation(true, dx, dy);
		}
	}

	/**
	 * Отображаем анимцию или считаем покадр
	 * 
	 * @param draw
	 * @param dx
	 * @param dy
	 */
	public void paintAnimation(boolean draw, int dx, int dy)
	{
		/**
		 * Если имеем информаци о том какой покад отображать по отношению к
		 * родительской расчитываем его
		 */
		if (draw && m_Parent.getParentObj() != null)
		{
			// A view that is not an animation draws frame 0 here; the steps below still run after
			// it.
			CGameObj obj = m_Parent.getParentObj();
			if (getType() != CGameView.TYPE_DRAW_ANIMATION)
			{
				seqInd = 0;
				paintAnimationKadr(draw, dx, dy);
			}
			else if (m_Parent.getAttachType() == CGameObj.ATTACH_SYNC_VIEW)
			{
				// For sync-attached objects the parent object picks the frame; -1 means it has
				// none, so the view falls back to its own timing.
				seqInd = obj.calcAnimation(this);
				if (seqInd != -1)
				{
					paintAnimationKadr(draw, dx, dy);
					return;
				}
			}
		}
		// Иначе считаем покадр и если надо отображаем
		if (!draw)
		{
			// The timing-only pass advances the frame only if this view was not drawn in the
			// current flush, so a frame is not advanced twice.
			if ((AttachSyncViewpaintCnt != CPort.FlushCnt))
				calcKadr();
		}
		else
		{
			calcKadr();
			paintAnimationKadr(draw, dx, dy);
		}
	}

	public int calcKadr()
	{
		// The first call after StartAnimation shows frame 0 and starts the clock; later calls
		// advance at most one frame each.
		if (onAnimate && seqInd == -1)
		{
			seqInd = 0;
			seqLastTime = System.currentTimeMillis();
		}
		else
		{
			// Если анимация воспроизводится
			if (onAnimate)
				if (masSeqDt != null)
				{
					// For example, with durations {100, 100, 200} on frame 2, the view returns to
					// frame 0 once more than 200 ms have passed, if it loops.
					if (System.currentTimeMillis() - seqLastTime > masSeqDt[seqInd])
					{
						seqInd += seqDir;
						if (seqInd > masImages.length - 1)
						{
							if (animType == CGameView.ANIMTYPE_LOOP)
								seqInd = 0;
							else if (animType == CGameView.ANIMTYPE_ONCE)
							{
								// A once-only animation stays on its last frame, and onEndAnimate
								// fires each time that frame's duration runs out again.
								seqInd = masImages.length - 1;
								m_Parent.onEndAnimate(this);
							}
						}
						seqLastTime = System.currentTimeMillis();
					}
				}
		}
		return seqInd;
	}

	/**
	 * Отрисовываем текущий кадр
	 * 
	 * @param draw
	 * @param dx
	 * @param dy
	 */
	private void paintAnimationKadr(boolean draw, int dx, int dy)
	{
		// Draws only when seqInd points at a loaded frame; out-of-range or unstarted indexes draw
		// nothing.
		if (	(	masImages != null
				&&	seqInd != -1)
			&&	(	seqInd >= 0
				&&	seqInd < masImages.length
				&&	masImages[seqInd] != null
				&&	masImages[seqInd].texture != null))
		{
			int tr;
			// Frame transforms fall back to transform[0] when the table is shorter than the frame
			// count.
			if (seqInd < transform.length)
				tr = transform[seqInd];
			else
				tr = transform[0];

			if (draw)
				DrawTransImage(	masImages[seqInd],
								m_ViewX + masDx[seqInd] + dx,
								m_ViewY + masDy[seqInd] + dy,
								tr,
								Texture2D.LEFT | Texture2D.TOP);
			// Records the shown frame and flush number even when draw is false; paintAnimation
			// reads the flush number to skip a repeated frame step.
			seqIndForAttachSyncView = seqInd;
			AttachSyncViewpaintCnt = CPort.FlushCnt;

		}
	}

	public boolean checkLoadImage()
	{
		// Returns false while any image this view holds has no texture object; for IMAGE_MAS only
		// the single tile image is checked.
		if (m_Type == CGameView.TYPE_DRAW_IMAGE)
		{
			if (image != null)
			{
				if (image.texture == null)
					return false;
			}
			else if (masImages != null)
			{
				for (int i = 0; i < masImages.length; i++)
				{
					if (masImages[i] != null && masImages[i].texture == null)
					{
						return false;
					}
				}
			}
		}
		if (	(m_Type == CGameView.TYPE_DRAW_IMAGE_MAS)
			&&	(	(image != null && image.texture == null)))
		{
			return false;
		}
		if (	(m_Type == CGameView.TYPE_DRAW_ANIMATION)
			&&	masImages != null)
		{
			for (int i = 0; i < masImages.length; i++)
			{
				if (masImages[i] != null && masImages[i].texture == null)
				{
					return false;
				}
			}
		}
		return true;
	}

	public boolean checkLoadImage2()
	{
		// The stricter variant: the view must also be created, and each texture must report
		// loaded.
		if (m_Create)
		{
			if (m_Type == CGameView.TYPE_DRAW_IMAGE)
			{
				if (image != null)
				{
					if (image.texture == null)
						return false;
				}
				else if (masImages != null)
				{
					for (int i = 0; i < masImages.length; i++)
					{
						if (	masImages[i] != null
							&&	(	masImages[i].texture == null
								||	masImages[i].texture.loaded == false))
						{
							return false;
						}
					}
				}
			}

			if (	(m_Type == CGameView.TYPE_DRAW_IMAGE_MAS)
				&&	(	(image != null && image.texture == null)
					||	(image != null && image.texture != null && image.texture.loaded == false)))
			{
				return false;
			}

			if (	(m_Type == CGameView.TYPE_DRAW_ANIMATION)
				&&	masImages != null)
			{
				for (int i = 0; i < masImages.length; i++)
				{
					if (	masImages[i] != null
						&&	(	masImages[i].texture == null
							||	masImages[i].texture.loaded == false))
					{
						return false;
					}
				}
			}
		}
		else
			return false;
		return true;
	}

	public boolean ReLoadImage()
	{
		return true;
	}

	public void paintImgMas(int dx, int dy)
	{
		int anch = Texture2D.LEFT | Texture2D.TOP;
		// Without a tile image, w and h are 0 and the draw block below is skipped.
		int w = image != null ? image.Width : 0;
		int h = image != null ? image.Height : 0;
		int dop_x = 0;
		int dop_y = 0;
		if (masDx != null)
			dop_x = this.masDx[0];
		if (masDy != null)
			dop_y = this.masDy[0];
		int x0 = m_ViewX + ((offset_X + w) * 0) + dop_x;
		int y0 = m_ViewY + ((offset_Y + h) * 0) + dop_y;
		int py, px;
		int y_start = 0;
		int y_end = dim_Y;
		int x_start = 0;
		int x_end = dim_X;
		int startx = offset_X;
		int starty = offset_Y;
		CWorld wrld = m_Parent.getWorld();
		// Draws a dim_X by dim_Y grid of the same image, with tile (x, y) at step (w+offset_X)*x
		// plus offset_X_dop*y across and (h+offset_Y)*y plus offset_Y_dop*x down.
		if (image != null && image.texture != null)
		{
			/**
			 * Если матрица является задним фоном
			 */
			if (m_Parent.m_Id >= CPort.CONST_OPT_LIMIT_LOCAL_ID)
			{
				// Background grids are clipped to the visible tiles only when they have no skew;
				// skewed grids draw every tile.
				if (offset_Y_dop == 0 && offset_X_dop == 0)
				{
					/*
					 * Расчитывем смещение по x начиная от которого отрисока
					 */
					x_start = (wrld.ScreenPosX - wrld.WorldShowDx - m_ViewX) / (w + startx);
					// Clipping is relative to the world scroll position minus WorldShowDx, and the
					// start index is clamped at 0.
					if (x_start < 0)
						x_start = 0;
					// The +1 covers a partly visible last column; the result is capped at dim_X.
					x_end = ((wrld.ScreenPosX - wrld.WorldShowDx + CCanvas.SCREEN_GAME_W - m_ViewX) / (w + startx)) + 1;
					if (x_end > dim_X)
						x_end = dim_X;

					y_start = (wrld.ScreenPosY - wrld.WorldShowDy - m_ViewY) / (h + starty);
					if (y_start < 0)
						y_start = 0;
					y_end = ((wrld.ScreenPosY - wrld.WorldShowDy + CCanvas.SCREEN_GAME_H - m_ViewY) / (h + starty))
							+ 1;
					if (y_end > dim_Y)
						y_end = dim_Y;
				}
			}
			else
			{
				// For example, w 32, no gap, m_ViewX -100 and a 480-wide screen give columns 3
				// through 18, since 100/32 is 3 and 580/32+1 is 19.
				x_start = -m_ViewX / (w + startx);
				if (x_start < 0)
					x_start = 0;
				x_end = ((CCanvas.SCREEN_GAME_W - m_ViewX) / (w + startx)) + 1;
				if (x_end > dim_X)
					x_end = dim_X;

				y_start = -m_ViewY / (h + starty);
				if (y_start < 0)
					y_start = 0;
				y_end = ((CCanvas.SCREEN_GAME_H - m_ViewY) / (h + starty)) + 1;
				if (y_end > dim_Y)
					y_end = dim_Y;
				// Inverted ranges are swapped so the loops still run in increasing order.
				if (y_end < y_start)
				{
					int tmp = y_end;
					y_end = y_start;
					y_start = tmp;
				}
				if (x_end < x_start)
				{
					int tmp = x_end;
					x_end = x_start;
					x_start = tmp;
				}
			}
			// Доп. оприделение глубины
			boolean DopFlag = false;
			/**
			 * Прорисовка
			 */
			int count = 0;
			// An empty range after clipping draws nothing.
			if (!DopFlag)
				if (!(x_start < x_end && y_start < y_end))
					return;
			for (int y = y_start; y < y_end; y++)
			{
				// The row position is computed once per row; the y skew for each column is added
				// inside the inner loop.
				py = m_ViewY + ((offset_Y + h) * y) + dop_y;
				for (int x = x_start; x < x_end; x++)
				{
					px = m_ViewX + ((offset_X + w) * x) + (offset_X_dop * y) + dop_x;
					DrawTransImage(	image,
									px + dx,
									(py + dy)
											+ (offset_Y_dop * x),
									transform[0],
									anch);
					count++;
				}
			}
		}
	}

	public boolean checkBound(int x, int y, int px, int py)
	{
		// The test is strict: a view exactly on an edge of the rectangle counts as outside; px and
		// py are the width and height.
		return (getPosViewX() > x && getPosViewX() < x + px && getPosViewY() > y && getPosViewY() < y + py);
	}

	public void paintBase()
	{
		GameRenderer.Instance.SetColor(0xFF22FF);
		// Joins consecutive points in a fixed colour; fewer than two points draw nothing.
		for (int i = 0; i < m_Base.getPointCount() - 1; i++)
		{
			GameRenderer.Instance.drawLine(	m_Base.getPointX(i),
											m_Base.getPointY(i),
											m_Base.getPointX(i + 1),
											m_Base.getPointY(i + 1));
		}
	}

	public void paintImg(int dx, int dy)
	{
		int anch = Texture2D.TOP | Texture2D.LEFT;
		// A single image is drawn at the view position plus dx and m_X1; otherwise every loaded
		// frame is drawn at once at its own offset.
		if (this.image != null)
		{
			if (this.image.texture != null)
				DrawTransImage(	this.image,
								m_ViewX + (dx + m_X1),
								m_ViewY + (dy + m_Y1),
								transform[0],
								anch);
		}
		else if (masImages != null)
		{
			for (int i = 0; i < masImages.length; i++)
			{
				if (masImages[i] != null && masImages[i].texture != null)
				{
					// Frames without their own transform entry use transform[0].
					if (transform.length > i)
						DrawTransImage(	masImages[i],
										m_ViewX + masDx[i] + (dx + m_X1),
										m_ViewY + masDy[i] + (dy + m_Y1),
										transform[i],
										anch);
					else
						DrawTransImage(	masImages[i],
										m_ViewX + masDx[i] + (dx + m_X1),
										m_ViewY + masDy[i] + (dy + m_Y1),
										transform[0],
										anch);
				}
			}
		}
	}

	public boolean DrawTransImage(CGameImg image, int x, int y, int transform, int anchor)
	{
		boolean b = false;
		// Returns true only when the image was actually drawn; images without a texture or fully
		// off screen return false.
		if (image.texture != null)
		{
			{
				// Culling uses the renderer's current translation and the image's maxSize as a
				// margin on each side of the screen.
				int ty = (int) (y + GameRenderer.translateY);
				if ((ty - image.maxSize > CCanvas.SCREEN_GAME_H) || (ty + image.maxSize < 0))
					return false;
				int tx = (int) (x + GameRenderer.translateX);
				if ((tx - image.maxSize > CCanvas.SCREEN_GAME_W) || (tx + image.maxSize < 0))
					return false;
			}
			{
				// Counts area and image totals for statistics; the object's imgCount also rises
				// for each drawn image.
				CMain.paintArea += image.Width * image.Height;
				CMain.paintImgCount++;
				m_Parent.imgCount++;
				// Transform 0 uses the plain draw overload.
				if (transform == 0)
				{
					image.texture.drawAtPoint(getPointF(x, y), anchor);
				}
				else
				{
					image.texture.drawAtPoint(getPointF(x, y), anchor, transform);
				}
				b = true;
			}
		}
		return b;
	}

	public static PointF	staticPoint	= new PointF();

	public static PointF getPointF(int x, int y)
	{
		// Each call overwrites one shared static PointF, so its value must be used before the next
		// call.
		staticPoint.x = x;
		staticPoint.y = y;
		return staticPoint;
	}

	public int getPosViewX()
	{
		return m_Parent.getPosX() + m_X;
	}

	public int getPosViewY()
	{
		return m_Parent.getPosY() + m_Y;
	}

	public void addAttachView2(CGameView v)
	{
		// If either list is null, both are created anew.
		if (m_DrawList[0] == null || m_DrawList[1] == null)
		{
			m_DrawList[0] = new Vector(2);
			m_DrawList[1] = new Vector(2);
		}
		Vector vec = m_DrawList[0];
		// A view goes to the front list when its object has a positive draw order or its layer is
		// above this view's layer; otherwise it goes to the back list.
		if (v.m_Parent.m_DrawOrder > 0 || v.getLayer() > getLayer())
			vec = m_DrawList[1];
		int n;
		CGameView v1;
		// Inserts before the first entry with a larger absolute draw order, or the same draw order
		// and a larger ySort, so equal keys keep their insertion order; unlike addAttachView,
		// duplicates are not checked and m_ParentView is not set.
		for (n = 0; n < vec.size(); n++)
		{
			v1 = (CGameView) vec.elementAt(n);
			if (Math.abs(v1.m_Parent.m_DrawOrder) > Math.abs(v.m_Parent.m_DrawOrder)
					|| (Math.abs(v1.m_Parent.m_DrawOrder) == Math.abs(v.m_Parent.m_DrawOrder) && v1.ySort > v.ySort))
				break;
		}
		vec.insertElementAt(v, n);
	}

	public void addAttachView(CGameView v)
	{
		if (m_DrawList[0] == null || m_DrawList[1] == null)
		{
			m_DrawList[0] = new Vector(2);
			m_DrawList[1] = new Vector(2);
		}
		Vector vec = m_DrawList[0];
		if (v.m_Parent.m_DrawOrder > 0 || v.getLayer() > getLayer())
			vec = m_DrawList[1];
		int n = 0;
		CGameView v1;
		// Adding a view already in the chosen list does nothing; a newly added view gets this view
		// as its m_ParentView, which paintAnimationChar reads.
		if (!vec.contains(v))
		{
			for (n = 0; n < vec.size(); n++)
			{
				v1 = (CGameView) vec.elementAt(n);
				if (Math.abs(v1.m_Parent.m_DrawOrder) > Math.abs(v.m_Parent.m_DrawOrder)
						|| (Math.abs(v1.m_Parent.m_DrawOrder) == Math.abs(v.m_Parent.m_DrawOrder) && v1.ySort > v.ySort))
					break;
			}
			vec.insertElementAt(v, n);
			checkmas(vec);
			v.m_ParentView = this;
		}
	}

	public void addAttachView23d(CGameView v)
	{
		if (m_DrawList[0] == null || m_DrawList[1] == null)
		{
			m_DrawList[0] = new Vector(2);
			m_DrawList[1] = new Vector(2);
		}
		Vector vec = m_DrawList[0];
		if (v.m_Parent.m_DrawOrder > 0 || v.getLayer() > getLayer())
			vec = m_DrawList[1];
		int n;
		CGameView v1;
		// Same ordered insert as addAttachView, without the duplicate check.
		for (n = 0; n < vec.size(); n++)
		{
			v1 = (CGameView) vec.elementAt(n);
			if (Math.abs(v1.m_Parent.m_DrawOrder) > Math.abs(v.m_Parent.m_DrawOrder)
					|| (Math.abs(v1.m_Parent.m_DrawOrder) == Math.abs(v.m_Parent.m_DrawOrder) && v1.ySort > v.ySort))
				break;
		}
		vec.insertElementAt(v, n);
		checkmas(vec);
		v.m_ParentView = this;
	}

	public void checkmas(Vector vec)
	{
		if (vec != null)
		{
			CGameView v1;
			for (int i = 0; i < vec.size(); i++)
			{
				v1 = (CGameView) vec.elementAt(i);
				int n = v1.m_Parent.m_DrawOrder;
				n = v1.m_Parent.m_DrawOrder;
			}
		}
	}

	public void setSelectPos(int dx, int dy, int adx, int ady)
	{
		// Position values are percents of the game screen size; adx and ady are pixel offsets
		// added to them.
		bUseSelectView = true;
		SelectView_PosX = dx;
		SelectView_PosY = dy;
		SelectView_DX = adx;
		SelectView_DY = ady;
	}

	public void updateYSort()
	{
		// When the owning object has a layer, the object's own y and sort offset are the key; for
		// layer -1 this view's offsets are added instead.
		if (m_Parent.m_Layer != -1)
			ySort = m_Parent.getPosY() + m_Parent.m_YCmp;
		else
			ySort = m_Parent.getPosY() + m_Y + yCmp;
		bNeedSort = true;
	}

	public void setShowForChar(boolean b)
	{
		bShowForChar = b;
	}

	public void paintAnimationChar(int dx, int dy)
	{
		// A view with no parent view times its own frames.
		if (m_ParentView == null)
		{
			calcKadr();
		}
		// A parent animation view sets the frame to show; it is started first if it has not
		// started yet.
		if (m_ParentAnimationView != null)
		{
			if (m_ParentAnimationView.seqInd == -1)
				m_ParentAnimationView.calcKadr();
			seqInd = m_ParentAnimationView.seqInd;
			paintAnimationKadr(true, dx, dy);
		}
		else if (m_Parent != null && m_ParentView != null)
		{
			// A parent view with id 0 has no frames of its own, so this view's timing drives it
			// and stores the frame back into it.
			if (m_ParentView.m_Id == 0)
			{
				calcKadr();
				m_ParentView.seqInd = seqInd;
			}
			seqInd = m_ParentView.seqInd;
			if (seqInd != -1)
				paintAnimationKadr(true, dx, dy);
		}
	}

	/**
	 * Если удалось отрисовать
	 */
	public boolean paintCharPart(int dx, int dy)
	{
		// Places the part at the object's raw coordinates plus this view's offsets and passes that
		// as dx, dy; returns true only for the image, grid and animation types, even if nothing
		// reached the screen.
		if (bShowForChar)
		{
			int posX = m_Parent.m_X + m_X;
			int posY = m_Parent.m_Y + m_Y + m_Dy1;
			if (m_Type == CGameView.TYPE_DRAW_IMAGE)
			{
				paintImg(posX, posY);
				return true;
			}
			else if (m_Type == CGameView.TYPE_DRAW_IMAGE_MAS)
			{
				paintImgMas(posX, posY);
				return true;
			}
			else if (m_Type == CGameView.TYPE_DRAW_ANIMATION)
			{
				paintAnimationChar(posX, posY);
				return true;
			}
		}
		return false;
	}
}
