package unnamed;

import com.veldator.granturismo.Game;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// Main menu and UI screens — handles navigation, car and track selection, race results, settings
public final class MenuScreen extends Canvas implements Runnable {
    private Game game;
    private int imageX;
    private int imageY;
    private byte screenState;
    public static int scaleBase;
    public static int scaledHeight;
    public static int scaledWidth;
    private byte pageIndex;
    private long startTime;
    private boolean visible;
    private byte selectedIndex;
    private boolean running;
    private byte optionIndex;
    // Typing this sequence on the main menu switches on Game.cheatEnabled
    public static final char[] cheatCode;
    private short cheatIndex;
    public static long splashDelay;
    public static final short panelX;
    public static final short panelY;
    public static final short carY;
    public static final short carX;
    public static final short detailX;
    public static final short detailY;
    public static final short timeTextY;
    public static final short statusTextY;
    public static final short boardX;
    public static final short boardY;
    public static final short rightArrowX;
    public static final short arrowY;
    public static final short leftArrowX;
    private byte unlockedCount;
    private byte selectableCount;
    private int titleX;
    private int titleRowY;
    private int titleWidth;
    // Text items
    private TypewriterText[] items;
    private Vector itemLabels;
    private Vector itemValues;
    private int itemCount;
    private int menuOffsetX;
    private int menuOffsetY;
    private int[] timeKeys;
    private int[] valueKeys;
    private long scrollStart;
    private boolean scrollPending;
    private boolean transitionDone;
    private byte scrollLimit;
    private int itemHeight;
    private int textAlign;
    private String timeText;
    private long timerStart;
    private MultiTapInput keyInput;
    public static final short menuX;
    public static final short menuY;
    public static final short[] carOffsetX;
    public static final short[] carOffsetY;
    public static final short headerX;
    public static final short screenWidth;
    public static final short valueX;
    // Car selection
    private String carInfo;
    private String speedText;
    private String menuTitle;
    // Gauge bars
    private int[] barLeft;
    private int[] barTop;
    private int[] barWidth;
    private int[] barHeight;
    private int[][] barKeys;
    private int carPosX;
    private int carPosY;
    private int[] targetX;
    private int[] targetY;
    private int[] startX;
    private int[] startY;
    // Animation
    private long animStart;
    private boolean animFinished;
    private byte backMenu;
    private byte backState;
    public static final short rowY;
    public static final short rightImageX;
    public static final short vsImageX;
    public static final short titleY;
    public static final short[] leftLabelPos;
    public static final short[] rightLabelPos;
    public static final short bottomTextY;
    public static final short iconX;
    public static final short footerY;
    private ColorCycler colorCycle;
    private String statusLine1;
    private String statusLine2;
    public static final int[] segmentColors;
    public static final String[] barEndTimes;
    public static final short[][] zoomPositions;
    public static final short[][] zoomSizes;
    public static final String[][] lapTimes;
    private int[][] timeRange;
    private int[][] positionTable;

    static {
        scaleBase = 1000;
        scaledHeight = RaceCanvas.screenHeight * scaleBase / 208;
        scaledWidth = RaceCanvas.screenWidth * scaleBase / 176;
        cheatCode = new char[]{'1', '9', '7', '9'};
        splashDelay = 1000;
        panelX = (short) ((RaceCanvas.screenWidth - 126) / 2);
        panelY = (short) ((RaceCanvas.screenHeight - 70) / 2);
        carY = (short) (panelY + 70 + 5);
        carX = panelX;
        detailX = (short) (carX + 36 + 5);
        detailY = carY;
        timeTextY = (short) (detailY + 14 + 5);
        statusTextY = (short) (timeTextY + 10);
        boardX = (short) ((RaceCanvas.screenWidth - 94) / 2);
        boardY = (short) ((RaceCanvas.screenHeight - 50) / 3);
        rightArrowX = (short) (boardX + 94 + 2);
        arrowY = (short) (boardY + 22);
        leftArrowX = (short) (boardX - 2);
        menuX = panelX;
        menuY = panelY;
        carOffsetX = new short[]{57, 58, 108, 20, 66};
        carOffsetY = new short[]{22, 29, 31, 29, 13};
        headerX = (short) ((RaceCanvas.screenWidth - 120) / 2);
        screenWidth = (short) RaceCanvas.screenWidth;
        valueX = (short) (headerX + 77);
        rowY = (short) ((RaceCanvas.screenHeight - 50) / 2);
        rightImageX = (short) (RaceCanvas.screenWidth - 36 - 10);
        vsImageX = (short) (46 + (rightImageX - 46 - 72) / 2);
        titleY = (short) (14 + rowY);
        leftLabelPos = new short[]{10, (short) (rowY + 50 + 5)};
        rightLabelPos = new short[]{rightImageX, (short) (rowY + 50 + 5)};
        bottomTextY = (short) (RaceCanvas.screenHeight - 30);
        iconX = (short) ((RaceCanvas.screenWidth - 32) / 2);
        footerY = (short) (RaceCanvas.screenHeight - 8);
        segmentColors = new int[]{-16777216, -12697537, -10461088, -8421760, -6250336, -4144960};
        barEndTimes = new String[]{"0.5", "0.55", "0.65", "0.8", "1", "1.25"};
        zoomPositions = new short[][]{{(short) (119 * scaledWidth / scaleBase), (short) (102 * scaledHeight / scaleBase)},
            {(short) (14 * scaledWidth / scaleBase), (short) (85 * scaledHeight / scaleBase)},
            {(short) (14 * scaledWidth / scaleBase), (short) (97 * scaledHeight / scaleBase)},
            {(short) (103 * scaledWidth / scaleBase), (short) (85 * scaledHeight / scaleBase)},
            {(short) (14 * scaledWidth / scaleBase), (short) (104 * scaledHeight / scaleBase)}};
        zoomSizes = new short[][]{{42, 46}, {46, 38}, {44, 49}, {58, 38}, {22, 42}};
        lapTimes = new String[][]{{"01:10", "00:37", "00:44"}, {"00:54", "01:55", "01:03"}, {"00:44", "01:02", "00:35"}};
    }

    public MenuScreen(Game game) {
        this.cheatIndex = 0;
        this.game = game;
        super.setFullScreenMode(true);
    }

    private void configureNavigation() {
        switch(this.screenState) {
            case -1:
            default:
                break;
            case 0:
            case 2:
                if (this.screenState == 0) {
                    this.backMenu = 0;
                    this.backState = 2;
                } else {
                    this.backMenu = -2;
                    this.backState = 3;
                }
                break;
            case 1:
            case 5:
            case 7:
                this.backMenu = 0;
                this.backState = 2;
                break;
            case 4:
                this.backMenu = 1;
                this.backState = 2;
                break;
            case 6:
                this.backMenu = 7;
                this.backState = 2;
                break;
            case 8:
                this.backMenu = 11;
                this.backState = 2;
                break;
            case 9:
                this.backMenu = 1;
                this.backState = 2;
                break;
            case 11:
                if (this.game.continuedGame) {
                    this.backMenu = 7;
                } else {
                    this.backMenu = 14;
                }

                this.backState = 2;
                break;
            case 14:
                this.backMenu = 7;
                this.backState = 2;
                break;
            case 16:
                this.backMenu = 1;
                this.backState = 2;
                break;
            case 17:
                this.backMenu = 0;
                this.backState = 2;
                break;
            case 18:
                this.backMenu = 7;
                this.backState = 2;
        }

    }

    private void paintLapTimes(Graphics graphics) {
        graphics.setClip(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
        Game.racingFont.drawText(this.menuTitle, graphics, this.titleX, this.titleRowY, this.titleWidth, 2);

        int y = this.titleRowY + 15;

        for(int lap = 0; lap < 3; ++lap) {
            Game.racingFont.drawText(RandomUtil.strings[15] + " " + (lap + 1) + ": " + lapTimes[this.optionIndex][lap], graphics, this.titleX, y, this.titleWidth, 2);
            y += 10;
        }

    }

    private void paintIntro(Graphics graphics) {
        graphics.setClip(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
        graphics.drawImage(Game.logoImage, this.imageX, this.imageY, 20);
    }

    private void resetMenu() {
        this.itemLabels = null;
        this.itemValues = null;
        this.items = null;
        this.running = false;
        this.visible = false;
        this.itemHeight = 20;
        this.textAlign = 2;
        this.selectedIndex = 0;
        this.itemLabels = new Vector();
        this.itemValues = new Vector();
        this.keyInput = new MultiTapInput("^^ABC^DEF^GHI^JKL^MNO\u00d1^PQRS^TUV^WXYZ");
        switch(this.screenState) {
            case 12:
                this.valueKeys = new int[2];
                this.timeKeys = new int[2];
                this.valueKeys[0] = 2;
                this.valueKeys[1] = 30;
                this.timeKeys[0] = 0;
                this.timeKeys[1] = 5000;
                break;
            case 14:
                this.timeRange = new int[4][2];
                this.positionTable = new int[4][2];
                this.resetTimeRange();
                break;
            default:
                this.valueKeys = new int[2];
                this.timeKeys = new int[2];
                this.valueKeys[0] = 2;
                this.timeKeys[0] = 0;
                this.timeKeys[1] = 500;
        }

    }

    private void resetTimeRange() {
        for(int row = 0; row < 4; ++row) {
            this.timeRange[row][0] = 0;
            this.timeRange[row][1] = 500;
        }

    }

    private void updatePositions() {
        int low = this.selectedIndex * 32;
        int high = low + 32;

        for(int row = 0; row < 4; ++row) {
            switch(row) {
                case 0:
                    this.positionTable[row][0] = low;
                    this.positionTable[row][1] = high;
                    break;
                case 1:
                    this.positionTable[row][0] = 50;
                    this.positionTable[row][1] = 94;
                    break;
                case 2:
                    this.positionTable[row][0] = high;
                    this.positionTable[row][1] = low;
                    break;
                case 3:
                    this.positionTable[row][0] = 94;
                    this.positionTable[row][1] = 50;
            }
        }

    }

    public final int addItem(String label) {
        return this.addItem(label, label);
    }

    public final int addItem(String label, String value) {
        this.itemLabels.addElement(label);
        this.itemValues.addElement(value);
        return this.itemLabels.size() - 1;
    }

    private void layoutItems() {
        for(int index = 0; index < this.itemLabels.size(); ++index) {
            int x = this.menuOffsetX;
            int y = 45 + index * 12 + this.menuOffsetY;
            String label = (String)this.itemLabels.elementAt(index);
            if (index == 0) {
                this.items[index].setup(RandomUtil.localize(label), false, x, y, RaceCanvas.screenWidth, this.itemHeight, this.textAlign);
            } else {
                this.items[index].setup(label, false, x, y, RaceCanvas.screenWidth, this.itemHeight, this.textAlign);
            }

            this.items[index].charsPerSecond = 10;
            long startAt = System.currentTimeMillis() + index * 150;
            this.items[index].reset(startAt);
        }

    }

    private void highlightItem(int highlighted) {
        int x = this.menuOffsetX;

        for(int index = 0; index < this.itemLabels.size(); ++index) {
            int y = 45 + index * 12 + this.menuOffsetY;
            if (index == highlighted) {
                this.items[index].setup(RandomUtil.localize((String)this.itemLabels.elementAt(index)), false, x, y, RaceCanvas.screenWidth, this.itemHeight, this.textAlign);
                this.items[index].reset(System.currentTimeMillis());
            } else {
                this.items[index].setup((String)this.itemLabels.elementAt(index), false, x, y, RaceCanvas.screenWidth, this.itemHeight, this.textAlign);
            }
        }

    }

    public final void setState(byte state) {
        this.screenState = state;
        this.resetMenu();
        this.configureNavigation();
        switch(state) {
            case -1:
                this.startTime = System.currentTimeMillis();
                this.imageX = (RaceCanvas.screenWidth - Game.logoImage.getWidth()) / 2;
                this.imageY = (RaceCanvas.screenHeight - Game.logoImage.getHeight()) / 2;
                this.showNotify();
                this.visible = true;
                return;
            case 0:
                Game.cheatEnabled = false;
                this.addItem(RandomUtil.strings[0]);
                Game.multiplayer = false;
                this.addItem(RandomUtil.strings[39]);
                this.addItem(RandomUtil.strings[1]);
                this.addItem(RandomUtil.strings[2]);
                this.addItem(RandomUtil.strings[3]);
                break;
            case 1:
                this.addItem(RandomUtil.strings[33]);
                this.addItem(RandomUtil.strings[8]);
                this.addItem(RandomUtil.strings[9]);
                this.addItem(RandomUtil.strings[10]);
                break;
            case 2:
                this.addItem(RandomUtil.strings[4]);
                this.addItem(RandomUtil.strings[3]);
                break;
            case 4:
                this.pageIndex = 0;
                this.menuTitle = RandomUtil.strings[84 + this.pageIndex];
                this.titleX = 0;
                this.titleRowY = 50;
                this.titleWidth = screenWidth;
                this.showNotify();
                this.visible = true;
                return;
            case 5:
                this.menuTitle = RandomUtil.strings[83];
                this.titleX = 0;
                this.titleRowY = 50;
                this.titleWidth = screenWidth;
                this.showNotify();
                this.visible = true;
                return;
            case 6:
                this.menuTitle = RandomUtil.strings[23];
                this.titleX = 0;
                this.titleRowY = 50;
                this.titleWidth = screenWidth;
                this.showNotify();
                this.visible = true;
                return;
            case 7:
                this.addItem(RandomUtil.strings[4]);
                this.addItem(RandomUtil.strings[5]);
                this.addItem(RandomUtil.strings[10]);
                break;
            case 8:
                this.selectableCount = Game.getUnlockLevel();
                Game.menuCarSprite.sheet = Game.menuCarImages[0];
                break;
            case 9:
                this.optionIndex = 0;
                this.menuTitle = RandomUtil.strings[53 + this.optionIndex];
                this.titleX = 0;
                this.titleRowY = 50;
                this.titleWidth = screenWidth;
                this.showNotify();
                this.visible = true;
                return;
            case 11:
                this.colorCycle = new ColorCycler(-16754784, -7684374);
                if (Game.multiplayer) {
                    this.statusLine1 = RandomUtil.strings[29] + " " + RandomUtil.strings[53 + this.selectedIndex];
                    this.statusLine2 = RandomUtil.strings[30] + " " + RandomUtil.strings[31];
                } else {
                    this.statusLine1 = RandomUtil.strings[29] + " " + RandomUtil.strings[53 + this.game.getCarOrderAt(this.selectedIndex)];
                    this.statusLine2 = RandomUtil.strings[30] + " " + RandomUtil.strings[31];
                }

                this.unlockedCount = Game.getDifficulty();
                this.addItem(RandomUtil.strings[53]);
                this.addItem(RandomUtil.strings[54]);
                this.addItem(RandomUtil.strings[55]);
                this.addItem(RandomUtil.strings[56]);
                if (Game.multiplayer) {
                    this.addItem(RandomUtil.strings[57]);
                }

                this.animFinished = false;
                this.animStart = System.currentTimeMillis();
                byte entry;
                if (Game.multiplayer) {
                    entry = this.selectedIndex;
                } else {
                    entry = this.game.getCarOrderAt(this.selectedIndex);
                }

                this.carPosX = carOffsetX[entry] + menuX - 2;
                this.carPosY = carOffsetY[entry] + menuY - 2;
                this.startX = new int[2];
                this.startY = new int[2];
                this.targetY = new int[2];
                this.targetX = new int[2];
                this.barLeft = new int[6];
                this.barTop = new int[6];
                this.barHeight = new int[6];
                this.barWidth = new int[6];
                this.initBars();
                this.startX[0] = FixedMath.ZERO;
                this.startX[1] = FixedMath.toFixed(zoomSizes[entry][0]);
                this.startY[0] = FixedMath.ZERO;
                this.startY[1] = FixedMath.toFixed(zoomSizes[entry][1]);
                this.targetX[0] = FixedMath.toFixed(this.carPosX);
                this.targetY[0] = FixedMath.toFixed(this.carPosY);
                this.targetX[1] = FixedMath.toFixed(zoomPositions[entry][0]);
                this.targetY[1] = FixedMath.toFixed(zoomPositions[entry][1]);
                break;
            case 12:
                int totalSeconds = (int)(RaceEngine.raceTime / 1000L);
                int minutes = totalSeconds / 60;
                int seconds = totalSeconds % 60;
                String minutesText;
                if (minutes < 10) {
                    minutesText = "0" + minutes;
                } else {
                    minutesText = String.valueOf(minutes);
                }

                String secondsText;
                if (seconds < 10) {
                    secondsText = "0" + seconds;
                } else {
                    secondsText = String.valueOf(seconds);
                }

                this.timeText = minutesText + ":" + secondsText;
                this.showNotify();
                this.visible = true;
                this.timerStart = System.currentTimeMillis();
                return;
            case 13:
                this.showNotify();
                this.visible = true;
                this.timerStart = System.currentTimeMillis();
                return;
            case 14:
                this.animFinished = false;
                this.animStart = System.currentTimeMillis();
                this.carPosX = carOffsetX[this.selectedIndex] + panelX - 2;
                this.carPosY = carOffsetY[this.selectedIndex] + panelY - 2;
                this.startX = new int[2];
                this.startY = new int[2];
                this.targetY = new int[2];
                this.targetX = new int[2];
                this.barLeft = new int[6];
                this.barTop = new int[6];
                this.barHeight = new int[6];
                this.barWidth = new int[6];
                this.initBars();
                this.startX[0] = FixedMath.ZERO;
                this.startX[1] = FixedMath.toFixed(36);
                this.startY[0] = FixedMath.ZERO;
                this.startY[1] = FixedMath.toFixed(50);
                this.targetX[0] = FixedMath.toFixed(this.carPosX);
                this.targetY[0] = FixedMath.toFixed(this.carPosY);
                this.targetX[1] = FixedMath.toFixed(carX);
                this.targetY[1] = FixedMath.toFixed(carY);
                this.showNotify();
                this.updateInfoText();
                this.updatePositions();
                this.visible = true;
                this.itemCount = 5;
                this.colorCycle = new ColorCycler(-16777216, -16711936);
                return;
            case 15:
                this.pageIndex = this.game.getCarOrderAt(Game.getTournament());
                if (RaceEngine.tournamentWon) {
                    this.menuTitle = RandomUtil.strings[78 + this.pageIndex];
                } else {
                    this.menuTitle = RandomUtil.strings[73 + this.pageIndex];
                }

                this.titleX = 0;
                this.titleRowY = 85;
                this.titleWidth = screenWidth;
                this.showNotify();
                this.visible = true;
                return;
            case 16:
                this.addItem(RandomUtil.strings[37]);
                this.addItem(RandomUtil.strings[34]);
                this.addItem(RandomUtil.strings[35]);
                this.addItem(RandomUtil.strings[36]);
                break;
            case 17:
                this.addItem(RandomUtil.strings[40]);
                this.addItem(RandomUtil.strings[41]);
                break;
            case 18:
                this.addItem(RandomUtil.strings[15] + " 1");
                this.addItem(RandomUtil.strings[15] + " 2");
                this.addItem(RandomUtil.strings[15] + " 3");
                break;
            case 19:
            case 20:
            case 24:
                this.showNotify();
                this.visible = true;
                return;
            case 21:
                this.menuTitle = RandomUtil.strings[44];
                this.titleX = 0;
                this.titleRowY = 50;
                this.titleWidth = screenWidth;
                this.showNotify();
                this.visible = true;
                return;
            case 22:
                this.menuTitle = RandomUtil.strings[42];
                this.titleX = 0;
                this.titleRowY = 50;
                this.titleWidth = screenWidth;
                this.showNotify();
                this.visible = true;
                return;
            case 23:
                this.menuTitle = RandomUtil.strings[45];
                this.titleX = 0;
                this.titleRowY = 50;
                this.titleWidth = screenWidth;
                this.showNotify();
                this.visible = true;
                return;
        }

        if (this.screenState == 8) {
            this.itemCount = 5;
        } else {
            int size = this.itemLabels.size();
            this.items = new TypewriterText[size];

            for(int index = 0; index < size; ++index) {
                this.items[index] = new TypewriterText(Game.racingFont);
            }

            this.layoutItems();
            this.itemCount = size;
            this.startItemAnimation();
        }

        this.showNotify();
        this.visible = true;
    }

    private void updateInfoText() {
        this.carInfo = RandomUtil.strings[28] + " " + RandomUtil.strings[63 + this.selectedIndex];
        this.speedText = RandomUtil.strings[58 + this.selectedIndex];
    }

    private void refreshStatus() {
        this.animFinished = false;
        this.animStart = System.currentTimeMillis();
        switch(this.screenState) {
            case 11:
                byte entry;
                if (Game.multiplayer) {
                    entry = this.selectedIndex;
                } else {
                    entry = this.game.getCarOrderAt(this.selectedIndex);
                }

                this.statusLine1 = RandomUtil.strings[29] + " " + RandomUtil.strings[53 + entry];
                if (this.selectedIndex < this.unlockedCount) {
                    this.colorCycle.setColors(-16754784, -7684374);
                    this.statusLine2 = RandomUtil.strings[30] + " " + RandomUtil.strings[31];
                } else {
                    this.colorCycle.setColors(-16777216, -65536);
                    this.statusLine2 = RandomUtil.strings[30] + " " + RandomUtil.strings[32];
                }

                this.carPosX = carOffsetX[entry] + menuX - 2;
                this.carPosY = carOffsetY[entry] + menuY - 2;
                this.startX[1] = FixedMath.toFixed(zoomSizes[entry][0]);
                this.startY[1] = FixedMath.toFixed(zoomSizes[entry][1]);
                this.targetX[0] = FixedMath.toFixed(this.carPosX);
                this.targetY[0] = FixedMath.toFixed(this.carPosY);
                this.targetX[1] = FixedMath.toFixed(zoomPositions[entry][0]);
                this.targetY[1] = FixedMath.toFixed(zoomPositions[entry][1]);
                break;
            case 14:
                this.carPosX = carOffsetX[this.selectedIndex] + panelX - 2;
                this.carPosY = carOffsetY[this.selectedIndex] + panelY - 2;
                this.targetX[0] = FixedMath.toFixed(this.carPosX);
                this.targetY[0] = FixedMath.toFixed(this.carPosY);
        }

    }

    private void updateAnimation() {
        long now = System.currentTimeMillis();
        int elapsed = (int)(now - this.animStart);
        if (elapsed < 500) {
            for(int bar = 0; bar < 6; ++bar) {
                this.barLeft[bar] = FixedMath.roundToInt(RaceEngine.interpolate(this.barKeys[bar], this.targetX, RaceEngine.scaleTime(elapsed)));
                this.barTop[bar] = FixedMath.roundToInt(RaceEngine.interpolate(this.barKeys[bar], this.targetY, RaceEngine.scaleTime(elapsed)));
                this.barWidth[bar] = FixedMath.roundToInt(RaceEngine.interpolate(this.barKeys[bar], this.startX, RaceEngine.scaleTime(elapsed)));
                this.barHeight[bar] = FixedMath.roundToInt(RaceEngine.interpolate(this.barKeys[bar], this.startY, RaceEngine.scaleTime(elapsed)));
            }

        } else {
            this.animFinished = true;
        }
    }

    private void initBars() {
        this.barKeys = new int[6][2];

        for(int bar = 0; bar < 6; ++bar) {
            for(int key = 0; key < 2; ++key) {
                switch(key) {
                    case 0:
                        this.barKeys[bar][0] = FixedMath.ZERO;
                        break;
                    case 1:
                        this.barKeys[bar][1] = FixedMath.parseFixed(barEndTimes[bar]);
                }
            }
        }

    }

    private void paintBackground(Graphics graphics) {
        graphics.setClip(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
        graphics.drawImage(Game.titleImage, RaceCanvas.screenWidth, 0, 24);
    }

    private void paintTimeBar(Graphics graphics, byte align) {
        long now = System.currentTimeMillis();
        long elapsed = now - this.timerStart;
        if (elapsed < 5000L) {
            int elapsedMs = (int)elapsed;
            long barCount = RaceEngine.lerp(this.timeKeys, this.valueKeys, elapsedMs);
            int totalWidth = ((int)barCount << 2);
            int left;
            switch(align) {
                case 0:
                    left = 0;
                    break;
                case 1:
                    left = (short)((RaceCanvas.screenWidth - totalWidth) / 2);
                    break;
                case 2:
                    left = (short)(RaceCanvas.screenWidth - totalWidth);
                    break;
                default:
                    left = 0;
            }

            int x = left;
            short y = bottomTextY;

            for(int segment = 0; (long)segment < barCount; ++segment) {
                graphics.setClip(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
                Game.optionSprite.offsetX = (short)x;
                Game.optionSprite.offsetY = (short)y;
                if (segment == 0) {
                    Game.optionSprite.drawFrame(graphics, 0);
                } else if ((long)segment == barCount - 1L) {
                    Game.optionSprite.drawFrame(graphics, 2);
                } else {
                    Game.optionSprite.drawFrame(graphics, 1);
                }

                x += 4;
            }

        } else {
            this.transitionDone = true;
        }
    }

    public final void paint(Graphics graphics) {
        if (this.running && this.visible) {
            switch(this.screenState) {
                case -1:
                    this.paintIntro(graphics);
                    return;
                case 3:
                case 4:
                case 5:
                    this.paintBackground(graphics);
                    this.paintTitle(graphics);
                    if (this.screenState == 5) {
                        graphics.setClip(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
                        Game.racingFont.drawText("$", graphics, 0, footerY, RaceCanvas.screenWidth, 3);
                        return;
                    }
                    break;
                case 6:
                    this.paintBackground(graphics);
                    this.paintTitle(graphics);
                    break;
                case 8:
                    this.paintStats(graphics);
                    break;
                case 9:
                    this.paintBackground(graphics);
                    this.paintLapTimes(graphics);
                    break;
                case 11:
                    this.paintSelect(graphics);
                    break;
                case 12:
                    this.paintResults(graphics);
                    return;
                case 13:
                    this.paintVersus(graphics);
                    break;
                case 14:
                    this.paintDriverSelect(graphics);
                    break;
                case 15:
                    this.paintSetup(graphics);
                    break;
                case 19:
                case 20:
                case 24:
                    this.paintMessage(graphics);
                    return;
                case 21:
                case 22:
                case 23:
                    this.paintBackground(graphics);
                    this.paintTitle(graphics);
                    break;
                default:
                    this.paintItemList(graphics);
                    break;
            }

            graphics.setClip(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
            if (this.screenState != 4 && this.screenState != 9) {
                Game.racingFont.drawText(RandomUtil.strings[11], graphics, 0, footerY, RaceCanvas.screenWidth, 0);
                if (this.screenState == 23 || this.screenState == 22 || this.screenState == 19 || this.screenState == 20 || this.screenState == 24) {
                    return;
                }
            } else {
                Game.racingFont.drawText(RandomUtil.strings[38], graphics, 0, footerY, RaceCanvas.screenWidth, 0);
            }

            if (this.screenState != 13 && this.screenState != 15 && this.screenState != 0) {
                graphics.setClip(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
                Game.racingFont.drawText("$", graphics, 0, footerY, RaceCanvas.screenWidth, 3);
            }

        } else {
            Game.drawLogo(graphics);
        }
    }

    public final void paintMessage(Graphics graphics) {
        graphics.setClip(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
        this.paintBackground(graphics);
        switch(this.screenState) {
            case -1:
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 21:
            case 22:
            case 23:
            default:
                break;
            case 19:
            case 24:
                Game.racingFont.drawTextBlock(RandomUtil.strings[42], graphics, 0, 40, RaceCanvas.screenWidth, 2);
                return;
            case 20:
                if (Game.raceScreen.raceResult == 1) {
                    Game.racingFont.drawTextBlock(RandomUtil.strings[18], graphics, 0, 40, RaceCanvas.screenWidth, 2);
                    return;
                }

                Game.racingFont.drawTextBlock(RandomUtil.strings[19], graphics, 0, 40, RaceCanvas.screenWidth, 2);
        }

    }

    private void paintResults(Graphics graphics) {
        this.paintBackground(graphics);
        this.paintResultTime(graphics);
        this.paintPlayerPicks(graphics);
        this.paintRecord(graphics);
        this.paintTimeBar(graphics, (byte)1);
    }

    private void paintResultTime(Graphics graphics) {
        graphics.setClip(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
        Game.racingFont.drawText(RandomUtil.strings[26] + ": " + this.timeText, graphics, 10, rowY - 15, RaceCanvas.screenWidth, 0);
    }

    private void paintRecord(Graphics graphics) {
        graphics.setClip(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
        Game.racingFont.drawText("" + RaceEngine.winCount + ":" + RaceEngine.lossCount, graphics, 46, titleY, rightImageX - 46, 2);
    }

    private void paintDriverSelect(Graphics graphics) {
        this.paintBackground(graphics);
        graphics.drawImage(Game.worldMapImage, panelX, panelY, 20);
        if (this.animFinished) {
            graphics.drawImage(Game.faceImages[this.selectedIndex], carX, carY, 20);
            graphics.drawImage(Game.flagImages[this.selectedIndex], detailX, detailY, 20);
            graphics.setClip(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
            Game.racingFont.drawText(this.speedText, graphics, detailX, timeTextY);
            graphics.setClip(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
            Game.racingFont.drawText(this.carInfo, graphics, detailX, statusTextY);
        } else {
            graphics.setClip(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);

            for(int bar = 0; bar < 6; ++bar) {
                graphics.setColor(segmentColors[bar]);
                graphics.drawRect(this.barLeft[bar], this.barTop[bar], this.barWidth[bar], this.barHeight[bar]);
            }
        }

        graphics.setColor(this.colorCycle.colorAt(System.currentTimeMillis()));
        graphics.fillArc(this.carPosX, this.carPosY, 5, 5, 0, 360);
    }

    private void paintVersus(Graphics graphics) {
        this.paintBackground(graphics);
        this.paintRaceLabel(graphics);
        this.paintPlayerPicks(graphics);
        graphics.setClip(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
        graphics.drawImage(Game.vsImage, vsImageX, titleY, 20);
    }

    private void paintRaceLabel(Graphics graphics) {
        graphics.setClip(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
        Game.racingFont.drawText(RandomUtil.strings[15] + " :" + (RaceEngine.stage + 1), graphics, 0, rowY - 20, RaceCanvas.screenWidth, 2);
    }

    private void paintPlayerPicks(Graphics graphics) {
        graphics.drawImage(Game.faceImages[Game.getPlayerCar()], 10, rowY, 20);
        graphics.setClip(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
        if (Game.multiplayer) {
            graphics.drawImage(Game.faceImages[Game.getOpponent()], rightImageX, rowY, 20);
        } else {
            graphics.drawImage(Game.faceImages[Game.getOpponentCar()], rightImageX, rowY, 20);
        }

        if (Game.multiplayer) {
            if (RaceEngine.role == 1) {
                graphics.setClip(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
                Game.racingFont.drawText(RandomUtil.strings[46], graphics, leftLabelPos[0], leftLabelPos[1]);
                graphics.setClip(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
                Game.racingFont.drawText(RandomUtil.strings[48], graphics, rightLabelPos[0], rightLabelPos[1]);
            } else {
                graphics.setClip(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
                Game.racingFont.drawText(RandomUtil.strings[48], graphics, leftLabelPos[0], leftLabelPos[1]);
                graphics.setClip(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
                Game.racingFont.drawText(RandomUtil.strings[46], graphics, rightLabelPos[0], rightLabelPos[1]);
            }
        } else {
            graphics.setClip(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
            Game.racingFont.drawText(RandomUtil.strings[46], graphics, leftLabelPos[0], leftLabelPos[1]);
            graphics.setClip(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
            Game.racingFont.drawText(RandomUtil.strings[47], graphics, rightLabelPos[0], rightLabelPos[1]);
        }

    }

    private void paintStats(Graphics graphics) {
        this.paintBackground(graphics);
        graphics.setClip(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
        Game.menuCarSprite.offsetX = boardX;
        Game.menuCarSprite.offsetY = boardY;
        Game.menuCarSprite.drawAtTime(graphics, System.currentTimeMillis());
        graphics.setClip(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
        Game.arrowsSprite.offsetX = leftArrowX;
        Game.arrowsSprite.offsetY = arrowY;
        Game.arrowsSprite.drawSheetFrame(graphics, 0);
        graphics.setClip(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
        Game.arrowsSprite.offsetX = rightArrowX;
        Game.arrowsSprite.drawSheetFrame(graphics, 1);
        short y = (short)(boardY + 50 + 10);

        for(int stat = 0; stat < 4; ++stat) {
            graphics.setClip(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
            Game.racingFont.drawText(RandomUtil.strings[49 + stat], graphics, headerX, y, RaceCanvas.screenWidth, 0);
            graphics.setClip(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
            Game.racingFont.drawText(String.valueOf(Game.carSpeeds[this.selectedIndex][stat]) + " : 10", graphics, valueX, y, RaceCanvas.screenWidth, 0);
            y += 10;
        }

    }

    private void paintTitle(Graphics graphics) {
        graphics.setClip(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
        switch(this.screenState) {
            case 13:
                Game.smallFont.drawTextBlock(this.menuTitle, graphics, this.titleX, this.titleRowY, this.titleWidth, 2);
                return;
            default:
                Game.racingFont.drawTextBlock(this.menuTitle, graphics, this.titleX, this.titleRowY, this.titleWidth, 2);
        }

    }

    // Grows a highlight bar under the selected item; once it reaches full length the item's text is drawn on it
    private void paintProgressBar(Graphics graphics, short textWidth, byte style, int y, byte align) {
        long now = System.currentTimeMillis();
        long elapsed = now - this.scrollStart;
        long barCount = RaceEngine.lerp(this.timeKeys, this.valueKeys, (int)elapsed);
        int left;
        if (barCount >= (long)this.valueKeys[1]) {
            if (this.scrollPending) {
                this.items[this.selectedIndex].reset(System.currentTimeMillis());
                this.scrollPending = false;
            }

            barCount = (long)this.valueKeys[1];
        }

        int totalWidth = (int)barCount << 2;
        switch(align) {
            case 0:
                left = 0;
                break;
            case 1:
                left = (short)((RaceCanvas.screenWidth - totalWidth) / 2);
                break;
            case 2:
                left = (short)(RaceCanvas.screenWidth - totalWidth);
                break;
            default:
                left = 0;
        }

        int x = left;
        short barY = (short)y;

        for(int segment = 0; (long)segment < barCount; ++segment) {
            graphics.setClip(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
            switch(style) {
                case 0:
                    Game.optionSprite.offsetX = (short)x;
                    Game.optionSprite.offsetY = (short)barY;
                    if (segment == 0) {
                        Game.optionSprite.drawFrame(graphics, 0);
                    } else if ((long)segment == barCount - 1L) {
                        Game.optionSprite.drawFrame(graphics, 2);
                    } else {
                        Game.optionSprite.drawFrame(graphics, 1);
                    }
                    break;
                case 2:
                    Game.optionDisabledSprite.offsetX = (short)x;
                    Game.optionDisabledSprite.offsetY = (short)barY;
                    if (segment == 0) {
                        Game.optionDisabledSprite.drawFrame(graphics, 0);
                    } else if ((long)segment == barCount - 1L) {
                        Game.optionDisabledSprite.drawFrame(graphics, 2);
                    } else {
                        Game.optionDisabledSprite.drawFrame(graphics, 1);
                    }
                    break;
                default:
                    break;
            }

            x += 4;
        }

        if (barCount == (long)this.valueKeys[1]) {
            graphics.setClip(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
            this.items[this.selectedIndex].draw(graphics, System.currentTimeMillis());
        }

    }

    public final void paintSelect(Graphics graphics) {
        this.paintBackground(graphics);
        graphics.drawImage(Game.worldMapImage, menuX, menuY, 20);
        if (this.animFinished) {
            this.paintSelectedMarker(graphics);
        } else {
            graphics.setClip(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);

            for(int bar = 0; bar < 6; ++bar) {
                graphics.setColor(segmentColors[bar]);
                graphics.drawRect(this.barLeft[bar], this.barTop[bar], this.barWidth[bar], this.barHeight[bar]);
            }
        }

        graphics.setColor(this.colorCycle.colorAt(System.currentTimeMillis()));
        graphics.fillArc(this.carPosX, this.carPosY, 5, 5, 0, 360);
        graphics.setClip(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
        Game.racingFont.drawText(this.statusLine1, graphics, 2, RaceCanvas.screenHeight - 28);
        graphics.setClip(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
        Game.racingFont.drawText(this.statusLine2, graphics, 2, RaceCanvas.screenHeight - 20);
    }

    private void paintSelectedMarker(Graphics graphics) {
        byte entry;
        if (Game.multiplayer) {
            entry = this.selectedIndex;
        } else {
            entry = this.game.getCarOrderAt(this.selectedIndex);
        }

        graphics.setColor(this.colorCycle.currentColor());
        graphics.fillRect(zoomPositions[entry][0], zoomPositions[entry][1], zoomSizes[entry][0], zoomSizes[entry][1]);
        graphics.drawImage(Game.zoomImages[entry], zoomPositions[entry][0], zoomPositions[entry][1], 20);
    }

    private void paintSetup(Graphics graphics) {
        this.paintBackground(graphics);
        this.paintSpeedGauge(graphics);
        this.paintTitle(graphics);
    }

    private void paintSpeedGauge(Graphics graphics) {
        graphics.setClip(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
        Game.unusedSprite.offsetX = iconX;
        Game.unusedSprite.offsetY = 30;
        Game.unusedSprite.drawFrame(graphics, Game.getOpponentCar());
    }

    private void paintItemList(Graphics graphics) {
        int y = 45 + this.menuOffsetY - 1;
        this.paintBackground(graphics);
        if (this.screenState == 11) {
            graphics.setClip(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
            Game.racingFont.drawText(RandomUtil.strings[27], graphics, 20, 30, RaceCanvas.screenWidth, 0);
        }

        for(int index = 0; index < this.itemLabels.size(); ++index) {
            byte style;
            if (this.screenState == 11) {
                if (index < this.unlockedCount) {
                    if (index == this.selectedIndex) {
                        style = 0;
                    } else {
                        style = 1;
                    }
                } else {
                    style = 2;
                }
            } else if (index == this.selectedIndex) {
                style = 0;
            } else {
                style = 1;
            }

            String label = (String)this.itemLabels.elementAt(index);

            int textWidth = Game.racingFont.getStringWidth(label);
            if (index == this.selectedIndex) {
                this.paintProgressBar(graphics, (short)textWidth, style, y, (byte)1);
            } else {
                this.items[index].draw(graphics, System.currentTimeMillis());
            }

            y += 12;
        }

    }

    public final void keyPressed(int keyCode) {
        if (this.running && this.screenState != 12) {
            this.keyInput.pressKey(keyCode);
        }
    }

    public final void pollInput() {
        if (this.screenState != 12) {
            this.processKeys();
        }
    }

    private void updateCarImage() {
        if (this.selectedIndex < this.selectableCount) {
            Game.menuCarSprite.sheet = Game.menuCarImages[this.selectedIndex];
        } else {
            Game.menuCarSprite.sheet = Game.menuCarImages[5];
        }

    }

    private void processKeys() {
        while(this.keyInput.hasPending) {
            char key = this.keyInput.readChar();
            if (key == cheatCode[this.cheatIndex]) {
                ++this.cheatIndex;
                if (this.cheatIndex >= cheatCode.length) {
                    if (this.screenState == 0) {
                        Game.cheatEnabled = true;
                    }

                    this.cheatIndex = 0;
                    return;
                }
            } else {
                this.cheatIndex = 0;
            }

            switch(key) {
                case '\u0000':
                case '\u0002':
                case '5':
                    switch(this.screenState) {
                        case 5:
                            this.goBack();
                            continue;
                        case 8:
                            if (this.selectedIndex < this.selectableCount) {
                                this.game.setCarIndex(this.selectedIndex);
                                this.game.setMenu((byte)13);
                                this.game.state = 2;
                                this.running = false;
                            }
                            continue;
                        case 11:
                            if (this.selectedIndex < Game.getDifficulty()) {
                                Game.setTournament(this.selectedIndex);
                                if (Game.multiplayer) {
                                    this.game.setMenu((byte)18);
                                    this.game.state = 2;
                                } else {
                                    this.game.setMenu((byte)8);
                                    this.game.state = 2;
                                }

                                this.running = false;
                            }
                            continue;
                        case 13:
                            this.game.state = 1;
                            this.running = false;
                            continue;
                        case 14:
                            Game.setPlayerCar(this.selectedIndex);
                            if (Game.cheatEnabled) {
                                RaceEngine.saveResult();
                            }

                            if (Game.multiplayer) {
                                this.game.setMenu((byte)19);
                                this.game.state = 2;
                                if (RaceEngine.role == 1) {
                                    RaceEngine.sendChallenge((short)Game.getTournament(), (short)Game.getStageToRun());
                                }

                                RaceEngine.sendCharacter((short)this.selectedIndex);
                            } else {
                                this.game.setMenu((byte)11);
                                this.game.state = 2;
                            }

                            this.running = false;
                            continue;
                        case 15:
                            this.game.setMenu((byte)11);
                            this.game.state = 2;
                            this.running = false;
                            continue;
                        default:
                            this.selectCurrent();
                            continue;
                    }
                case '\u0001':
                    switch(this.screenState) {
                        case 21:
                            RaceEngine.sendDisagree();
                            switch(RaceEngine.role) {
                                case 0:
                                    RaceEngine.closeClient();
                                    break;
                                case 1:
                                    RaceEngine.closeServer();
                            }

                            this.game.setMenu((byte)0);
                            this.game.state = 2;
                            this.running = false;
                            return;
                        default:
                            this.goBack();
                            continue;
                    }
                case '\u0003':
                case '\u0005':
                case '2':
                case '4':
                    --this.selectedIndex;
                    if (this.selectedIndex < 0) {
                        this.selectedIndex = (byte)(this.itemCount - 1);
                    }

                    if (this.screenState == 14) {
                        this.updateInfoText();
                        this.refreshStatus();
                        this.updatePositions();
                    }

                    if (this.screenState == 8) {
                        this.updateCarImage();
                    }

                    if (this.screenState == 11) {
                        this.refreshStatus();
                    }

                    if (this.screenState != 8 && this.screenState != 14 && this.screenState != 13 && this.screenState != 5 && this.screenState != 6 && this.screenState != 4 && this.screenState != 9 && this.screenState != 15 && this.screenState != 19 && this.screenState != 20 && this.screenState != 21 && this.screenState != 22 && this.screenState != 24 && this.screenState != 23) {
                        this.highlightItem(this.selectedIndex);
                        this.startItemAnimation();
                    }
                    continue;
                case '\u0004':
                case '\u0006':
                case '6':
                case '8':
                    ++this.selectedIndex;
                    if (this.selectedIndex >= this.itemCount) {
                        this.selectedIndex = 0;
                    }

                    if (this.screenState == 8) {
                        this.updateCarImage();
                    }

                    if (this.screenState == 14) {
                        this.updateInfoText();
                        this.refreshStatus();
                        this.updatePositions();
                    }

                    if (this.screenState == 11) {
                        this.refreshStatus();
                    }

                    if (this.screenState != 8 && this.screenState != 14 && this.screenState != 13 && this.screenState != 5 && this.screenState != 6 && this.screenState != 4 && this.screenState != 9 && this.screenState != 15 && this.screenState != 19 && this.screenState != 20 && this.screenState != 21 && this.screenState != 22 && this.screenState != 24 && this.screenState != 23) {
                        this.highlightItem(this.selectedIndex);
                        this.startItemAnimation();
                    }
            }
        }

    }

    private void startItemAnimation() {
        this.scrollPending = true;
        this.scrollStart = System.currentTimeMillis();
        this.scrollLimit = (byte)(Game.racingFont.getStringWidth((String)this.itemLabels.elementAt(this.selectedIndex)) + 10 >> 2);
        this.valueKeys[1] = this.scrollLimit;
    }

    private void selectCurrent() {
        this.selectOption(this.selectedIndex);
    }

    private void goBack() {
        this.game.setMenu(this.backMenu);
        this.game.state = this.backState;
        this.running = false;
    }

    public final void selectOption(int option) {
        switch(this.screenState) {
            case 0:
                switch(option) {
                    case 0:
                        if (RaceEngine.loadResult()) {
                            this.game.setMenu((byte)7);
                        } else {
                            this.game.continuedGame = false;
                            if (Game.cheatEnabled) {
                                Game.setDifficulty((byte)4);
                                Game.setUnlockLevel((byte)5);
                            } else {
                                Game.setDifficulty((byte)1);
                                Game.setUnlockLevel((byte)1);
                            }

                            this.game.setMenu((byte)14);
                        }

                        this.game.state = 2;
                        this.running = false;
                        return;
                    case 1:
                        this.game.setMenu((byte)17);
                        this.game.state = 2;
                        Game.multiplayer = true;
                        this.running = false;
                        return;
                    case 2:
                        this.game.setMenu((byte)1);
                        this.game.state = 2;
                        this.running = false;
                        return;
                    case 3:
                        this.game.setMenu((byte)5);
                        this.game.state = 2;
                        this.running = false;
                        return;
                    case 4:
                        this.game.state = -1;
                        this.running = false;
                        return;
                    default:
                        return;
                }
            case 1:
                switch(option) {
                    case 0:
                        this.game.state = 2;
                        this.game.setMenu((byte)16);
                        this.running = false;
                        return;
                    case 1:
                        this.game.state = 2;
                        this.game.setMenu((byte)9);
                        this.running = false;
                        return;
                    case 2:
                        this.game.state = 2;
                        this.game.setMenu((byte)4);
                        this.running = false;
                        return;
                    case 3:
                        this.game.state = 2;
                        this.game.setMenu((byte)0);
                        this.running = false;
                        return;
                    default:
                        return;
                }
            case 2:
                switch(option) {
                    case 0:
                        this.game.state = 3;
                        this.game.setMenu((byte)-2);
                        break;
                    case 1:
                        this.game.state = 2;
                        this.game.setMenu((byte)0);
                        break;
                    default:
                        break;
                }

                this.running = false;
                return;
            case 5:
            case 8:
            case 11:
            default:
                return;
            case 4:
                if (this.pageIndex < 5) {
                    ++this.pageIndex;
                    this.menuTitle = RandomUtil.strings[84 + this.pageIndex];
                    return;
                }

                this.goBack();
                return;
            case 6:
                this.game.state = 2;
                this.game.setMenu((byte)14);
                this.game.continuedGame = false;
                if (Game.cheatEnabled) {
                    Game.setDifficulty((byte)4);
                    Game.setUnlockLevel((byte)5);
                } else {
                    Game.setDifficulty((byte)1);
                    Game.setUnlockLevel((byte)1);
                }

                this.running = false;
                return;
            case 7:
                switch(option) {
                    case 0:
                        this.game.state = 2;
                        this.game.setMenu((byte)11);
                        RaceEngine.loadResult();
                        Game.setPlayerCar(Game.getPlayerCar());
                        this.game.continuedGame = true;
                        this.running = false;
                        return;
                    case 1:
                        this.game.state = 2;
                        this.game.setMenu((byte)6);
                        this.running = false;
                        return;
                    case 2:
                        this.game.state = 2;
                        this.game.setMenu((byte)0);
                        this.running = false;
                    default:
                        return;
                }
            case 9:
                if (this.optionIndex < 2) {
                    ++this.optionIndex;
                    this.menuTitle = RandomUtil.strings[53 + this.optionIndex];
                    return;
                }

                this.goBack();
                return;
            case 16:
                switch(option) {
                    case 0:
                        SoundManager.volume = 0;
                        SoundManager.applyVolume();
                        return;
                    case 1:
                        SoundManager.volume = 25;
                        SoundManager.applyVolume();
                        return;
                    case 2:
                        SoundManager.volume = 50;
                        SoundManager.applyVolume();
                        return;
                    case 3:
                        SoundManager.volume = 75;
                        SoundManager.applyVolume();
                        return;
                    default:
                        return;
                }
            case 17:
                switch(option) {
                    case 0:
                        try {
                            RaceEngine.btManager = new BluetoothManager();
                            RaceEngine.role = 1;
                            RaceEngine.localCar = 0;
                            RaceEngine.loadResult();
                            RaceEngine.initAsHost();
                            if (RaceEngine.pipe.manager.hasError()) {
                                this.game.state = 2;
                                this.game.setMenu((byte)23);
                            } else {
                                this.game.state = 2;
                                this.game.setMenu((byte)24);
                            }

                            if (Game.cheatEnabled) {
                                Game.setUnlockLevel((byte)5);
                                Game.setDifficulty((byte)5);
                            }
                        } catch (Exception ex) {
                            this.game.state = 2;
                            this.game.setMenu((byte)23);
                            this.running = false;
                            return;
                        }

                        this.running = false;
                        return;
                    case 1:
                        try {
                            RaceEngine.btManager = new BluetoothManager();
                            RaceEngine.role = 0;
                            RaceEngine.localCar = 1;
                            if (!RaceEngine.initAsClient()) {
                                this.game.state = 2;
                                this.game.setMenu((byte)23);
                            } else {
                                this.game.state = 2;
                                this.game.setMenu((byte)24);
                            }
                        } catch (Exception ex) {
                            this.game.state = 2;
                            this.game.setMenu((byte)23);
                            this.running = false;
                            return;
                        }

                        this.running = false;
                        break;
                    default:
                        break;
                }

                return;
            case 18:
                Game.setStageToRun(this.selectedIndex);
                this.game.state = 2;
                this.game.setMenu((byte)14);
                this.running = false;
                return;
            case 21:
                RaceEngine.sendAgree();
                this.game.state = 2;
                this.game.setMenu((byte)22);
                this.running = false;
                return;
            case 23:
                this.game.state = 2;
                this.game.setMenu((byte)0);
                this.running = false;
                return;
        }
    }

    public final void run() {
        this.running = true;

        try {
            while(this.running) {
                if (Game.multiplayer) {
                    switch(this.screenState) {
                        case 19:
                            if (!RaceEngine.characterReceived) {
                                RaceEngine.processMessages();
                                break;
                            }

                            switch(RaceEngine.role) {
                                case 0:
                                    System.out.println("Cliente ha recibido informacion del contrincante");
                                    break;
                                case 1:
                                    System.out.println("Servidor ha recibido informacion del contrincante");
                                    break;
                                default:
                                    break;
                            }

                            this.game.state = 2;
                            this.game.setMenu((byte)13);
                            this.running = false;
                            break;
                        case 20:
                            if (!RaceEngine.finishReceived) {
                                RaceEngine.processMessages();
                                break;
                            }

                            switch(RaceEngine.role) {
                                case 0:
                                    System.out.println("Cliente ha recibido final de carrera del servidor");
                                    break;
                                case 1:
                                    System.out.println("Servidor ha recibido final de carrera del cliente");
                                    break;
                                default:
                                    break;
                            }

                            this.game.state = 2;
                            this.game.setMenu((byte)21);
                            this.running = false;
                            break;
                        case 22:
                            if (!RaceEngine.agreeReceived & !RaceEngine.disagreeReceived) {
                                RaceEngine.processMessages();
                                break;
                            }

                            switch(RaceEngine.role) {
                                case 0:
                                    if (RaceEngine.agreeReceived) {
                                        Game.raceScreen = null;
                                        Game.multiplayer = true;
                                        RaceEngine.resetFlags();
                                        this.game.state = 2;
                                        this.game.setMenu((byte)14);
                                    }

                                    if (RaceEngine.disagreeReceived) {
                                        RaceEngine.closeClient();
                                        this.game.state = 2;
                                        this.game.setMenu((byte)0);
                                        RaceEngine.resetFlags();
                                        Game.raceScreen = null;
                                    }
                                    break;
                                case 1:
                                    if (RaceEngine.agreeReceived) {
                                        Game.raceScreen = null;
                                        Game.multiplayer = true;
                                        RaceEngine.resetFlags();
                                        this.game.state = 2;
                                        this.game.setMenu((byte)11);
                                    }

                                    if (RaceEngine.disagreeReceived) {
                                        RaceEngine.closeServer();
                                        this.game.state = 2;
                                        this.game.setMenu((byte)0);
                                        RaceEngine.resetFlags();
                                        Game.raceScreen = null;
                                    }
                                    break;
                                default:
                                    break;
                            }

                            this.running = false;
                            break;
                        case 24:
                            if (RaceEngine.pipe.running) {
                                switch(RaceEngine.role) {
                                    case 0:
                                        this.game.state = 2;
                                        this.game.setMenu((byte)14);
                                        break;
                                    case 1:
                                        this.game.state = 2;
                                        this.game.setMenu((byte)11);
                                        break;
                                    default:
                                        break;
                                }

                                this.running = false;
                            }
                            break;
                        default:
                            break;
                    }
                }

                switch(this.screenState) {
                    case -1:
                        if (System.currentTimeMillis() - this.startTime >= splashDelay) {
                            this.game.setMenu((byte)0);
                            this.game.state = 2;
                            this.running = false;
                        }

                        this.repaint();
                        break;
                    default:
                        this.pollInput();
                        if (this.screenState == 14 || this.screenState == 11) {
                            this.updateAnimation();
                        }

                        this.repaint();
                        if (this.transitionDone) {
                            this.transitionDone = false;
                            if (RaceEngine.finalStage) {
                                this.game.setMenu((byte)11);
                                this.game.state = 2;
                            } else if (Game.multiplayer) {
                                RaceEngine.sendFinish();
                                this.game.setMenu((byte)20);
                                this.game.state = 2;
                            } else {
                                this.game.setMenu((byte)13);
                                this.game.state = 2;
                            }

                            this.running = false;
                        }
                        break;
                }

                Thread.sleep(15L);
                this.serviceRepaints();
            }
        } catch (InterruptedException ex) {
        }
    }
}
