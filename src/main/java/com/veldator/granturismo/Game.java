/*
 * Runs the game's screen loop and holds the resources and selections that the other screens share.
 * startApp starts a thread whose run calls updateState until exit is requested. Each race, menu or
 * resumed-race step shows a canvas and then blocks inside that canvas's run until the canvas sets
 * a new state. Images, sprites and fonts live in static fields that the race and menu screens
 * read; loadRaceOverlay and loadMenuImages fill them, and the gameLoaded and menuLoaded flags keep
 * the once-only parts from loading again. The chosen car, opponent, tournament, difficulty and
 * unlock level are also static, and loadRaceImages picks its images from them.
 */
package com.veldator.granturismo;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.Animation;
import unnamed.BitmapFont;
import unnamed.MenuScreen;
import unnamed.RaceCanvas;
import unnamed.RaceEngine;
import unnamed.RacingFont;
import unnamed.RandomUtil;
import unnamed.ResourceLoader;
import unnamed.Scene;
import unnamed.SmallFont;
import unnamed.SoundManager;

/**
 * Owns the screen loop: a thread from startApp runs updateState until state becomes -1, and the
 * race, menu and resumed race screens each block that thread until they set a new state.
 */
public class Game extends MIDlet implements Runnable {
   public static final byte[][] tournamentTracks
         = new byte[][]{{ 0, 1, 2 }, { 4, 3, 0 }, { 2, 1, 4 }, { 3, 0, 1 }};

   /**
    * Indexed by tournament in single-player loadRaceImages to pick the second car image:
    * tournament 0 gives car1.png and tournament 3 gives car4.png.
    */
   public static final byte[] playerOrder = new byte[]{ 1, 2, 3, 4 };
   /**
    * Five rows of four values; in this file only the row length is read, to size carOrder in
    * setPlayerCar.
    */
   public static final short[][] carSpeeds
         = new short[][]{{ 7, 8, 7, 7 }, { 9, 7, 7, 7 }, { 9, 8, 8, 7 }, { 9, 8, 9, 8 }, { 9, 9, 9, 9 }};

   /**
    * Each of these name lists has five entries, indexed 0 to 4 by car, tournament or track slot;
    * the menu car list has a sixth entry that loadMenuImages loads after its loop.
    */
   public static final String[] zoomImageNames
         = new String[]{ "zoom0.png", "zoom1.png", "zoom2.png", "zoom3.png", "zoom4.png" };

   public static final String[] faceImageNames
         = new String[]{ "face0.png", "face1.png", "face2.png", "face3.png", "face4.png" };

   public static final String[] tileImageNames
         = new String[]{ "tilesEngland.png", "tilesSpain.png", "tilesJapan.png", "tilesUsa.png", "tilesFinland.png" };

   public static final String[] flagImageNames
         = new String[]{ "flag0.png", "flag1.png", "flag2.png", "flag3.png", "flag4.png" };

   public static final String[] carImageNames
         = new String[]{ "car0.png", "car1.png", "car2.png", "car3.png", "car4.png" };

   public static final String[] menuCarImageNames
         = new String[]{
               "menuCar0.png", "menuCar1.png", "menuCar2.png",
               "menuCar3.png", "menuCar4.png", "menuCar5.png"
         };
   /**
    * Also written by RaceCanvas, which sets 2 with menu 2 on the single-player pause key and 2
    * with menu 12 when the race is left; either change ends that canvas's run and hands control
    * back to updateState.
    */
   public byte state;
   private static byte[] carOrder;
   /**
    * Passed to MenuScreen.setState on each menu entry; -1 marks the first entry made from state 0.
    */
   private static byte nextMenu;
   /**
    * Starts at 1; increaseDifficulty raises it to at most 4, while setDifficulty stores any value
    * it is given.
    */
   private static byte difficulty = 1;
   private static byte tournament;
   private static byte stageToRun;
   private static byte opponent;

   public static boolean multiplayer;
   /**
    * Starts at 1 and unlockNextLevel raises it to at most 5; setUnlockLevel stores any value it is
    * given.
    */
   private static byte unlockLevel = 1;
   private static byte carIndex;
   private static byte playerCar;
   /**
    * Set only by state -1 in updateState; once true, run leaves its loop and calls quit.
    */
   private boolean exitRequested;
   /**
    * Set by setTournament and cleared by runRace after it prepares the race again.
    */
   public static boolean  needsReload;
   public              boolean continuedGame;
   public static boolean  menuLoaded;
   public static boolean  gameLoaded;
   private              Display display;
   private              Thread thread;
   public static        RaceCanvas raceCanvas;
   public static        RaceEngine raceScreen;
   public static Image carImage;
   public static Image carShadowImage;
   public static Image trackImage;
   public static Image gridImage;
   public static Image    skidImage;
   public static Image    optionEnabledImage;
   public static Image    optionDisabledImage;
   public static Image    titleImage;
   public static Image    dashboardImage;
   public static Image    redLedImage;
   public static Image    greenLedImage;
   public static Image    smokeImage;
   public static Image    vsImage;
   public static Image    worldMapImage;
   public static Image    flagImage;
   public static Image    trafficLightImage;
   public static Image    trafficRedLightImage;
   public static Image    logoImage;
   public static Image    arrowsImage;
   public static Image[]  zoomImages;
   public static Image[]  trackTiles;
   public static Image[]  menuCarImages;
   public static Image[]  faceImages;
   public static Image[]  flagImages;
   public static Animation arrowsSprite;
   public static Animation carSprite;
   public static Animation skidSprite;
   public static Animation unusedSprite;
   public static Animation optionSprite;
   public static Animation optionDisabledSprite;
   public static Animation shadowSprite;
   public static Animation smokeSprite;
   public static Animation menuCarSprite;
   public static Animation flagSprite;
   public static BitmapFont racingFont;
   public static BitmapFont smallFont;

   /**
    * These initial values are replaced by the sound ids that loadIds gets during construction.
    */
   public static int    menuId   = 0;
   public static int[]  trackIds = new int[]{ 1, 2, 3, 4, 5 };
   /**
    * Read by RaceCanvas: when true, keys 7 and 9 record a win or a loss during a race.
    */
   public static boolean cheatEnabled = false;


   public Game() {
      // The resource loader singleton is created before initState and before any image is loaded.
      ResourceLoader.getInstance();
      initState();
      display = Display.getDisplay(this);
      display.setCurrent(Scene.mainLayer);
   }

    /**
     * Track sounds are loaded under the names 1 to 5, so trackIds[i] holds the id of sound i + 1,
     * and runRace plays trackIds[tournament].
     */
    private void loadIds() {
        menuId = SoundManager.getInstance().load("menu");

        for (int i = 0; i < trackIds.length; i++) {
            trackIds[i] = SoundManager.getInstance().load(String.valueOf(i + 1));
        }
    }

   public static final void playMusic(int soundId, boolean loop) {
        SoundManager.getInstance().play(soundId, loop, false);
    }

    public static final void stopMusic() {
        SoundManager.getInstance().stopAll();
    }
   /**
    * getOpponentCar reads carOrder, so in single player setPlayerCar must run first. playerOrder
    * has four entries, so tournament must be 0 to 3.
    */
   public static final void loadRaceImages() {
      dashboardImage = ResourceLoader.getInstance().loadImage("dashboard.png");
      // In multiplayer the two car images come from the player's car and the chosen opponent;
      // otherwise they come from carIndex and from playerOrder at the tournament index.
      if (multiplayer) {
         carImage       = ResourceLoader.getInstance().loadImage(carImageNames[playerCar]);
         carShadowImage = ResourceLoader.getInstance().loadImage(carImageNames[opponent]);
      }
      else {
         carImage       = ResourceLoader.getInstance().loadImage(carImageNames[carIndex]);
         carShadowImage = ResourceLoader.getInstance().loadImage(carImageNames[playerOrder[tournament]]);
      }

      if (multiplayer) {
         System.out.println("MULTIPLAYER  --------------------------------------- : " + Game.getTournament());
         trackImage = ResourceLoader.getInstance().loadImage(tileImageNames[getTournament()]);
      }
      else {
         // Single player picks the track tiles from the carOrder slot at the tournament index:
         // after setPlayerCar(1), carOrder is {0, 4, 2, 3}, so tournament 1 gives slot value 4 and
         // tilesFinland.png.
         trackImage = ResourceLoader.getInstance().loadImage(tileImageNames[getOpponentCar()]);
      }

      // The sheet is cut into 16-pixel squares in row order: a 128 by 64 image gives 8 columns, 4
      // rows and 32 tiles, and pixels past the last whole tile are ignored.
      int tileRows = trackImage.getHeight() / 16;
      int tileColumns = trackImage.getWidth() / 16;
      trackTiles = RaceEngine.sliceImages(
            trackImage, 0, 0, tileColumns, tileRows, 16, 16, tileRows * tileColumns
      );
      // Only the sliced tiles are kept; the reference to the full sheet is dropped.
      trackImage     = null;
      carSprite      = new Animation(carImage);
      shadowSprite   = new Animation(carShadowImage);
      carSprite.loadTileSheet();
      shadowSprite.loadTileSheet();
   }

   public static final void loadRaceOverlay() {
      loadRaceImages();
      // The race images above reload on every call because the car and track can change, while
      // this fixed set loads once until initState clears gameLoaded.
      if (!gameLoaded) {
         redLedImage          = ResourceLoader.getInstance().loadImage("redled.png");
         greenLedImage        = ResourceLoader.getInstance().loadImage("greenled.png");
         smokeImage           = ResourceLoader.getInstance().loadImage("smoke.png");
         trafficLightImage    = ResourceLoader.getInstance().loadImage("trafficLight.png");
         trafficRedLightImage = ResourceLoader.getInstance().loadImage("trafficRedLight.png");
         smokeSprite          = new Animation(smokeImage);
         smokeSprite.loadLoopingClip();
         gridImage = ResourceLoader.getInstance().loadImage("grid.png");
         skidImage = ResourceLoader.getInstance().loadImage("skid.png");
         skidSprite = new Animation(skidImage);
         skidSprite.loadMediumClip();
         gameLoaded = true;
      }
   }

    /**
     * Loads the menu resources.
     */
    public final static void loadMenuImages() {
        if (!menuLoaded) {
            optionEnabledImage  = ResourceLoader.getInstance().loadImage("optionEnable.png");
            titleImage          = ResourceLoader.getInstance().loadImage("title.png");
            optionDisabledImage = ResourceLoader.getInstance().loadImage("optionNotAviable.png");
            worldMapImage = ResourceLoader.getInstance().loadImage("worldMap.png");
            vsImage = ResourceLoader.getInstance().loadImage("vs.png");
            flagImage =
                    ResourceLoader.getInstance().loadImage(Game.menuCarImageNames[Game.menuCarImageNames.length - 1]);
            logoImage = ResourceLoader.getInstance().loadImage("logo.png");
            arrowsImage = ResourceLoader.getInstance().loadImage("arrows.png");

            racingFont = new RacingFont();
            smallFont = new SmallFont();

            menuCarImages = new Image[Game.menuCarImageNames.length];
            faceImages = new Image[Game.faceImageNames.length];
            zoomImages = new Image[Game.zoomImageNames.length];
            flagImages = new Image[Game.flagImageNames.length];

            // The loop runs over the five face names and fills the first five slots of each array;
            // the sixth menu car image is loaded separately after it.
            for (int i = 0; i < Game.faceImageNames.length; i++) {
                menuCarImages[i] =
                        ResourceLoader.getInstance().loadImage(Game.menuCarImageNames[i]);
                faceImages[i] =
                        ResourceLoader.getInstance().loadImage(Game.faceImageNames[i]);

                zoomImages[i] =
                        ResourceLoader.getInstance().loadImage(Game.zoomImageNames[i]);
                flagImages[i] =
                        ResourceLoader.getInstance().loadImage(Game.flagImageNames[i]);
            }
            menuCarImages[Game.menuCarImageNames.length - 1] =
                    ResourceLoader.getInstance().loadImage(Game.menuCarImageNames[Game.menuCarImageNames.length - 1]);

            // Strings that hold a backslash followed by n are rewritten so that each of those
            // pairs becomes a real line break.
            RandomUtil.loadStrings("lang.dat");
            for (int i = 0; i < RandomUtil.strings.length; i++) {
                RandomUtil.strings[i] = RandomUtil.replace(RandomUtil.strings[i], "\\n", "\n");
            }

            arrowsSprite = new Animation(arrowsImage);
            optionSprite = new Animation(optionEnabledImage);
            optionDisabledSprite = new Animation(optionDisabledImage);
            menuCarSprite = new Animation(menuCarImages[0]);
            flagSprite = new Animation(flagImage);
            arrowsSprite.loadShortClip();
            flagSprite.loadWideLooping();
            optionSprite.loadTinyClip();
            menuCarSprite.loadWideLooping();
            optionDisabledSprite.loadTinyClip();

            // Set last, so a load that throws partway leaves the flag clear and the next call
            // loads everything again.
            menuLoaded = true;
        }
    }

    /**
     * Clearing the load flags makes the next race or menu reload its resources. State 0 sends the
     * loop to the menu with nextMenu -1.
     */
    public final void initState() {
        needsReload = false;
        gameLoaded = false;
        menuLoaded = false;
        this.state = 0;
        this.loadIds();
    }

    /**
     * Makes the canvas current and asks for a paint; the caller then runs the canvas's loop on
     * this same thread.
     */
    private void showCanvas(Canvas c) {
      this.display.setCurrent(c);
      c.repaint();
   }

   public final void startApp() {
      // A new thread is created on every startApp call, and it runs run below.
      this.thread = new Thread(this);
      this.thread.start();
   }

   public final void pauseApp() {
      // Copies the race clock into frozenTime so that resumeRace can continue from it.
      RaceCanvas.pauseTimer();
   }

   public final void destroyApp(boolean unconditional) {
   }

   public final void quit() {
      try {
         // Ends the MIDlet; an exception thrown here is only printed.
         notifyDestroyed();
      }
      catch (RuntimeException e) {
         e.printStackTrace();
      }
   }

   /**
    * Music is stopped before the track loop starts. The car reloads only if setTournament ran
    * since the last race. raceScreen.start() runs before the canvas is shown. run() returns only when the
    * canvas stops itself.
    */
   private void runRace() {
      loadRaceOverlay();
      // The engine and canvas are created once and reused by later races and by resumeRace.
      if (raceScreen == null) {
         raceScreen = new RaceEngine(this);
      }

      stopMusic();
      // trackIds has five entries, so tournament must be 0 to 4 here.
      playMusic(trackIds[tournament], true);
      if (needsReload) {
         RaceEngine.prepareRace(tournament);
         needsReload = false;
      }

      raceScreen.start();
      if (raceCanvas == null) {
         raceCanvas = new RaceCanvas(this);
      }

      // Makes the next paint clear the whole screen to black before the engine draws.
      RaceCanvas.needsClear = true;
      this.showCanvas(raceCanvas);
      raceCanvas.run();
   }

   private void runMenu() {
      loadMenuImages();
        MenuScreen screen = new MenuScreen(this);

        // On the first entry from state 0, nextMenu is -1 and the menu music is not started.
        if (Game.nextMenu != -1) {
            playMusic(Game.menuId, true);
        }
        screen.setState(Game.nextMenu);
        this.showCanvas(screen);
        screen.run();
    }

   	private void resumeRace() {
      loadRaceOverlay();
		stopMusic();
      playMusic(trackIds[tournament], true);
		if (raceCanvas == null) {
			raceCanvas = new RaceCanvas(this);
		}

		// RaceCanvas sets startTime to the current time minus frozenTime, so the race clock
		// carries on from where the pause stopped it instead of jumping ahead by the time spent in
		// the menu.
		raceCanvas.updateTimer();
		RaceCanvas.needsClear = true;
		showCanvas(raceCanvas);
		raceCanvas.run();
	}

   public static final void setDifficulty(byte level) {
      Game.difficulty = level;
   }

   public final void setMenu(byte menu) {
      Game.nextMenu = menu;
   }

   public final void setCarIndex(byte index) {
      Game.carIndex = index;
   }

   public static final byte getCurrentCar() {
      // Multiplayer keeps the pick in playerCar and single player keeps it in carIndex;
      // loadRaceImages follows the same split.
      return multiplayer ? playerCar : Game.carIndex;
   }

   public static final void setPlayerCar(byte carIndex) {
      // Builds carOrder as the car numbers 0 to 3 with the player's own number replaced by 4:
      // setPlayerCar(2) gives {0, 1, 4, 3}. A carIndex outside 0 to 3 leaves all four numbers in
      // place.
      playerCar = carIndex;
      carOrder = new byte[carSpeeds[0].length];
      byte current = 0;

      for(int car = 0; car < carSpeeds[0].length; car++) {
         if (car != carIndex) {
            carOrder[current] = (byte)car;
         }
         else {
            carOrder[current] = 4;
         }
         current++;
      }
   }

   public static final byte getPlayerCar() {
      return playerCar;
   }

   public static final byte getOpponentCar() {
      // Needs setPlayerCar to have built carOrder, and tournament must be 0 to 3 to stay inside
      // its four entries.
      return carOrder[tournament];
   }

   public final byte getCarOrderAt(int position) {
      // Position must be 0 to 3, and setPlayerCar must have run first.
      return carOrder[position];
   }

   public static final void unlockNextLevel() {
      if (unlockLevel < 5) {
         unlockLevel = (byte)(unlockLevel + 1);
      }
   }

   /**
    * -1 exits, 0 goes to the menu, 1 races, 2 shows the menu and 3 resumes the race. Any other
    * value does nothing, so the loop keeps calling this with no change.
    */
   public final void updateState() {
      switch (state) {
         case -1:
            exitRequested = true;
            break;
         case 0:
            state = 2;
            nextMenu = (byte)-1;
            break;
         case 1:
            runRace();
            break;
         case 2:
            runMenu();
            break;
         case 3:
                resumeRace();
      }
   }

   public final synchronized void run() {
      // Each pass blocks in the current screen's run, so the loop turns over only when a screen
      // changes state.
      while(!exitRequested) {
         updateState();
      }
      quit();
   }

    public final static byte getDifficulty() {
        return difficulty;
    }

   public static final void increaseDifficulty() {
      if (Game.difficulty < 4) {
         Game.difficulty = (byte)(difficulty + 1);
      }
   }

    public final static void setStageToRun(byte stage) {
        stageToRun = stage;
    }

    public final static byte getStageToRun() {
        return stageToRun;
    }
   public static final void setOpponent(byte driver) {
      System.out.println("Opponent : " + driver);
      opponent = driver;
   }
   public static final byte getOpponent() {
      return opponent;
   }
   public static final byte getUnlockLevel() {
      return unlockLevel;
   }
   public static final void setUnlockLevel(byte level) {
      unlockLevel = level;
   }

   public static final void setTournament(byte index) {
      // Marks the race for reload and prepares the chosen tournament at once; runRace prepares it
      // again while needsReload is still set.
      needsReload = true;
      tournament = index;
      RaceEngine.prepareRace(tournament);
   }
   public static final byte getTournament() {
      return tournament;
   }
   
   /**
    * Needs loadMenuImages to have run, because it uses racingFont and text 20 from the language
    * file.
    */
   public static final void drawLogo(Graphics g) {
      // The clip is reset to the full screen first, so the white fill covers the whole screen
      // whatever clip earlier drawing left behind.
      g.setClip(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
      g.setColor(0xffffff);
      g.fillRect(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
      Game.racingFont.drawText(
            RandomUtil.strings[20], g, 0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight, 2
         );
   }
}
