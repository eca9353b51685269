/*
 * Models one piece on a board of 9 columns by 10 rows, with x from 0 to 8 and y from 0 to 9. Each
 * piece holds a type code, a side flag and a label flag, and each is bound to a JSON key.
 * collectMoves builds candidate squares from the type's pattern and drops any that are off the
 * board or outside the side's allowed region. It then checks the supplied board list with isAt and
 * keeps empty squares, or squares held by the other side as judged by isSameSide. Candidate
 * squares are themselves bare ChessPiece instances from the two-argument constructor, and getLabel
 * picks display text from type and first.
 */
package com.telnovik.game.chess2p;

import com.telnovik.game.util.JsonBinding;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ChessPiece implements Serializable{
	/**
	 * The default of 0 means a coordinate-only instance also reads as type 0.
	 */
	@JsonBinding.JsonField(key="type")
	private int type = 0;
	@JsonBinding.JsonField(key="centx")
	private int centerX;
	@JsonBinding.JsonField(key="centy")
	private int centerY;
	@JsonBinding.JsonField(key="red")
	private boolean red; 
	
	/**
	 * Set equal to red by the four-argument constructor and toggled by flipFirst; here only
	 * getLabel reads it.
	 */
	@JsonBinding.JsonField(key="first")
	private boolean first;
	
	/**
	 * A coordinate-only instance: type stays 0, and red and first stay false, so isSameSide treats
	 * it as the non-red side.
	 */
	public ChessPiece(int x,int y){
		centerX = x;
		centerY = y;
		
	}
	public ChessPiece(int x, int y,int type,boolean red){
		centerX=x;
		centerY = y;
		this.type = type;
		this.red=red;
		this.first=red;

	}
	/**
	 * Changes only which label getLabel returns; side and move rules do not read this flag.
	 */
	public void flipFirst(){
		first = !first;
	}
	
	public void setCenterX(int x) {
		centerX = x;
	}
	 
	/**
	 * Appends to targets every square this piece may move to, each as a coordinate-only piece;
	 * targets is never cleared. chessList must hold every piece on the board. A square held by the
	 * other side is added as a capture; a square held by the same side is not added. An unknown
	 * type adds nothing.
	 */
	public void collectMoves(List<ChessPiece> chessList, List<ChessPiece> targets) {
		// Type 0 steps one row forward, +1 for red and -1 otherwise, and one column sideways once
		// past the middle: red at y>4, the other side at y<5. Example: red at (3,5) gives (3,6),
		// (4,5) and (2,5); red at (3,4) gives only (3,5).
		if(this.getType()==0){
			List<ChessPiece> candidateSet = new ArrayList<ChessPiece>();
			if(this.isRed()){
				candidateSet.add(new ChessPiece(this.getCenterX(),this.getCenterY()+1));
				if(this.getCenterY()>4){
					if(this.getCenterX()<8)
						candidateSet.add(new ChessPiece(this.getCenterX()+1,this.getCenterY()));
					if(this.getCenterX()>0)
						candidateSet.add(new ChessPiece(this.getCenterX()-1,this.getCenterY()));
				}
			}
			else{
				candidateSet.add(new ChessPiece(this.getCenterX(),this.getCenterY()-1));
				if(this.getCenterY()<5){
					if(this.getCenterX()<8)
						candidateSet.add(new ChessPiece(this.getCenterX()+1,this.getCenterY()));
					if(this.getCenterX()>0)
						candidateSet.add(new ChessPiece(this.getCenterX()-1,this.getCenterY()));
				}
			}			
			position:for(ChessPiece p:candidateSet){
				// Only the forward step can leave the board, e.g. red at y=9 proposes y=10;
				// sideways steps were already column-guarded.
				if((p.getCenterY()<0)||(p.getCenterY()>9)){
					continue position;
				}				
				// The first piece found on the square decides: an enemy makes it a capture, a
				// friend blocks it, and either way the empty-square add below is skipped.
				for(ChessPiece q:chessList){	
					if(q.isAt(p.getCenterX(),p.getCenterY())){
						if(!(q.isSameSide(this))){
							targets.add(p);
						}
						continue position;
					}
				}
				targets.add(p);
				
			}				
		}		
		// Type 1 slides in each of four directions up to the first occupied square, which is added
		// only if held by the other side. Example: at (0,0) with a friend at (0,3) and an enemy at
		// (4,0), upward gives (0,1) and (0,2), and rightward gives (1,0) through (4,0).
		if(this.getType()==1){
			//left 
			left:for(int i=this.getCenterX()-1;i>=0;i--){
				for(ChessPiece p:chessList){
					if(p.isAt(i,this.getCenterY())){
						if(!(p.isSameSide(this))){
							targets.add(new ChessPiece(i,centerY));
						}
						break left;
					}
				}
				targets.add(new ChessPiece(i,centerY));
			}
			//right
			right:for(int i=this.getCenterX()+1;i<=8;i++){
				for(ChessPiece p:chessList){
					if(p.isAt(i,this.getCenterY())){
						if(!(p.isSameSide(this))){
							targets.add(new ChessPiece(i,centerY));
						}
						break right;
					}
				}
				targets.add(new ChessPiece(i,centerY));
			}
			//downward
			down:for(int i=this.getCenterY()-1;i>=0;i--){
				for(ChessPiece p:chessList){
					if(p.isAt(centerX,i)){
						if(!(p.isSameSide(this))){
							targets.add(new ChessPiece(centerX,i));
						}
						break down;
					}						
				}
				targets.add(new ChessPiece(centerX,i));
			}
			//upward
			up:for(int i=this.getCenterY()+1;i<=9;i++){
				for(ChessPiece p:chessList){
					if(p.isAt(centerX,i)){
						if(!(p.isSameSide(this))){
							targets.add(new ChessPiece(centerX,i));
						}
						break up;
					}						
				}
				targets.add(new ChessPiece(centerX,i));
			}
		}
		// Type 6 moves like type 1 over empty squares up to the first piece in a direction, which
		// is never itself a target. Beyond it, empty squares are skipped, and the next piece ends
		// the scan, added only if it is on the other side. Example: at (1,2) going up with a piece
		// at (1,4) and an enemy at (1,7), the result is (1,3) and (1,7).
		if(this.getType()==6){
			// set once the first piece (the screen) in this direction has been passed
			boolean screenPassed = false;			
			left:for(int i=this.getCenterX()-1;i>=0;i--){
				if(!screenPassed){
					for(ChessPiece p:chessList){
						if(p.isAt(i,this.getCenterY())){
							screenPassed = true;
							continue left;
						}
					}
				}
				if(screenPassed){
					for(ChessPiece p:chessList){
						if(p.isAt(i,this.getCenterY())){
							if(!p.isSameSide(this)){
								targets.add(new ChessPiece(i,centerY));
							}
							break left;
						}
					}
					// Empty squares past the screen are not reachable, so nothing is added for
					// them.
					continue;
				}
				else{
					targets.add(new ChessPiece(i,centerY));
				}							
			}
			//right
			screenPassed = false;		
			right:for(int i=this.getCenterX()+1;i<=8;i++){
				if(!screenPassed){
					for(ChessPiece p:chessList){
						if(p.isAt(i,this.getCenterY())){
							screenPassed = true;
							continue right;
						}
					}
				}
				if(screenPassed){
					for(ChessPiece p:chessList){
						if(p.isAt(i,this.getCenterY())){
							if(!p.isSameSide(this)){
								targets.add(new ChessPiece(i,centerY));
							}
							break right;
						}
					}
					continue;
				}
				else{
					targets.add(new ChessPiece(i,centerY));
				}						
			}			
			//downward
			screenPassed = false;
 
			down:for(int i=this.getCenterY()-1;i>=0;i--){
				if(!screenPassed){
					for(ChessPiece p:chessList){
						if(p.isAt(this.getCenterX(),i)){
							screenPassed = true;
							continue down;
						}
					}
				}
				if(screenPassed){
					for(ChessPiece p:chessList){
						if(p.isAt(this.getCenterX(),i)){
							if(!p.isSameSide(this)){
								targets.add(new ChessPiece(this.getCenterX(),i));
							}
							break down;
						}
					}
					continue;
				}
				else{
					targets.add(new ChessPiece(this.getCenterX(),i));
				}							
			}			
			screenPassed = false;
			//upward
			up:for(int i=this.getCenterY()+1;i<=9;i++){
				if(!screenPassed){
					for(ChessPiece p:chessList){
						if(p.isAt(this.getCenterX(),i)){
							screenPassed = true;
							continue up;
						}
					}
				}
				if(screenPassed){
					for(ChessPiece p:chessList){
						if(p.isAt(this.getCenterX(),i)){
							if(!p.isSameSide(this)){
								targets.add(new ChessPiece(this.getCenterX(),i));
							}
							break up;
						}
					}
					continue;
				}
				else{
					targets.add(new ChessPiece(this.getCenterX(),i));
				}							
			}							
	}
		// Type 3 jumps two squares diagonally, and only within its own half: rows 0 to 4 for red,
		// rows 5 to 9 otherwise. The same test also rejects rows off the board.
		if(this.getType()==3){
			List<ChessPiece> candiSet = new ArrayList<ChessPiece>();
			ChessPiece op1 = new ChessPiece(this.getCenterX()+2,this.getCenterY()+2);
			ChessPiece op2 = new ChessPiece(this.getCenterX()-2,this.getCenterY()+2);
			ChessPiece op3 = new ChessPiece(this.getCenterX()+2,this.getCenterY()-2);
			ChessPiece op4 = new ChessPiece(this.getCenterX()-2,this.getCenterY()-2);
			candiSet.add(op1);
			candiSet.add(op2);
			candiSet.add(op3);
			candiSet.add(op4);
			// ChessPiece does not override equals, so each remove call drops exactly the candidate
			// object it names.
			if(this.isRed()){
				if(op1.getCenterY()>4||op1.getCenterY()<0)
					candiSet.remove(op1);
				if(op2.getCenterY()>4||op2.getCenterY()<0)
					candiSet.remove(op2);
				if(op3.getCenterY()>4||op3.getCenterY()<0)
					candiSet.remove(op3);
				if(op4.getCenterY()>4||op4.getCenterY()<0)
					candiSet.remove(op4);
			}
			if(!(this.isRed())){
				if(op1.getCenterY()<=4||op1.getCenterY()>9)
					candiSet.remove(op1);
				if(op2.getCenterY()<=4||op2.getCenterY()>9)
					candiSet.remove(op2);
				if(op3.getCenterY()<=4||op3.getCenterY()>9)
					candiSet.remove(op3);
				if(op4.getCenterY()<=4||op4.getCenterY()>9)
					candiSet.remove(op4);
			}
			moveToThisPoint:for(ChessPiece m:candiSet){
				// An elephant on an edge column has no target beyond it.
				if((m.getCenterX()<0)||(m.getCenterX()>8)){
					continue moveToThisPoint;
				}
				for(ChessPiece p:chessList){
					// The integer midpoint between this piece and the target must be empty, or the
					// move is blocked. Example: from (2,0) to (4,2) the square checked is (3,1).
					if(p.isAt((m.getCenterX()+this.getCenterX())/2,(m.getCenterY()+this.getCenterY())/2)){
						continue moveToThisPoint;
					}
				}
				for(ChessPiece p:chessList){
					if(p.isAt(m.getCenterX(),m.getCenterY())){
						if(!p.isSameSide(this)){
							targets.add(m);
						}
						continue moveToThisPoint;
					}
				}
				targets.add(m);
		}
					
		}
		// Type 2 tries the eight L-shaped offsets; each one needs the adjacent square along the
		// long leg of the L to be empty.
		if(this.getType()==2){
			List<ChessPiece> horseMove = new ArrayList<ChessPiece>();
			ChessPiece op1 = new ChessPiece(this.getCenterX()+2,this.getCenterY()+1);
			ChessPiece op2 = new ChessPiece(this.getCenterX()+1,this.getCenterY()+2);
			ChessPiece op3 = new ChessPiece(this.getCenterX()-2,this.getCenterY()+1);
			ChessPiece op4 = new ChessPiece(this.getCenterX()-1,this.getCenterY()+2);
			ChessPiece op5 = new ChessPiece(this.getCenterX()+2,this.getCenterY()-1);
			ChessPiece op6 = new ChessPiece(this.getCenterX()+1,this.getCenterY()-2);
			ChessPiece op7 = new ChessPiece(this.getCenterX()-2,this.getCenterY()-1);
			ChessPiece op8 = new ChessPiece(this.getCenterX()-1,this.getCenterY()-2);
			horseMove.add(op1);
			horseMove.add(op2);
			horseMove.add(op3);
			horseMove.add(op4);
			horseMove.add(op5);
			horseMove.add(op6);
			horseMove.add(op7);
			horseMove.add(op8);
			moveToThisPoint:for(int i=0;i<horseMove.size();i++){
				ChessPiece m = horseMove.get(i);
				// Removing while indexing shifts the later candidates left, so i is decremented to
				// revisit the same index.
				if((m.getCenterX()<0)||(m.getCenterY()<0)||(m.getCenterY()>9)||(m.getCenterX()>8)){
					horseMove.remove(m);
					i--;
					continue moveToThisPoint;
				}
				int deltaY = m.getCenterY()-centerY;
				int deltaX = m.getCenterX()-centerX;
				// Every candidate has an x or y offset of plus or minus 2, so this placeholder is
				// always replaced below. Example: from (4,0) to (5,2), deltaY is 2 and the leg
				// checked is (4,1).
				ChessPiece leg = new ChessPiece(-1,-1);
				if((deltaY==-2)||(deltaY==2)){
					leg = new ChessPiece(this.getCenterX(),this.getCenterY()+deltaY/2);
				}
				if((deltaX==-2)||(deltaX==2)){
					leg = new ChessPiece(this.getCenterX()+deltaX/2,this.getCenterY());
				}
				
				for(ChessPiece d:chessList){
					if(d.isAt(leg.getCenterX(),leg.getCenterY())){
						continue moveToThisPoint;
					}
				}
				for(ChessPiece d:chessList){
					if(d.isAt(m.getCenterX(),m.getCenterY())){
						if(!d.isSameSide(this)){
							targets.add(m);
						}
						continue moveToThisPoint;
					}	
				}
				targets.add(m);
			}
		}
		// Type 4 steps one square diagonally, kept inside columns 3 to 5 and rows 0 to 2 for red,
		// or rows 7 to 9 otherwise.
		if(this.getType()==4){
			List<ChessPiece> advMove = new ArrayList<ChessPiece>();
			ChessPiece op1 = new ChessPiece(this.getCenterX()+1,this.getCenterY()+1);
			ChessPiece op2 = new ChessPiece(this.getCenterX()-1,this.getCenterY()+1);
			ChessPiece op3 = new ChessPiece(this.getCenterX()+1,this.getCenterY()-1);
			ChessPiece op4 = new ChessPiece(this.getCenterX()-1,this.getCenterY()-1);
			advMove.add(op1);
			advMove.add(op2);
			advMove.add(op3);
			advMove.add(op4);
			if(this.isRed()){
				if((op1.getCenterY()>2||op1.getCenterY()<0)||(op1.getCenterX()<3||op1.getCenterX()>5))
					advMove.remove(op1);
				if((op2.getCenterY()>2||op2.getCenterY()<0)||(op2.getCenterX()<3||op2.getCenterX()>5))
					advMove.remove(op2);
				if((op3.getCenterY()>2||op3.getCenterY()<0)||(op3.getCenterX()<3||op3.getCenterX()>5))
					advMove.remove(op3);
				if((op4.getCenterY()>2||op4.getCenterY()<0)||(op4.getCenterX()<3||op4.getCenterX()>5))
					advMove.remove(op4);
			}
			if(!(this.isRed())){
				if((op1.getCenterY()<7||op1.getCenterY()>9)||(op1.getCenterX()<3||op1.getCenterX()>5))
					advMove.remove(op1);
				if((op2.getCenterY()<7||op2.getCenterY()>9)||(op2.getCenterX()<3||op2.getCenterX()>5))
					advMove.remove(op2);
				if((op3.getCenterY()<7||op3.getCenterY()>9)||(op3.getCenterX()<3||op3.getCenterX()>5))
					advMove.remove(op3);
				if((op4.getCenterY()<7||op4.getCenterY()>9)||(op4.getCenterX()<3||op4.getCenterX()>5))
					advMove.remove(op4);
			}
			moveToThisPoint:for(ChessPiece m:advMove){
				for(ChessPiece p:chessList){
					if(p.isAt(m.getCenterX(),m.getCenterY())){
						if(!p.isSameSide(this)){
							targets.add(m);
						}
						continue moveToThisPoint;
					}
				}
				targets.add(m);
		}		
							
	}
		// Type 5 steps one square orthogonally inside the same box as type 4. Example: red at
		// (4,0) keeps (4,1), (5,0) and (3,0) but drops (4,-1).
		if(this.getType()==5){
			List<ChessPiece> kingList = new ArrayList<ChessPiece>();
			ChessPiece op1 = new ChessPiece(this.getCenterX(),this.getCenterY()+1);
			ChessPiece op2 = new ChessPiece(this.getCenterX(),this.getCenterY()-1);
			ChessPiece op3 = new ChessPiece(this.getCenterX()+1,this.getCenterY());
			ChessPiece op4 = new ChessPiece(this.getCenterX()-1,this.getCenterY());
			kingList.add(op1);
			kingList.add(op2);
			kingList.add(op3);
			kingList.add(op4);
			if(this.isRed()){
				if((op1.getCenterY()>2||op1.getCenterY()<0)||(op1.getCenterX()<3||op1.getCenterX()>5))
					kingList.remove(op1);
				if((op2.getCenterY()>2||op2.getCenterY()<0)||(op2.getCenterX()<3||op2.getCenterX()>5))
					kingList.remove(op2);
				if((op3.getCenterY()>2||op3.getCenterY()<0)||(op3.getCenterX()<3||op3.getCenterX()>5))
					kingList.remove(op3);
				if((op4.getCenterY()>2||op4.getCenterY()<0)||(op4.getCenterX()<3||op4.getCenterX()>5))
					kingList.remove(op4);
			}
			if(!(this.isRed())){
				if((op1.getCenterY()<7||op1.getCenterY()>9)||(op1.getCenterX()<3||op1.getCenterX()>5))
					kingList.remove(op1);
				if((op2.getCenterY()<7||op2.getCenterY()>9)||(op2.getCenterX()<3||op2.getCenterX()>5))
					kingList.remove(op2);
				if((op3.getCenterY()<7||op3.getCenterY()>9)||(op3.getCenterX()<3||op3.getCenterX()>5))
					kingList.remove(op3);
				if((op4.getCenterY()<7||op4.getCenterY()>9)||(op4.getCenterX()<3||op4.getCenterX()>5))
					kingList.remove(op4);
			}
			moveToThisPoint:for(ChessPiece m:kingList){
				for(ChessPiece p:chessList){
					if(p.isAt(m.getCenterX(),m.getCenterY())){
						if(!p.isSameSide(this)){
							targets.add(m);
						}
						continue moveToThisPoint;
					}
				}
				targets.add(m);
		}		
							
	}

	}
	public boolean isAt(int x,int y){
		return ((centerX==x)&&(centerY==y));
	}
	/**
	 * Compares only the red flag, so a coordinate-only instance counts as the non-red side.
	 */
	public boolean isSameSide(ChessPiece chessPiece) {
		return (chessPiece.isRed()==red);
	}
 
	
	public void setCenterY(int y){
		centerY=y;
	}
	
	public boolean isFirst() {
		return first;
	}
	
	public boolean isRed(){
		return this.red;
	}
	
	public int getCenterX(){
		return centerX;
	}
	 
	public int getCenterY(){
		return centerY;
	}
	public int getType(){
		return type;
	}
	/**
	 * A type outside 0 to 6 returns the empty string. For types 0, 3, 4, 5 and 6, first chooses
	 * between two labels.
	 */
	public String getLabel(){
		String res = "";
		switch (type) {
		case 0: res = first?"兵":"卒"; break;
		case 1: res = "車"; break;
		case 2: res = "馬"; break;
		case 3: res = first?"相":"象"; break;
		case 4: res = first?"仕":"士"; break;
		case 5: res = first?"帥":"將"; break;
		case 6: res = first?"砲":"炮"; break;
		}
		return res;
	}
}
