/*
 * Holds one move from (oldX, oldY) to (newX, newY), along with a text message and three flags.
 * Each field is bound to a JSON key through JsonBinding. The class is a plain value holder with no
 * checks between fields.
 */
package com.telnovik.game.chess2p;

import com.telnovik.game.util.JsonBinding;

import java.io.Serializable;

public class MoveMessage implements Serializable{
	@JsonBinding.JsonField(key="oldx")
	private int oldX;
	@JsonBinding.JsonField(key="oldy")
	private int oldY;
	/**
	 * The destination is bound under cx and cy, not under keys that match the field names.
	 */
	@JsonBinding.JsonField(key="cx")
	private int newX;
	@JsonBinding.JsonField(key="cy")
	private int newY;
	@JsonBinding.JsonField(key="message")
	private String message;
	/**
	 * All three flags start false until a setter changes them.
	 */
	@JsonBinding.JsonField(key="ischange")
	boolean changed = false;
	@JsonBinding.JsonField(key="isfirst")
	boolean first = false;
	@JsonBinding.JsonField(key="conn")
	boolean connected = false;
	
	public void setOldX(int ox){
		oldX=ox;
	}
	public void setMessage(String message){
		this.message = message;
	}
	public void setConnected(boolean con){
		connected=con;
	}	
	public boolean isConnected(){
		return connected;
	}
	public void setOldY(int oy){
		oldY=oy;
	}
	public void setFirst(boolean f) {
		first = f;
	}
	public boolean isFirst(){
		return first;
	}
	public int getOldX(){
		return oldX;
	}
	public void setNewX(int x) {
		newX = x;
	}
	public void setChanged(boolean b) {
		changed = b;
	}
 
 
	public int getOldY(){
		return oldY;
	}
	
	public void setNewY(int y) {
		newY=y;		
	}
	public int getNewX(){
		return newX;
	}
	
	public int getNewY(){
		return newY;
	}
	

	public boolean isChanged(){	
		return changed;
	}
	public String getMessage(){
		return message;
	}
}
