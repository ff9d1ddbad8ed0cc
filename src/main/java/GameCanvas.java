/*
 * Runs a startup sequence and then the game on one full-screen canvas. A loader thread started by
 * the constructor builds the level view and the game screen while paint shows a loading ring.
 * Paint then advances a shaking-logo intro and a logo screen by itself, moving the shared stage
 * and progress counters once per frame. Once inGame is set, each thread pass runs the game screen
 * and each paint draws the level view's queued scene. Pressed keys become flags in keyStates, or
 * name letters while GameScreen.resultCode is 13.
 */
import com.alcatelonetouchx.CanvasPlus;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends CanvasPlus implements Runnable{

	public static int screenWidth;
	public static int screenHeight;
	
	/**
	 * Selects the startup screen paint draws: 2 is loading, 3 the intro and 4 the logo; the thread
	 * moves 2 to 3 and drawIntroAnimation moves 3 to 4.
	 */
	private static int stage = 2;
	/**
	 * Starts at -3 so the three increments before the level view, the game screen and resource
	 * loading bring it to 0; each later phase resets it.
	 */
	public static int progress = -3;
	
    public static int logoSize;
    
    public static int offsetX;
    public static int offsetY;
    
	private short tick = 0; //- ticker
	
	public static int stopFlag = 0;
	private static Thread loaderThread;
	
	public static GarfieldMidlet midlet;  
	private GameScreen menu;    
		 
	private Image loadingImage; 
	private Image beatImage;
	  
	private Image logoImage;
	
    public boolean[] keyStates;
    
    public boolean inGame;
   
    private LevelView level;  

    public boolean textMode;
    public int preloadCount;
    
    public static boolean toggled;
    
	public GameCanvas(GarfieldMidlet midlet)
	{ 
		setFullScreenMode(true);
    	// Rounds down to a multiple of 8, e.g. 325 becomes 320; both values are then replaced by
    	// the fixed 240 by 320 below.
    	screenHeight = getHeight() & 0xfffffff8;
    	screenWidth = getWidth() & 0xfffffff8;
		
		GameCanvas.midlet   = midlet; 
    
        GameCanvas.screenWidth = 240;
        GameCanvas.screenHeight = 320; 
        
		loaderThread = new Thread(this);
        keyStates = new boolean[16];
        
        preloadCount = 0;  

        try{ 
        	this.loadingImage = Image.createImage("/l");
        	this.logoImage = Image.createImage("/iglogo");
        }
        catch(Exception ex) { 
        	
        }   
        
		loaderThread.start();
	} 
	
	protected void hideNotify()
	{
		midlet.appHidden = true;
		if (this.menu != null)
	    	menu.stopMusic();
	}

	public void showNotify() 
	{
		if (this.menu != null)
	    	menu.stopMusic();
	   
	}

	protected synchronized void paint(Graphics g){
		try{
		
			 
			if(this.inGame) {
				   
   		        g.setClip(0, 0, screenWidth, screenHeight);
   		        
   		        this.level.drawScene(g, 0, 0);
   		          
			}  
			else
	 
				 switch(stage){
				 
			  		case 2: drawLoadingScreen(g);break;
			  			 
			  		case 3: drawIntroAnimation(g);break;
			  		case 4: drawLogoScreen(g);break; 
					 
				 } 
		} catch(Exception ex){	} 
	}
	
	/**
	 * Soft keys -6 and -7 and '0' go to slots 14, 15 and 13. Other keys use their MIDP game
	 * action, with '*' and '#' forced to 11 and 12, the GAME_C and GAME_D codes. A key with no
	 * action gives 0 and sets slot 0.
	 */
	private void setKeyState( int keyCode, boolean state )
	{    
	    if (keyCode == -6) {
			keyStates[14] = state;
			return;
	    } else if (keyCode == -7) {
			keyStates[15] = state;
			return;
	    } else if(keyCode == 48) { 
            keyStates[13] = state; 
            return;  
        }
	    
		try{ 
		   int gameAction = getGameAction( keyCode );
	       if (keyCode == 35){
	    	   gameAction = 12;
	       }
	       if (keyCode == 42)
	    	   gameAction = 11; 
	       
		   if ( gameAction < 15 )
		   { 
				keyStates[ gameAction ] = state;
		   }
		} 
		catch ( Exception e ) 
		{
		}
		
 	}
	
	/**
	 * Keys only count in game: while resultCode is 13 they go to name entry; otherwise keys 49 to
	 * 56 ('1' to '8') are dropped outside text mode, and also in text mode while resultCode is 18.
	 * Releases go straight to setKeyState.
	 */
	protected void keyPressee(int keyCode){ 
		if(keyCode == -10)  
	                return;
		
		 if (inGame)
		  if(GameScreen.resultCode == 13) 
           handleNameKey(keyCode);
		  else{
			if(!textMode && keyCode > 48 && keyCode < 57) //- skip opposite keys while in game
		       return;
			
			 if(textMode && GameScreen.resultCode == 18 && keyCode > 48 && keyCode < 57)
			       return;
			   
		     setKeyState(keyCode, true);
		   }
	}
	
 
	  public void handleNameKey(int keyCode){
        	if(keyCode == -6){
          	  // A pending letter is added only if the name has room; saving then moves resultCode
          	  // to 16, so keyPressee stops routing keys here.
          	  if(this.menu.cursorChar != ' ' && this.menu.message.length() < 3) //- the cursorChar is added to the name string
                  this.menu.message += this.menu.cursorChar;
              
              this.menu.setHighScoreName(this.menu.message);
              this.menu.loadHighScores();
              GameScreen.resultCode = 16;
              this.menu.setHint(4);
              this.menu.cursorChar = ' '; 
            }
          else if(keyCode == -7){
        	  // A pending letter is dropped first; with none, a name of two or three letters loses
        	  // its last one and a shorter name is emptied.
        	  if(this.menu.message.length() > 1 && this.menu.cursorChar == ' '){                 
                if(this.menu.message.length() <= 3)
                    this.menu.message = new String(this.menu.message.substring(0, this.menu.message.length()-1));
                
                this.menu.cursorBlink = 0;  
          	  }
          	  else if (this.menu.cursorChar != ' '){          		  
          		this.menu.cursorChar = ' ';   
          		this.menu.cursorBlink = 0;
                } 
        	  else{ 
        		//reset 
        		this.menu.message = "";
        		this.menu.cursorChar = ' ';  
           } 
          }         	
          else if(keyCode >= '2' && keyCode <= '9'){  
                if(this.menu.message.length() >= 3) 
                        return;
        
                // Most keys cycle through three letters, the count wrapping after 2; '7' and '9'
                // cycle through four. The index is (key-'2')*3 plus the count, plus 1 for '8' and
                // '9', so '7' spans 15 to 18, '8' 19 to 21 and '9' 22 to 25.
                if(keyCode!='7' && keyCode != '9') {
                        if(this.menu.cursorBlink > 2)
                                this.menu.cursorBlink = 0;
                
                        if(keyCode == 56)
                            this.menu.cursorChar = this.menu.alphabet.charAt((keyCode - '2')*3 + this.menu.cursorBlink+1);
                        else    
                            this.menu.cursorChar = this.menu.alphabet.charAt((keyCode - '2')*3 + this.menu.cursorBlink);
                        
                }
                if(keyCode == '7' || keyCode == '9'){ 
                        if(this.menu.cursorBlink > 3)
                                this.menu.cursorBlink = 0;
                        
              		    if(keyCode == '9') 
                            this.menu.cursorChar = this.menu.alphabet.charAt((keyCode - '2')*3 + this.menu.cursorBlink+1);
              		    else 
		                    this.menu.cursorChar = this.menu.alphabet.charAt((keyCode - '2')*3 + this.menu.cursorBlink);
                         
                }     
                
		         // The count moves only after the letter is picked: two presses of '3' leave it at
		         // 1, so a third press picks index 3+1 = 4. A new key resets it to 0, and while
		         // cursorTimeout is 999 every press counts as a repeat.
		         if(this.menu.cursorTimeout != keyCode && this.menu.cursorTimeout != 999){ 
		        	 this.menu.cursorTimeout = keyCode;
		        	 this.menu.cursorTime = System.currentTimeMillis(); //- resets timout
		        	 this.menu.cursorBlink = 0; //- resets
		         }  
		         else
		        {
		              this.menu.cursorBlink++;
		              this.menu.cursorTime = System.currentTimeMillis();
		        } 
         }
	 }
	  	  
	protected void keyReleasee(int keyCode){
		setKeyState(keyCode, false);
	}
	
	/**
	 * Stage 2 loading runs once, repainting between steps so the ring moves. After that each pass
	 * just repaints with no sleep, and paint advances the animations. A nonzero stopFlag ends the
	 * loop; an exception ends the thread silently.
	 */
	public void run()
	{
		try {
			while (stopFlag==0)
			{   
				if(this.inGame)
					menu.run();
				else if(stage == 2)
                {   
                    progress++;
                    repaint();
                    serviceRepaints();
                    
                    level = new LevelView();
                    progress++;
                    repaint();
                    serviceRepaints(); 
                    
                    /* Create scene for menu */
                    menu = new GameScreen(this, level);

                    progress++;
                    repaint();
                    serviceRepaints();
                    
                    /* Load menu resources */
                    menu.loadResources();
                    menu.loadAssets();
                     
                    System.out.println("***********  set this value to TOTAL_LOAD_COUNT " + progress);
                    // The last loading frame uses 38 whatever count was reached: 38*921/100 = 349,
                    // which leaves an 11-degree red arc.
                    progress = 38; 
                    
                    repaint();  
                    
                    serviceRepaints();
                   
                    stage = 3;
                    
                    progress = 1;
                }
				 							
				repaint();
				serviceRepaints();  
			} 
			 
		} 
		catch (Exception e)
		{ 
		
		}
	}

	/**
	 * A red arc starting at twelve o'clock covers a white disc and shrinks as progress grows:
	 * progress 3 gives 360 - 27 = 333 degrees. A negative progress gives a negative remainder and
	 * a sweep over 360.
	 */
	private void drawLoadingScreen(Graphics g){
		if(progress>=49) 
           progress = 49;

        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);

        int percentage = (progress * 921)/100 % 350;
        
        logoSize = 38;
        g.setClip(screenWidth/2 - (logoSize-5), screenHeight/2 - (logoSize), 89, 99); //- padding compensates for image size  
        g.drawImage(this.loadingImage, screenWidth/2 - (logoSize-5), screenHeight/2 - (logoSize), Graphics.TOP|Graphics.LEFT);

        //+ loading bar at edges
        g.setColor(0x00ffffff);
        g.fillArc(screenWidth/2- (logoSize>>1)+6, screenHeight/2 + 8 + 5- (logoSize>>1), logoSize+2, logoSize+2, 0, 360);   //- +2 to fix thin symetric white edge
        g.setColor(0x00ff0000);
        g.fillArc(screenWidth/2- (logoSize>>1)+6, screenHeight/2  + 8 + 5- (logoSize>>1), logoSize+2, logoSize+2, RING_START_ANGLE, 360 - percentage);
       
        g.setClip(0, 0, screenWidth, screenHeight);
	
	}

	private static final int RING_START_ANGLE = 90;

	private void drawIntroAnimation(Graphics g){
		 g.setColor(0);
         g.fillRect(0, 0, screenWidth, screenHeight);
         
         logoSize = 38;
         
         // Four-frame shake: left and up, centre, right and up, centre.
         if(progress % 4 == 0){
        	 offsetY = -2;
        	 offsetX = -4;
         }
         else if(progress % 4 == 1){
        	 offsetY = 0;
        	 offsetX = 0;
         }
         else if(progress % 4 == 2){
        	 offsetY = -2;
        	 offsetX = +4;
         }
         else if(progress % 4 == 3){
        	 offsetY = 0;
        	 offsetX = 0;
         }
         
         g.setClip(screenWidth/2 - (logoSize-5)+offsetX, screenHeight/2 - (logoSize)+offsetY, 89, 99); //- padding compensates for image size  
         g.drawImage(loadingImage, screenWidth/2 - (logoSize-5)+offsetX, screenHeight/2 - (logoSize)+offsetY, Graphics.TOP|Graphics.LEFT);
         
         g.setColor(0x00ffffff);
         g.fillArc(screenWidth/2 - (logoSize>>1) +offsetX+ 6, screenHeight/2 + 8 + 5 - (logoSize>>1)+offsetY, logoSize+2, logoSize+2, 0, 360);   //- +2 to fix thin symetric white edge   
       
         g.setClip(0, 0, screenWidth, screenHeight);
	
         // The test compares the old value, so starting from 1 the intro lasts 31 frames before
         // stage 4 begins at 0.
         if(progress++ > 30){
        	 progress = 0;
        	 stage = 4;
        	 offsetY = 0;
        	 try{beatImage = Image.createImage("/beatthis.png");}catch(Exception ex){}
         }
	}
	
	private void drawLogoScreen(Graphics g){
		g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);

        g.drawImage(this.logoImage, screenWidth/2 - logoImage.getWidth()/2, screenHeight/2 - logoImage.getHeight()/2, Graphics.TOP|Graphics.LEFT);

        g.setClip(0, 0, screenWidth, screenHeight);
        
		try{
			// Likewise the logo shows for 52 frames (old values 0 to 51). After that the startup
			// images are dropped, the game screen is primed, and inGame hands run and paint over
			// to the game.
			if(progress++ > 50){
		         this.loadingImage = null; //- delete resources to save memory
		         this.logoImage = null;
		         System.gc();
		         System.gc();  
	                /* Initialise the scene for menu */
		         menu.health = 0;
	        	 menu.animMode = 99;
		         GameScreen.menuChoice = 0;
		         inGame = true;  
			}
		}
		catch(Exception ex){}   
	}
	
	   
}
