/*
 * A side-scrolling game for a mobile device: the player steers a craft, fires shots at enemies
 * that drift in from the right, and loses when an enemy touches it. Three canvases take turns on
 * the display: a title screen, the play field and an end screen. One command listener switches
 * between them. The play field runs its own thread, which moves eleven sprites every 100 ms and
 * repaints, while key handlers set flags that the thread reads. Score and high score live on the
 * MIDlet; the high score is read from a record store at construction and written back in
 * destroyApp.
 */
import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class gamename extends MIDlet {
    Calendar cald = Calendar.getInstance();
    /**
     * The seed is the current second of the minute, so there are only 60 possible seeds.
     */
    Random rand = new Random(cald.get(Calendar.SECOND));
    Display display;

    GameHead gamehead;
    GameBody gamebody;
    GameTail gametail;

    Command exitcmd = new Command("exit",Command.EXIT,1);
    Command entercmd = new Command("enter",Command.SCREEN,1);
    Command pausecmd = new Command("pause+play",Command.STOP,1);
    Command rpcmd = new Command("replay",Command.SCREEN,1);

    CmdLsn mycmdlsn = new CmdLsn();

    int score;
    int highscore;

    public gamename()
    {
        // The calendar is only needed to seed the Random above.
        cald = null;
        display = Display.getDisplay(this);
        gamehead = new GameHead(this);
        gamebody = new GameBody(this);
        gametail = new GameTail(this);
	RecordStore db = null;
        byte[] HighScore = new byte[1];

	try {
            // Passing true creates the store if it does not exist yet.
            db = RecordStore.openRecordStore("最高得分",true);
	} catch (RecordStoreException ex) {
	}

	try {
            // An empty store means no high score has been saved yet. Otherwise record 1, the first
            // record ever added, holds it, high byte first.
            if(db.getNumRecords()==0)
		{
		highscore = 0;
		}
		else
		{
		HighScore = db.getRecord(1);
		// Shifts each byte in below the previous ones: bytes 0, 0, 1, 44 give 256 + 44 = 300.
		for(int k=0;k<HighScore.length;k++)
		    highscore = highscore<<8 | HighScore[k]&0xFF;
		}
	} catch (RecordStoreException ex) {
        }

	try {
	db.closeRecordStore();
	} catch (RecordStoreException ex) {
	}
    }

    public void startApp() {
        // Keeps the game thread held until the enter command starts a round, including when the
        // app resumes after pauseApp.
        gamebody.pause = true;
        display.setCurrent(gamehead);
    }

    public void pauseApp() {
        gamebody.pause = true;
    }

    public void destroyApp(boolean unconditional) {
        // Clearing play ends the run loop, even while it is held in its pause wait.
        gamebody.play = false;
        System.gc();
	RecordStore db = null;
        byte[] HighScore = new byte[4];
        // Splits highscore into four bytes, high byte first: 300 becomes 0, 0, 1, 44, which the
        // constructor folds back together.
        for(int k=0;k<4;k++)
            HighScore[k] = (byte) (highscore>>(24-8*k));
	try {
            db = RecordStore.openRecordStore("最高得分",true);
	} catch (RecordStoreException ex) {
	}

	try {
            // The first save adds the record, which gets id 1; later saves overwrite record 1, the
            // one the constructor reads.
            if(db.getNumRecords()==0)
		{
		db.addRecord(HighScore,0, 4);
		}
		else
		{
		db.setRecord(1,HighScore,0,4);
		}
	} catch (RecordStoreException ex) {
        }

	try {
	db.closeRecordStore();
	} catch (RecordStoreException ex) {
	}
    }

    /**
     * Adds step to speed toward a cap of max in that direction; a zero step returns speed
     * unchanged. With step 2 and cap 6 it goes 0, 2, 4, 6, 6, and an odd start like 5 goes to 7,
     * then back to 6.
     */
    public int accel(int speed,int step,int max){
	if(step > 0){
	    speed = (speed < max ? speed+step : max);
	} else if(step < 0){
	    speed = (speed > -max ? speed+step : -max);
	}
	return speed;
    }

    /**
     * All three canvases share this listener, and it tells the commands apart by identity.
     */
    class CmdLsn implements CommandListener{
	public void commandAction(Command c, Displayable s) {
	    if(c == entercmd){
		// iniGame resets sprites and score and clears pause, so the thread starts moving as the
		// play field appears.
		gamebody.iniGame();
		display.setCurrent(gamebody);
	    }
	    else if(c == exitcmd){
		destroyApp(false);
		notifyDestroyed();
	    }
	    else if(c== pausecmd){
		gamebody.pause = !gamebody.pause;
	    }
	    else if(c == rpcmd){
		// Holds the loop and returns to the title screen; a new round begins only when enter calls
		// iniGame.
		gamebody.pause = true;
		System.gc();
		display.setCurrent(gamehead);
	    }
	}
    }

    /**
     * The mymc slots have fixed roles in run: 0 and 1 are burst effects placed at hits, 2 to 4 are
     * enemies, 5 is the shot, 6 is the player, 7 is a trail following the player, 8 is the sinking
     * wreck after a crash, and 9 and 10 are two scrolling ground tiles.
     */
    static class GameBody extends Canvas implements Runnable{
	int _WIDTH;
	int _HEIGHT;
	
	/**
	 * LR, RR, UR and DR bound the player's position; i is the loop index that run shares across
	 * its steps.
	 */
	int LR,RR,UR,DR,i;
	Thread t;
	/**
	 * These flags are written on the key and command threads and read by the game thread, hence
	 * volatile.
	 */
	volatile boolean play,pause,isDown_Up,isDown_Down,isDown_Left,isDown_Right,isDown_Fire;
	int ga;
	
	/**
	 * Set when the platform does not double buffer; paint then draws into offScreen and copies it
	 * in one step.
	 */
	boolean NDB;
	Image offScreen;
	Graphics g_os;
        Graphics g_prev;

	int MCNUM;
	MovieClip[] mymc;
	/**
	 * hs and vs are the player's speed in pixels per tick, kept within ±6 by accel; ehs holds each
	 * enemy's extra leftward speed.
	 */
	int hs,vs;
	int[] ehs;
	/**
	 * BGHS is the scroll per tick, BGINIX the x a ground tile jumps back to, and blustlb the next
	 * burst slot, cycling 0, 1.
	 */
	int BGHS,BGINIX,blustlb;

	private final gamename owner;

	public GameBody(gamename o){
	    owner = o;
	    _WIDTH = getWidth();
	    _HEIGHT = getHeight();
	    LR=40;
	    RR=_WIDTH-24;
	    UR=24;
	    DR=_HEIGHT-24;
	    t=null;
	    play=true;
	    pause=true;
	    NDB = !isDoubleBuffered();
	    offScreen=null;
	    g_os=null;
            g_prev=null;
	
	    MCNUM=11;
	    mymc = new MovieClip[MCNUM];
	    ehs = new int[3];
	    BGHS = -3;
	    BGINIX = _WIDTH*3/2;
	    blustlb=0;
	
	    addCommand(owner.pausecmd);
	    addCommand(owner.exitcmd);
	    setCommandListener(owner.mycmdlsn);
	
	    // pause is still true, so the thread waits until iniGame at the end of this constructor
	    // clears it, by which time every sprite exists.
	    t = new Thread(this);
	    t.start();
 	
	    if(NDB){
                offScreen = Image.createImage(_WIDTH, _HEIGHT);
		g_os = offScreen.getGraphics();
	    }
	
	    // Failed image loads are swallowed and leave null entries.
	    Image[] bomb_img = new Image[5];
	    try{
            bomb_img[0] = Image.createImage("/bomb0.png");
            bomb_img[1] = Image.createImage("/bomb1.png");
	    bomb_img[2] = Image.createImage("/bomb2.png");
	    bomb_img[3] = Image.createImage("/bomb3.png");
            bomb_img[4] = Image.createImage("/bubble0.png");
	    }catch(Exception e){}
	    mymc[0]= new MovieClip(bomb_img,5,true,100,70,0,0,60,60,0);
	    mymc[1]= new MovieClip(bomb_img,6,true,100,70,0,0,60,60,1);
	
	    Image[] eny_img = new Image[3];
	    try{
	    eny_img[0] = Image.createImage("/jellyfish0.png");
	    eny_img[1] = Image.createImage("/jellyfish1.png");
	    eny_img[2] = Image.createImage("/jellyfish2.png");
	    }catch(Exception e){}
	    mymc[2]= new MovieClip(eny_img,3,true,_WIDTH,70,0,0,20,16,2);
	    mymc[3]= new MovieClip(eny_img,3,true,_WIDTH,70,0,0,20,16,3);
	    mymc[4]= new MovieClip(eny_img,3,true,_WIDTH,70,0,0,20,16,4);
    
	    Image[] tinfish_img = new Image[1];
	    try{	    
	    tinfish_img[0] = Image.createImage("/mytinfish.png");
	    }catch(Exception e){}
	    // The shot starts hidden; firing places it in front of the player.
	    mymc[5]= new MovieClip(tinfish_img,1,true,mymc[0]._x,mymc[0]._y,0,0,20,10,5);    

	    Image[] mysub_img = new Image[1];
	    try{
	    mysub_img[0] = Image.createImage("/mysub_f.png");
	    }catch(Exception e){}
	    mymc[6]= new MovieClip(mysub_img,1,true,30,40,0,5,40,15,6);

	    Image[] mysubfire_img = new Image[4];
	    try{
	    mysubfire_img[0] = Image.createImage("/bubble0.png");
	    mysubfire_img[1] = Image.createImage("/bubble1.png");
	    mysubfire_img[2] = Image.createImage("/bubble2.png");
	    mysubfire_img[3] = Image.createImage("/bubble2.png");
	    }catch(Exception e){}
	    mymc[7]= new MovieClip(mysubfire_img,4,true,100,150,0,0,46,36,7);

	    Image[] mysubdie_img = new Image[1];
	    try{
	    mysubdie_img[0] = Image.createImage("/mysubdie.png");
	    }catch(Exception e){}
	    mymc[8]= new MovieClip(mysubdie_img,1,true,100,150,0,0,48,32,8);

	    Image[] bg_img = new Image[1];
	    try {
	    bg_img[0] = Image.createImage("/bg.png");
	    }catch(Exception e){}
	    // The two tiles sit side by side, centred at half and one and a half screen widths.
	    mymc[9]= new MovieClip(bg_img,1,true,_WIDTH/2,_HEIGHT-10,0,0,180,20,9);
	    mymc[10]= new MovieClip(bg_img,1,true,_WIDTH*3/2,_HEIGHT-10,0,0,180,20,10);
	

	    iniGame();
	}

	public void iniGame(){
	    //ini game		
	    play=true;
	    isDown_Fire=false;
	    isDown_Right=false;
	    isDown_Left=false;
	    isDown_Down=false;
	    isDown_Up=false;

	    mymc[0]._visible=false;
	    mymc[1]._visible=false;
	    mymc[2]._visible=true;
	    mymc[3]._visible=true;
	    mymc[4]._visible=true;
	    mymc[5]._visible=false;
	    mymc[6]._visible=true;
	    mymc[7]._visible=true;
	    mymc[8]._visible=false;
	    mymc[9]._visible=true;
	    mymc[10]._visible=true;

	    mymc[6]._x=50;
	    mymc[6]._y=40;
	    hs=0;
	    vs=0;
		
	    i=2;
	    for(;i<5;i++){
		mymc[i]._x=_WIDTH;
		// The enemies start at the right edge at heights 90, 120 and 150.
		mymc[i]._y=i*30+30;
	    }
	
	    // BGINIX - _WIDTH is half the width, so the tiles start adjacent.
	    mymc[9]._x=BGINIX-_WIDTH;
	    mymc[9]._y=_HEIGHT-10;
	    mymc[10]._x=BGINIX;
	    mymc[10]._y=_HEIGHT-10;

	    // The trail starts 25 px left of the player and 7 px below it.
	    mymc[7]._x=mymc[6]._x-25;
	    mymc[7]._y=mymc[6]._y+7;
    
	    mymc[0]._curfrm=0;
	    mymc[1]._curfrm=1;
	
	    i=0;
	    for(;i<3;i++)
		ehs[i]=Math.abs(owner.rand.nextInt())%5;
	    
	    owner.score=0;
	    // Cleared last: the loop, held on pause, starts only once the round is reset.
	    pause=false;	
	}
	
	public void run() {
	    while(play){
		// The loop holds here while paused, so no movement or scoring happens; exit ends it.
		while(pause){ if(!play) return; }
	
                // Bursts drift with the scroll and rise 6 px per tick; once the frame counter
                // reads 4 they are hidden and rewound for reuse.
                i=0;
		for(;i<2;i++){
		    if(mymc[i]._visible) {
			mymc[i]._x+=BGHS;
			mymc[i]._y-=6;
			if(mymc[i]._curfrm == 4) {
			    mymc[i]._visible=false;
			    mymc[i]._curfrm=0;
			}
		    }
		}
		
		i=2;
		for(;i<5;i++){
		    if(mymc[i]._visible) {		
			
			if(mymc[i]._x > 0){
			    // Subtracting the negative BGHS adds the scroll: an extra speed of 2 moves 5 px
			    // per tick.
			    mymc[i]._x-=ehs[i-2]-BGHS;
			    // Enemies close in on the player's height by 1 px per tick.
			    if(mymc[i]._y > mymc[6]._y)
				mymc[i]._y--;
			    else if(mymc[i]._y < mymc[6]._y)
				mymc[i]._y++;
			    
			    // On contact a burst appears at the enemy, the wreck replaces the player, and the
			    // enemy respawns at the right edge with a new height and speed.
			    if(mymc[i].hitTest(mymc[6])) {
				// Wrapping before use keeps the index at 0 or 1.
				if(blustlb==2)
				    blustlb=0;
				mymc[blustlb]._visible=true;
				mymc[blustlb]._x=mymc[i]._x;
				mymc[blustlb]._y=mymc[i]._y;
				blustlb++;
				mymc[8]._visible=true;
				mymc[8]._x=mymc[6]._x;
				mymc[8]._y=mymc[6]._y;				
				mymc[6]._visible=false;
				mymc[i]._x=_WIDTH;
				mymc[i]._y=Math.abs(owner.rand.nextInt())%(_HEIGHT);
				ehs[i-2]=Math.abs(owner.rand.nextInt())%5;
			    }
			} else {
			    // An enemy that reaches the left edge respawns and scores a point, but only while
			    // the player is alive.
			    mymc[i]._x=_WIDTH;
			    mymc[i]._y=Math.abs(owner.rand.nextInt())%(_HEIGHT);
			    ehs[i-2]=Math.abs(owner.rand.nextInt())%5;
			    if(mymc[6]._visible)
			        owner.score++;
			}
		    }
		}
	
		if(mymc[5]._visible) {
		    if(mymc[5]._x < _WIDTH) {
			// The shot flies 13 px per tick; a hit scores 3 and respawns that enemy at a new
			// height but with the same speed.
			mymc[5]._x+=13;
			i=2;
			for(;i<5;i++){
			    if( mymc[5].hitTest(mymc[i]) ) {
				owner.score+=3;
				if(blustlb==2)
				    blustlb=0;
				mymc[blustlb]._visible=true;
				mymc[blustlb]._x=mymc[i]._x;
				mymc[blustlb]._y=mymc[i]._y;	
				blustlb++;
				mymc[5]._visible=false;
				mymc[i]._x=_WIDTH;
				mymc[i]._y=Math.abs(owner.rand.nextInt())%(_HEIGHT);
			    }
			}
		    } else {
			// Past the right edge the shot is hidden so it can be fired again.
			mymc[5]._visible=false;
		    }
		}
		
		if(mymc[6]._visible) {
		    // Left wins over right; holding a direction at the bound stops the player, and with no
		    // key held, speed decays by 1 per tick. Holding left from rest gives -2, -4, -6, -6.
		    if(isDown_Left == true)
		    if(mymc[6]._x > LR)
		        hs=owner.accel(hs,-2,6);
		    else hs=0;
		    else if(isDown_Right == true)
		    if(mymc[6]._x < RR)
			hs=owner.accel(hs,2,6);
		    else hs=0;
		    else if(hs > 0)
			hs--;
		    else if(hs < 0)
			hs++;

		    if(isDown_Up == true)
		    if(mymc[6]._y > UR)
			vs=owner.accel(vs,-2,6);
		    else vs=0;
		    else if(isDown_Down == true)
		    if(mymc[6]._y < DR)
			vs=owner.accel(vs,2,6);
		    else vs=0;
		    else if(vs > 0)
			vs--;
		    else if(vs < 0)
			vs++;
		
		    mymc[6]._x+=hs;
		    mymc[6]._y+=vs;
		    
		    // Only one shot exists; holding fire sends a new one as soon as the last one is gone.
		    if(isDown_Fire && !mymc[5]._visible){
			mymc[5]._visible=true;
			mymc[5]._x=mymc[6]._x+20;
			mymc[5]._y=mymc[6]._y+6;
			mymc[5].swapDepths(mymc[6]);
		    }
		}
		
		if(mymc[7]._visible) {
		    if(mymc[6]._visible) {
			// The trail snaps back behind the player when its frame counter reads 4; otherwise it
			// drifts left against the player's motion and rises.
			if(mymc[7]._curfrm==4){
			    mymc[7]._x=mymc[6]._x-25;
			    mymc[7]._y=mymc[6]._y+7;
			}
			mymc[7]._x+=BGHS-hs;
			mymc[7]._y--;
		    } else
			mymc[7]._visible=false;
		}
		
		if(mymc[8]._visible) {
		    // The wreck sinks 4 px per tick, carrying the player's decaying speed, and drops
		    // bursts within ±15 px and ±10 px of itself into a free slot.
		    if(mymc[8]._y < _HEIGHT){
                        if(hs>0)
		            hs--;
			else if(hs<0)
			    hs++;
			mymc[8]._x+=hs+BGHS;
			mymc[8]._y+=4;
			if(blustlb==2)
			    blustlb=0;
			if(!mymc[blustlb]._visible) {
			    mymc[blustlb]._visible=true;
		    mymc[blustlb]._x=mymc[8]._x+Math.abs(owner.rand.nextInt())%30-15;
		    mymc[blustlb]._y=mymc[8]._y+Math.abs(owner.rand.nextInt())%20-10;
			    blustlb++;
			}
		    } else {
			// Holds the loop before switching screens; the end screen's paint decides whether win
			// becomes true.
			pause=true;
			owner.gametail.win=false;
			owner.display.setCurrent(owner.gametail);
		    }
		}
	
		i=9;
		for(;i<11;i++) {
		    // Tiles move 3 px left, and one whose centre passes -_WIDTH/2 jumps to BGINIX, so the
		    // two keep leapfrogging.
		    if(mymc[i]._x > -_WIDTH/2) {
		        mymc[i]._x+=BGHS;
		    } else {
			mymc[i]._x=BGINIX;
		    }
		}
	
		
		repaint();
	
		try {
		    // A 100 ms sleep gives about ten ticks per second.
		    t.sleep(100);
		} catch(Exception e) {}
	    }
	}
    
	public void paint(Graphics g) {
            if(NDB){
                g_prev = g;
		g = g_os;
            }
	
	    g.setColor(0x66FF);
	    g.fillRect(0,0,_WIDTH,_HEIGHT);
	    
	    // Walks levels from 10 down to 0, drawing the first visible clip with each level, so level
	    // 0 lands on top and only one clip per level is drawn.
	    int i=MCNUM-1;
            for(;i>=0;i--) {
		int j=MCNUM-1;
		for(;j>=0;j--)
	            if(mymc[j]._visible) {
			if(mymc[j]._level==i) {
		            mymc[j].update(g);
		            break;
			}
	            }
            }

            if(NDB)
		g_prev.drawImage(offScreen,0,0,Graphics.LEFT|Graphics.TOP);
	}
    
        /**
         * Maps the key to a game action and sets the matching flag for run; keyReleased clears it.
         */
        public void keyPressed(int keycode) {
	    ga = getGameAction(keycode);
            switch(ga) {
            case  Canvas.DOWN:
                isDown_Down=true;
                break;
            case  Canvas.RIGHT:
                isDown_Right=true;
                break;
            case  Canvas.LEFT:
                isDown_Left=true;
                break;
            case  Canvas.UP:
                isDown_Up=true;
                break;
            case  Canvas.FIRE:
                isDown_Fire=true;
                break;
            default:
                break;
            }
        }
    
        public void keyReleased(int keycode) {
	    ga = getGameAction(keycode);
            switch(ga) {
            case  Canvas.DOWN:
                isDown_Down=false;
                break;
            case  Canvas.RIGHT:
                isDown_Right=false;
                break;
            case  Canvas.LEFT:
                isDown_Left=false;
                break;
            case  Canvas.UP:
                isDown_Up=false;
                break;
            case  Canvas.FIRE:
                isDown_Fire=false;
                break;
            default:
                break;
            }
        }
    }

    /**
     * The title screen shows the poster centred on black and offers enter and exit.
     */
    static class GameHead extends Canvas{
	int _WIDTH;
	int _HEIGHT;
	Image poster_img;
	
	private final gamename owner;

	public GameHead(gamename o){
	    owner=o;
	    _WIDTH = getWidth();
	    _HEIGHT = getHeight();
	    poster_img = null;
	    try {
	    poster_img = Image.createImage("/poster.png");
	    } catch(Exception e){}
	    addCommand(owner.entercmd);
	    addCommand(owner.exitcmd);
	    setCommandListener(owner.mycmdlsn);
	}

    	public void paint(Graphics g) {
	    g.setColor(0x000000);
            g.fillRect(0,0,_WIDTH,_HEIGHT);
        
	    g.drawImage(poster_img,_WIDTH/2,_HEIGHT/2,Graphics.HCENTER|Graphics.VCENTER);
	}
    }

    /**
     * The end screen shows the result, score and high score, and offers replay and exit.
     */
    static class GameTail extends Canvas {
	int _WIDTH;
	int _HEIGHT;
	public boolean win;
	
	private final gamename owner;

	public GameTail(gamename o){
	    owner=o;
	    _WIDTH = getWidth();
	    _HEIGHT = getHeight();
	    addCommand(owner.rpcmd);
	    addCommand(owner.exitcmd);
	    setCommandListener(owner.mycmdlsn);
	}

	public void paint(Graphics g) {
	    // A new high score is taken over here. destroyApp then persists it. The loop clears win
	    // before showing this screen, so a repaint keeps the message.
	    if(owner.score>owner.highscore) {
		owner.highscore=owner.score;
		win = true;
	    } else if(owner.score<owner.highscore)
		win = false;
	
	    g.setColor(0xff0000);
	    // A red band 45 px tall, starting 37 px above the centre, sits behind the result line.
	    g.fillRect(0,_HEIGHT/2 - 48/2 - 13,_WIDTH,45);
	
	    g.setColor(0xffffff);
	    // A new record shows a fixed contact line instead of the game-over text.
	    if(win)
		g.drawString("Email:player@mail.example",_WIDTH/2, _HEIGHT/2-11, Graphics.BASELINE|Graphics.HCENTER);
	    else
		g.drawString("GAME OVER",_WIDTH/2, _HEIGHT/2-11, Graphics.BASELINE|Graphics.HCENTER);
	
	    g.setColor(0xffffff);
	    g.drawString("SCORE："+owner.score,_WIDTH/2, _HEIGHT/2+31-3, Graphics.BASELINE|Graphics.HCENTER);
	
	    g.setColor(0x00ff00);
	    g.drawString("HIGHSCORE："+owner.highscore,_WIDTH/2, _HEIGHT/2+46-1, Graphics.BASELINE|Graphics.HCENTER);
	}
    }
}
