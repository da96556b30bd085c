package unnamed;

import com.veldator.granturismo.Game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class RaceCanvas extends Canvas implements Runnable {
    public static final int screenWidth = Device.screenWidth;
    public static final int screenHeight = Device.screenHeight;
    public static final int panelWidth = screenWidth;

    public static final int panelHeight = screenHeight - 64;
    private boolean running;
    private Game game;
    private MultiTapInput textInput;
    private char lastChar;
    private long startTime = 0;
    private static long currentTime;
    public static long frozenTime = 0;
    public static int cameraX;
    public static int cameraY;
    public static int prevTargetX;
    public static int prevTargetY;
    public static int targetX;
    public static int targetY;
    public static boolean cameraMoving;
    public static boolean needsClear;
    public static long lerpStart;
    public static long lerpDuration = 800L;

    public RaceCanvas(Game game) {
        this.game = game;
        this.textInput = new MultiTapInput("^^abc^def^ghi^jkl^mno\u00f1^pqrs^tuv^wxyz");
        RaceCanvas.cameraMoving = true;
        super.setFullScreenMode(true);
        this.activate();
    }

    public final void updateTimer() {
        this.startTime = System.currentTimeMillis() - frozenTime;
    }

    public final void activate() {
        this.running = true;
    }

    public final void keyPressed(int keyCode) {
        if (this.running) {
            this.textInput.pressKey(keyCode);
        }

    }

    public final void keyReleased(int keyCode) {
        this.textInput.pressLetterKey(keyCode);
    }

    public final void pollKeys() {
        while (this.textInput.hasPending) {
            this.lastChar = this.textInput.readChar();
            this.handleKey(this.lastChar, this.textInput.lastMode);
        }

    }
    
    public static final void pauseTimer()
    {
        RaceCanvas.frozenTime = RaceCanvas.currentTime;
    }

    private void handleKey(char c, byte mode) {
        switch(mode) {
            case 0:
                switch(c) {
                    case '\u0001':
                        if (!Game.multiplayer) {
                            RaceCanvas.frozenTime = RaceCanvas.currentTime;
                            this.game.setMenu((byte)2);
                            this.game.state = 2;
                            this.running = false;
                        }
                        break;
                    case '\u0003':
                    case '4':
                        Game.raceScreen.setCarInput((short)4);
                        break;
                    case '\u0004':
                    case '6':
                        Game.raceScreen.setCarInput((short)3);
                        break;
                    case '7':
                        if(Game.cheatEnabled) {
                            Game.raceScreen.recordWin();
                        }
                        break;
                    case '9':
                        if(Game.cheatEnabled) {
                            Game.raceScreen.recordLoss();
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                switch(c) {
                    case '\u0003':
                    case '\u0004':
                    case '1':
                    case '3':
                    case '4':
                    case '6':
                    case '7':
                    case '9':
                        Game.raceScreen.releaseSteering();
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    public final void paint(Graphics graphics) {
        if (this.running) {
            if (RaceCanvas.needsClear) {
                graphics.setColor(0);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                RaceCanvas.needsClear = false;
            }

            Game.raceScreen.render(graphics);
        }
    }

    public final void run() {
        this.running = true;
        RaceCanvas.currentTime = System.currentTimeMillis() - this.startTime;

        long currentGameTime;
        while (this.running) {
            currentGameTime = System.currentTimeMillis() - this.startTime;
            if (Game.multiplayer) {
                RaceEngine.processMessages();
            }

            // Advance the simulation in fixed 30 ms steps up to the elapsed time
            while (RaceCanvas.currentTime <= currentGameTime) {
                this.pollKeys();
                Game.raceScreen.tick(RaceCanvas.currentTime);
                if (Game.multiplayer || !RaceEngine.leaveRace) {
                    RaceCanvas.currentTime += 30L;
                    continue;
                }
                this.running = false;
                Game.raceScreen.release();
                this.game.setMenu((byte)12);
                this.game.state = 2;
                break;
            }

            if (Game.multiplayer) {
                if (RaceEngine.leaveRace) {
                    if (RaceEngine.role == 0) {
                        RaceEngine.sendState((short)RaceEngine.cars[1].getX(), (short)RaceEngine.cars[1].getY(), RaceEngine.cars[1].angle);
                    } else {
                        RaceEngine.sendState((short)RaceEngine.cars[0].getX(), (short)RaceEngine.cars[0].getY(), RaceEngine.cars[0].angle);
                    }

                    RaceEngine.sendFinish();
                    this.game.setMenu((byte)12);
                    this.game.state = 2;
                    this.running = false;
                } else if (!RaceEngine.finishReceived) {
                    if (RaceEngine.role == 0) {
                        RaceEngine.sendState((short)RaceEngine.cars[1].getX(), (short)RaceEngine.cars[1].getY(), RaceEngine.cars[1].angle);
                    } else {
                        RaceEngine.sendState((short)RaceEngine.cars[0].getX(), (short)RaceEngine.cars[0].getY(), RaceEngine.cars[0].angle);
                    }
                }
            }

            this.repaint();
            this.serviceRepaints();

            try {
                Thread.sleep(30L);
            } catch (InterruptedException e) {
            }
        }

    }

    public static final void setCamera(int x, int y) {
        if (x < 0) {
            RaceCanvas.cameraX = 0;
        } else {
            RaceCanvas.cameraX = x;
        }

        if (y < 0) {
            RaceCanvas.cameraY = 0;
        } else {
            RaceCanvas.cameraY = y;
        }

    }

    public static final void captureTime() {
        RaceCanvas.lerpStart = RaceEngine.now;
    }

    // Eases the camera offset toward the target over lerpDuration, clamped to the map edges
    private static final void moveCamera(int newX, int newY) {
        long elapsed;
        if ((elapsed = RaceEngine.now - RaceCanvas.lerpStart) < RaceCanvas.lerpDuration) {
            int currentCameraX = RaceCanvas.prevTargetX + (int)((long)(RaceCanvas.targetX - RaceCanvas.prevTargetX) * elapsed / RaceCanvas.lerpDuration);
            int currentCameraY = RaceCanvas.prevTargetY + (int)((long)(RaceCanvas.targetY - RaceCanvas.prevTargetY) * elapsed / RaceCanvas.lerpDuration);
            int camToCarX = newX - currentCameraX;
            int camToCarY = newY - currentCameraY;
            if (camToCarX + RaceCanvas.panelWidth > RaceEngine.gridCols << 8) {
                camToCarX = (RaceEngine.gridCols << 8) - RaceCanvas.panelWidth;
            }

            if (camToCarY + RaceCanvas.panelHeight > RaceEngine.gridRows << 8) {
                camToCarY = (RaceEngine.gridRows << 8) - RaceCanvas.panelHeight;
            }

            setCamera(camToCarX, camToCarY);
        } else {
            int currentCameraX = RaceCanvas.targetX;
            int currentCameraY = RaceCanvas.targetY;
            int camToCarX = newX - currentCameraX;
            int camToCarY = newY - currentCameraY;
            if (camToCarX + RaceCanvas.panelWidth > RaceEngine.gridCols << 8) {
                camToCarX = (RaceEngine.gridCols << 8) - RaceCanvas.panelWidth;
            }

            if (camToCarY + RaceCanvas.panelHeight > RaceEngine.gridRows << 8) {
                camToCarY = (RaceEngine.gridRows << 8) - RaceCanvas.panelHeight;
            }

            setCamera(camToCarX, camToCarY);
            RaceCanvas.cameraMoving = true;
        }
    }

    // Takes a new camera target from the car's position and heading when the previous ease has finished
    public static final void followCar(int x, int y, short angle) {
        int[] heading = RaceEngine.angleBounds(angle);
        int[] pointX = RaceEngine.remapAngles(x, y, 0, heading);
        int[] pointY = RaceEngine.remapAngles(x, y, 1, heading);
        int offsetX = (int)RaceEngine.lerp(heading, pointX, angle);
        int offsetY = (int)RaceEngine.lerp(heading, pointY, angle);
        if (RaceCanvas.cameraMoving) {
            RaceCanvas.prevTargetX = RaceCanvas.targetX;
            RaceCanvas.prevTargetY = RaceCanvas.targetY;
            RaceCanvas.targetX = offsetX;
            RaceCanvas.targetY = offsetY;
            captureTime();
            RaceCanvas.cameraMoving = false;
        }
        moveCamera(x, y);
    }

    public static final boolean isVisible(int x, int y, int width, int height) {
        return RaceCanvas.cameraX <= x && RaceCanvas.cameraX + panelWidth >= x + width
                && RaceCanvas.cameraY <= y && RaceCanvas.cameraY + panelHeight >= y + height;
    }
}
