import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Static screen state and loops for the score tally, the level text screen, settings, the high
 * score table, hints, the power meter and music.
 */
public class GameScreen {

   public static boolean paused;

   public static int cameraScale;

   public static int gridHeight;

	private static int tileSize = 32;
	private static int [][] animFrames ;

   private static short [] cellHeads;

   private static int[] playerState;

   private static int difficulty;

   private static short [] levelCounts;

   public static LevelView renderer;

   private static GameCanvas canvas;

   public static int menuChoice;
   public static int confirmed;
   private static int scrollOffset = 0;
   private static int lineCount = 0;

	private static String [][] messages;
   public static int frameCounter;
	private static int credits;
	private static int scrollX;
   private static int mode;
   private static Random random;
	public static int currentLevel;
   private static int auxState;
   private static int auxValue;

   /**
    * Instance fields, initialised before any constructor body runs; baseY is computed from
    * cameraScale as it is at that moment.
    */
   int cursorTimeout = 999;

   boolean cursorVisible;

   private int baseY = cameraScale + 8;

   private static int animPhase = 0;

   int baseY2 = -16;

   private int cursor = 0;

   int ballY = 0;

   int checkpointIndex = 0;

   private static int counter = 0;

   public int hudValue = 0;
   
   static byte byteFlag;
   static String [] heroNames = {"XXX", "XXX", "XXX", "XXX"};
    static short [] heroLevels = {(short)0, (short)0, (short)0, (short)0};
   static byte hintIndex = -1;

   static String titleText = "";
   static String subtitleText = "";

   int accumulator;

   /** counts the bonus points up on screen, then adds them to the score
    */
   private void showScoreTally() {
      int x = 45;
      int y = 75;
      int indent = 0;
      int rowHeight = 30;
      // Points per item: 5, 10, 20 and 20. For example, 7 items in slot 15 give 35 points.
      int smallBonus = playerState[15] * 5;
      int mediumBonus = playerState[16] * 10;
      int largeBonus = playerState[17] * 20;
      int labelledBonus = playerState[18] * 20;
      int totalBonus = smallBonus + mediumBonus + largeBonus + labelledBonus;
      int newScore = playerState[8] + totalBonus;
      int shownSmall = 0;
      int shownMedium = 0;
      int shownLarge = 0;
      int shownLabelled = 0;
      int bonusTally = 0;
      paused = false;
      // One pass draws one frame. Each row rises by its step per frame. With 35 points the row
      // shows 5, 10, ... 30 and then jumps to 35, because 30 + 5 is not below 35.
      while (true) {
         int row = 0;
         long timeStart = System.currentTimeMillis();
         /* true while any of the values is still counting up */
         boolean counting = false;
         renderer.clearCommands();
         drawPanel();

         renderer.queueLine(renderer.cameraX + x + (renderer.spriteData[7][0] >> 1),
               renderer.cameraY + y - (renderer.spriteData[7][1] >> 1) + row * rowHeight, 7, 0, 0);
         drawText(" X " + playerState[15], x + renderer.spriteData[7][0], y + row * rowHeight, 0, 36, 0);
         // Strict less-than, so a row never overshoots. When the next step would reach the total,
         // the exact total is drawn.
         if (shownSmall + 5 < smallBonus) {
            counting = true;
            shownSmall += 5;
            drawText(": " + shownSmall, (cameraScale << 2) + x, y + row * rowHeight, 0, 36, 0);
         } else {
            drawText(": " + smallBonus, (cameraScale << 2) + x, y + row * rowHeight, 0, 36, 0);
         }
         row++;

         renderer.queueLine(renderer.cameraX + x + (renderer.spriteData[7][0] >> 1),
               renderer.cameraY + y - (renderer.spriteData[13][1] >> 1) + row * rowHeight, 13, 0, 0);
         drawText(" X " + playerState[16], x + renderer.spriteData[7][0], y + row * rowHeight, 0, 36, 0);
         if (shownMedium + 10 < mediumBonus) {
            counting = true;
            shownMedium += 10;
            drawText(": " + shownMedium, (cameraScale << 2) + x, y + row * rowHeight, 0, 36, 0);
         } else {
            drawText(": " + mediumBonus, (cameraScale << 2) + x, y + row * rowHeight, 0, 36, 0);
         }
         row++;

         renderer.queueLine(renderer.cameraX + x + (renderer.spriteData[9][0] >> 1),
               renderer.cameraY + y - (renderer.spriteData[9][1] >> 1) + row * rowHeight, 9, 0, 0);
         drawText(" X " + playerState[17], x + renderer.spriteData[9][0] + 2, y + row * rowHeight, 0, 36, 0);
         if (shownLarge + 20 < largeBonus) {
            counting = true;
            shownLarge += 20;
            drawText(": " + shownLarge, (cameraScale << 2) + x, y + row * rowHeight, 0, 36, 0);
         } else {
            drawText(": " + largeBonus, (cameraScale << 2) + x, y + row * rowHeight, 0, 36, 0);
         }
         row++;

         drawText(messages[7][20], x, y + row * rowHeight, 0, 36, 0);
         if (shownLabelled + 20 < labelledBonus) {
            counting = true;
            shownLabelled += 20;
            drawText(": " + shownLabelled, (cameraScale << 2) + x, y + row * rowHeight, 0, 36, 0);
         } else {
            drawText(": " + labelledBonus, (cameraScale << 2) + x, y + row * rowHeight, 0, 36, 0);
         }
         row++;

         drawText(messages[7][23], x, y + row * rowHeight, 0, 36, 0);
         // The total and new score show 0 until every row has finished counting.
         if (counting) {
            drawText(": 0", (cameraScale << 2) + x, y + row * rowHeight, 0, 36, 0);
         } else {
            drawText(": " + totalBonus, (cameraScale << 2) + x, y + row * rowHeight, 0, 36, 0);
         }
         row++;

         drawText(messages[7][21], x, y + row * rowHeight, 0, 36, 0);
         if (counting) {
            drawText(": 0", (cameraScale << 2) + x, y + row * rowHeight, 0, 36, 0);
         } else {
            drawText(": " + newScore, (cameraScale << 2) + x, y + row * rowHeight, 0, 36, 0);
         }

         // A key only leaves once counting is done. A key pressed while counting is cleared in the
         // next check, so it cannot skip the tally.
         if ((isKeyDown() || isKeyD()) && !counting) {
            break;
         }
         if ((isKeyDown() || isKeyD()) && counting) {
            clearKeys();
         }
         if (!counting) {
            drawText(titleText, 5, (gridHeight << 3) - 7, 1, 36, 0);
            drawText(subtitleText, (cameraScale << 3) - subtitleText.length() * 13 + 8,
                  (gridHeight << 3) - 7, 1, 40, 0);
         }

         canvas.repaint();
         canvas.serviceRepaints();
         // Busy-waits so each frame takes at least 55 ms, about 18 frames per second.
         while (System.currentTimeMillis() - timeStart < 55)
            Thread.yield();
      }
      if (hudValue != 1) {
         renderer.releaseImage(2);
         renderer.releaseImage(3);
         renderer.releaseImage(4);
      }
      hudValue = 0;
      // The score is committed only after the player leaves the screen.
      counter = newScore;
      playerState[8] = newScore;
      clearKeys();
   }

   /** shows the text of the current level until a key is pressed
    */
   private void showMessageScreen() {
         menuChoice = 3;
         paused = false;
         int old_menuChoice = 0, old_confirmed = 0, pageNumber = 1;
			int levelLen = currentLevel+1;
			String [] strings = {""};
         int waitTime = 0;
         lineCount = 10;
         scrollOffset = 0;
			
         String [] viewport = loadMessages(levelLen);
			
         // Centres short texts. With 10 lines and 4 strings: 65 + 15 * (6 / 2) = 110.
         int yLine = 65;
         if (viewport.length < lineCount) {
            yLine = yLine + 15 * ((lineCount - viewport.length) / 2);
         }

         while (true) {

            ++tileSize;

            long timeStart = System.currentTimeMillis();

            renderer.clearCommands();

            drawPanel();


            // Keys are ignored for the first two frames, so a key still down from the previous
            // screen does not close this one at once.
            if ((isKeyDown() || isKeyD()) && waitTime >= 2) {
               break;
            }

				drawTextList(viewport, lineCount, cameraScale << 2, yLine);
           if (waitTime < 2) {
               ++waitTime;
            }

				drawText(titleText, 5, (gridHeight << 3) - 7, 0, 36, 1);
				drawText(subtitleText, 
						(cameraScale << 3) - 
						(subtitleText.length() * 13) + 8, (gridHeight << 3) - 7, 
						0, 40, 0);


            canvas.repaint();
            canvas.serviceRepaints();
            while (System.currentTimeMillis() - timeStart < 55)
               Thread.yield();
         }
         
         GameCanvas.midlet.active = false;

         /* consume the up and down keys */
         clearKeys();

         // Clears only bit 0x100 of playerState[11] and keeps the other bits.
         playerState[11] &= ~0x100;
   }


    /**
     * scrollOffset must already be valid for strings. Callers reset it to 0 before a new list.
     */
    private void drawTextList(String [] strings, int n_lines, int aX, int aY) {
		boolean up = canvas.keyStates[1];
		boolean down = canvas.keyStates[6];
		int yy = 0;
		int numLines =  (strings.length > n_lines) ? n_lines : strings.length;
		for (int i = 0; i < numLines; ++i) {
			// drawText returns extra height, which is added so later lines move down below wrapped
			// text.
			yy += drawText(strings[scrollOffset + i], aX, aY + i*16 + yy, 0, 17, 0);
      }

      // Scrolling and arrows only apply when the list is longer than the visible lines.
      // scrollOffset is kept within 0 to strings.length - n_lines.
      if (strings.length > n_lines) {
         if (down) {
            ++scrollOffset;
            if (scrollOffset >= strings.length - n_lines)
               scrollOffset = strings.length - n_lines;
            // Keys are cleared after each step, so one press moves one line.
            clearKeys();
         } else if (up) {
            --scrollOffset;
            if (scrollOffset <= 0)
               scrollOffset = 0;
            clearKeys();
         }
         if (scrollOffset + n_lines < strings.length) {
            // The arrow shows only when more lines lie in that direction. (animPhase >> 1 & 1)
            // makes it bob by one pixel.
            renderer.queueLine(renderer.cameraX + 
					(cameraScale << 2) + 1, 
					renderer.cameraY + (gridHeight << 3) - 25 - 25 - 
					(animPhase >> 1 & 1), 3, 0, 2);
         }
			
         if (scrollOffset > 0) {
            renderer.queueLine(renderer.cameraX + (cameraScale << 2) - 1, 
					renderer.cameraY + (gridHeight << 3) - 25 - 10 - 25 + (animPhase >> 1 & 1), 
					3, 0, 0);
         }
      }
    }

   
   
	/**
	 * The record is text of the form credits~frameCounter!scrollX@, for example "3~1!10@". If the
	 * store has other than exactly one record, the fields keep their values.
	 */
	private void loadSettings() {
		 try {
			 RecordStore recordStore = RecordStore.openRecordStore("GAR", false);
			
			 if (recordStore.getNumRecords() == 1) {
				 byte [] bytes = recordStore.getRecord(1);
				 String str = new String(bytes);
				int index = str.indexOf("~");
				credits = Integer.parseInt(str.substring(0, index));
				int nextIndex = str.indexOf("!");
				frameCounter = Integer.parseInt(str.substring(index + 1, nextIndex));
				scrollX = Integer.parseInt(str.substring(nextIndex + 1, str.indexOf("@")));
			 }
			 recordStore.closeRecordStore();
		 } catch (Exception exception) {
			currentLevel = 0;
			frameCounter = 1;
			scrollX = 10;
		 }
	}
	

	
	
	/**
	 * Writes the same format that loadSettings parses. The first save adds record 1, and later
	 * saves overwrite it. Failures are ignored.
	 */
	private void saveSettings() {
		 try
		 {
			 RecordStore recordStore = RecordStore.openRecordStore("GAR", true);
			 byte [] bytes = (credits+"~" + frameCounter + "!" + scrollX + "@").getBytes();
			 if (recordStore.getNumRecords() == 0)
			 {
				 recordStore.addRecord(bytes, 0, bytes.length);
			 }
			 else
			 {
				 recordStore.setRecord(1, bytes, 0, bytes.length);
			 }
			 recordStore.closeRecordStore();
		 } 
		 catch (Exception exception)
		 {
		 }
	}


   /**
    * The table is kept in descending order. A score must be nonzero and strictly above an entry,
    * so a tie does not displace it. Entries from that slot down shift one place and the last entry
    * drops off.
    */
   public byte findHighScoreSlot() {
      int score = playerState[8];
	  
      for (byte i = 0; i < 4; ++i) {
         if (heroLevels[i] < score && score != 0) {
            for (byte j = (byte) 3; j > i; --j) {
               heroLevels[j] = heroLevels[j-1];
               heroNames[j] = heroNames[j-1];
            }
            // The slot is left holding a copy of the entry below it. setHighScoreName must be
            // called next to fill it.
            byteFlag = i;
            return (byte)1;
         }
      }
      return 0;
   }


   public void setHighScoreName(String s) {
      heroNames[byteFlag] = s;
      // Scores above 32767 wrap when cast to short.
      heroLevels[byteFlag] = (short) playerState[8];

      saveHighScores();
   }
	
   public void resetHighScores() {
      for (int i = 0; i < 4; ++i) {
         heroNames[i] = "XXX";
         heroLevels[i] = (short)0;
      }
      saveHighScores();
   }

   /**
    * The record layout is 4 pairs of (UTF name, short score), in the order saveHighScores writes
    * them. Any error leaves the table as it was.
    */
   public void loadHighScores() {
      ByteArrayInputStream bos = null;
      DataInputStream dis = null;
	    System.gc();

      try {
         RecordStore recordStore = RecordStore.openRecordStore("scores", true);
			 if (recordStore.getNumRecords() > 0) {
	         byte[] b = recordStore.getRecord(1);
				 bos = new ByteArrayInputStream(b);
		 		 dis = new DataInputStream(bos);
	         recordStore.closeRecordStore();  // Close
				 if (b != null) {
					 for (byte i = 0; i < 4; ++i) {
						 heroNames[i] = dis.readUTF ();
						 heroLevels[i] = dis.readShort ();
					 }
				 } 
			}
			 dis.close();
			 dis = null;
			 bos.close();
			 bos = null;
			 System.gc();
		 } catch (Exception exception) {}
 }



   /**
    * Any change to this layout must match loadHighScores.
    */
   private void saveHighScores() {
      ByteArrayOutputStream bos = null;
      DataOutputStream dos = null;
	 		 System.gc();
      try {
         bos = new ByteArrayOutputStream();
         dos = new DataOutputStream(bos);
         for (byte i = 0; i < 4; ++i) {
            dos.writeUTF(heroNames[i]);
            dos.writeShort(heroLevels[i]);
         }
         byte [] bytes = (bos.toByteArray());
         RecordStore recordStore = RecordStore.openRecordStore("scores", true);
         if (recordStore.getNumRecords() == 0) {
           recordStore.addRecord(bytes, 0, bytes.length);
         } else {
           recordStore.setRecord (1, bytes, 0, bytes.length);
         }
         dos.close();
         dos = null;
         bos.close();
         bos = null;
		 		 System.gc();
      } catch (Exception e) {
      }
   }

   /**
    * Ids outside 0 to 7 leave both texts unchanged but still set hintIndex.
    */
   void setHint(int hintId) {
      accumulator = hintId;
      if (hintId == 0) {
         titleText = messages[7][7];
		   subtitleText = "";
      } else if (hintId == 1) {
			  titleText = messages[7][7];
		   subtitleText = messages[7][9];
      } else if (hintId == 2) {
         titleText = "";
		   subtitleText = messages[7][9];
      } else if (hintId == 3) {
         titleText = messages[7][2];
		   subtitleText = messages[7][3];
      } else if (hintId == 4) {
         titleText = messages[7][10];
		   subtitleText = "";
      } else if (hintId == 5) {
         titleText = messages[7][8];
		   subtitleText = "";
		} else if (hintId == 6) {
         titleText = messages[7][13];
		   subtitleText = messages[7][14];
		} else if (hintId == 7) {
         titleText = messages[7][19];
		   subtitleText = "";
      }
      hintIndex = (byte) hintId;
   }
   
	void clearHint() {
		titleText = "";
		subtitleText = "";
		hintIndex = -1;
	}
 

   /**
    * Ten bars, 6 pixels apart, with heights 3 to 30. Every bar gets command 4. Bars 1 to mode also
    * get command 5, so mode 4 marks the first four.
    */
   public void drawPowerMeter() {



      short x = 30;
      short y = (short) (15 + (gridHeight << 2));

      if (frameCounter == 1) {
    	   renderer.queueSetColor(255, 255, 0, 0, 0);
      } else {
    	   renderer.queueSetColor(255, 0, 0, 100, 0);
      }
      for (byte i = 1; i <= 10; ++i) {
         if (i <= mode) {
					renderer.queueSetColor(renderer.cameraX + x, renderer.cameraY + y - i * 3, 3, i * 3, 5);
         }
			renderer.queueSetColor(renderer.cameraX + x, renderer.cameraY + y - i * 3, 3, i * 3, 4);
         x += 6;
               } 

      if (frameCounter == 1) {

         renderer.queueLine(renderer.cameraX + (cameraScale << 2) -
                              renderer.spriteData[3][0] -
                              (animPhase >> 1 & 1),
                              renderer.cameraY + y + 20,
                              3, 0, 3);

         renderer.queueLine(renderer.cameraX + (cameraScale << 2) +
                              renderer.spriteData[3][0] +
                              (animPhase >> 1 & 1),
                              renderer.cameraY + y + 20 - 2,
                              3, 0, 1);

      }

      // mode stays within 1 to 10 and can only change when frameCounter is 1. One press moves it
      // one step.
      if (isKeyFire() && mode < 10 && frameCounter == 1) {
         ++mode;
         clearKeys();
      } else if (isKeyLeft() && mode > 1 && frameCounter == 1) {
         --mode;
         clearKeys();
      }
   }

	Player player;
   
	/**
	 * Music plays only when frameCounter is 1, and the file is "/<levelLen>.mid". The earlier
	 * player is stopped first, so only one plays at a time.
	 */
	public void playMidi(int levelLen, int i) {
		 try
		 {
			 if (frameCounter == 1) {
				stopMusic();
				System.out.println(levelLen + " " + i);
				player = Manager.createPlayer(getClass().getResourceAsStream("/" + levelLen + ".mid"), "audio/midi");
				player.realize();
				player.prefetch();
				// The loop count is set before start because a started player rejects
				// setLoopCount. Per the media API, -1 loops forever.
				player.setLoopCount(i);
				player.start();
			 }
		}
		catch (Exception exception) {}
	}

	public void stopMusic()
	{
		try {
			// deallocate and close release the device, so this player cannot be restarted
			// afterwards.
			if (frameCounter == 1 && player != null) {
				player.stop();
				player.deallocate();
				player.close();
			}
		} catch (Exception exception) {}
	}
}
