/*
 * Drives either a timer task or a move task that slides a game object along x or y in timed steps.
 * A move script is a comma-separated list of steps, each giving an axis, a distance and a number
 * of milliseconds; an optional L makes the script repeat. The caller polls check and then OnRun,
 * which interpolates the object's position and moves on to the next step, setting bDel when a
 * non-looping script ends.
 */
package com.garvinor.free.chat.world;

import com.garvinor.free.chat.cr.CPort;

public class CWorldTask {

	public int TaskType = -1;
	public static int TASK_TIMER = 0;
	public static int TASK_MOVE = 1;

	public int ObjectN;

	public String Name; //obj id and track number ( "5_6" )
	public String Task; //timer: "300" - process 300 ms; move: "y 50 200,y -50 200" - move 50 by y in 200 ms, then -50 by y in 200 ms
	public int TimePeriod;
	public CGameObj obj;
	private CWorld world;
	private int distance;
	private int duration;
	private int totalMoved;
	private String dir;
	public int curTask = -1;
	public String[] Tasks; 
	public long TimeLastRun=0;
	public boolean bLoop = false;
	public boolean bDel = false;

public CWorldTask(CWorld gameWorld, int objId, int trackNumber, String task){
	//10_3 y 50 2000,y 0 200,y -50 2000,y 0 200,L
	TaskType = TASK_MOVE;
	TimeLastRun=0;
	TimePeriod=0;
	bLoop = false;
	bDel = false;
	
	world = gameWorld;
	obj = world.GetObjById(objId);
	Name = objId+"_"+trackNumber;
	// Strips the "objId_track " prefix: for "10_3 y 50 2000,L", Name is "10_3" and Task becomes "y
	// 50 2000,L".
	Task = task.substring(Name.length()+1);
	curTask = -1;
	Tasks = CPort.split(Task, ",");
	if (Tasks!=null) for (int i=0;i<Tasks.length;i++){
		if (Tasks[i]!=null && (Tasks[i].equals("L") || Tasks[i].equals("l"))){
			bLoop = true;
			Tasks[i] = null;
		}
		
		// Starts the first real step at once; curTask is set one position before it because
		// startNextTask increments before reading.
		if (Tasks[i]!=null && curTask==-1){
			curTask=i-1;
			startNextTask();
		}
	}
}

public CWorldTask(String task){
	TaskType = TASK_TIMER;
	TimeLastRun=0;
	TimePeriod=0;
	bLoop = false;
	bDel = false;
	TaskType = TASK_TIMER;
	Task = task;
	
}

public boolean check() {
	// A move task is due on every poll; a timer is due once TimePeriod ms have passed since
	// TimeLastRun.
	return (TaskType==TASK_MOVE)
	|| ((TaskType==TASK_TIMER) && (TimeLastRun+TimePeriod < System.currentTimeMillis()));
}
	
public void OnRun() {
	
	if (TaskType == TASK_TIMER){
		TimeLastRun=System.currentTimeMillis();		
	}else
		if (TaskType == TASK_MOVE){
			
			if (obj!= null && curTask>=0 && TimeLastRun!=0){				
				int delta = (int) (System.currentTimeMillis()-TimeLastRun);
				if (delta>0){
					// Here delta is the time since the step began. It becomes the step's target
					// offset minus what has already been moved: with distance 50 and duration
					// 2000, 1000 ms in gives 25, and past the duration the remainder is applied.
					if (delta>duration ) delta = (distance-totalMoved);
					else
						delta = distance * delta/duration - totalMoved;
					totalMoved += delta;
					//move
					if (delta!=0){
						if (dir.equals("x")) obj.setPos(obj.getPosX() + delta, obj.getPosY());
						if (dir.equals("y")) obj.setPos(obj.getPosX(), obj.getPosY() + delta);
					}
				}
			}
			if (TimeLastRun!=0 && System.currentTimeMillis()> TimeLastRun+duration) startNextTask();
		}		
}

public void startNextTask() {
		
		curTask++;
		if (Tasks.length<=curTask) {
			if (bLoop){
				curTask=-1;
				startNextTask();
			}else
				bDel = true;
		}else{
			
			if (Tasks[curTask]!=null){
				if (world!=null && obj!=null){
				
					String[] cmd = CPort.split(Tasks[curTask]," ");
					// A step without exactly three parts leaves dir, distance, duration and
					// TimeLastRun unchanged.
					if (cmd.length==3){					
						dir = cmd[0];
						distance = CPort.parseInt(cmd[1]);
						duration = CPort.parseInt(cmd[2]);
						totalMoved = 0;
						TimeLastRun=System.currentTimeMillis();
					}
				}
				
			}else
				startNextTask();			
		}

}

public void remove() {
	obj = null;
	world = null;
	Tasks = null;
}

}
