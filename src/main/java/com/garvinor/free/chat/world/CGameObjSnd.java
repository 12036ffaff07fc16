package com.garvinor.free.chat.world;

import com.garvinor.free.chat.cr.CPort;
import com.garvinor.free.chat.cr.MediaPlayerExt;

public class CGameObjSnd {
	MediaPlayerExt player;
	int innerRadius,outerRadius;
	CGameObj myObj;
	boolean hasStopped = false;//флаг - осуществлялась ли пауза звучания воспроизведения трека
	
	public CGameObjSnd(CGameObj obj){
		this.myObj = obj;
	}
	
	/**
	 * Input is "id_player,rev[,file_name[,volume]]". The first two fields are required, volume
	 * defaults to "100", and without file_name no track is added.
	 */
	public void setTrack(String s){
		// id_player, rev, file_name, volume[0-100]
		String[] str = CPort.split(s, ",");
		String player_id = str[0];// id_player
		String track_name = str[1];// rev
		String file_name = "";
		if (str.length>2)
			file_name = str[2];// file_name
		String vol;
		if (str.length>3)
			vol = str[3];// volume[0-100]
		else
			vol="100";
		if (file_name.length()>0)
			MediaPlayerExt.parseCMD("add "+ track_name +" "+ file_name +" "+ vol);
		player = MediaPlayerExt.getPlayer(player_id);
		this.prepare();
		player.mLoop = true;
		player.setTrackName(track_name);
		player.Start();
	}
	
	public void prepare() {
		// Failures are ignored separately so reset is still tried when stop throws.
		try{
			if (player.isPlaying())
				player.stop();
		} catch(Exception e){
		}
		try{
			player.reset();
		} catch(Exception e){
		}
	}

	public void setR(String r){
		//set rEdge for ambient sound (transaction from max volume to min (0)) 
		//innerRadius,outerRadius
		String[] str = CPort.split(r, ",");
		// Both values must be integers, else parseInt throws.
		innerRadius = Integer.parseInt(str[0]);
		outerRadius = Integer.parseInt(str[1]);
	}
	
	public void del(){
	}
	
	public void check(CGameObj obj) {
		// Requiring outerRadius>innerRadius also keeps the divisor below positive.
		if (obj != null && player != null && outerRadius>innerRadius){
			float vol=0, dx,dy;
			dx = obj.m_X-this.myObj.m_X;
			dy = obj.m_Y-this.myObj.m_Y;
			int r = (int) Math.sqrt(dx*dx+dy*dy);
			if (r>outerRadius)
				vol = 0;
			else if (r<innerRadius)
				vol = 1.0f;
			else{//outerRadius>r>innerRadius
				// Linear fade, e.g. innerRadius=100, outerRadius=300, r=250 gives 0.25. At r=285 it
				// gives 0.075, which is below 0.1 and so muted.
				vol = 1.0f*(outerRadius-r)/(outerRadius-innerRadius);
				if (vol<0.1f)
					vol = 0.0f;
			}
			if (vol==0){
				//приглушение
				if (player.isPlaying()){
					player.pause();
					// Only a player paused here is restarted when volume returns.
					hasStopped = true;
				}
			}else{
				if (hasStopped){
					player.start();
					hasStopped = false;
				}
				try {
					if (player.isPlaying())
						player.setVolume(vol);    				
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	
}
