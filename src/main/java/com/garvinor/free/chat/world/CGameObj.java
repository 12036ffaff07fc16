package com.garvinor.free.chat.world;

import com.garvinor.free.chat.cr.CBinCmd;
import com.garvinor.free.chat.cr.CCanvas;
import com.garvinor.free.chat.cr.CCharManager;
import com.garvinor.free.chat.cr.CGame;
import com.garvinor.free.chat.cr.CPort;
import com.garvinor.free.chat.cr.CResManager;
import com.garvinor.free.chat.cr.MainActivity;

import java.util.Vector;

/**
 * The state constants share one integer space that views are tagged with through their status-show
 * value. A view is drawn when its tag matches m_CurState or m_CurStateDop, or when it matches one
 * of the special selection rules in needPaintView.
 */
public class CGameObj
{
    
    
    /**
     * Zero also means no state has been chosen. create() and moveObj replace it with an idle state
     * for non-static objects, and onEndAnimate resets to it.
     */
    public static final int STATE_NOTHING=0;
    public static final int STATE_IDLE_DOWN_R=1;
    public static final int STATE_IDLE_DOWN_L=2;
    public static final int STATE_IDLE_UP_R=3;
    public static final int STATE_IDLE_UP_L=4;
    public static final int STATE_MOVE_DOWN_R=5;
    public static final int STATE_MOVE_DOWN_L=6;
    public static final int STATE_MOVE_UP_R=7;
    public static final int STATE_MOVE_UP_L=8;
    public static final int STATE_TORMOZ_DOWN_R=9;
    public static final int STATE_TORMOZ_DOWN_L=10;
    public static final int STATE_TORMOZ_UP_R=11;
    public static final int STATE_TORMOZ_UP_L=12;
    /**
     * These attack and damage states are the run-once animations in isRunOnceAnimation. moveObj
     * keeps them instead of deriving a movement state from the step.
     */
    public static final int STATE_ATTACK=13;
    public static final int STATE_ATTACK_1=14;
    public static final int STATE_DAMAGE=15;
    public static final int STATE_DAMAGE_1=16;  
    /**
     * A view tagged with this is painted in every state. AddView does not nest other views into
     * it.
     */
    public static final int STATE_SHOW_ALL=17;
    /**
     * Straight-direction move states. moveObj falls back to a diagonal state when the object has
     * no view for one of them, and the cursor branch of move() uses them to point an off-screen
     * arrow.
     */
    public static final int STATE_MOVE_UP=18;
    public static final int STATE_MOVE_DOWN=19;
    public static final int STATE_MOVE_LEFT=20;
    public static final int STATE_MOVE_RIGHT=21;
    /**
     * In selection control mode, views with this tag are painted on every object except the
     * selected and the pressed one. moveObj also keeps any state above this value when the object
     * stands still.
     */
    public static final int STATE_OBJ_NOTHING=30; 
    /**
     * Drawn only on the world's selected object in selection mode. Select(true) puts it into
     * m_CurStateDop when the object has such a view.
     */
    public static final int STATE_OBJ_SELECT=31; 
    public static final int STATE_OBJ_ON_SELECT=32;
    public static final int STATE_OBJ_ON_DESELECT=33; 
    public static final int STATE_OBJ_ON_ACTION=34; 
    /**
     * Drawn on every object while the world is in selection control mode.
     */
    public static final int STATE_OBJ_SELECT_DOP=35; 
    
    public static final int STATE_GAME_ACTION_NONE=41; 
    public static final int STATE_GAME_ACTION_ACTIVE=42; 
    public static final int STATE_GAME_ACTION_SUCCESS=44; 
    public static final int STATE_GAME_ACTION_ERROR=45; 
    
    
    public static long sTimeStart=System.currentTimeMillis();

    /**
     * Removal flag. A parent drops flagged children from its list on the next moveChild or
     * updateChildPos, and move(long) sets the flag when the lifetime runs out.
     */
    public boolean bDel;
    public int m_Id;
    /**
     * Start of the lifetime window, restarted by setTimeLive. Together with m_TimeLive it decides
     * when move(long) deletes the object.
     */
    private long m_TimeCreate=System.currentTimeMillis();;
    /**
     * Lifetime in milliseconds; 0 means unlimited. Template code 21 stores its value times 100, so
     * 30 becomes 3000.
     */
    private int m_TimeLive;
    /**
     * Static objects skip speed integration and collision stepping, and default to STATE_NOTHING
     * instead of STATE_IDLE_DOWN_L.
     */
    public boolean m_Static;
    /**
     * One-shot flag. For the active object, the next move(long) steps by m_ForceSpeedX/Y times the
     * frame time instead of the integrated speed, then clears the flag.
     */
    public boolean bForceSpeed;
    /**
     * False until create() has run from a loaded template. Until then, state and text changes are
     * queued and most per-frame methods return early.
     */
    public boolean m_Create;
    private int m_CurState;
    public CWorld m_MyWorld;
    /**
     * Pending step for the current frame. move(long) writes it, checkIntersect can shorten,
     * redirect or zero it, and moveObj consumes it and resets it to zero.
     */
    public double m_Dx,m_Dy;
    /**
     * When m_Ax/m_Ay is zero, m_Fx/m_Fy act against the sign of the current speed. m_Gx/m_Gy are
     * added to the acceleration on every frame of the active object. m_MaxAx/m_MaxAy are only
     * stored and returned here.
     */
    private float m_Fx,m_Fy,m_Gx,m_Gy,m_MaxAx,m_MaxAy,m_Ax,m_Ay;
    public float m_ForceSpeedX;
    public float m_ForceSpeedY;
    /**
     * Units per second. move(long) clamps them to plus or minus m_SpeedMaxX/m_SpeedMaxY for the
     * active object.
     */
    public float m_SpeedX,m_SpeedY;
    private int m_SpeedMaxX,m_SpeedMaxY;
    /**
     * World position. A cursor object instead holds a screen position, set in move().
     */
    public int m_X,m_Y;
    public boolean m_Visible=true; 
    
    /**
     * Head of a linked chain of collision polygons, one per template code 5, appended in parse
     * order by addBase.
     */
    public CBase m_Base;
    public CCharObj m_CharObj;
    public CGameView m_CharView;
    
    /**
     * Output of IntersectLine and projectOnEdge. These are shared static fields, so read them right
     * after the call, before any other intersection test overwrites them.
     */
    public static double IntersectPointX;
    public static double IntersectPointY;
    /**
     * Set to 0 by every IntersectLine call that computes a point.
     */
    public static double IntersectDelta;
    /**
     * Output of projectOnEdge: the last step projected onto an edge direction, read by
     * checkIntersect right after the call.
     */
    public static double resDx,resDy;

    /**
     * Builds the object once from a template. It does nothing if the template is null or not
     * loaded yet, so update() can call it again later. bLock guards against re-entry while the
     * binary description is parsed.
     */
    public void create(CTemplate t)
    { 
        if (t==null) return;
        if (!t.bLoad) return;
        if (bLock) return;
        bLock=true;
        byte[] data=t.getBinDescr(); 
        updateBinData(data);

        bLock=false;
        // m_Create is still false here, so SetActiveState below only stores its argument in
        // m_NeedCurState. The stored value is applied after m_Create is set.
        if (m_NeedCurState>=0)
        {
            m_CurState=m_NeedCurState;
        }else 
            if (m_CurState==STATE_NOTHING)
            {
                if (m_Static) SetActiveState(STATE_NOTHING);
                else SetActiveState(STATE_IDLE_DOWN_L);  
            }
        //  создадим объект для текста 
        m_Create=true;
        // Text spec in the form x,y,alignCode,text: the fourth comma field is the text, and the
        // third is turned into an alignment by CPort.getAlign.
        if (StrForText!=null)
        {
            String[] str=CPort.split(StrForText,",");
            addText(str[3],CPort.parseInt(str[0]),CPort.parseInt(str[1]),CPort.getAlign(CPort.parseInt(str[2])));
            // Cleared so that a later create() does not add the text a second time.
            StrForText=null;
        }
        // Fields are separated by "|_|": text, x, y, align, an unread fifth field, then the layer.
        // A layer of 0 or below falls back to getTextLayer().
        if (StrForText2!=null)
        {
            CGameView obj_view=new CGameView(-1);
            String[] str=CPort.split(StrForText2,"|_|");
            obj_view.createText(str[0],CPort.parseInt(str[1]),CPort.parseInt(str[2]),CPort.parseInt(str[3]));
            int layer=CPort.parseInt(str[5]);
            if (layer>0)
                obj_view.setLayer(layer);
            else
                obj_view.setLayer(getTextLayer());
            obj_view.setColor(getTextColor());
            AddView(obj_view); 
            if (str[0].indexOf("%")>=0) TextStr=str[0]; 
        }
        
        // m_CurState may already equal the queued value, and in the view-list branch
        // SetActiveState skips a state it is already in. For non-static objects, passing through
        // STATE_IDLE_DOWN_R first changes m_CurState when a view for it exists, so the queued
        // state's view lookup actually runs.
        if (m_NeedCurState>=0)
        {
            if (!m_Static) SetActiveState(STATE_IDLE_DOWN_R);
            SetActiveState(m_NeedCurState);
            m_NeedCurState=-1;
        }
        // Runs when no state was queued and the object is still at STATE_NOTHING, giving it its
        // default idle state now that m_Create is true.
        if (m_CurState==STATE_NOTHING)
        {
            if (m_Static) SetActiveState(STATE_NOTHING);
            else SetActiveState(STATE_IDLE_DOWN_L);  
        }
        // In the game world, the status-bar object is not drawn itself. The activity's energy bar
        // is shown in its place, and setVisible applies the same rule later.
        if (m_Id==CPort.STATUSBAR_OBJECT_ID)
        {
            if (m_MyWorld==CGame.getWorld("game"))
            {
                if (MainActivity.Instance!=null) MainActivity.Instance.setEnergyBarVisible(true);
                m_Visible=false;
            }
        }
    }

    // разбор бинарного описания объекта из шаблона
    private void updateBinData(byte[] data)
    {
        // Reads records with CBinCmd, each a numeric code followed by its payload, until the data
        // ends. Codes without a continue branch end the loop: code 140, unlisted codes, and codes
        // 41 to 100, which return from the whole method and so skip the special-property handling
        // and view creation after the loop.
        if (data==null) return;
        CBinCmd cmd=new CBinCmd();
        cmd.create(data);
        String SelectViewPos=null;
        int[] view_id=null;
        int[] view_pos=null;
        int[] view_state=null;
        boolean end=false;
        while (cmd.getPos()<data.length && !end)
        {
            int data_type=cmd.parseNum();
            if (data_type>=41 && data_type<=100) return;
            switch (data_type)
            {
                case 1:
                    m_Static=cmd.parseNum()>0;
                    continue;
                case 2:
                {
                    // view_id, view_state and view_pos are parallel arrays. View k gets
                    // view_state[k] as its status tag and the pair view_pos[2k], view_pos[2k+1] as
                    // its position.
                    int size=cmd.parseNum();
                    view_id=new int[size];
                    for (int i=0;i<size;i++) view_id[i]=cmd.parseNum();
                    continue;
                }
                case 3:
                {
                    int size=cmd.parseNum();
                    view_state=new int[size];
                    for (int i=0;i<size;i++) view_state[i]=cmd.parseNum();
                    continue;
                }
                case 4:
                {
                    int size=cmd.parseNum();
                    view_pos=new int[size];
                    // Positions and other coordinate or speed values are read with parseNumScale,
                    // while counts, ids and flags use parseNum.
                    for (int i=0;i<size;i++) view_pos[i]=cmd.parseNumScale();
                    continue;
                }
                case 5:
                {
                    // A polygon record stores all x values first, then all y values. Each record
                    // adds one more polygon to the m_Base chain.
                    int size=cmd.parseNum();
                    int[] mas_x=new int[size];
                    for (int i=0;i<size;i++) mas_x[i]=cmd.parseNumScale();
                    int[] mas_y=new int[size];
                    for (int i=0;i<size;i++) mas_y[i]=cmd.parseNumScale();
                    CBase obj_b=addBase(mas_x,mas_y);
                    // Debug aid that draws each polygon just below the top layer.
                    if (CPort.DEBUG_SHOW_BASE)
                    {
                        CGameView obj_view=new CGameView(obj_b);
                        obj_view.setLayer(CWorld.MAX_LAYER-1);
                        AddView(obj_view);
                    }
                    continue;
                }
                case 7:
                case 114:
                {
                    int layer=cmd.parseNum();
                    // Several layer records keep the largest value. m_Layer stays -1 when no
                    // record is present, which sends text and view layers to their defaults.
                    if (layer>m_Layer) m_Layer=layer;
                    continue;
                }
                case 13:
                    m_SpeedMaxX=cmd.parseNumScale();
                    m_SpeedMaxY=cmd.parseNumScale();
                    continue;
                case 14:
                    m_Fx=cmd.parseNumScale();
                    m_Fy=cmd.parseNumScale();
                    continue;
                case 15:
                    m_MaxAx=cmd.parseNumScale();
                    m_MaxAy=cmd.parseNumScale();
                    continue;
                case 20:
                    m_LookDistMaxX=cmd.parseNumScale();
                    m_LookDistMaxY=cmd.parseNumScale();
                    continue;
                case 21:
                    // Lifetime record times 100, giving milliseconds; for example 25 becomes 2500.
                    m_TimeLive=cmd.parseNum()*100;
                    continue;
                case 22:
                    m_YCmp=cmd.parseNum();
                    continue;
                case 23:
                case 24:
                case 25:
                case 26:
                case 27:
                case 28:
                case 29:
                case 33:
                case 36:
                case 106:
                case 107:
                case 108:
                case 109:
                case 110:
                case 111:
                case 112:
                case 113:
                case 115:
                case 116:
                case 119:
                case 120:
                case 121:
                    // These codes are stored in a CGameObjProperty, created on first use by
                    // setProperty.
                    setProperty(data_type,cmd);
                    continue;
                case 32:
                {
                    String s=cmd.parseString();
                    if (m_MyWorld!=null)
                    {
                        // When several objects carry the same tag, the last one parsed becomes the
                        // world's soft-key object.
                        if (s.equals("SoftL")) m_MyWorld.ObjLeftSoftKey=this;
                        if (s.equals("SoftR")) m_MyWorld.ObjRightSoftKey=this;
                        if (s.equals("SoftLDop")) m_MyWorld.ObjLeftSoftKeyDop=this;
                        if (s.equals("SoftRDop")) m_MyWorld.ObjRightSoftKeyDop=this;
                    }
                    continue;
                }
                case 34:
                {
                    // Same x,y,alignCode,text layout as StrForText, applied at once.
                    String[] str=CPort.split(cmd.parseString(),",");
                    addText(str[3],CPort.parseInt(str[0]),CPort.parseInt(str[1]),CPort.getAlign(CPort.parseInt(str[2])));
                    continue;
                }
                case 35:
                    m_Visible=cmd.parseNum()==1;
                    continue;
                case 38:
                    m_DrawOrder=cmd.parseNum();
                    continue;
                case 39:
                    m_LookDistMinX=cmd.parseNumScale();
                    m_LookDistMinY=cmd.parseNumScale();
                    continue;
                case 40:
                    // The select point becomes the screen centre (see getSelectPosX/Y). The
                    // position string is applied after the views exist, further down.
                    bUseCentrForSelect=true;
                    SelectViewPos=cmd.parseString();
                    continue;
                case 105:
                    // Java evaluates arguments from left to right, so the event name is read
                    // before its action.
                    addEvent(cmd.parseString(),cmd.parseString());
                    continue;
                case 117:
                    canRemove=cmd.parseNum();
                    continue;
                case 118:
                    LoadingStatus=cmd.parseNum();
                    continue;
                case 130:
                {
                    String s=cmd.parseString();
                    if (!CPort.disablechar)
                    {
                        CCharObj char_obj=new CCharObj(this,s,false);
                        m_CharObj=char_obj;
                        // A character named main is registered as the main character. Any other
                        // name is registered as a part.
                        if (s.equals("main")) CCharManager.addMain(this,char_obj);
                        else CCharManager.addPart(this,char_obj,true);
                    }
                    continue;
                }
                case 131:
                {
                    String s=cmd.parseString();
                    if (!CPort.disablechar)
                    {
                        m_CharObj=new CCharObj(this,s,true);
                        CCharManager.addPart(this,m_CharObj,true);
                    }
                    continue;
                }
                case 140:
                    SelectIcon=CPort.parseInt(cmd.parseString());
                    break;
                default:
                    break;
            }
            end=true;
        }
        // Special property handling. actionbg and actionselect register only the first such object
        // per world as its menu or extra menu; any later one is just hidden. For path, the last
        // object parsed becomes the world's path.
        if (ObjProperty!=null && ObjProperty.m_Special!=null)
        {
            if (ObjProperty.m_Special.equals("camera"))
            {
                new CCameraView(this);
            }
            if (ObjProperty.m_Special.equals("actionbg"))
            {
                if (m_MyWorld!=null && m_MyWorld.m_Menu==null) m_MyWorld.m_Menu=this;
                m_Visible=false;
            }
            if (ObjProperty.m_Special.equals("actionselect"))
            {
                if (m_MyWorld!=null && m_MyWorld.m_MenuDop==null) m_MyWorld.m_MenuDop=this;
                m_Visible=false;
            }
            if (ObjProperty.m_Special.equals("cursoricon"))
            {
                m_Visible=false;
            }
            if (ObjProperty.m_Special.equals("path"))
            {
                m_MyWorld.m_Path=this;
                m_Visible=false;
            }
        }
        // Without a view id list, no views are created and the select positions below are not
        // applied.
        if (view_id==null) return;
        CTemplate template=null;
        for (int k=0;k<view_id.length;k++)
        {
            // An id of 0 means there is no view in that slot.
            if (view_id[k]==0) continue;
            try
            {
                template=CResManager.GetTemplateView(view_id[k],true);
            }catch (Exception e) {template=null;}
            CGameView obj_view=new CGameView();
            if (template!=null)
            {
                if (template.getBinDescr()!=null) obj_view.create(template);
            }else
                obj_view.m_Id=view_id[k];
            // Positions are optional per view: a view whose pair lies past the end of the array
            // keeps its default position.
            if (view_pos.length>k*2+1) obj_view.setPos(view_pos[k*2],view_pos[k*2+1]);
            obj_view.setStatusShow(view_state[k]);
            AddView(obj_view);
        }
        // Groups of five values: a state, then four values passed to setSelectPos on the first
        // view tagged with that state. For example, "31,0,0,40,40" passes 0,0,40,40 to the view
        // tagged 31.
        if (SelectViewPos!=null)
        {
            String[] str=CPort.split(SelectViewPos,",");
            for (int i=0;i<str.length;i+=5)
            {
                CGameView obj_view=getViewForState(CPort.parseInt(str[i]));
                if (obj_view!=null)
                    obj_view.setSelectPos(CPort.parseInt(str[i+1]),CPort.parseInt(str[i+2]),CPort.parseInt(str[i+3]),CPort.parseInt(str[i+4]));
            }
        }
    }

    public boolean isLoad()
    {
        // Loaded once created and either LoadingStatus is above 0 or every view reports its image
        // loaded. checkReady, by contrast, ignores LoadingStatus.
        if (!m_Create) return false;
        if (LoadingStatus>0) return true;
        for (int i=0;i<m_ListView.size();i++)
        {
            CGameView obj_view=m_ListView.elementAt(i);
            if (!obj_view.checkLoadImage()) return false;
        }
        return true;
    }

    public CGameObj Select(boolean sel)
    {
        // Objects with ids above 1000000 ignore selection. Otherwise the secondary state changes
        // only when the object has a view for STATE_OBJ_SELECT, and selecting also moves the
        // world's camera to the object.
        if (m_Id>1000000) return this;
        if (sel)
        {
            if (getViewForState(STATE_OBJ_SELECT)!=null) m_CurStateDop=STATE_OBJ_SELECT;
            if (m_MyWorld!=null) m_MyWorld.updateCamera(this);
        }else
        {
            if (getViewForState(STATE_OBJ_SELECT)!=null) m_CurStateDop=-1;
        }
        return this;
    }
    
    public int calcAnimation(CGameView obj_text)
    {
        // Gives the frame index for a synced view, or -1 when nothing matches. A single image view
        // yields 0. Otherwise paintAnimation(false,0,0) is run on the first animation view tagged
        // with the current state. Its seqIndForAttachSyncView is returned when either frame array
        // is missing or both have the same length; otherwise obj_text computes its own frame.
        if (m_ListView==null) return -1; 
        if (m_ListView.size()==1)
        {    
            CGameView obj_view=m_ListView.get(0);
            if (obj_view.getType()==CGameView.TYPE_DRAW_IMAGE) return 0;
        }
        for (int k=0;k<m_ListView.size();k++)
        {
            CGameView obj_view=m_ListView.elementAt(k);
            if (obj_view.getType()==CGameView.TYPE_DRAW_ANIMATION)
            {
                if (obj_view.getStatusShow()==m_CurState)
                {
                    if (obj_view.masDx==null || obj_text.masDx==null) 
                    {
                        obj_view.paintAnimation(false,0,0); 
                        return obj_view.seqIndForAttachSyncView;
                    }
                    if (obj_view.masDx.length==obj_text.masDx.length) 
                    {
                            obj_view.paintAnimation(false,0,0);
                            return obj_view.seqIndForAttachSyncView;
                    }
                    else
                    {
                            return obj_text.calcKadr();
                    }
                }                    
            }
        }
        return -1;
    }
    
    public boolean isRunOnceAnimation(int state)
    {
        // Exactly the attack and damage states play once; every other state loops in
        // SetActiveStateAnimation.
        if (state==STATE_ATTACK) return true;
        if (state==STATE_ATTACK_1) return true;
        if (state==STATE_DAMAGE) return true; 
        if (state==STATE_DAMAGE_1) return true; 
        return false;
    }    
    
    public void onEndAnimate(CGameView obj_view)
    {
        // Going back to STATE_NOTHING lets moveObj pick an idle state on its next call.
        m_CurState=STATE_NOTHING;
    }
    
    
    public void AddVideo(String video_name)
    {
        
    }

    public CGameView SetActiveStateAnimation(int state)
    {
        // Starts every view tagged with the new state, once for attack and damage states and
        // looping otherwise. m_CurState changes only if at least one such view exists.
        if (m_CurState==state) return m_ActiveView;
        int cnt=m_ListView.size();
        for (int k=0;k<cnt;k++)
        {
            CGameView obj_view=m_ListView.elementAt(k);
            if (obj_view.getStatusShow()==state)
            {
                m_CurState=state;
                if (isRunOnceAnimation(m_CurState)) obj_view.StartAnimation(CGameView.ANIMTYPE_ONCE);
                else obj_view.StartAnimation(CGameView.ANIMTYPE_LOOP);
            }
        }
        return null;
    }

    //***************************************************************
    public boolean needPaintView(CGameView obj_view)
    {
        // Decides whether one view is drawn. Nothing is drawn before creation or while hidden. A
        // child attached with ATTACH_SYNC_VIEW follows its parent's primary and secondary states,
        // plus SHOW_ALL. Any other object matches its own states, and its selection-tagged views
        // depend on the world's control status.
        if (!m_Create) return false;
        if (!m_Visible) return false;
        int state_v=obj_view.getStatusShow();
         
        if (m_AttachType==ATTACH_SYNC_VIEW && m_ParentObj!=null)
        {
            if (state_v==CGameObj.STATE_SHOW_ALL) return true;
            if (state_v==m_ParentObj.m_CurState || state_v==m_ParentObj.m_CurStateDop) return true;
            if (m_ParentObj.getParentObj()!=null)
            {
                if (state_v==m_ParentObj.getParentObj().m_CurState) { }
            }
        }else
        {
            if (m_CurState==state_v || state_v==m_CurStateDop) return true;
            if (state_v==CGameObj.STATE_SHOW_ALL) return true;
            if (state_v==STATE_OBJ_NOTHING) //для всех объектов на переднем плане 
            {
                if (m_MyWorld.WorldControlStatus==CWorld.CONTROL_STATUS_SEL_OBJ)
                    if (this!=m_MyWorld.SelObj && this!=CWorld.GameObjPress) return true;
            }else
            {
                if (state_v==STATE_OBJ_SELECT) //для выделенного объекта
                {
                    if (m_MyWorld.WorldControlStatus==CWorld.CONTROL_STATUS_SEL_OBJ)
                        if (this==m_MyWorld.SelObj) return true;
                }else
                {
                    if (state_v==STATE_OBJ_SELECT_DOP) //для допол выделения
                    {
                        if (m_MyWorld.WorldControlStatus==CWorld.CONTROL_STATUS_SEL_OBJ)
                            return true;
                    }
                }
            }
        }
        return false;
    }


    public CGameView SetActiveState(int state)
    {
        // Before creation the state is only queued. Afterwards the whole list is scanned, so the
        // last view with the tag is returned. m_CurState changes only when a view matches, except
        // that an unmatched STATE_OBJ_NOTHING falls back to STATE_NOTHING.
        if (!m_Create)
        {
            m_NeedCurState=state;
            return null;
        }
        // Selection states bypass the character. For others, the character's setState is tried
        // first; if it accepts, m_CurState takes the state and null is returned without searching
        // the view list.
        if (m_CharObj!=null && state!=STATE_OBJ_SELECT && state!=STATE_OBJ_ON_SELECT && state!=STATE_OBJ_NOTHING)
        {
            if (m_CharObj.setState(state)) m_CurState=state;
            else
            if (m_CurState!=state)
            {
                CGameView obj_view=null;
                if (m_ListView!=null)
                    for (int k=0;k<m_ListView.size();k++)
                    {
                        CGameView obj_temp=m_ListView.elementAt(k);
                        if (obj_temp.getStatusShow()==state)
                        {
                            m_CurState=state;
                            obj_view=obj_temp;
                        }
                    }
                if (obj_view==null)
                {           
                    if (state==STATE_OBJ_NOTHING)
                    {
                        m_CurState=STATE_NOTHING;
                    }
                } 
                return obj_view; 
            }        
        }else
        {
            if (m_CurState!=state)
            {
                CGameView obj_view=null;
                if (m_ListView!=null)
                    for (int k=0;k<m_ListView.size();k++)
                    {
                        CGameView obj_temp=m_ListView.elementAt(k);
                        if (obj_temp.getStatusShow()==state)
                        {
                            m_CurState=state;
                            obj_view=obj_temp;
                        }
                    }
                if (obj_view==null)
                {           
                    if (state==STATE_OBJ_NOTHING)
                    {
                        m_CurState=STATE_NOTHING;
                    }
                } 
                return obj_view;
            }        
            
        }
        return null;
    }

    public CGameView SetActiveState_Old(int state)
    {
        // Variant in which a character that accepts the state returns null and leaves m_CurState
        // unchanged. An unchanged state also returns null at once.
        if (!m_Create)
        {
            m_NeedCurState=state;
            return null;
        }
        if (m_CurState==state) return null;
        if (m_CharObj!=null && state!=STATE_OBJ_ON_SELECT && state!=STATE_OBJ_SELECT && state!=STATE_OBJ_NOTHING && m_CharObj.setState(state)) return null;
        CGameView obj_view=null;
        if (m_ListView!=null)
            for (int k=0;k<m_ListView.size();k++)
            {
                CGameView obj_temp=m_ListView.elementAt(k);
                if (obj_temp.getStatusShow()==state)
                {
                    m_CurState=state;
                    obj_view=obj_temp;
                }
            }
        return obj_view;
    }
     
    
    public boolean checkLoadingStatus()
    {
        // True while the object should keep showing its loading state. LoadingStatus must be 0 or
        // above, and the object or any child must have a view whose image is not loaded. moveObj
        // then uses LoadingStatus as the current state.
        if (LoadingStatus<0) return false;
        if (!checkReady()) return true;
        
        if (m_MyChildObj!=null)
        for (int i=0;i<m_MyChildObj.size();i++)
        {
            CGameObj child_obj=m_MyChildObj.elementAt(i); 
            if (child_obj!=null)
            {    
                if (!child_obj.checkReady()) return true; 
            }
        }
        //все что загружено - можно показать 
        return false;
        
    }
    
    
    public int getTextColor()
    {
        return m_TextColor;
    }
    
    public int getTextLayer()
    {
        // Before creation, only the id range decides: ids from CONST_OPT_LIMIT_LOCAL_ID upward use
        // the global default and smaller ids the local one. After creation, an object layer puts
        // text one layer above it, for example layer 5 gives 6. Next comes the property's text
        // layer when it is not -1, and finally the id-based default.
        if (!m_Create)
        {
            if (m_Id>=CPort.CONST_OPT_LIMIT_LOCAL_ID) return CWorld.TEXT_LAYER_DEFAULT_GLOBAL;
            if (m_Id<CPort.CONST_OPT_LIMIT_LOCAL_ID) return CWorld.TEXT_LAYER_DEFAULT_LOCAL;
        }
        if (ObjProperty==null)
        {
            int text_layer;
            if (m_Id>=CPort.CONST_OPT_LIMIT_LOCAL_ID) text_layer=CWorld.TEXT_LAYER_DEFAULT_GLOBAL;
            else text_layer=CWorld.TEXT_LAYER_DEFAULT_LOCAL;
            if (m_Layer!=-1) text_layer=m_Layer+1;
            return text_layer;
        }
        if (m_Layer!=-1) return m_Layer+1;
        if (ObjProperty.m_TextLayer==-1)
        {
            if (m_Id>=CPort.CONST_OPT_LIMIT_LOCAL_ID) return CWorld.TEXT_LAYER_DEFAULT_GLOBAL;
            if (m_Id<CPort.CONST_OPT_LIMIT_LOCAL_ID) return CWorld.TEXT_LAYER_DEFAULT_LOCAL;
        }
        return ObjProperty.m_TextLayer;
    }    
    
    public boolean isDrag()
    {
        // True only for the world's current moving object.
        if (this==m_MyWorld.curMoveObj) return true;
        return false;
    }

    public boolean isLocalObj()
    {
        if (m_Id<CPort.CONST_OPT_LIMIT_LOCAL_ID) return true;
        return false;
    }
    
    public void delete()
    {
        // Teardown order matters. If the parent is the world's moving object, the parent is
        // deleted first. Children are detached and re-sorted but not deleted, the world is told if
        // this object was its moving object, and finally every view is deleted and the list set to
        // null. Methods that check m_ListView for null then skip their view work.
        if (ObjProperty!=null)
        {
            ObjProperty=null;
        }
        if (m_ParentObj!=null && m_ParentObj==m_MyWorld.curMoveObj)
        {
            m_ParentObj.bDel=true;
            m_ParentObj.delete();
        }
        if (m_MyChildObj!=null)
            {
                for (int i=0;i<m_MyChildObj.size();i++)
                {
                    CGameObj child_obj=m_MyChildObj.elementAt(i);
                    child_obj.m_ParentObj=null;
                    child_obj.m_AttachType=-1;
                    child_obj.updateViewYSort();
                }
                m_MyChildObj.removeAllElements();
            }

        if (m_MyWorld.curMoveObj==this) m_MyWorld.onDelCurObj();
        bDel=true;

        if (m_ListView!=null)
            for (int i=0;i<m_ListView.size();i++)
            {
                CGameView obj_view=m_ListView.elementAt(i);
                obj_view.delete();
            }
        
         m_ListView=null;
    }

    public void Clear()
    {
        // Resets the id and drops the polygon chain.
        m_Id=0;
        if (m_Base!=null)
        {
            m_Base=null;
        }
    }

    public boolean hasSel(int x,int y)
   {
       // Point test with a zero-size selection area.
       return hasSel(x,y,0,0);
   }


    public boolean hasSel(int x,int y,int _sel_w,int _sel_h)
    {
        // The point is converted to object-local coordinates before the property tests it. An
        // object without properties is never hit.
        if (ObjProperty==null) return false;
        return ObjProperty.hasSel(x-m_X,y-m_Y,_sel_w,_sel_h);
    }
    
    public CAim getAim()
    {
        if (ObjProperty==null) return null;
        return ObjProperty.Aim;
    }

    public static boolean isNotZero(double a)
    {
      // Values within 0.001 of zero count as zero; for example 0.0005 is zero and 0.002 is not.
      return a>0.001 || a<-0.001;
    }
    
    public String getSelAction()
    {
        if (ObjProperty==null) return null;
        return ObjProperty.m_Action;
    }
 
    public String getSelActionProperty()
    {
        if (ObjProperty==null) return null;
        return ObjProperty.m_ActionProperty;
    }
 
    public int getSelectPosX()
    {
        // Gives the world x of the select point. With centre selection it is the screen centre
        // plus the world scroll. Otherwise it is the middle of the property's select rectangle;
        // for example m_X 100, m_SelectX 10 and m_SelectW 40 give 130.
        if (bUseCentrForSelect)
        {
            return CCanvas.SCREEN_GAME_W/2+m_MyWorld.ScreenPosX;
        }
        if (ObjProperty==null) return m_X;
        return (m_X+ObjProperty.m_SelectX+ObjProperty.m_SelectW/2); 
    }
    
    
    public int getSelectPosY()
    {
        if (bUseCentrForSelect)
        {
            // Same rule as getSelectPosX on the y axis, using the select rectangle's y and height.
            return CCanvas.SCREEN_GAME_H/2+m_MyWorld.ScreenPosY;
        }
        if (ObjProperty==null) return m_Y;
        return (m_Y+ObjProperty.m_SelectY+ObjProperty.m_SelectH/2); 
    }
    
    public int getPricelX()
    {
        return 10;
    }

    public int getPricelY()
    {
        return -10;
    }
    
    public void updateViewYSort()
    {
      // Marks each view's world layer as changed before re-sorting the view, so draw order is
      // rebuilt after any position change.
      if (m_ListView!=null)
        for (int i=0;i<m_ListView.size();i++)
        {
           CGameView obj_view=m_ListView.elementAt(i);
           int l=obj_view.getLayer();
           if (m_MyWorld!=null)
            if (m_MyWorld.Layers[l]!=null) m_MyWorld.Layers[l].onChangeContent();
           obj_view.updateYSort();
        }
    }

    public void setChildObj(CGameObj child_obj)
    {
      // The list is created on first use. There is no duplicate check, so adding the same child
      // twice lists it twice.
      if (m_MyChildObj==null) m_MyChildObj=new Vector<CGameObj> (3);
      m_MyChildObj.addElement(child_obj);
    }

    public void setProperty(String s)
    {
    }

    public void setProperty(int id,CBinCmd bin)
    {
        // Creates the property holder on first use and passes it the code and the reader
        // positioned at that code's payload.
        if (ObjProperty==null) ObjProperty=new CGameObjProperty(this);
        ObjProperty.setProp(id,bin);
    }


    public boolean hasSelect()
    {
        // Selectable only when created, visible, and holding a property whose m_SelectNew or
        // m_Select is 0 or above.
        if (!m_Create) return false;
        if (!m_Visible) return false;
        if (ObjProperty==null) return false;
        if (ObjProperty.m_SelectNew>=0 || ObjProperty.m_Select>=0) return true;
        return false;
    }


    public void setTimeLive(int Time)
    {
        // Restarts the lifetime clock from now; a Time of 0 turns expiry off.
        m_TimeCreate=System.currentTimeMillis();
        m_TimeLive=Time;
    }

    public int getSelectPriority()
    {
        if (ObjProperty==null) return -1;
        return ObjProperty.m_SelectPriority;
    }

    public double getSelectDistanceToPoint(int x1,int y1)
    {
      // Returns -1 when the object is not selectable. Otherwise the property measures the distance
      // with the point converted to object-relative coordinates.
      if (!hasSelect()) return -1;
      Point p=getWorldCoordinates();
      return ObjProperty.distanceToSelectCenter(x1-p.x,y1-p.y);
    }

    public Point getWorldCoordinates()
    {
        Point p=new Point();
        p.x=getPosX();
        p.y=getPosY();
        return p;
    }
    
    public void moveChild(double dx,double dy)
    {
        // Drops children flagged bDel while iterating, stepping the index back after each removal
        // so no child is skipped. The remaining children are placed from their parent offsets, and
        // dx,dy are only passed on to their own children.
        if (m_MyChildObj==null) return; 
        for (int i=0;i<m_MyChildObj.size();i++)
        {    
            CGameObj child_obj=m_MyChildObj.elementAt(i);
            if (child_obj.bDel)
            {
                m_MyChildObj.removeElementAt(i);
                i--;
            }else
            {    
                child_obj.moveByParent(dx,dy);
            }
        }
        
    }

    public void moveChild()
    {
        // Same pruning as the other overload. Here each child moves its own children before
        // re-sorting its views.
        if (m_MyChildObj==null) return; 
        for (int i=0;i<m_MyChildObj.size();i++)
        {    
            CGameObj child_obj=m_MyChildObj.elementAt(i);
            if (child_obj.bDel)
            {
                m_MyChildObj.removeElementAt(i);
                i--;
            }else
            {    
                child_obj.moveByParent();
            }
        }
        
    }
    public boolean b_paintCntCheckIntersection;
    
    public void Move(int dx, int dy)
    {
      // Relative move: shifts the position, repositions children and re-sorts the views.
      m_X+=dx;
      m_Y+=dy;
      moveChild();
      updateViewYSort(); 
    }
 
    public void updateChildPos()
    {
        // Places each surviving child with setPos, which does not move the child's own children.
        if (m_MyChildObj==null) return; 
        for (int i=0;i<m_MyChildObj.size();i++)
        {    
            CGameObj child_obj=m_MyChildObj.elementAt(i);
            if (child_obj.bDel)
            {
                m_MyChildObj.removeElementAt(i);
                i--;
            }else
            {
                child_obj.setPos(m_X+child_obj.getAttachDx(),m_Y+child_obj.getAttachDy());
            }
        }
        
    }
    
    public static boolean bShowLogMove=false;
    
    public boolean checkIntersect(int x,int y,int x1,int y1)
    {
        // Tests the segment in world coordinates against consecutive vertex pairs of every polygon
        // in the chain. No edge joins the last vertex back to the first.
        CBase obj_b=m_Base;
        while (obj_b!=null)
        {
            for (int k=0;k<obj_b.m_ListVertexCount-1;k++)
            {
                if (IntersectLine(m_X+obj_b.m_ListVertex_X[k],m_Y+obj_b.m_ListVertex_Y[k],m_X+obj_b.m_ListVertex_X[k+1],m_Y+obj_b.m_ListVertex_Y[k+1],x,y,x1,y1)) return true;
            }
            obj_b=obj_b.m_NextBase;
        }
        return false;
    }
    
    public boolean checkIntersect(CGameObj obj,double dx,double dy)
    {
        // Tests obj moving by (dx,dy) against this object's polygons, using only obj's first
        // polygon. Two passes follow. First, obj's vertices swept along the step are tested
        // against this polygon's edges, and a hit makes obj slide along that edge. Second, this
        // polygon's vertices swept backwards are tested against obj's edges, and a hit stops obj
        // completely. The method returns true at the first hit.
        CBase obj_b1=obj.m_Base;
        if (obj_b1==null) return false;
        CBase obj_b=m_Base;
        while (obj_b!=null)
        {    
            // запас вокруг границ объекта
            double td=10; 
            
            // Quick reject: this polygon's box must overlap obj's box grown by td (10 units) on
            // every side.
            if (CPort.IntersectRect(m_X+obj_b.m_MinX,m_Y+obj_b.m_MinY,m_X+obj_b.m_MaxX,m_Y+obj_b.m_MaxY,obj.m_X+obj_b1.m_MinX-td,obj.m_Y+obj_b1.m_MinY-td,obj.m_X+obj_b1.m_MaxX+td,obj.m_Y+obj_b1.m_MaxY+td))
            {
                
                int[] mas_x,mas_y,mas_x1,mas_y1;
                mas_x=obj_b1.getMasX();
                mas_y=obj_b1.getMasY();
                mas_x1=obj_b.getMasX();
                mas_y1=obj_b.getMasY();
                // точки объекта obj, сдвинутые на dx,dy, пересекают контур
                for (int k=0;k<mas_x.length;k++)
                {    
                    int x,y;
                    x=mas_x1[0];
                    y=mas_y1[0];
                    for (int k1=1;k1<mas_x1.length;k1++)
                    {
                      int x1=mas_x1[k1];
                      int y1=mas_y1[k1];
                      if (IntersectLine(obj.m_X+mas_x[k],obj.m_Y+mas_y[k],obj.m_X+mas_x[k]+dx,obj.m_Y+mas_y[k]+dy,m_X+x,m_Y+y,m_X+x1,m_Y+y1))
                      {
                          // The step is projected onto the hit edge. A near-zero projection,
                          // meaning a move straight into the edge, stops the step.
                          CGameObj.projectOnEdge(m_X+x,m_Y+y,m_X+x1,m_Y+y1,dx,dy);
                          if (Math.sqrt(CGameObj.resDx*CGameObj.resDx+CGameObj.resDy*CGameObj.resDy)<0.0001)
                          {
                              obj.m_Dx=0;
                              obj.m_Dy=0;
                              return true;
                          }

                          double u=Math.sqrt(obj.m_SpeedX*obj.m_SpeedX+obj.m_SpeedY*obj.m_SpeedY);
                          double d=Math.sqrt(obj.m_Dx*obj.m_Dx+obj.m_Dy*obj.m_Dy);
                          // ku and km rescale the projection so that speed and step keep their old
                          // lengths along the edge direction. For example, projection (3,0) with
                          // speed length 10 gives speed (10,0).
                          double ku=u/Math.sqrt(CGameObj.resDx*CGameObj.resDx+CGameObj.resDy*CGameObj.resDy);
                          double km=d/Math.sqrt(CGameObj.resDx*CGameObj.resDx+CGameObj.resDy*CGameObj.resDy);

                          if (Math.abs(ku)>0.001)
                          {
                             obj.m_SpeedX=(float)(CGameObj.resDx*ku);
                             obj.m_SpeedY=(float)(CGameObj.resDy*ku);
                          }else
                          {
                             obj.m_SpeedX=0;
                             obj.m_SpeedY=0;
                          }                    

                          if (Math.abs(km)>0.001)
                          {
                             obj.m_Dx=(float)(CGameObj.resDx*km);
                             obj.m_Dy=(float)(CGameObj.resDy*km);
                          }else
                          {
                             obj.m_Dx=0;
                             obj.m_Dy=0;
                          }                    
                          return true;
                      }
                      x=x1;
                      y=y1;
                    }
                }
                // точки контура, сдвинутые на -dx,-dy, пересекают объект obj
                for (int k1=0;k1<mas_x1.length;k1++)
                {    
                    int x,y;
                    x=mas_x[0];
                    y=mas_y[0];
                    for (int k=1;k<mas_x.length;k++)
                    {    
                      int x1=mas_x[k];
                      int y1=mas_y[k];

                      if (IntersectLine(obj.m_X+x,obj.m_Y+y,obj.m_X+x1,obj.m_Y+y1,m_X+mas_x1[k1],m_Y+mas_y1[k1],m_X+mas_x1[k1]-dx,m_Y+mas_y1[k1]-dy))
                      {
                          // A hit in the second pass zeroes step, acceleration and speed instead
                          // of sliding.
                          obj.m_Dx=0;
                          obj.m_Dy=0;
                          obj.m_Ax=0;
                          obj.m_Ay=0;
                          obj.m_SpeedX=0;
                          obj.m_SpeedY=0;
                          return true;
                      }
                      x=x1;
                      y=y1;
                    }
                }
            }
            
            
            obj_b=obj_b.m_NextBase;
        }//while
        return false;
  }

  public static boolean IntersectLine(double a1,double b1,double a2,double b2,double x1,double y1,double x2,double y2)
  {
      // Cheap bounding-box reject of the two segments before any arithmetic.
      if (!CPort.IntersectRect(a2>a1?a1:a2,b2>b1?b1:b2,a2>a1?a2:a1,b2>b1?b2:b1,x2>x1?x1:x2,y2>y1?y1:y2,x2>x1?x2:x1,y2>y1?y2:y1)) return false;
      // концы каждого отрезка должны лежать по разные стороны от другого
      if (!(((x1-a1)*(b2-b1)-(a2-a1)*(y1-b1))*((x2-a1)*(b2-b1)-(a2-a1)*(y2-b1))<=0
              && ((a1-x1)*(y2-y1)-(x2-x1)*(b1-y1))*((a2-x1)*(y2-y1)-(x2-x1)*(b2-y1))<=0)) return false;
      // For example, (0,0)-(2,2) against (0,2)-(2,0) gives denom -8 and num1 -4, so x =
      // 0+2*(-4)/(-8) = 1, and num2 -4 gives y = 2+(-2)*0.5 = 1. Near-parallel segments skip this
      // and return true without updating the point fields.
      double denom=(y2-y1)*(a2-a1)-(x2-x1)*(b2-b1);
      double num1=(x2-x1)*(b1-y1)-(y2-y1)*(a1-x1);
      double num2=(a2-a1)*(b1-y1)-(b2-b1)*(a1-x1);
      if (isNotZero(denom))
      {
          double x=a1+(a2-a1)*num1/denom;
          double y=y1+(y2-y1)*num2/denom;
          // For axis-aligned segments, the exact shared coordinate replaces the computed one. When
          // the first segment is vertical, y is recomputed on the second segment, and when the
          // second is vertical, y comes from the first.
          if (a1==a2)
          {
              x=a1;
              if (x1!=x2) y=y1+(y2-y1)*(x-x1)/(x2-x1);
          }else if (b1==b2)
          {
              y=b1;
          }else if (x1==x2)
          {
              x=x1;
              y=b1+(x-a1)*(b2-b1)/(a2-a1);
          }else if (y1==y2)
          {
              y=y1;
          }
          IntersectPointX=x;
          IntersectPointY=y;
          IntersectDelta=0;
      }
      return true;
  }

  public void saveAlign(int align,int x,int y)
  {
      // Stores the alignment code and offsets used later by resetAlign.
      m_Align=align;
      m_AlignDx=x;
      m_AlignDy=y;
  }
  
  public int getAlign()
  {
      return m_Align;
  }
  
  public int getAlignDx()
  {
      return m_AlignDx;
  }
  
  public int getAlignDy()
  {
      return m_AlignDy;
  }
  
  public void resetAlign(int w,int h)
  {
      // Code -1 means no alignment. Code 10 records the current position as the offset, and code
      // 20 makes this object the world's moving object. Any other code recomputes the position for
      // the given width and height through CPort.getAlignX/Y.
      if (m_Align==-1) return;
      if (m_Align==10)
      {
          m_AlignDx=m_X;
          m_AlignDy=m_Y;
          return;
      }
      if (m_Align==20)
      {
          if (m_MyWorld!=null) m_MyWorld.curMoveObj=this;
        return;
      }
      m_X=CPort.getAlignX(m_Align,w,m_AlignDx);
      m_Y=CPort.getAlignY(m_Align,h,m_AlignDy);
  }

  public void addText(String text,int x,int y,int align)
  {
    // A text queued by changeText before any text view existed replaces the given text, once. The
    // view gets its layer from getTextLayer, stroke colour 0 and fill colour 0xffffff.
    CGameView obj_view=new CGameView(CGameView.TYPE_DRAW_TEXT,getTextLayer());
    if (NeedSetText!=null)
    {
        obj_view.createText(NeedSetText,x,y,align);
        NeedSetText=null;
    }else
        obj_view.createText(text,x,y,align);
    obj_view.setStrokeColor(0);
    obj_view.setColor(0xffffff);
    AddView(obj_view); 
  }
   public void update()
  {
     // Retries creation on every call until it succeeds, since create returns early while the
     // template is missing or not loaded.
     if (!m_Create)
     {
         CTemplate t=CResManager.GetTemplateObj(m_Kind,true);
         create(t);
     }
  }

    public void changeText(String s_text)
    {
        // Only the first text view is updated. Before creation, or when there is no text view yet,
        // the text waits in NeedSetText for the next addText. With a null view list after
        // creation, the text is dropped.
        if (!m_Create)
        {
            NeedSetText=s_text;
            return;
        }
        if (m_ListView!=null)
        {
            for (int i=0;i<m_ListView.size();i++)
            {
                CGameView obj_view=m_ListView.elementAt(i);
                if (obj_view.getType()==CGameView.TYPE_DRAW_TEXT)
                {    
                    obj_view.changeText(s_text);
                    return;
                }
            }
            NeedSetText=s_text;
        }
    }

    public void retView(CGameView obj_view)
    {
        // Registers the view with the world and appends it directly, skipping AddView's layer and
        // nesting rules.
        if (m_MyWorld!=null) m_MyWorld.AddViewObj(obj_view);
        if (m_ListView==null) m_ListView=new Vector<CGameView>();
        m_ListView.addElement(obj_view);
        obj_view.updateYSort();
    }

    public String getCustomproperty(int index)
    {
        // MenuStr is split on spaces. An index out of range, or a missing MenuStr, gives an empty
        // string.
        if (MenuStr!=null)
        {
            String[] str=CPort.split(MenuStr," ");
            if (str.length>index && index>=0) return str[index];
        }
        return "";
    }
   
   
    public int getParam(int index)
    {
        // Only indexes 1 and 2 exist, filled by runCmd's fill commands when the object has no
        // rectangle view.
        if (index==1) return m_Param1;
        if (index==2) return m_Param2;
        return 0;
    }
    
    
    public boolean checkCmdVer(int v)
    {
        // Accepts version 0, any version above the last accepted one, and any version more than
        // 4000 below it. For example, after 10000: 10500 is accepted, 9000 is rejected, and 5000
        // is accepted and becomes the new last.
        if (v==0) return true;
        if (v>m_CmdTime)
        {
            m_CmdTime=v;
            return true;
        }
        
        if (v+4000<m_CmdTime)
        {
            m_CmdTime=v;
            return true;
        }
            
        return false;
    }
        
    public void setStatus(int state)
    {
        // Sets the raw state without looking up views or the character.
        m_CurState=state;
    }
    ;

    
    public void setPos(int x,int y)
    {
        // Moves the object itself and re-sorts its views, but does not reposition children.
        m_X=x;
        m_Y=y;
        updateViewYSort();
    }
    
    public int getPosX()
    {
        return m_X;
    }

    public int getPosY()
    {
        return m_Y;
    }

    public void setSpeed(double _speed_x,double _speed_y)
    {
        // Stored as float; getSpeedX/Y truncate it back to int.
        m_SpeedX=(float)_speed_x;
        m_SpeedY=(float)_speed_y;
    }

    public int getSpeedX()
    {
        return (int)m_SpeedX;
    }

    public int getSpeedY()
    {
        return (int)m_SpeedY;
    }

// 0xffffff в координате или скорости означает "не менять"
public void Move(int x, int y,int spx,int spy,int time)
{
 // Speeds arrive in hundredths and are divided with integer division, so 250 becomes 2 and 99
 // becomes 0. If both results are zero, the object is placed at (x,y) as given and stopped.
 // Otherwise 0xffffff keeps the old coordinate or speed.
 if (spx!=0xffffff) spx=spx/100;
 if (spy!=0xffffff) spy=spy/100;
 if (spx==0 && spy==0)
 {
  setPos(x,y);
  setSpeed(0,0);
  m_MyWorld.onNeedSort=true;
  return;
 }else
 {
     if (x!=0xffffff) m_X=x;
     if (y!=0xffffff) m_Y=y;
     if (spx!=0xffffff) m_SpeedX=spx;
     if (spy!=0xffffff) m_SpeedY=spy;
      updateViewYSort();
      // A zero step still repositions children from their parent offsets.
      moveChild(0,0);
      m_MyWorld.onNeedSort=true;
 }
};

    /**
     * Time of the previous move(long) call; 0 until the first call.
     */
    private long lastTimeMove;

/**
 * Per-frame motion, given the current time in milliseconds. Lifetime expiry deletes the object, or
 * only hides the object held in CPort.ObjMoveError. Only the game world's active object integrates
 * acceleration, friction and speed caps; other non-static objects step by speed times the frame
 * time. The result is left in m_Dx/m_Dy for move() and moveObj.
 */
public void move(long time)
{
    if (!m_Create) return;
    if (m_TimeLive!=0)
    {
        if (time> m_TimeCreate+m_TimeLive)
        {
            if (this==CPort.ObjMoveError)
            {
                m_TimeLive=0;
                m_Visible=false;
            }else
                bDel=true;
            return;
        }
    }
    if (m_Static) return;
 
 // On the first call, the previous frame is assumed to be 20 ms before the system clock.
 if (lastTimeMove==0) lastTimeMove=(System.currentTimeMillis()-20);
 long dt_time=time-lastTimeMove;
 lastTimeMove=time;
 // Long gaps are capped at 200 ms so the object cannot jump; a 1500 ms gap moves it as if 200 ms
 // had passed.
 if (dt_time>200)
 {
     dt_time=200;
     lastTimeMove=System.currentTimeMillis();
 }
        
 if (this==CGame.getWorld("game").GetActiveObj())
 {
     // An attached active object does not move itself; its parent places it.
     if (m_ParentObj!=null)
     {
         m_Ax=0;
         m_Ay=0;
         m_SpeedX=0;
         m_SpeedY=0;
         m_Dx=0; 
         m_Dy=0;
         return; 
     }
  float dx=0;
  float dy=0;
  float ax=0;
  float ay=0;
  float dt=(float)(dt_time/1000.0);
  
  // With a driven acceleration, ax is that plus m_Gx. Without one, m_Fx opposes the sign of the
  // speed; for example speed -5 and m_Fx 3 give ax 3 plus m_Gx.
  if (isNotZero(m_Ax)) ax=m_Ax+m_Gx;
  else 
  {
      if (isNotZero(m_SpeedX)) ax=-(m_SpeedX/Math.abs(m_SpeedX))*m_Fx;
      ax+=m_Gx;
  }

  // If this frame's change would flip the sign of the speed, the speed stops at zero instead. For
  // example, speed 2, ax -300 and dt 0.02 would give -4, so the speed becomes 0.
  if ((m_SpeedX*(m_SpeedX+ax*dt))<0)
  {    
      m_SpeedX=0;
      ax=0;
  }
  else
  {
    m_SpeedX+=ax*dt;
  }
  
  if (m_SpeedX>m_SpeedMaxX)
  {
      m_SpeedX=m_SpeedMaxX;
  }
  if (m_SpeedX<-m_SpeedMaxX)
  {
      m_SpeedX=-m_SpeedMaxX;
  }

  if (isNotZero(m_Ay)) ay=m_Ay+m_Gy;
  else
  {
      // Same rule as the x axis, using m_Fy and m_Gy.
      if (isNotZero(m_SpeedY)) ay=-(m_SpeedY/Math.abs(m_SpeedY))*m_Fy;
      ay+=m_Gy;
  }
  if ((m_SpeedY*(m_SpeedY+ay*dt))<0)
  {    
      m_SpeedY=0;
      ay=0;
  }
  else m_SpeedY+=ay*dt; 

  if (m_SpeedY>m_SpeedMaxY)
  {
      m_SpeedY=m_SpeedMaxY;
  }
  if (m_SpeedY<-m_SpeedMaxY)
  {
      m_SpeedY=-m_SpeedMaxY;
  }

  
  
  if (bForceSpeed)
  {
      dx=m_ForceSpeedX*dt;
      dy=m_ForceSpeedY*dt;
      bForceSpeed=false;
  }else
  {
    // Uses v*dt + a*dt*dt/2 with the already updated speed; for example speed 100, ax 0 and dt
    // 0.02 give a step of 2.
    dx=m_SpeedX*dt+ax*dt*dt/2f;
    dy=m_SpeedY*dt+ay*dt*dt/2f;
  }
  
  // A step within 0.001 on both axes counts as no movement this frame.
  if (!isNotZero(dx) && !isNotZero(dy))
  {
    m_Dx=0;
    m_Dy=0;
    return;
  }else
  {
     // A step component is kept only when it has the same sign as the speed. A speed clamped to
     // zero therefore yields no step on that axis.
     if (m_SpeedX*dx>0)  
        m_Dx=dx;
     else m_Dx=0;
     
     if (m_SpeedY*dy>0)
        m_Dy=dy;
     else m_Dy=0;
  }
 }else
 {
  
 if (m_Static) return;
 
 float dt=(float)(dt_time/1000.0);
 // Non-active objects have no acceleration or friction; they simply move at their speed.
 float dx=m_SpeedX*dt;
 float dy=m_SpeedY*dt;
 
 m_Dx=dx;
 m_Dy=dy;
 }
 
}

public void move()
{
    // Hands a nonzero pending step to the game world's checkMove. Cursor objects then place
    // themselves at the point stored in m_AlignDx/m_AlignDy.
    if (!m_Create) return;
    if (!m_Static)
    {
        if (!isNotZero(m_Dx) && !isNotZero(m_Dy))
        {
            m_Dx=0;
            m_Dy=0;
        }else
            CGame.getWorld("game").checkMove(this,m_Dx,m_Dy,0);
    }
    if (ObjProperty==null || !ObjProperty.bCursor) return;
    // курсор указывает на точку мира m_AlignDx,m_AlignDy
    int cx=m_MyWorld.ScreenPosX+CCanvas.SCREEN_GAME_W/2;
    int cy=m_MyWorld.ScreenPosY+CCanvas.SCREEN_GAME_H/2;
    int dx=cx-m_AlignDx;
    if (dx==0) dx=1;
    int dy=cy-m_AlignDy;
    if (dy==0) dy=1;
    boolean bOnScreen=false;
    // When the target point is on screen, the cursor is drawn at that point in screen coordinates,
    // in STATE_NOTHING.
    if (m_AlignDx>m_MyWorld.ScreenPosX && m_AlignDx<m_MyWorld.ScreenPosX+CCanvas.SCREEN_GRAPHICS_W
            && m_AlignDy>m_MyWorld.ScreenPosY && m_AlignDy<m_MyWorld.ScreenPosY+CCanvas.SCREEN_GRAPHICS_H)
    {
        setStatus(STATE_NOTHING);
        bOnScreen=true;
        m_X=m_AlignDx-m_MyWorld.ScreenPosX;
        m_Y=m_AlignDy-m_MyWorld.ScreenPosY;
        updateViewYSort();
    }
    if (bOnScreen) return;
    // точка за экраном - ставим стрелку на край экрана
    if (Math.abs(Math.abs(dx)-CCanvas.SCREEN_GRAPHICS_W/2)<Math.abs(Math.abs(dy)-CCanvas.SCREEN_GRAPHICS_H/2))
    {
        // This branch runs when |(|dx|-W/2)| is smaller than |(|dy|-H/2)|. For example, with W 480
        // and H 320, dx 250 and dy -400 give 10 against 240, so the arrow goes to mid-width on the
        // bottom edge, because the target lies below the centre.
        m_X=CCanvas.SCREEN_GRAPHICS_W/2;
        if (m_AlignDy<cy)
        {
            setStatus(STATE_MOVE_UP);
            m_Y=ObjProperty.m_SelectY;
        }else
        {
            setStatus(STATE_MOVE_DOWN);
            m_Y=CCanvas.SCREEN_GRAPHICS_H-ObjProperty.m_SelectH;
        }
    }else
    {
        // Otherwise the arrow sits at mid-height on the left or right edge, offset by the
        // property's select rectangle.
        m_Y=CCanvas.SCREEN_GRAPHICS_H/2;
        if (m_AlignDx<cx)
        {
            setStatus(STATE_MOVE_LEFT);
            m_X=ObjProperty.m_SelectX;
        }else
        {
            setStatus(STATE_MOVE_RIGHT);
            m_X=CCanvas.SCREEN_GRAPHICS_W-ObjProperty.m_SelectW;
        }
    }
}

public void moveObj(boolean bMove)
{
    // Derives an animation state from the pending step and, when bMove is true, applies the step.
    // Attack and damage states are not replaced by the step-based derivation. The step is cleared
    // at the end whether or not it was applied.
    if (!m_Create) return;
    boolean bNeedSetAnimMove=true;
    if (m_CurState!=STATE_ATTACK && m_CurState!=STATE_ATTACK_1 && m_CurState!=STATE_DAMAGE && m_CurState!=STATE_DAMAGE_1)
    {
        if (m_Dx==0 && m_Dy==0)
        {
            // While views are still loading, the loading state is shown and nothing else changes
            // this frame.
            if (checkLoadingStatus())
            {
                m_CurState=LoadingStatus;
                return;
            }
            // States above STATE_OBJ_NOTHING survive standing still, unless they equal
            // LoadingStatus.
            if (m_CurState!=LoadingStatus && m_CurState>STATE_OBJ_NOTHING) return;
            if (m_CurState!=STATE_IDLE_DOWN_L && m_CurState!=STATE_IDLE_DOWN_R && m_CurState!=STATE_IDLE_UP_L && m_CurState!=STATE_IDLE_UP_R)
            {
                // m_LastSeeX 1 (last moved left) gives a left-facing idle; every other combination
                // faces right.
                m_CurState=STATE_IDLE_DOWN_R;
                if (m_LastSeeX==1 && m_LastSeeY==1) m_CurState=STATE_IDLE_DOWN_L;
                if (m_LastSeeX==2 && m_LastSeeY==1) m_CurState=STATE_IDLE_DOWN_R;
                if (m_LastSeeX==1 && m_LastSeeY==2) m_CurState=STATE_IDLE_DOWN_L;
                if (m_LastSeeX==2 && m_LastSeeY==2) m_CurState=STATE_IDLE_DOWN_R;
            }
        }else if (m_Dx==0 && m_Dy!=0)
        {
            if (m_Dy>0) m_CurState=STATE_MOVE_DOWN;
            else m_CurState=STATE_MOVE_UP;
        }else if (m_Dy==0 && m_Dx!=0)
        {
            if (m_Dx>0) m_CurState=STATE_MOVE_RIGHT;
            else m_CurState=STATE_MOVE_LEFT;
        }else if (m_Dx>0)
        {
            if (m_Dy>0)
            {
                // Moving right still uses the previous frame's facing, so the first frame of a
                // turn from left to right shows a left diagonal. Moving left always picks a left
                // diagonal.
                if (m_LastSeeX==1) m_CurState=STATE_MOVE_DOWN_L;
                else m_CurState=STATE_MOVE_DOWN_R;
            }else
            {
                if (m_LastSeeX==1) m_CurState=STATE_MOVE_UP_L;
                else m_CurState=STATE_MOVE_UP_R;
            }
        }else
        {
            if (m_Dy>0) m_CurState=STATE_MOVE_DOWN_L;
            else m_CurState=STATE_MOVE_UP_L;
        }
    }else
        bNeedSetAnimMove=false;
    // нет вида для прямого направления - берем диагональный
    if ((m_CurState==STATE_MOVE_DOWN || m_CurState==STATE_MOVE_LEFT || m_CurState==STATE_MOVE_RIGHT || m_CurState==STATE_MOVE_UP)
            && getViewForState(m_CurState)==null)
    {
        // A missing straight view maps down to down-left, up to up-left, left to down-left and
        // right to down-right.
        if (m_CurState==STATE_MOVE_DOWN) m_CurState=STATE_MOVE_DOWN_L;
        if (m_CurState==STATE_MOVE_UP) m_CurState=STATE_MOVE_UP_L;
        if (m_CurState==STATE_MOVE_LEFT) m_CurState=STATE_MOVE_DOWN_L;
        if (m_CurState==STATE_MOVE_RIGHT) m_CurState=STATE_MOVE_DOWN_R;
    }
    if (m_Dx!=0 || m_Dy!=0) m_MyWorld.onNeedSort=true;
    // m_TypeProcessMove is a slope limit in hundredths. With 50, a step of (10,3) has |dy/dx| 0.3
    // and becomes MOVE_RIGHT, while (10,8) becomes MOVE_DOWN_R. This block also replaces attack
    // and damage states while the object moves.
    if (ObjProperty!=null && ObjProperty.m_TypeProcessMove>0)
    {
        if (Math.abs(m_Dx)>0.01 && Math.abs(m_Dy/m_Dx)<ObjProperty.m_TypeProcessMove/100.0)
        {
            if (m_Dx>0) m_CurState=STATE_MOVE_RIGHT;
            else m_CurState=STATE_MOVE_LEFT;
        }else if (Math.abs(m_Dy)>0.01 && Math.abs(m_Dx/m_Dy)<ObjProperty.m_TypeProcessMove/100.0)
        {
            if (m_Dy>0) m_CurState=STATE_MOVE_DOWN;
            else m_CurState=STATE_MOVE_UP;
        }else
        {
            if (m_Dx>0 && m_Dy>0) m_CurState=STATE_MOVE_DOWN_R;
            if (m_Dx>0 && m_Dy<0) m_CurState=STATE_MOVE_UP_R;
            if (m_Dx<0 && m_Dy>0) m_CurState=STATE_MOVE_DOWN_L;
            if (m_Dx<0 && m_Dy<0) m_CurState=STATE_MOVE_UP_L;
        }
    }
    if (m_CharObj!=null) m_CharObj.setState(m_CurState);
    // Facing is updated after the state is chosen, so the next frame sees this frame's direction.
    if (m_Dx>0) m_LastSeeX=2;
    if (m_Dx<0) m_LastSeeX=1;
    if (m_Dy>0) m_LastSeeY=2;
    if (m_Dy<0) m_LastSeeY=1;
    if (bMove)
    {
        // The position is an int, so each step is truncated; for example 10+1.7 gives 11 and
        // 10-1.7 gives 8.
        m_X=(int)(m_X+m_Dx);
        m_Y=(int)(m_Y+m_Dy);
        moveChild(m_Dx,m_Dy);
        updateViewYSort();
        m_MyWorld.onNeedSort=true;
    }else if (!bNeedSetAnimMove)
    {
        // Reached only for attack and damage states when the step is not applied.
        SetActiveState(m_CurState);
    }
    m_Dx=0;
    m_Dy=0;
}

public boolean isStatic()
{
    // Attached objects count as static, because their parent places them.
    if (m_ParentObj!=null) return true;
    return m_Static;
}

public static void projectOnEdge(double x1,double y1,double x2,double y2,double dx,double dy)
{
  // Projects (dx,dy) onto the edge vector (x1-x2, y1-y2). For example, edge (0,0)-(4,0) gives
  // vector (-4,0), and step (3,2) gives t = -12/16 = -0.75 and result (3,0).
  x1=x1-x2;
  y1=y1-y2;
  
  double d2=x1*x1+y1*y1;
  
  double t=(x1*dx+y1*dy)/d2;
  
  resDx=x1*t;
  resDy=y1*t;
}

public void runCmd(String[] lst,int k)
{
    // Dispatches on the prefix of lst[k], with arguments following it. fill_size and fill_color go
    // to the energy bar for the status-bar object, else to the rectangle view m_View, else into
    // m_Param1/m_Param2. fill_color is parsed as hex. Unknown commands are ignored.
    String s=lst[k];
    k++;
    if (s.startsWith("fill_size"))
    {
        int w=CPort.parseInt(lst[k]);
        if (m_Id==CPort.STATUSBAR_OBJECT_ID)
        {
            if (MainActivity.Instance!=null) MainActivity.Instance.setEnergyBar(w,-1);
        }else if (m_View!=null) m_View.setDw(w);
        else m_Param1=w;
    }else if (s.startsWith("fill_color"))
    {
        int cl=CPort.parseHex(lst[k]);
        if (m_Id==CPort.STATUSBAR_OBJECT_ID)
        {
            if (MainActivity.Instance!=null) MainActivity.Instance.setEnergyBar(-1,cl);
        }else if (m_View!=null) m_View.setColor(cl);
        else m_Param2=cl;
    }else if (s.startsWith("MaxSpeed"))
    {
        // Replaces both speed caps; the values are not scaled here.
        m_SpeedMaxX=CPort.parseInt(lst[k++]);
        m_SpeedMaxY=CPort.parseInt(lst[k++]);
    }
}

    public void setKind(int _kind)
    {
        m_Kind=_kind;
    }
    
    public int getStatus()
    {
        return m_CurState;
    }

    public void setId(int Id)
    {
        this.m_Id = Id;
    }



  /**
   * Does no setup. The object stays uncreated until create() or update() runs with a loaded
   * template for m_Kind.
   */
  public CGameObj()
  {
  }

  /**
   * Null until the first child is added; delChildObj sets it back to null when it empties.
   */
  private Vector<CGameObj> m_MyChildObj;

  /**
   * Offset from the parent's position; moveByParent and updateChildPos place the child at the
   * parent's position plus this.
   */
  private int m_ParentDx,m_ParentDy;
  private CGameObj m_ParentObj;
  /**
   * One of the ATTACH_* values, or -1 after the parent was deleted.
   */
  public int m_AttachType;
  
  
  public boolean bUseCentrForSelect;
  
  
  public String MenuStr;
  public CGameObj parentMenuObj;
  /**
   * -1 means no alignment; otherwise the code used by resetAlign.
   */
  private int m_Align=-1;
  private int m_AlignDx;
  private int m_AlignDy;

  private CGameView m_ActiveView;
  /**
   * The last rectangle view added directly to the list; fill commands in runCmd change it.
   */
  private CGameView m_View;
  /**
   * 1 means the last move was left (x) or up (y), and 2 right or down. The object starts facing
   * right and up.
   */
  private int m_LastSeeX=2,m_LastSeeY=1;
  
  public int m_YCmp=-1;
  public int canRemove=-1;
  /**
   * -1 turns the loading state off. Otherwise checkLoadingStatus shows this state while views
   * load, and isLoad treats values above 0 as loaded.
   */
  public int LoadingStatus=-1;
  public boolean bLock;
  /**
   * -1 when no state is queued from before creation.
   */
  private int m_NeedCurState=-1;
  /**
   * Secondary state used only for selection views; -1 when none.
   */
  private int m_CurStateDop=-1;
  /**
   * Last command version accepted by checkCmdVer.
   */
  private int m_CmdTime=0;
  public String NeedSetText=null;
  /**
   * Set to null by delete(); most readers check for that.
   */
  public Vector<CGameView> m_ListView=new Vector<CGameView>();
  public int m_Kind;
  public int paintCntCheckIntersection;
  public boolean bReady;
  public int m_Layer=-1;
  public String TextStr=null;
  public int imgCount=0;
  /**
   * Created on first use by setProperty; null means the object is not selectable and has no
   * special role.
   */
  public CGameObjProperty ObjProperty=null;
  public int SelectIcon=-1;
  public boolean bUseTouchScreen=false;
  
  public int m_TextColor=0xffffff;
  private int m_Param1,m_Param2;
  public int m_LookDistMaxX,m_LookDistMaxY;
  public int m_LookDistMinX,m_LookDistMinY;
  public int m_DrawOrder;
  
  public String StrForText=null;
  public String StrForText2=null;
  public CGameView hasShowAllObjectForState(int state,int x,int y,int w,int h,int dx)
  {
    // Returns the first view tagged with the state that either overlaps the rectangle grown by dx
    // on every side, or uses a select view regardless of bounds. For example, (10,10,20,20) with
    // dx 5 is tested as (5,5,30,30).
    if (m_ListView==null) return null;
    for (int i=0;i<m_ListView.size();i++)
    {
      CGameView obj_view=m_ListView.elementAt(i);
      if (obj_view.getStatusShow()==state)
          if (obj_view.checkBound(x-dx,y-dx,w+2*dx,h+2*dx))
            return obj_view;
          else
              if (obj_view.bUseSelectView)
                return obj_view;
    }
    return null;
  }

  public boolean checkReady()
  {
      // Ready when created and every view reports its image loaded. A null view list counts as
      // ready.
      if (!m_Create) return false;
      if (m_ListView==null) return true;
      for (int i=0;i<m_ListView.size();i++)
      {
        CGameView obj_view=m_ListView.elementAt(i);
        if (!obj_view.checkLoadImage()) return false;
      }
     
      return true;
  }
  
  public void AddView(CGameView obj_view)
  {
    // With an object layer set, a non-text view takes that layer. If a view with the same state
    // tag other than SHOW_ALL is already listed, the new view is nested into it and never
    // registered with the world or listed itself. Otherwise the view is registered and appended. A
    // rectangle view that is listed directly becomes m_View.
    obj_view.setParent(this);
    if (m_Layer!=-1 && obj_view.getType()!=CGameView.TYPE_DRAW_TEXT)
    {
        obj_view.setLayer(m_Layer);
        if (m_ListView!=null)
        {
            CGameView obj_view1;
            for (int i=0;i<m_ListView.size();i++)
            {
                obj_view1=m_ListView.elementAt(i);
                if (obj_view1.getStatusShow()==obj_view.getStatusShow())
                    if (obj_view1.getStatusShow()!=STATE_SHOW_ALL)
                    {
                        obj_view1.addView(obj_view);
                        obj_view.updateYSort();
                        return;
                    }
            }
        
        }
        m_ListView.addElement(obj_view);
        if (m_MyWorld!=null) m_MyWorld.AddViewObj(obj_view);
    }else
    {
        if (m_MyWorld!=null) m_MyWorld.AddViewObj(obj_view);
        if (m_ListView==null) m_ListView=new Vector<CGameView>();
        m_ListView.addElement(obj_view);
    }
    if (obj_view.getType()==CGameView.TYPE_DRAW_RECT)
    {
        m_View=obj_view;
    }

    obj_view.updateYSort();
  }

  private CBase addBase(int[] mas_x,int[] mas_y)
  {
      // Appends the polygon at the end of the chain, keeping template order, and returns it.
      CBase obj_b=new CBase();
      obj_b.set(mas_x,mas_y);
      obj_b.setParent(this);
      if (m_Base==null)
      {
          m_Base=obj_b;
          return obj_b;
      }
      CBase last=m_Base;
      while (last.m_NextBase!=null) last=last.m_NextBase;
      last.setNextBase(obj_b);
      return obj_b;
  }

  public int getMaxSpeedX()
  {
      return m_SpeedMaxX;
  }

  public int getMaxSpeedY()
  {
      return m_SpeedMaxY;
  }

  public float getAx()
  {
      return m_Ax;
  }

  public float getMaxAx()
  {
      return m_MaxAx;
  }

  public float getMaxAy()
  {
      return m_MaxAy;
  }

  public float getAy()
  {
      return m_Ay;
  }

  public float getFx()
  {
      return m_Fx;
  }

  public float getFy()
  {
      return m_Fy;
  }

  public void setAx(float ax,boolean bUseTouchScreen)
  {
      m_Ax=ax;
      this.bUseTouchScreen=bUseTouchScreen;
  }
  
  public void setAy(float ay,boolean bUseTouchScreen)
  {
      m_Ay=ay;
      this.bUseTouchScreen=bUseTouchScreen;
  }
  public void Stop()
  {
      m_Ax=0;
      m_Ay=0;
      m_SpeedX=0;
      m_SpeedY=0;
  }

  public int getAimX()
  {
      if (ObjProperty==null || ObjProperty.Aim==null) return 0;
      return (int)ObjProperty.Aim.getAimX();
  }

  public int getAimY()
  {
      if (ObjProperty==null || ObjProperty.Aim==null) return 0;
      return (int)ObjProperty.Aim.getAimY();
  }

  public void moveAim(int keyCode,boolean f)
  {
      if (ObjProperty!=null && ObjProperty.Aim!=null) CAim.moveAim(keyCode,f);
  }

  public void ShowAim()
  {
      if (ObjProperty!=null && ObjProperty.Aim!=null) ObjProperty.Aim.bShow=true;
  }

  public void HideAim()
  {
      if (ObjProperty!=null && ObjProperty.Aim!=null) ObjProperty.Aim.bShow=false;
  }

  public void setVisible(boolean visible)
  {
      m_Visible=visible;
      if (m_Id==CPort.STATUSBAR_OBJECT_ID && m_MyWorld==CGame.getWorld("game"))
      {
          if (MainActivity.Instance!=null) MainActivity.Instance.setEnergyBarVisible(visible);
          m_Visible=false;
      }
  }

  public boolean getVisible()
  {
      return m_Visible;
  }

  public void setMenuAction(String s)
  {
      MenuStr=s;
  }

  public CGameView getViewForState(int state)
  {
      // Returns the first view with the tag, whereas SetActiveState returns the last one.
      if (m_ListView==null) return null;
      for (int i=0;i<m_ListView.size();i++)
      {
          CGameView obj_view=m_ListView.elementAt(i);
          if (obj_view.getStatusShow()==state) return obj_view;
      }
      return null;
  }

  public boolean hasViewForState(int state)
  {
      if (m_ListView==null) return false;
      for (int i=0;i<m_ListView.size();i++)
      {
          CGameView obj_view=m_ListView.elementAt(i);
          if (obj_view.getStatusShow()==state) return true;
      }
      return false;
  }

  public Vector getViewList()
  {
      return m_ListView;
  }

  public void paint()
  {
      // Paints the views in list order with zero offsets.
      for (int i=0;i<m_ListView.size();i++)
      {
          CGameView obj_view=m_ListView.elementAt(i);
          obj_view.paintMy(0,0,0,0);
      }
  }

  public CGameView getCharView()
  {
      // Created on first use as an empty view tagged STATE_NOTHING on the object's layer. With an
      // object layer set, AddView may nest it into an existing STATE_NOTHING view.
      if (m_CharView==null)
      {
          m_CharView=new CGameView(0);
          m_CharView.setParent(this);
          m_CharView.setStatusShow(STATE_NOTHING);
          if (m_CharView.m_Layer!=m_Layer) m_CharView.m_Layer=m_Layer;
          AddView(m_CharView);
      }
      return m_CharView;
  }

  public boolean addEmptyView(int status_show)
  {
      // Returns true when the view's layer still differed from m_Layer after AddView and had to be
      // set back.
      CGameView obj_view=new CGameView(0,m_Layer);
      obj_view.setParent(this);
      obj_view.setStatusShow(status_show);
      AddView(obj_view);
      if (obj_view.m_Layer!=m_Layer)
      {
          obj_view.m_Layer=m_Layer;
          return true;
      }
      return false;
  }



    public void setWorld(CWorld _world)
    {
        m_MyWorld=_world;
    }

    public CWorld getWorld()
    {
        return m_MyWorld;
    }



  public String getActionForEvent(int event)
  {
    // Events outside 0 to EVENT_COUNT-1, or an object with no events, give null.
    if (event<0) return null;
    if (event>=CGame.EVENT_COUNT) return null;
    if (eventAction==null) return null;
    return eventAction[event];
  }

  
  private String[] eventAction;
  
  private void addEvent(String event,String action)
  {
     
     // Event names are matched against CGame.EventList. The array is created on the first match,
     // an unknown name is ignored, and a repeated event overwrites the earlier action.
     for (int i=0;i<CGame.EVENT_COUNT;i++)
     {
          if (CGame.EventList[i].equals(event))
          {
              if (eventAction==null) eventAction=new String[CGame.EVENT_COUNT];
              eventAction[i]=action;
              return;
          }
      }
  }

  public boolean isAttach()
  {
      if (m_ParentObj!=null) return true;
      return false;
  }

  
  public void delViewText()
  {
    // Only flags text views with bNeedDelete; they stay in the list.
    if (m_ListView!=null)
        for (int i=0;i<m_ListView.size();i++)
        {
            CGameView obj_view=m_ListView.elementAt(i);
            if (obj_view.getType()==CGameView.TYPE_DRAW_TEXT)
            {
                obj_view.bNeedDelete=true;
            }    
      }
  }
  
  public void moveByParent(double dx,double dy)
  {
      // The position comes from the parent's current position plus the attach offset. dx and dy
      // are only forwarded to this object's children. The caller must have a parent set.
      m_X=m_ParentObj.getPosX()+getAttachDx();
      m_Y=m_ParentObj.getPosY()+getAttachDy();
      updateViewYSort();  
      moveChild(dx,dy);
  }

  public void moveByParent()
  {
      // Children are repositioned before this object's views are re-sorted.
      m_X=m_ParentObj.getPosX()+getAttachDx();
      m_Y=m_ParentObj.getPosY()+getAttachDy();
      moveChild();
      updateViewYSort();  
  }
  public int getAttachDx()
  {
      return m_ParentDx;
  }
  
  public int getAttachDy()
  {
      return m_ParentDy;
  }
  
  public int getAttachType()
  {
      return m_AttachType;
  }
  
  public CGameObj getParentObj()
  {
      return m_ParentObj;
  }
  
  
  public void delChildObj(CGameObj _child_obj)
  {
      // The list is reset to null when it empties, so setChildObj creates a new one.
      if (m_MyChildObj==null) return; 
      m_MyChildObj.removeElement(_child_obj);
      if (m_MyChildObj.size()==0) m_MyChildObj=null;
  }
    
    
    public void attachTo(CGameObj obj_attach_to,int dx,int dy,int attach_type)
    {
      // A null target is ignored. Both objects re-sort their views after attaching.
      if (obj_attach_to!=null)
      {  
        m_ParentObj=obj_attach_to;
        m_ParentDx=dx;
        m_ParentDy=dy;
        m_AttachType=attach_type;
        m_ParentObj.setChildObj(this);
        updateViewYSort();
        obj_attach_to.updateViewYSort();
      }
    }
    
    public static final int ATTACH_SIMPLE=0;
    /**
     * A child attached with this type draws views according to its parent's states (see
     * needPaintView).
     */
    public static final int ATTACH_SYNC_VIEW=1;
    public static final int ATTACH_R_MENU=2;
}
