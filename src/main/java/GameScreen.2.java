import java.util.Random;
import javax.microedition.rms.RecordStore;

public class GameScreen
{
	
	public static boolean paused;
	private static int tileSize = 32;
	private static int[][] animFrames;
	private static byte[] eventOrder;
	public static int menuChoice;
	private static String[][] messages;
	private static int credits;
	public static int currentLevel;
	private static short[] cellHeads;
	public static int gridHeight;
	public static int cameraScale;
	public static LevelView renderer;
	char cursorChar = ' ';
	public int animMode = 99;
	private boolean busy;
	private int cursor = 0;
	private boolean active;
	private boolean active2 = false;
	String message = "";
	private static int eventHead;
	private int mouseX = 0;
	int hold = 0;
	private static int spriteHead;
	private int idleFrames = 0;
	private int baseY = cameraScale + 8;
	private static int animPhase = 0;
	private static int scrollOffset = 0;
	private static int lineCount = 0;
	private static int difficulty;
	private static short[] levelCounts;
	private int frameTick = 0;
	public int health = 0;
	public int pauseReturn = 0;
	private static int frame;
	private int checkpointIndex = 0;
	private static int frameCount;
	private static Random random;
	int baseY2 = -16;

    private static GameCanvas canvas;

    long cursorTime;
    int cursorTimeout = 999;
    byte cursorBlink = 0;
    boolean cursorVisible;
    public static int resultCode = 0;
    private static int counter = 0;
    public static int frameCounter;
    public static int confirmed;

	// anchor: 17 = centred, 36 = left/bottom, 40 = right/bottom; scale 1 uses the large font
	public int drawText(String text, int x, int y, int color, int anchor, int scale)
	{
		int widthAcc;
		int offsetX;
		// Each glyph advances 13 px at scale 1 and 8 px otherwise. For anchor 17 the string is
		// centred on x; for example "ABC" at scale 0 starts at x - 12 and ends at x + 12.
		switch (anchor)
		{
			case 17:

				if ((text.length() % 2) == 0)
				{
					offsetX = -(text.length() / 2) * (scale == 1 ? 13 : 8);
				}
				else
				{
					// An odd length needs an extra half glyph so the middle character sits on x.
					// For five glyphs at scale 1 the offset is -(2 * 13) - 6 = -32.
					offsetX = -(text.length() / 2) * (scale == 1 ? 13 : 8) - (scale == 1 ? 13 : 8) / 2;
				}

				offsetX += x;
				widthAcc = 0;
				break;
			case 36:

				// Bottom anchors lift the text by the glyph height (14 px at scale 1, 16 px
				// otherwise), so y names the baseline rather than the top.
				widthAcc = -(scale == 1 ? 14 : 16);
				offsetX = x;

				y += widthAcc;
				widthAcc = 0;
				break;
			case 40:

				widthAcc = -(scale == 1 ? 14 : 16);

				// The right anchor moves the start left by the full run width, so the last glyph
				// ends at x.
				offsetX = x - text.length() * (scale == 1 ? 13 : 8);

				y += widthAcc;
				widthAcc = 0;
				break;
			default:

				offsetX = x;
				widthAcc = 0;
				break;

		}

		// Every branch leaves widthAcc at 0, so callers always get 0 back whatever the anchor.
		for (int i = 0; i < text.length(); ++i)
		{
			char ch = text.charAt(i);
			int finalY = y;

			if (animMode != 99)
			{
				if (scale == 1)
				{
					// Large text bobs while animMode is not 99. The offset |4 - (idleFrames + i) %
					// 8| stays in 0..4, and the phase shifts by one per character, so neighbouring
					// letters sit at different heights.
					finalY = y + Math.abs(4 - (idleFrames + i) % 8);
				}
			}


            renderer.queueText(offsetX, finalY, ch, color, scale);
			offsetX += (scale == 1 ? 13 : 8);

		}

		return widthAcc;
	}

    private boolean isKeyUp()
    {
        return canvas.keyStates[1];
    }

    private boolean isKeyFire()
    {
        return canvas.keyStates[5];
    }

    private boolean isKeyLeft()
    {
        return canvas.keyStates[2];
    }

    private boolean isKeyRight()
    {
        return canvas.keyStates[6];
    }

    private boolean isKeyDown()
    {
        return canvas.keyStates[8];
    }

    private boolean isKeyA()
    {
        return canvas.keyStates[12];
    }

    private boolean isKeyB()
    {
        return canvas.keyStates[11];
    }

    private boolean isKeyC()
    {
        return canvas.keyStates[13];
    }

    private boolean isKeyD()
    {
        return canvas.keyStates[14];
    }

    private boolean consumeKeyBack()
    {
        // The soft back key is one-shot. Reading it clears the flag, so a second call in the same
        // frame returns only the held state of key 15.
        if (canvas.backKey.pressed)
        {
            canvas.backKey.pressed = false;
            return true;
        }
        return canvas.keyStates[15];
    }

    private int readKeyMask()
    {
        // Building the mask consumes a pending back press as a side effect. Bit values are not in
        // key order; D is 32 and back is 64.
        return (isKeyUp() ? 1 : 0) |
                (isKeyFire() ? 2 : 0) |
                (isKeyRight() ? 4 : 0) |
                (isKeyLeft() ? 8 : 0) |
                (isKeyDown() ? 16 : 0) |
                (isKeyA() ? 256 : 0) |
                (isKeyB() ? 512 : 0) |
                (isKeyC() ? 1024 : 0) |
                (isKeyD() ? 32 : 0) |
                (consumeKeyBack() ? 64 : 0);
    }

    private void clearKeys()
    {
        for (int i = 0; i < canvas.keyStates.length; ++i)
        {
            canvas.keyStates[i] = false;
        }
    }

    int accumulator;
    static String[] heroNames = {"XXX", "XXX", "XXX", "XXX"};
    static short[] heroLevels = {0, 0, 0, 0};
    static String titleText = "";
    static String subtitleText = "";


    /**
     * Menu loop driven by resultCode. States 0 to 4 are selectable menus, 5 is a scrolling list,
     * and 12 is the animated title. 17 means leave the loop, and the return below happens before
     * anything for that frame is drawn.
     */
    private void runGameLoop()
    {

        tileSize = 0;
		menuChoice = 0;
		int done = 0

		;
		int spare1 = 0;
		int spare2 = 0;
		int spare3 = 0;
		int panelWidth = 136;
		int panelHeight = 40;

		String[] lines = {""};

        // Every place that sets done also sets resultCode to 17, so the return further down ends
        // the loop before this test sees done again.
        while (done == 0)
        {
            long startMillis = System.currentTimeMillis();
            ++animPhase;

            renderer.clearCommands();
            // While animMode is anything but 99, all keys are wiped before they are read, so no
            // input reaches the handlers below in that frame.
            if (animMode != 99)
            {
                clearKeys();
            }

            boolean up = isKeyUp();
            boolean right = isKeyRight();
            boolean fire = isKeyFire();
            boolean left = isKeyLeft();
            boolean down = canvas.keyStates[8];
            boolean clearFlag = canvas.keyStates[14];
            boolean backPressed = canvas.keyStates[15];

            // Worked out from resultCode before input is handled. It is computed again further
            // down because the handlers may change the state.
            int inMenu = (resultCode == 0 || resultCode == 1 || resultCode == 2 || resultCode == 3 || resultCode == 4)
                    ? 1 : 0;

            int scrolling = (resultCode == 5) ? 1 : 0;

            // Only one of these four branches runs per frame. Up and right scroll state 5, while
            // fire and left move the selection in states 0 to 4.
            if (up && scrolling != 0)
            {
                --scrollOffset;
                if (scrollOffset <= 0)
                {
                    scrollOffset = 0;
                }
            }
            else if (right && scrolling != 0)
            {
                ++scrollOffset;
                // The largest offset keeps the last page full. With 15 lines and lineCount 10 it
                // stops at 5.
                if (scrollOffset >= messages[resultCode].length - lineCount)
                {
                    scrollOffset = messages[resultCode].length - lineCount;
                }
            }

            else if (fire && inMenu != 0)
            {
                // Fire steps down and wraps from the last entry back to 0. Left steps up and wraps
                // from 0 to the last entry.
                menuChoice = (menuChoice < messages[resultCode].length - 1) ? menuChoice + 1 : 0;
                animMode = 1;
                health = 0;
                clearKeys();
            }
            else if (left && inMenu != 0)
            {
                menuChoice = (menuChoice > 0) ? menuChoice - 1 : messages[resultCode].length - 1;
                animMode = 0;
                health = 0;
                clearKeys();
            }

            // Back goes from state 3 to state 2. In states 0 and 1 it does nothing beyond clearing
            // keys. States 2, 4, 7, 8, 9 and 11 return to the main menu, and 5, 6, 10, 14 and 15
            // have their own targets.
            if (backPressed)
            {
                if (resultCode == 3)
                {
                    resultCode = 2;
                    menuChoice = 0;
                    baseY = 0;
                }
                else if (resultCode != 11 && resultCode != 7 && resultCode != 8 && resultCode != 9 && (inMenu == 0 || resultCode == 0 || resultCode == 1))
                {
                    if (resultCode == 14)
                    {
                        frameCounter = 0;
                        resultCode = 12;
                        setHint(5);
                        saveSettings();
                        menuChoice = 0;
                    }
                    else if (resultCode == 15)
                    {
                        resultCode = 4;
                        setHint(1);
                    }
                    else if (resultCode == 10)
                    {
                        resultCode = 4;
                        setHint(1);
                    }
                    else if (resultCode == 5)
                    {
                        resultCode = 1;
                        pauseReturn = 1;
                        setHint(0);
                    }
                    else if (resultCode == 6)
                    {
                        setHint(4);
                        pauseReturn = 0;
                        confirmed = 0;
                        showStatsScreen();
                        // A result of 1 sends the player to name entry in state 13; any other
                        // value returns to the main menu.
                        if (findHighScoreSlot() == 1)
                        {
                            resultCode = 13;
                            setHint(6);
                            message = "";
                        }
                        else
                        {
                            resultCode = 0;
                            setHint(0);
                            menuChoice = 0;
                            baseY = 0;
                        }
                    }
                }
                else
                {
                    if (resultCode == 2 || resultCode == 4)
                    {
                        baseY = 0;
                    }
                    resultCode = 0;
                    setHint(0);
                    menuChoice = 0;
                }
                clearKeys();
            }

            // Key 14 confirms in states 5, 6, 9, 10 and 14. Those cases reset clearFlag so the
            // same press is not handled again by the down switch below. In other states it stays
            // set and acts like down.
            if (clearFlag)
            {
                switch (resultCode)
                {
                    case 5:
                        canvas.keyStates[14] = false;
                        clearFlag = false;
                        active = false;
                        setHint(4);
                        showStatsScreen();
                        if (findHighScoreSlot() == 1)
                        {
                            resultCode = 13;
                            setHint(6);
                            message = "";
                        }
                        else
                        {
                            resultCode = 0;
                            setHint(0);
                            menuChoice = 0;
                        }
                        break;
                    case 6:
                        canvas.keyStates[14] = false;
                        pauseReturn = 0;
                        confirmed = 0;
                        clearFlag = false;
                        done = 1;
                        paused = false;
                        frameTick = 0;
                        busy = true;
                        resultCode = 17;
                        break;
                    case 9:
                        canvas.keyStates[14] = false;
                        // Quitting returns at once, without clearing keys or drawing the frame.
                        canvas.backKey.quit();
                        return;
                    case 10:
                        canvas.keyStates[14] = false;
                        clearFlag = false;
                        resetHighScores();
                        resultCode = 11;
                        setHint(2);
                        break;
                    case 14:
                        canvas.keyStates[14] = false;
                        clearFlag = false;
                        frameCounter = 1;
                        resultCode = 12;
                        setHint(5);
                        saveSettings();
                        menuChoice = 0;
                        break;
                }
                clearKeys();
            }

            // Both keys are released first so a held key fires only once per press.
            if (down || clearFlag)
            {
                canvas.keyStates[8] = false;
                canvas.keyStates[14] = false;
                switch (resultCode)
                {
                    case 0:
                        switch (menuChoice)
                        {
                            case 0:
                                confirmed = 0;
                                resultCode = 2;
                                setHint(1);
                                baseY = 0;
                                break;
                            case 1:
                                resultCode = 7;
                                lineCount = 12;
                                scrollOffset = 0;
                                lines = loadMessages(9);
                                setHint(2);
                                break;
                            case 2:
                                loadHighScores();
                                resultCode = 11;
                                setHint(2);
                                break;
                            case 3:
                                resultCode = 4;
                                setHint(1);
                                baseY = 0;
                                break;
                            case 4:
                                resultCode = 8;
                                lineCount = 12;
                                scrollOffset = 0;
                                lines = loadMessages(10);
                                setHint(2);
                                break;
                            case 5:
                                resultCode = 9;
                                setHint(3);
                                break;
                        }
                        break;
                    case 1:
                        if (menuChoice == 0)
                        {
                            confirmed = 1;
                            done = 1;
                            resultCode = 17;
                        }
                        else if (menuChoice == 1)
                        {
                            baseY = 0;
                            frameCounter = 1 - frameCounter;
                            saveSettings();
                        }
                        else if (menuChoice == 2)
                        {
                            resultCode = 5;
                            setHint(3);
                            lineCount = 10;
                            if (messages[resultCode].length <= lineCount)
                            {
                                lineCount = messages[resultCode].length;
                            }
                            scrollOffset = 0;
                        }
                        break;
                    case 2:
                        pauseReturn = 0;
                        confirmed = 0;
                        if (menuChoice == 0)
                        {
                            currentLevel = 0;
                            done = 1;
                            frameTick = 0;
                            counter = 0;
                            paused = false;
                            resultCode = 17;
                            active2 = false;
                            try
                            {
                                // A new game drops any saved progress. A missing store throws, and
                                // that is ignored so the start still goes ahead.
                                RecordStore.deleteRecordStore("savedata");
                            }
                            catch (Exception ex)
                            {
                            }
                            runIntro();
                        }
                        else
                        {
                            resultCode = 3;
                            scrollOffset = 0;
                            // Visible level rows follow the screen height. For gridHeight 40 this
                            // gives 320 % 18 - 3 = 11, capped at the list length.
                            lineCount = (gridHeight << 3) % 18 - 3;
                            if (messages[resultCode].length <= lineCount)
                            {
                                lineCount = messages[resultCode].length;
                            }
                            baseY = 0;
                            menuChoice = 0;
                        }
                        break;
                    case 3:
                        pauseReturn = 0;
                        confirmed = 0;
                        // Only entries up to credits can be started; higher entries are drawn
                        // differently below and ignore down.
                        if (menuChoice <= credits)
                        {
                            counter = 0;
                            currentLevel = menuChoice;
                            paused = false;
                            done = 1;
                            frameTick = 0;
                            resultCode = 17;
                            active2 = false;
                            try
                            {
                                RecordStore.deleteRecordStore("savedata");
                            }
                            catch (Exception ex)
                            {
                            }
                            if (menuChoice == 0)
                            {
                                runIntro();
                            }
                        }
                        break;
                    case 4:
                        if (menuChoice == 0)
                        {
                            baseY = 0;
                            frameCounter = 1 - frameCounter;
                            saveSettings();
                        }
                        else if (menuChoice == 1)
                        {
                            resultCode = 10;
                            setHint(3);
                        }
                        break;
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 14:
                        break;
                    case 12:
                        // Down on the title stops the music and sets idleFrames, which starts the
                        // slide-out handled below.
                        stopMusic();
                        idleFrames = 1;
                        clearHint();
                        break;
                    case 16:
                        resultCode = 0;
                        setHint(0);
                        break;


                    default:
                        resultCode = 0;
                        setHint(0);
                        break;
                }
                // The selection is kept in states 1, 3 and 12, because state 12 uses menuChoice as
                // its "music started" flag. It is also kept when the loop is about to exit.
                if (done == 0 && resultCode != 1 && resultCode != 3 && resultCode != 12)
                {
                    menuChoice = 0;
                }
                clearKeys();
            }

            inMenu = (resultCode == 0 || resultCode == 1 || resultCode == 2 || resultCode == 3 || resultCode == 4) ? 1 : 0;

            int isScrollMenu = (resultCode == 7 || resultCode == 8 || resultCode == 14 || resultCode == 5) ? 1 : 0;

            int unused = 0;

            if (resultCode == 17)
            {
                return;
            }

            if (isScrollMenu != 0)
            {
                int barOffset = (gridHeight << 2) - 50;
            }

            if (resultCode == 12)
            {
                int yOff = 0;

                // Everything in the title group is offset by health. Lowering health slides the
                // whole group left.
                renderer.queueArc(renderer.cameraX, renderer.cameraY, 2, 0, 20);

                renderer.queueDraw(255, 131, 180, 206, 0);

                renderer.queueDraw(renderer.cameraX + (cameraScale << 3) + 5 + health,
                        renderer.cameraY + (gridHeight << 3) - 41 - 40,
                        cameraScale << 3,
                        81,
                        5);

                renderer.queueClip(renderer.cameraX + (cameraScale << 3) + 5 + health,
                        renderer.cameraY,
                        cameraScale << 2,
                        gridHeight << 3,
                        1);

                renderer.queueArc(renderer.cameraX + (cameraScale << 3) + 5 + health,
                        renderer.cameraY + (gridHeight << 3) - yOff + 1 + 3 - 5,
                        3, 0, 36);

                renderer.queueClip(renderer.cameraX + (cameraScale << 3) + 5 + health,
                        renderer.cameraY,
                        cameraScale << 2,
                        gridHeight << 3,
                        2);

                renderer.queueClip(renderer.cameraX + (cameraScale << 2) + (cameraScale << 3) + 5 + health,
                        renderer.cameraY,
                        cameraScale << 2,
                        gridHeight << 3,
                        1);

                renderer.queueArc(renderer.cameraX + (cameraScale << 3) + (cameraScale << 3) + 5 + health,
                        renderer.cameraY + (gridHeight << 3) - yOff + 1 + 3 - 5,
                        3, 0, 40);

                renderer.queueClip(renderer.cameraX + (cameraScale << 2) + (cameraScale << 3) + 5 + health,
                        renderer.cameraY,
                        cameraScale << 2,
                        gridHeight << 3,
                        2);

                renderer.queueArc(renderer.cameraX + (cameraScale << 3) + health,
                        renderer.cameraY + (gridHeight << 3) - renderer.images[3].getHeight() - yOff,
                        4, 0, 36);

                // menuChoice works as a one-time latch here, so the title music starts only on the
                // first frame of state 12.
                if (menuChoice == 0)
                {
                    menuChoice = 1;
                    playMidi(0, -1);
                }

                if (idleFrames != 0)
                {
                    // The group moves 8 px per frame until the next step would pass 7 px short of
                    // the image's own width. Then the title resets and falls back to the main
                    // menu.
                    if (health - 8 >= -renderer.images[3].getWidth() + 7)
                    {
                        health -= 8;
                    }
                    else
                    {
                        idleFrames = 0;
                        health = 0;
                        menuChoice = 0;
                        stopMusic();
                        baseY = cameraScale + 8;
                        resultCode = 0;
                        setHint(0);
                    }
                }
            }
            else if (inMenu != 0)
            {
                renderer.queueArc(renderer.cameraX, renderer.cameraY, 2, 0, 20);
            }
            else
            {
                drawPanel();
            }

            if (inMenu != 0)
            {
                // Toggle entries show their current value, with frameCounter 1 or 0 choosing
                // between two fixed labels.
                if ((resultCode == 4 && menuChoice == 0) || (resultCode == 1 && menuChoice == 1))
                {
                    showMessage(messages[resultCode][menuChoice] + " " + (frameCounter == 1 ? messages[7][5] : messages[7][6]));
                }
                else if (resultCode == 3 && menuChoice > credits)
                {
                    drawMessage(messages[resultCode][menuChoice], 1);
                }
                else
                {
                    showMessage(messages[resultCode][menuChoice]);
                }
            }
            else if (resultCode == 14)
            {
                drawText(messages[7][22], cameraScale << 2, (gridHeight << 2) - 12, 0, 17, 0);
            }
            else if (resultCode == 7 || resultCode == 8)
            {
                int yOff = 58;
                if (resultCode == 7)
                {
                    drawText(messages[0][1], cameraScale << 2, yOff - 28, 0, 17, 1);
                }
                else
                {
                    drawText(messages[0][4], cameraScale << 2, yOff - 28, 0, 17, 1);
                }
                drawTextList(lines, lineCount - 1, cameraScale << 2, yOff);
            }
            else if (isScrollMenu != 0)
            {
                int yOff = 45;
                if (resultCode == 5)
                {
                    yOff = 90;
                }
                // Rows from scrollOffset to scrollOffset + lineCount - 1 are drawn 16 px apart.
                // The clamps above keep this inside the message array.
                for (int row = scrollOffset; row < scrollOffset + lineCount; ++row)
                {
                    drawText(messages[resultCode][row], cameraScale << 2, yOff + (row - scrollOffset) * 16, 0, 17, 0);
                }
            }
            else if (resultCode == 9)
            {
                drawText(messages[7][1], cameraScale << 2, (gridHeight << 2) - 12, 0, 17, 0);
            }
            else if (resultCode == 10)
            {
                drawText(messages[7][0], cameraScale << 2, (gridHeight << 2) - 20, 0, 17, 0);
                drawText(messages[7][1], cameraScale << 2, gridHeight << 2, 0, 17, 0);
            }
            else if (resultCode == 6)
            {
                int yOff = 95;
                // State 6 draws two rows from scrollOffset plus entries 6 and 7, so its message
                // list needs at least eight entries.
                for (int row = scrollOffset; row < scrollOffset + 2; ++row)
                {
                    drawText(messages[resultCode][row], cameraScale << 2, yOff + (row - scrollOffset) * 16, 0, 17, 0);
                }
                drawText(messages[resultCode][6], cameraScale << 2, yOff + 48, 0, 17, 0);
                drawText(messages[resultCode][7], cameraScale << 2, yOff + 70, 0, 17, 0);
            }
            else if (resultCode != 11 && resultCode != 16)
            {
                if (resultCode == 13)
                {
                    drawNameEntry();
                }
                else if (resultCode == 15)
                {
                    drawPowerMeter();
                }
            }
            else
            {
                drawText(messages[7][15], cameraScale << 2, 40, 0, 17, 1);
                int yOff = 95;
                drawText(messages[7][16], 60, yOff, 0, 36, 1);
                drawText(messages[7][17], 130, yOff, 0, 36, 1);
                yOff += 28;
                // The score table always shows four rows 28 px apart, matching the four-entry
                // heroNames and heroLevels arrays.
                for (int rowIndex = 0; rowIndex < 4; ++rowIndex)
                {
                    drawText(heroNames[rowIndex], 60, yOff + rowIndex * 28, 0, 36, 0);
                    drawText("" + heroLevels[rowIndex], 130, yOff + rowIndex * 28, 0, 36, 0);
                }
            }


            if (resultCode == 12)
            {
                drawText(titleText, 3, (gridHeight << 3) - 2 - 10, 0, 36, 1);
            }
            else if (accumulator == 0 || accumulator == 1)
            {
                drawText(titleText, 20, (gridHeight << 3) - 2 - 5, 1, 36, 0);
                drawText(subtitleText, (cameraScale << 3) - subtitleText.length() * 7 + 2, (gridHeight << 3) - 2 - 5, 1, 40, 0);
            }
            else if (accumulator == 6 || accumulator == 2)
            {
                drawText(titleText, 15, (gridHeight << 3) - 2 - 5, 1, 36, 0);
                drawText(subtitleText, (cameraScale << 3) - subtitleText.length() * 7 + 20, (gridHeight << 3) - 2 - 5, 1, 40, 0);
            }
            else if (accumulator == 3)
            {
                drawText(titleText, 10, (gridHeight << 3) - 2 - 5, 1, 36, 0);
                drawText(subtitleText, (cameraScale << 3) - subtitleText.length() * 12 + 10, (gridHeight << 3) - 2 - 5, 1, 40, 0);
            }
            else
            {
                drawText(titleText, 5, (gridHeight << 3) - 2 - 5, 1, 36, 0);
                drawText(subtitleText, (cameraScale << 3) - subtitleText.length() * 12, (gridHeight << 3) - 2 - 5, 1, 40, 0);
            }
            


            canvas.repaint();
            // serviceRepaints blocks until the queued paint has run, so this frame's commands are
            // drawn before the next frame clears them.
            canvas.serviceRepaints();

            // hold each frame for at least 90 ms
            while (System.currentTimeMillis() - startMillis < 55 * 2 - 20)
            {
                // A busy wait with yield rather than a sleep. Time spent painting counts toward
                // the 90 ms, so slow frames get no extra delay.
                Thread.yield();
            }
        }

    }

    /**
     * Draws a full-screen area and then an inner one set 10 px in from each side, 20 px from the
     * top and 30 px from the bottom.
     */
    public void drawPanel()
    {
        renderer.queueDraw(255, 255, 150, 0, 0);
        
        renderer.queueDraw(
                renderer.cameraX,
                renderer.cameraY,
                cameraScale << 3,
                gridHeight << 3,
                5);
        renderer.queueDraw(255, 255, 255, 255, 0);
        renderer.queueDraw(
                renderer.cameraX + 10,
                renderer.cameraY + 20,
                (cameraScale << 3) - 20,
                (gridHeight << 3) - 50,
                7);
    }

    public void drawNameEntry()
    {
        int nameX = (cameraScale << 2) - 10;
        int nameY = (gridHeight << 2) + 10;
        int charSize = 8;
        drawText(messages[7][18], cameraScale << 2, (gridHeight << 2) - 24 - 10,
                0, 17, 0);
        // The underline flips on every call, so it blinks at the frame rate, on one frame and off
        // the next.
        cursorVisible = !cursorVisible;
        // Names hold at most three characters; the pending character is shown only while there is
        // room for it.
        if (message.length() < 3)
        {
            drawText(message + cursorChar, nameX, nameY, 0, 36, 0);
        }
        else
        {
            drawText(message, nameX, nameY, 0, 36, 0);
        }

        // Each committed character moves the underline 7 px; two characters put it 14 px to the
        // right of nameX.
        int nameWidth = message.length() * charSize - message.length();

        renderer.queueDraw(255, 0, 0, 100, 0);

        if (message.length() == 0 && cursorVisible)
        {
            renderer.queueDraw(renderer.cameraX + nameX, renderer.cameraY + nameY + 2,
                    charSize, 2, 5);
        }
        else if (message.length() < 3 && cursorVisible)
        {
            renderer.queueDraw(renderer.cameraX + nameX + nameWidth, renderer.cameraY + nameY + 2,
                    charSize, 2, 5);
        }

        renderer.queueDraw(renderer.cameraX + nameX - 10,
                renderer.cameraY + nameY - 15,
                40, 20, 4);

        // The test compares whole seconds, so the pending character is committed after more than 1
        // s but under 3 s, depending on where cursorTime fell within its second.
        int blinkOn = (System.currentTimeMillis() / 1000L - cursorTime / 1000L) == 2 ? 1 : 0;
        // A space means no character is pending, so nothing is committed.
        int canType = (cursorChar != ' ' && message.length() < 3) ? 1 : 0;

        // commit the pending character after it has been shown for two seconds
        if (blinkOn != 0 && canType != 0)
        {
            message = message + cursorChar;
            cursorTimeout = 999;
            cursorChar = ' ';
            cursorTime = System.currentTimeMillis();
            cursorBlink = 0;
        }

    }

    private void showMessage(String text)
    {
        drawMessage(text, 0);
    }
}
