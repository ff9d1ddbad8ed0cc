import java.util.Random;

public class GameScreen{

    public static int cameraScale;
    public static int gridHeight;
    private static boolean gameOver = false;

    private int frameTick = 0;
    private static int[][] animFrames;
    private static byte[] cellEntities;
    private static int[][] enemyStates;
    private static int[] playerState;

    public static LevelView renderer;
    private static int scrollOffset = 0,lineCount=0;
    private static String[][] messages;
    private static int mode;
    private static Random random;
    public static int currentLevel;
    private static int frameCount,goalX;

    int baseY2 = -16;

    private int cursor = 0, anchorY = 0;
    private boolean active;
    boolean canJump=false;
    private boolean active2 = false;
    int ballX=0,ballY=0,slot=0,blockSize=8;
    private static int counter=0;

    public int hudValue=0;
    static String subtitleText="";

    private void updateShooter(final int[] state){
        int event;
        switch (state[9]){
            case 0: {
                int tick=state[4] << 1;
                // The frame is a two-bit field picked from a packed constant by state[4]; state[4]
                // wraps below 12, so the shift stays under 24.
                renderer.queueLine((state[2] +state[6]), (state[3]) - 4, 56 +((267031808 >> tick) & 3), 0, (state[8]==0?4:0));
                if (state[10]==0)renderer.queueLine((state[2] +state[6]), (state[3]) - 4, 50 +((267031808 >> tick) & 3), 0, (state[8]==0?4:0));
                if(++state[4] >= 12)state[4] = 0;
                if(state[8] == 0){if(state[6] < 0)(state)[8] = 1;
                }else if(state[6] > state[5])state[8] = 0;
                // Velocity is in 1/256 steps and eases toward ±640: each tick keeps 15/16 of it
                // and adds +40 or -40 by direction. At 640, (640+128)>>8 moves 3 per tick; at -640
                // the floor shift gives -2.
                state[7] = ((state[7] * 15) >> 4) + state[8] * 80 - 40;
                // Adding 128 before the shift rounds to the nearest whole step, and state[6] only
                // changes by that rounded amount.
                state[6] += (state[7] + 128) >> 8;
                event = state[2] + state[6] - playerState[0];
                int event2 = (state[3]) - playerState[1];
                if (playerState[4]>0 && (event > -16 && event < 16) && (event2>=8 && event2 <=48)){
                    // landing on top of the enemy
                    if (event2 > 28 && playerState[3]>0){
                        canJump=true;
                        playerState[11]|=32;
                        // Only the first stomp counts; state[10] is set once the burst spawns.
                        if (state[10]==0) playerState[18]++;
                        // Leaving the switch skips the hurt check below, but the canJump block
                        // after the switch still runs.
                        break;
                    }
                    // While bit 8 of playerState[11] is set, contact does not call triggerJump
                    // again.
                    if ((playerState[11] & 8)==0) triggerJump(frameTick, (event<0), true);
                }
                break;
            }
            case 1:
                if (canJump){
                    (state)[4]=0;
                }
                if (state[4]<100) renderer.queueLine(state[2] +state[6], (state[3]) - 16, 129 + ((frameTick >> 1)&3), 0, 0);
                // falls through to draw the body
            case 2: {
                if (state[4]<4) renderer.queueLine((state[2] +state[6]), (state[3]) - 4, 56 +(state[9]==2?5:5), 0, (state[8]==0?4:0));
                else renderer.queueLine((state[2] +state[6]), (state[3]) - 4, 62, 0, (state[8]==0?4:0));
                state[4]++;
                // Stun ends when state[4] reaches 100 and walking restarts from 0. A kick ends at
                // 8 and drops back to stun with state[4] left at 8, so the stun that follows lasts
                // 92 ticks.
                if (state[9]==1 && state[4]==100 || state[9]==2 && state[4]==8){
                    // This empty branch keeps state[4] at 8 when a kick ends.
                    if (state[9]==2 && state[4]==8){}
                    else state[4] = 0;
                    state[9]--;
                }
                state[7] = state[7] * 15 >> 4;
                state[6] += state[7] + 128 >> 8;
                event = state[2] + state[6] - playerState[0];
                int event2 = (state[3]) - playerState[1];
                if (playerState[4]>0 && (event > -16 && event < 16) && (event2>28 && event2 <48)){
                    if (playerState[3] > 0){
                        (state)[4] = 0;
                        (state)[9] = 2;
                        playerState[11]|=64;
                    }
                }
                break;
            }
            default:
                break;
        }
        if (canJump){
            if (state[10]==0){
                queueSprite(22,0,state[2] + state[6], state[3], 0, 20);
                // Positions go into 8.8 fixed point here, and the masked random keeps the upward
                // speed between -600 and -855.
                queueSprite(16,0,state[2] + state[6] << 8, (state[3])<<8,0,-600 - (random.nextInt()&255));
                for (int cpt=0;(cpt)<6;cpt++){
                    // Masking with 255 gives 0..255 even for negative ints, so the sideways speed
                    // spans -128..127.
                    queueSprite(15,0,state[2] + state[6] << 8, (state[3])<<8,((random.nextInt()&255) - 128),-600 - (random.nextInt()&255));
                }
                state[10]=1;
            }
            (state)[4]=0;
            (state)[9]=1;
        }
    }

    private void updateRunner(final int[] state){
        int event1,event2;switch (state[9]){
            case 0:
                // Kind 20 moves along y by state[6] and kind 21 along x; every position test below
                // follows that split.
                if (state[0]==20){
                    if (currentLevel<6) renderer.queueSetColor(0xff,0,0, 0, 0);
                    else renderer.queueSetColor(0xff,0xa6,0xa2,0xa2,0);
                    renderer.queueSetColor((state)[2],((state)[3]) - 8,(state)[2],(state)[3] + state[6],1);
                    renderer.queueLine((state)[2],(state)[3] + state[6],32 + ((frameTick >> 2)&1),0,0);
                }else if (state[0]==21)
                    renderer.queueLine((state)[2] + state[6],(state)[3] - 4,36 + (frameTick >> 2)%3,0,state[8]==0?4:0);

                if (++state[4] >= 12)
                    state[4] = 0;

                if (state[8] == 0){
                    --state[6];
                    if (state[6] < 0)
                        state[8] = 1;

                }else{
                    state[6]++;
                    if (state[6] > state[5])
                        state[8] = 0;

                }

                if (state[0]==21){
                    event1 = state[2] + state[6] - playerState[0];
                    event2 = (state)[3] - playerState[1];

                }else{
                    event1 = state[2] - playerState[0];
                    event2 = (state)[3] + state[6] - playerState[1];
                    // While the player is within 32 horizontally and state[8] is 1, state[6] grows
                    // by 4 extra per tick.
                    if (playerState[4]>0 && (event1 > -32 && event1 < 32) && state[8]==1) state[6] +=4;
                }

                if (playerState[4]>0 && (event1 > -16 && event1 < 16) && (event2>5 && event2 <30)){

                    if (event2>24 && playerState[3]>0){
                        canJump=true;
                        playerState[11]|=32;
                        playerState[18]++;
                    }else{
                        triggerJump(frameTick, event1<0);
                    }
                }

                if (canJump){
                    (state)[4] = 0;
                    (state)[9] = 1;
                    if (state[0] == 20)
                        queueSprite(22, 0, (state)[2],(state)[3] + state[6], 0, 20);
                    else
                        queueSprite(22, 0, (state)[2] + state[6],(state)[3], 0, 20);
                }

                // Returning keeps case 1 from running in the same call.
                return;
            case 1:
                if (state[0]==20)
                    renderer.queueLine((state)[2],(state)[3] + state[6],34 + (state)[4] / 3,0,0);

                else if (state[0]==21)
                    renderer.queueLine((state)[2] + state[6],(state)[3],39 + (state)[4] / 3,0,0);

                // The death frames last 6 ticks; state[9] then becomes 2, which no case handles,
                // so nothing more is drawn.
                if (++state[4] >= 6){
                    (state)[4] = 0;
                    state[9]++;
                }

        }return;
    }

    private void drawHud(){
        renderer.queueSetColor(255, 255, 255, 255, 0);
        renderer.queueSetColor(renderer.cameraX + 30, renderer.cameraY + 20, (cameraScale<<3) - 60, (gridHeight<<2) - 20, 7);
        drawTextList(messages[blockSize], 4, cameraScale<<2, 25);

        drawText(messages[7][24], (cameraScale<<2),100, 0,17, 0);
        // Clearing keys keeps the press that closed the box from acting again.
        if (isKeyDown()){
            active2=false;
            blockSize=8;
            clearKeys();
        }
    }

    private void updateTrigger(final int[] state){
        int event1 = state[2] - playerState[0];
        int event2 = (state)[3] - playerState[1];
        renderer.queueLine((state)[2],(state)[3] - 12,6,0,0);
        switch (state[5]){
            case 0:
                // The same box leads to state 2 only when playerState[19] equals goalX; otherwise
                // it opens the message (state 1).
                if (playerState[19]==goalX && (event1 > -22 && event1 < 22) && (event2>=0 && event2 <=40)){
                    (state)[5] = 2;
                    (state)[4] = 0;
                }else if ((event1 > -22 && event1 < 22) && (event2>=0 && event2 <=40)){
                    (state)[5] = 1;
                    (state)[4] = 0;
                    active2=true;
                    scrollOffset = 0;
                }
                break;
            case 2:
                // gameOver is set on the call after the goal was reached.
                gameOver = true;
                clearKeys();
                playerState[14]=0;
                break;
            default:
                break;
        }
        // Entering needs |event1| below 22 but closing needs it beyond 35, so standing near the
        // edge does not reopen the message every frame.
        if (!active2 && state[5]==1 && (event1 < -35 || event1 > 35)) (state)[5] = 0;
    }

    private void updateStomper(final int[] state){
        int event1;
        switch (state[9]){
            case 0:
                renderer.queueLine((state)[2] + state[6],(state)[3] - 23,106 + (state)[4] / 3,0,(state)[8]==0?4:0);
                if (++state[4] >= 12)
                    state[4] = 0;
                if (state[8] == 0){
                    if (state[6] < 0){
                        state[8] = 1;
                        state[4] = 0;
                    }
                }else if (state[6] > state[5]){
                    state[8] = 0;
                    state[4] = 0;
                }
                state[7] = (state[7] * 15 >> 4) + state[8] * 80 - 40;
                state[6] += (state[7] + 128 >> 8);
                event1 = state[2] + state[6] - playerState[0];
                int event2 = (state)[3] - playerState[1] - 8;
                if ((event1 > -16 && event1 < 16) && (event2>=15 && event2 <=40)){
                    state[9]++;
                    (state)[4] = 0;
                }
                return;
            case 1:
                renderer.queueLine((state)[2] + state[6],(state)[3] - 23,109,0,0);
                gameOver = true;
                clearKeys();
                playerState[14]=0;
                return;
        }
        return;
    }

    private void updateBoss(final int[] state){
        int event1,event2;renderer.queueLine(state[2],(state)[3] - 8,99,0,0);
        // state[4] runs to 100 and restarts at 3, so the attack sequence repeats; from 29 through
        // 100 only contact is checked.
        if ((state)[4] == 100)(state)[4] = 3;
        if (++state[4]<29 && playerState[4]!=0){
            if ((state)[4] < 7){
                event2 = 100;
            }else if ((state)[4] < 10){
                event2 = 101;
            }else if ((state)[4] < 13){
                if ((state)[4] == 10)
                    queueEvent(7,1,state[2] - 30 << 8,state[3] - 10 << 8,-200,-300);
                queueEvent(7,0,state[2] + 30 << 8,(state)[3] - 10 << 8,200,-300);
                event2 = 102;
            }else if ((state)[4] < 17){
                event2 = 103;
            }else if ((state)[4] < 21){
                try{
                    Thread.sleep(10L);
                }catch(Exception exc){
                }event2 = 102;
            }else if ((state)[4] < 25){
                try{
                    Thread.sleep(10L);
                }catch(Exception exc){
                }event2 = 103;
            }else event2 = 102;
            renderer.queueLine(state[2],((state)[3]) - 12,event2,0,0);
        }else if (playerState[4]!=0){
            event1 = state[2] - playerState[0];
            event2 = (state)[3] - playerState[1];
            if ((event1 > -16 && event1 < 16) && (event2>0 && event2<40)){
                // Setting playerState[4] to 0 stops both branches above on later calls.
                playerState[4]=0;
                playerState[9]=frameTick-26;
                queueSprite(9,0,state[2]<<8,((state)[3]) - 19 << 8,0,0);
            }
        }
    }

    private void updateBomber(final int[] state){
        // horizontal offset of the cannon, mirrored by facing
        int offset = (state[5] & 1) != 0?renderer.spriteData[67][0] - 4:-(renderer.spriteData[67][0] - 4);
        int event1,event2;
        // State 3 means squashed, and then only the cannon is drawn.
        if (state[6] != 3){
            event1 = state[2] - playerState[0];
            event2 = (state)[3] - playerState[1];
            if (playerState[4]>0 && (event1 > -16 && event1 < 16) && (event2>0 && event2<40)){

                if (event2 > 28 && playerState[3]>0){
                    canJump=true;
                    playerState[18]++;
                    playerState[11]|=32;
                }else{
                    triggerJump(frameTick, event1 < 0);
                }
            }

            if (canJump){
                (state)[6] = 3;
                queueSprite(8,0,(state)[2] << 8,(state)[3] << 8,0,-640);
                queueSprite(22,0,(state)[2],(state)[3],0,20);
            }

            // Fires every 64 ticks; resetting state[4] also restarts the frame choice below.
            if (++state[4] == 64){
                (state)[4] = 0;
                // The muzzle x gets +6 when bit 0 of state[5] is set and -6 when it is clear.
                event1 = (state)[2] + offset + (state[5] & 1) * 12 - 6;
                event2 = (state)[3] - 9;
                // Bit 0 of state[5] picks the side: set gives +500, +550, +600 and clear gives
                // -500, -550, -600, at y offsets -4, -2 and 0.
                queueEvent(6,0,event1 << 8, (event2 - 4) << 8, (state[5] & 1) * 1000 - 500, -500);
                queueEvent(6,0,event1 << 8, (event2 - 2) << 8, (state[5] & 1) * 1100 - 550, -550);
                queueEvent(6,0,event1 << 8, (event2) << 8, (state[5] & 1) * 1200 - 600, -600);
                queueEffect(2,0,event1, (event2));
            }

            // Ticks 50-59 show frame 89 and 60-63 show 90.
            if ((state)[4] >= 50)
                renderer.queueLine((state)[2],(state)[3],89 +((state)[4] < 60?0:1),0,(state[5] & 1) == 0?4:0);

            else renderer.queueLine((state)[2],(state)[3],80,0,(state[5] & 1) == 0?4:0);

        }
        renderer.queueLine((state)[2] + offset,(state)[3],67 +((state)[4] >= 60?1:0),0,(state[5] & 1) == 0?4:0);
    }

    private void updateTurret(final int[] state, int slot){
        int event1,event2;

        // State 3 is destroyed: nothing is checked or drawn.
        if ((state)[9] == 3) return;
        if (playerState[4]>0){
            event1 = state[2] + state[6] - playerState[0];
            event2 = (state)[3] - playerState[1];
            if ((event1 > -16 && event1 < 16) && (event2>0 && event2<40)){
                if (event2 > 28 && playerState[3]>0){
                    canJump=true;
                    playerState[18]++;
                    playerState[11]|=32;
                }else{
                    if (state[9] != 2) triggerJump(frameTick, event1 < 0);
                }
            }
        }

        if (canJump){
            // With state[10] zero a stomp destroys the turret; otherwise it only stuns it (state
            // 2).
            if (state[10]==0){
                (state)[9] = 3;
                queueSprite(8,0,(state)[2] + state[6] << 8,(state)[3] << 8,0,-640);
                queueSprite(22,0,(state)[2] + state[6],(state)[3],0,20);
            }else{
                (state)[4] = 0;
                (state)[9] = 2;
            }
        }

        switch ((state)[9]){
            case 0:
                event1 = state[4] << 1;
                // Same packed lookup, with state[4] below 14, so the shift stays under 28.
                renderer.queueLine((state)[2] + state[6],(state)[3],80 +((267031808 >> event1) & 3),0,(state)[8] == 0?4:0);
                if (state[10] != 0)renderer.queueLine((state)[2] + state[6] + (state[8]*2 - 1)*((1392810 >> event1) & 3),
                        (state)[3] + ((88085760 >> event1) & 3),
                        86,
                        0, (state)[8] == 0?4:0);

                if (state[8] == 0){
                    if (state[6] < 0) (state)[8] = 1;

                }else if (state[6] > state[5]) (state)[8] = 0;

                // Halving plus ±412 settles at ±824, which moves 3 per tick either way:
                // (824+128)>>8 = 3 and (-824+128)>>8 = -3.
                state[7] = (state[7] >> 1) + state[8] * 824 - 412;
                state[6] +=(state[7] + 128 >> 8);
                if (++state[4] >= 14)(state)[4] = 0;
                // remember where the ball is for the launcher
                ballX=state[2] + state[6];
                ballY=state[3];
                // ballX, ballY and slot hold the last turret seen in state 0, and updateLauncher
                // acts on enemyStates at this slot.
                this.slot=slot;
                break;
            case 1:
                if ((state)[4] < 6)renderer.queueLine((state)[2] + state[6],(state)[3],86 +(state)[4] / 3,0,0);
                else if ((state)[4] > 12)renderer.queueLine((state)[2] + state[6],(state)[3],86 +(18 - (state)[4]) / 3,0,0);
                else renderer.queueLine((state)[2] + state[6],(state)[3],88,0,0);
                // The roll lasts 19 ticks and walking resumes with state[4] at 4.
                if (++state[4] >= 19){
                    (state)[4] = 4;
                    state[9] = 0;
                }
                return;
            case 2:
                renderer.queueLine((state)[2] + state[6],(state)[3],86,0,(state)[8]==0?4:0);
                if (++state[4] >= 8){
                    // After a stun the push is ±1012 on top of the halved velocity, so the turret
                    // lurches further than its normal walk.
                    state[7] = (state[7] >> 1) + state[8] * 2024 - 1012;
                    state[6] +=(state[7] + 128 >> 8);
                    (state)[4] = 4;
                    state[9] = 0;
                }
        }
    }

    private void updateLauncher(final int[] state){
        int event1,event2,event3,event4;
        // Once state[5] is set the launcher is neither checked nor drawn again.
        if (state[5]!=0) return;

        if (playerState[4]>0){
            event1 = state[2] - ballX;
            event2 = state[3] - ballY;
            event3 = state[2] + state[6] - playerState[0];
            event4 = (state)[3] - playerState[1];
            // Reacts only when the ball is within 4 horizontally and its y is 1 to 23 less than
            // the launcher's.
            if (event2 > 0 && event2 < 24 && (event1 > (-4) && event1 < 4) && (event4 > (-202) && event4 < 48)){

                if (event3 > -26 && event3 < 26){
                    // The shot heads toward the player: +200 when the player is to the right.
                    queueEvent(5,0,state[2] << 8,(state)[3] + 16 << 8,event3<0?200:-200,0);
                    state[5]=1;
                    enemyStates[slot][4]=0;enemyStates[slot][9]=1;
                }else if (event3 > -64 && event3 < 64){
                    enemyStates[slot][4]=0;
                    enemyStates[slot][9]=2;
                    // abs(state[6] - 1) toggles between 0 and 1.
                    state[6]=Math.abs(state[6]-1);
                }
            }else{
                state[6]=0;
            }
        }
        renderer.queueLine((state)[2] +state[6], (state)[3] - 3, 77, 0, 0);
        renderer.queueLine((state)[2] +state[6], (state)[3] - 4, 78, 0, 0);
    }

    private void updatePatrol(final int[] state){
        int np,event1,event2,event3,event4;
        switch (state[5]){
            case 0:
                if (++state[4] < 96){
                    event1=state[2];event2=(state)[3];
                    // np is the step in a 40-tick loop at half rate, 0..19; for state[4] = 30, (24
                    // % 40) / 2 = 12.
                    np=(state[4] - 6)%40/2;
                    event4=0;
                    if     (state[4] < 6){event3=  (state)[4]/3;}
                    else if (np==0 || np==19)    {event3=  2;}
                    else if ((np==9 || np==10))  {event3=  2 ;event4=4;}
                    else if ((np>0 && np<5))      {event3=3;event1 +=np; event2 -=np;}
                    else if ((np>4 && np<9))      {event3=3;event1 +=np; event2 -=(10 - np);event4=4;}
                    else if ((np>9 && np<=14))    {event3=3;event1 +=(10 - np); event2 -=(np - 10);event4=4;}
                    else          {event3=  3;event1 +=(10 - np); event2 -=(10 - np);}
                    renderer.queueLine(event1,event2,91+event3,0,event4);

                    event1=state[2] - playerState[0];
                    event2=(state)[3] - playerState[1];
                    if (playerState[4]>0 && ((event1 > -25 && event1 < 25) && (event2 >= -24 && event2 < 48))){

                        // The stomp threshold on playerState[3] here is -24, not 0.
                        if (event2 > 28 && playerState[3]>(-24)){
                            canJump=true;
                            playerState[11]|=32;
                        }else{
                            triggerJump(frameTick, event1 < 0);
                        }
                    }

                    if (canJump){
                        (state)[4] = 0;
                        state[5] = 1;
                    }
                    return;
                }
                (state)[4] = 0;
                state[5] = 1;
                return;
            case 1:
            case 2:
                // The post-increment makes the frame use state[4] - 1, giving four frames over 8
                // ticks; the enemy then waits until state[4] passes 70.
                if ((state)[4]++ < 8){
                    renderer.queueLine((state)[2],(state)[3],95 +((state)[4] - 1 >> 1),0,0);
                }
                if ((state)[4] > 70) {(state)[4] = 0;state[5] = 0;}
        }
        return;
    }

    private void updateBlink(final int[] state){
        renderer.queueLine((state)[2],(state)[3], 69 + ((state[4] >> 1)&7),0,0);
        // state[4] runs 0..16 and the frame index at 16 wraps to 0, so frame 69 shows for three
        // ticks in a row.
        if (++state[4] > 16) (state)[4]=0;
    }

    private void updateCoin(final int[] state){
        if (state[6]!=0) return;
        int limit=0,num=0;
        // Kind 0 cycles frames 7-8, kind 1 frames 10-12, kind 2 shows 13 only.
        if (state[5]==0)num=2;
        else if (state[5]==1){limit=3;num=3;
            renderer.queueLine((state)[2],(state)[3],9,0,0);
        }else if (state[5]==2){num=1;limit=6;}

        int dx=state[2]-playerState[0];
        int dy=state[3]-playerState[1];
        boolean flag = false;
        int score = 5;

        if (state[5]<=2){
            if (playerState[4]>0 && (dx >-18 && dx< 18) && (dy>-24 && dy< 32)){
                if (state[5]==0) {playerState[15]++;score=5;} else
                if (state[5]==1) {playerState[17]++;score=20;} else
                if (state[5]==2) {playerState[16]++;score=10;}
                playerState[6]++;
                flag=true;
                // every ten pickups give an extra life, up to three
                if (playerState[6]>=10 && playerState[4]<3){playerState[4]++;playerState[6]-=10;}
            }
        }else if (state[5]==3){
            if (playerState[4]>0 && (dx >-18 && dx< 18) && (dy>-24 && dy< 16)) {flag=true;}
        }else{
            if (playerState[4]>0 && (dx >-18 && dx< 18) && (dy>-16 && dy< 16)) {flag=true;
            playerState[7]=9;
            }
        }

        if (flag){
            state[6]=1;
            if (state[5]<=2){queueSprite(22, 0, (state[2]), (state[3]), 0, score);}
            else if (state[5]==3){active=true;cursor=state[2]-renderer.cameraX;anchorY=(state)[3]-renderer.cameraY;}
        }
        // For kinds 3 and up num is 0, so state[4] is never reset here and keeps counting; kind 3
        // reads it through division and modulo.
        if (++state[4] == (num<<1)){
            (state)[4]=0;
        }
        if      (state[5]<=2) renderer.queueLine((state)[2],(state)[3],(7 +limit + ((state[4] >> 1)%num)),0,0);
        else if (state[5]==3) {
            num=0;
            if      (((state[4] / 4) % 4) < 2){num=0;}
            else if (((state[4] / 4) % 4) == 2){num=2;}
            else if (((state[4] / 4) % 4) == 3){num=4;}
            renderer.queueLine((state)[2],(state)[3],14 +((state[4] / 4)%2),0,num);
        }else
            renderer.queueLine((state)[2],(state)[3],162,0,0);

        return;
    }

    private void updateFloater(final int[] state){
        // A state[8] of 10 is always active; any other value must match playerState[12].
        if (state[8]!=10 && playerState[12]!=state[8]) return;

        int event1=state[2] - playerState[0],event2=state[3] - playerState[1];
        int near = 60;
        if (playerState[4]>0 && ((event1 >  -near && event1 < near) && (event2 > -near && event2 < near))){
            state[4]++;
            if ((state)[4] >= 15) (state)[4] = 0;
            int tick = (state)[4];
            int event3=0,event4=0,event5=0;
            if   (state[5]==2){ event3=0;event4=0;event5= (-renderer.spriteData[3][0]);}
            else if(state[5]==3){ event3=2;event4=0;event5= (renderer.spriteData[3][0]);}
            else if(state[5]==0){ event3=3;event4= (-renderer.spriteData[3][0]);event5= 0;}
            else if(state[5]==1){ event3=1;event4= (renderer.spriteData[3][0]);event5= 0;}

            // state[4] cycles 0..14, so each of the three segments shows for 5 ticks, each one
            // sprite width further out in the direction state[5] picks.
            for (int cpt=0; cpt<3; cpt++){
                if ((tick/5)==(cpt)) renderer.queueLine((state)[2]+event4*(cpt+1) , (state)[3]+event5*(cpt+1), 3,0,event3);
            }
        }
        return;

    }
}
