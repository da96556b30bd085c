/*
 * Runs one race of a two-car top-down racing game on MIDP. start loads a cell grid from
 * tracks.txt, 16×16 tile layouts from a levels file and edge templates from interfaces.txt, walks
 * the grid to build world-space left and right edge lists, and places both cars on the start cell.
 * tick drives a phase state machine through update (countdown, racing, result, and the curtain,
 * face-slide and typewriter intro and outro), then points the camera at the local car, while
 * render draws the top strip, the visible cells, the cars and any overlay. World units are 256 per
 * grid cell and 16 per tile, and the top 32 screen pixels hold the lights or progress gauge. Much
 * state is static and shared: the cars, tile data, win and loss counts, and the flags
 * processMessages sets from the Bluetooth pipe, whose send methods write a short message code
 * followed by its fields.
 */
package unnamed;

import com.veldator.granturismo.Game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RaceEngine
{
	public static final short screenWidth = (short)RaceCanvas.screenWidth;
	public static final short textX = (short)(screenWidth - 40);
	/**
	 * Animation lengths in fixed-point seconds: the wipe and slide bounds run from zero to two
	 * seconds, and interpolate maps elapsed time onto each animation's start and end values.
	 */
	public static final int wipeLimit = FixedMath.toFixed(2);
	public static final int slideLimit = FixedMath.toFixed(2);
	/**
	 * Divisor that scaleTime uses to turn milliseconds into fixed-point seconds, so 1500 ms
	 * becomes 1.5.
	 */
	public static final int timeScale = FixedMath.toFixed(1000);
	public static final int stepScale = FixedMath.parseFixed("0.5");
	/**
	 * Used by computeBounce and reflect; at one, computeBounce's sumFactor is two and its
	 * diffFactor is zero.
	 */
	public static final int unitScale = FixedMath.parseFixed("1");
	/**
	 * Start and end grid cells per track, indexed by trackIndex; each array holds five entries, so
	 * trackIndex must stay below five.
	 */
	public static final byte[] startRows;
	public static final byte[] startCols;
	public static final byte[] endRows;
	public static final byte[] endCols;
	/**
	 * The two race cars; which index the local player steers depends on Game.multiplayer and role,
	 * as computed in checkTile and collidesWithTrack.
	 */
	public static CarSprite[] cars;

	private short trackIndex;
	/**
	 * Whole seconds elapsed since lastTick during phase 0; it sets how many red lights
	 * drawCountdown shows.
	 */
	private short countdown;

	private short barX;
	private short barY;
	private short barWidth;

	/**
	 * Gauge mapping for interpolate: barValues holds distances to the finish (full distance, then
	 * zero) and barPositions the matching fixed-point x pixels, so a car at the start sits at barX
	 * and one at the end point at barWidth.
	 */
	private int[] barPositions;
	private int[] barValues;
	private int totalDistance;

	public static byte gridCols;
	public static byte gridRows;
	/**
	 * Race state: 0 countdown, 1 racing, 2 result, 3 curtain grows, 4 opponent face slides in, 5
	 * intro text types out, 6 face slides out, 7 curtain shrinks.
	 */
	private byte phase;

	/**
	 * Cells indexed [row][col]; values 0 to 15 are track pieces that select a tileData layout and
	 * a zones entry, negative values are empty cells.
	 */
	private byte[][] grid;
	private byte[] path;
	/**
	 * 0 shows the marker at the start point, 1 at the end point.
	 */
	private byte markerIndex;
	private byte startRow;
	private byte startCol;
	private byte endRow;
	private byte endCol;
	/**
	 * 0 while undecided, 1 for a win, -1 for a loss; in update only the first car to reach the
	 * goal sets it.
	 */
	public byte raceResult;

	private long lastTick;
	private long raceStart;
	private int startX;
	private int startY;
	private int endX;
	private int endY;
	/**
	 * Top of the finish rectangle tested by isAtGoal, 60 units above endY.
	 */
	private int goalY;
	private int slideX;
	/**
	 * Height in pixels of the black curtain drawn from the top during phases 3 and 7; slideX below
	 * is the x of the opponent face during phases 4 to 6.
	 */
	private int wipeHeight;
	private long slideStart;
	private long wipeStart;
	private int[] slideValues;
	private int[] wipeValues;
	private int[] slideBounds;
	private int[] wipeBounds;

	private boolean ready;
	private boolean pendingStart;
	/**
	 * Set when racing begins so the first racing frame clears the traffic-light strip before the
	 * gauges are drawn.
	 */
	private boolean needsTopClear;
	private boolean showMarker;
	private String introText;
	private String messageText;
	private TypewriterText typewriter;

	public static byte winCount;
	public static byte lossCount;
	public static long now;
	/**
	 * [layout][tileRow][tileCol] codes into Game.trackTiles; 20 layouts of 16×16 tiles, each tile
	 * 16 units square, selected by a grid cell's value.
	 */
	public static short[][][] tileData;
	/**
	 * Per cell value, the edge point pairs of that track piece, relative to the cell's top-left
	 * corner.
	 */
	public static VectorPair[][] zones;
	/**
	 * World-space edge points appended in path order by buildEdges; buildEdges creates the vectors
	 * only when they are null.
	 */
	public static Vector leftEdges;
	public static Vector rightEdges;
	public static byte stage;
	public static byte tournamentIndex;
	public static boolean leaveRace;
	public static boolean tournamentWon;
	public static boolean finalStage;
	/**
	 * Milliseconds from the start of racing to the local car's finish, or the fixed value set by
	 * recordWin and recordLoss.
	 */
	public static long raceTime;
	public static long finishTime;
	private Game game;
	public static BluetoothManager btManager = new BluetoothManager();
	/**
	 * In multiplayer, role 0 steers car 1 and role 1 steers car 0; role 1 also starts the lights
	 * in tick.
	 */
	public static byte role;
	/**
	 * Set by processMessages when the matching message code arrives and cleared by resetFlags.
	 */
	public static boolean characterReceived = false;
	public static boolean lightsReceived = false;
	public static boolean finishReceived = false;
	public static boolean agreeReceived = false;
	public static boolean disagreeReceived = false;

	/**
	 * In multiplayer, the car index whose arrival at the goal ends the race on this side.
	 */
	public static byte localCar;

	public static MessagePipe pipe;

	static
	{
		startRows = (new byte[] {
			20, 20, 20, 20, 20
		});
		startCols = (new byte[] {
			0, 4, 0, 0, 1
		});
		endRows = (new byte[] {
			0, 0, 0, 0, 0
		});
		endCols = (new byte[] {
			2, 2, 0, 2, 0
		});
		finishReceived = false;
	}

	public RaceEngine()
	{
		// The gauge bar starts 4 pixels from the left, 16 pixels down the top strip, and ends 8
		// pixels short of the screen width; slideX starts at the right screen edge.
		barX = 4;
		barY = 16;
		barWidth = (short)(RaceCanvas.screenWidth - 8);
		barPositions = (new int[] {
			FixedMath.toFixed(barX), FixedMath.toFixed(barWidth)
		});
		barValues = new int[2];
		slideX = RaceCanvas.screenWidth;
		slideValues = new int[2];
		wipeValues = new int[2];
		slideBounds = new int[2];
		wipeBounds = new int[2];
	}

	/**
	 * Keeps game for Display.getDisplay when checkTile vibrates; the rest matches the no-argument
	 * constructor.
	 */
	public RaceEngine(Game game)
	{
		barX = 4;
		barY = 16;
		barWidth = (short)(RaceCanvas.screenWidth - 8);
		barPositions = (new int[] {
			FixedMath.toFixed(barX), FixedMath.toFixed(barWidth)
		});
		barValues = new int[2];
		slideX = RaceCanvas.screenWidth;
		slideValues = new int[2];
		wipeValues = new int[2];
		slideBounds = new int[2];
		wipeBounds = new int[2];
		this.game = game;
	}

	/**
	 * Ends the race as a win without reaching the goal: raceTime gets the fixed value 300000 ms
	 * rather than a measured time, the stage advances and update moves to the result phase.
	 */
	public final void recordWin() 
	{
		raceResult = 1;
		winCount++;
		raceTime = 300000L;
		stage++;
		phase = 2;
	}

	/**
	 * Same as recordWin, but counts a loss.
	 */
	public final void recordLoss() 
	{
		raceResult = -1;
		lossCount++;
		raceTime = 300000L;
		stage++;
		phase = 2;
	}

	/**
	 * Resets per-tournament state before the first start; single player always begins at stage 0,
	 * multiplayer at the stage agreed through the challenge message.
	 */
	public static final void prepareRace(byte tournament) 
	{
		tournamentIndex = tournament;
		if(!Game.multiplayer)
		{
			stage = 0;
		} else
		{
			stage = Game.getStageToRun();
			System.out.println("GameEngine - prepareTournamentToRun : (stage to run) : " + stage);
		}
		winCount = 0;
		lossCount = 0;
		finalStage = false;
		tournamentWon = false;
	}

	/**
	 * Up grows the curtain from 32 to 70 pixels over two seconds, down shrinks it from 70 to 32;
	 * updateWipe reads wipeStart and these arrays on each update.
	 */
	private void startWipe(boolean up)
	{
		if(up)
		{
			wipeStart = System.currentTimeMillis();
			wipeValues[0] = FixedMath.toFixed(32);
			wipeValues[1] = FixedMath.toFixed(70);
			wipeBounds[0] = FixedMath.ZERO;
			wipeBounds[1] = wipeLimit;
		} else
		{
			wipeStart = System.currentTimeMillis();
			wipeValues[1] = FixedMath.toFixed(32);
			wipeValues[0] = FixedMath.toFixed(70);
			wipeBounds[0] = FixedMath.ZERO;
			wipeBounds[1] = wipeLimit;
		}
	}

	/**
	 * Left moves the face from the right screen edge to x 2 over two seconds; otherwise it moves
	 * from x 2 back to the right edge.
	 */
	private void startSlide(boolean left)
	{
		if(left)
		{
			slideStart = System.currentTimeMillis();
			slideValues[0] = FixedMath.toFixed(RaceCanvas.screenWidth);
			slideValues[1] = FixedMath.toFixed(2);
			slideBounds[0] = FixedMath.ZERO;
			slideBounds[1] = slideLimit;
		} else
		{
			slideStart = System.currentTimeMillis();
			slideValues[1] = FixedMath.toFixed(RaceCanvas.screenWidth);
			slideValues[0] = FixedMath.toFixed(2);
			slideBounds[0] = FixedMath.ZERO;
			slideBounds[1] = slideLimit;
		}
	}

	private void updateWipe()
	{
		// The height is a straight line through the two bounds: after 1000 ms, t is 1.0 and the
		// height is 0.5·32 + 0.5·70 = 51. Past two seconds the line keeps extending, so the >= and
		// <= tests below still fire on a late frame.
		int elapsed = (int)(System.currentTimeMillis() - wipeStart);
		wipeHeight = FixedMath.roundToInt(interpolate(wipeBounds, wipeValues, scaleTime(elapsed)));
		switch(phase)
		{
		default:
			break;

		// Curtain fully down: start sliding the opponent face in.
		case 3: 
			if(wipeHeight >= 70)
			{
				phase = 4;
				startSlide(true);
			}
			break;

		case 7: 
			// Curtain back up: after a final result the race is left, otherwise tick restarts
			// timing through pendingStart and the countdown begins.
			if(wipeHeight <= 32)
				if(finalStage)
				{
					System.out.println("calculateRectangleAttributes");
					leaveRace = true;
				} else
				{
					pendingStart = true;
					phase = 0;
				}
			break;
		}
	}

	private void updateSlide()
	{
		int elapsed = (int)(System.currentTimeMillis() - slideStart);
		// Same linear mapping as updateWipe, applied to the face's x position.
		slideX = FixedMath.roundToInt(interpolate(slideBounds, slideValues, scaleTime(elapsed)));
		switch(phase)
		{
		default:
			break;

		case 4: 
			if(slideX <= 2)
			{
				phase = 5;
				// Face in place: begin typing the opponent's line.
				showIntro();
			}
			break;

		case 6: 
			if(slideX >= RaceCanvas.screenWidth)
			{
				phase = 7;
				startWipe(false);
			}
			break;
		}
	}

	private void showIntro()
	{
		// The line comes from RandomUtil.strings plus the opponent car index: base 68 before a
		// normal race, 73 after a lost final and 78 after a won final.
		if(finalStage)
		{
			if(tournamentWon)
				introText = RandomUtil.strings[78+Game.getOpponentCar()];
			else
				introText = RandomUtil.strings[73+Game.getOpponentCar()];
		} else
		{
			introText = RandomUtil.strings[68+Game.getOpponentCar()];
		}
		typewriter = new TypewriterText(Game.smallFont);
		typewriter.reset(System.currentTimeMillis());
		// Typing runs at 12 characters per second; drawTransition leaves phase 5 once
		// typewriter.draw returns false.
		typewriter.charsPerSecond = 12;
		typewriter.setup(introText, false, 40, 2, textX, 70, 0);
	}

	public final void start()
	{
		release();
		leaveRace = false;
		showMarker = true;
		// Multiplayer and later single-player stages go straight to the countdown through
		// pendingStart; only the first single-player stage plays the curtain and intro first.
		if(Game.multiplayer)
		{
			phase = 0;
			pendingStart = true;
		} else
			if(stage == 0)
			{
				phase = 3;
				startWipe(true);
			} else
			{
				pendingStart = true;
				phase = 0;
			}
		markerIndex = 0;
		// The track number indexes the start and end arrays and selects the line of tracks.txt
		// that parseTrack reads.
		trackIndex = Game.tournamentTracks[tournamentIndex][stage];
		// release has just set cars to null, so a new pair is always built here; the car built
		// with true sits at the local index, which is car 1 for role 0 and car 0 otherwise.
		if(cars == null)
		{
			cars = new CarSprite[2];
			for(int i = 0; i < 2; i++)
				if(Game.multiplayer)
				{
					if(role == 0)
						switch(i)
						{
						default:
							break;

						case 0: 
							cars[0] = new CarSprite(false);
							break;

						case 1: 
							cars[1] = new CarSprite(true);
							break;
						}
					else
						switch(i)
						{
						default:
							break;

						case 0: 
							cars[i] = new CarSprite(true);
							break;

						case 1: 
							cars[i] = new CarSprite(false);
							break;
						}
				} else
				{
					switch(i)
					{
					default:
						break;

					case 0: 
						cars[i] = new CarSprite(true);
						break;

					case 1: 
						cars[i] = new CarSprite(false);
						break;
					}
				}

		}
		// Order matters: loadTrack sets the start and end cells and the grid, loadLevel fills the
		// newly allocated tileData, loadInterfaces fills zones before buildPath reads them through
		// buildEdges, and placeCars and computeGauge need the start and end cells.
		tileData = new short[20][16][16];
		loadTrack();
		loadLevel();
		loadInterfaces();
		buildPath();
		placeCars();
		computeGauge();
		raceResult = 0;
		// tick and render do nothing until this is set.
		ready = true;
	}

	/**
	 * Drops track and car data so the next start rebuilds it; the edge vectors must be null before
	 * buildPath, or buildEdges would append the new edges to the old ones.
	 */
	public final void release() 
	{
		grid = null;
		path = null;
		rightEdges = null;
		leftEdges = null;
		tileData = null;
		cars = null;
	}

	/**
	 * Turns one cell's edge template into world points by adding each pair in zones[zone] to the
	 * cell corner (col·256, row·256). reversed 0 keeps template order; any other value, such as
	 * buildPath's -1, walks the pairs from last to first.
	 */
	public final void buildEdges(int row, int col, byte reversed, byte zone)
	{
		FixedVector origin = new FixedVector();
		int px = col << 8;
		int py = row << 8;
		origin.setX(px, (byte)1);
		origin.setY(py, (byte)1);
		// zone is the cell value, so every cell value on the path needs its own line in
		// interfaces.txt.
		int count = zones[zone].length;
		if(leftEdges == null)
			leftEdges = new Vector();
		if(rightEdges == null)
			rightEdges = new Vector();
		for(int k = 0; k < count; k++)
		{
			FixedVector left;
			FixedVector right;
			switch(reversed)
			{
			case 0:
				left = zones[zone][k].first;
				leftEdges.addElement(FixedVector.add(origin, left));
				right = zones[zone][k].second;
				rightEdges.addElement(FixedVector.add(origin, right));
				break;

			default:
				left = zones[zone][count - 1 - k].first;
				leftEdges.addElement(FixedVector.add(origin, left));
				right = zones[zone][count - 1 - k].second;
				rightEdges.addElement(FixedVector.add(origin, right));
				break;
			}
		}
	}

	/**
	 * Walks the grid from the start cell once per track cell, recording each value in path and
	 * appending its edges. The value fixes the next cell: 0, 6, 7, 12 and 13 go up one row; 2, 8
	 * and 11 go up and right; 3, 9 and 10 go up and left; 4 and 15 go right; 5 and 14 go left.
	 * Value 1 continues horizontally in the direction it was entered, found by comparing with the
	 * previous column.
	 */
	public final void buildPath()
	{
		int total = countCells();
		path = new byte[total];
		int row = startRow;
		int col = startCol;
		// prevCol starts at -1, so a start cell of value 1 always heads right, since col < -1 is
		// never true.
		int prevCol = -1;
		int nextCol = -1;
		int nextRow = -1;
		int dir = 0;
		for(int k = 0; k < total; k++)
		{
			byte cell = grid[row][col];
			path[k] = cell;
			switch(cell)
			{
			case 1:
				if(col < prevCol)
				{
					nextCol = col - 1;
					dir = -1;
				} else
				{
					nextCol = col + 1;
					dir = 0;
				}
				nextRow = row;
				break;

			case 5:
			case 14:
				nextRow = row;
				nextCol = col - 1;
				dir = 0;
				break;

			case 4:
			case 15:
				nextRow = row;
				nextCol = col + 1;
				dir = 0;
				break;

			case 3:
			case 9:
			case 10:
				nextRow = row - 1;
				nextCol = col - 1;
				dir = 0;
				break;

			case 2:
			case 8:
			case 11:
				nextRow = row - 1;
				nextCol = col + 1;
				dir = 0;
				break;

			case 0:
			case 6:
			case 7:
			case 12:
			case 13:
				nextRow = row - 1;
				nextCol = col;
				dir = 0;
				break;

			// Any other value keeps the next cell from the previous step.
			default:
				break;
			}
			buildEdges(row, col, (byte)dir, cell);
			// The walk moves only to an in-grid next cell; otherwise it stays on the current one.
			if(nextRow >= 0 && nextRow < gridRows && nextCol >= 0 && nextCol < gridCols)
			{
				prevCol = col;
				row = nextRow;
				col = nextCol;
			}
		}

	}

	/**
	 * Counts cells valued 0 to 15, the range buildPath treats as track; negative and larger values
	 * are excluded.
	 */
	private int countCells()
	{
		int count = 0;
		for(int row = 0; row < gridRows; row++)
		{
			for(int col = 0; col < gridCols; col++)
			{
				byte cell;
				if((cell = grid[row][col]) >= 0 && cell < 16)
					count++;
			}

		}

		return count;
	}

	public final void computeGauge()
	{
		// Start and end points are fixed offsets inside their cells. For track 0 (start row 20,
		// col 0; end row 0, col 2) this gives startY 5330, startX 95, endY 86 and endX 606, a
		// distance of sqrt(511² + 5244²), about 5268, and goalY 26.
		startY = startRow * 256 + 210;
		startX = startCol * 256 + 95;
		endY = endRow * 256 + 86;
		endX = endCol * 256 + 94;
		int dx = endX - startX;
		int dy = endY - startY;
		totalDistance = FixedMath.toFixed((int)Trig.sqrt(dx * dx + dy * dy));
		// Pairs with barPositions: the full distance maps to barX and zero distance to barWidth.
		barValues[0] = totalDistance;
		barValues[1] = FixedMath.ZERO;
		goalY = endY - 60;
	}

	public final void loadTrack()
	{
		startCol = startCols[trackIndex];
		startRow = startRows[trackIndex];
		endCol = endCols[trackIndex];
		endRow = endRows[trackIndex];
		parseTrack(new String(ResourceLoader.getInstance().loadBytes("tracks.txt")));
	}

	/**
	 * Puts both cars 230 units below the top of the start cell at angle 270, car 0 at x offset 116
	 * and car 1 at 140; for start cell (20, 0) that is (116, 5350) and (140, 5350).
	 */
	public final void placeCars() 
	{
		FixedVector point;
		(point = new FixedVector()).setY(startRow * 256 + 230, (byte)1);
		for(int i = 0; i < 2; i++)
		{
			cars[i].setAngle((short)270);
			switch(i)
			{
			default:
				break;

			case 0:
				point.setX(startCol * 256 + 116, (byte)1);
				break;

			case 1:
				point.setX(startCol * 256 + 140, (byte)1);
				break;
			}
			cars[i].moveTo(point);
		}

	}

	public final void loadLevel()
	{
		byte data[];
		// The layout file is chosen by tournament in multiplayer and by opponent car in single
		// player, so opponent 3 reads levels3.txt.
		if(Game.multiplayer)
			data = ResourceLoader.getInstance().loadBytes("levels" + Game.getTournament() + ".txt");
		else
			data = ResourceLoader.getInstance().loadBytes("levels" + Game.getOpponentCar() + ".txt");
		parseTiles(data);
	}

	/**
	 * One grid per line: skips trackIndex lines, then reads the next. Returns 0 on success, -1 for
	 * missing text and -2 if a token or grid read throws.
	 */
	private int parseTrack(String text)
	{
		if(text == null || text.length() == 0)
			return -1;
		int skip = 0;
		Tokenizer tokenizer = new Tokenizer(text, '\n');
		try
		{
			while(skip < trackIndex) 
			{
				tokenizer.nextToken();
				skip++;
			}
			readGrid(tokenizer.nextToken());
			return 0;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return -2;
		}
	}

	private void readGrid(String text) 
	{
		// The first two characters give rows and columns as character code minus 33, then
		// rows·cols cells follow row by row as code minus 34; a cell of code 34 gives 0 and code
		// 33 gives -1, an empty cell.
		gridRows = (byte)(text.charAt(0) - 33);
		gridCols = (byte)(text.charAt(1) - 33);
		int pos = 2;
		grid = new byte[gridRows][gridCols];
		for(int r = 0; r < gridRows; r++)
		{
			for(int c = 0; c < gridCols; c++)
			{
				grid[r][c] = (byte)(text.charAt(pos) - 34);
				pos++;
			}

		}

	}

	/**
	 * The data holds 20 records of 257 bytes; the first 256 bytes of each are one 16×16 layout and
	 * the last byte is skipped. Short data makes arraycopy throw, which returns -2 and leaves the
	 * remaining layouts unfilled.
	 */
	private int parseTiles(byte data[])
	{
		byte row[] = new byte[256];
		if(data == null || data.length == 0)
			return -1;
		try
		{
			for(int i = 0; i < 20; i++)
			{
				System.arraycopy(data, i * 257, row, 0, 256);
				parseTileRow(row, i);
			}

			return 0;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return -2;
		}
	}

	/**
	 * Reads the 256 bytes row by row as tile codes minus 34; value is not reset between reads, so
	 * a failed read repeats the previous code.
	 */
	private void parseTileRow(byte data[], int index) 
	{
		int value = 0;
		ByteArrayInputStream stream = new ByteArrayInputStream(data);
		DataInputStream din = new DataInputStream(stream);
		for(int y = 0; y < 16; y++)
		{
			for(int x = 0; x < 16; x++)
			{
				try
				{
					value = din.readUnsignedByte();
				}
				catch(Exception _ex) { }
				tileData[index][y][x] = (short)(value - 34);
			}

		}

	}

	public static final void loadInterfaces()
	{
		// A parse failure is only logged; zones keeps whatever was built before the failure.
		if(parseInterfaces(new String(ResourceLoader.getInstance().loadBytes("interfaces.txt"))) != 0)
			System.out.println("Error in processing interfaces");
	}

	/**
	 * One line per cell value, with the line number as the zones index; the last character of each
	 * line is dropped before parsing.
	 */
	private static int parseInterfaces(String text)
	{
		if(text == null || text.length() == 0)
			return -1;
		Tokenizer tok = new Tokenizer(text, '\n');
		int count = tok.countTokens();
		zones = new VectorPair[count][];
		int i = 0;
		try
		{
			while(i < count) 
			{
				String line = tok.nextToken();
				parseInterface(line.substring(0, line.length() - 1), i);
				i++;
			}
			return 0;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return -2;
		}
	}

	/**
	 * Each line is '@'-separated integers, four per pair: two for the first side, passed to
	 * setVector with last argument 1, then two for the second side with 0. An odd count returns
	 * early and leaves zones[index] null.
	 */
	private static void parseInterface(String text, int index)
	{
		if(text == null || text.length() == 0)
			return;
		Tokenizer tok = new Tokenizer(text, '@');
		int count = tok.countTokens();
		if(count % 2 != 0)
		{
			System.out.println("readActualInterface - Invalid number of points");
			return;
		}
		int pts[] = new int[2];
		int zoneCount = count / 4;
		zones[index] = new VectorPair[zoneCount];
		for(int z = 0; z < zoneCount; z++)
		{
			zones[index][z] = new VectorPair();
			for(byte side = 0; side < 2; side++)
			{
				for(byte p = 0; p < 2; p++)
					pts[p] = Integer.parseInt(tok.nextToken());

				switch(side)
				{
				case 0:
					zones[index][z].setVector(pts[0], pts[1], (byte)1);
					break;

				case 1:
					zones[index][z].setVector(pts[0], pts[1], (byte)0);
					break;
				}
			}

		}

	}

	/**
	 * Only the first and last cell row and column under the camera are visited, up to four cells,
	 * so the panel must span at most 256 units on each axis. The corner number (0 top-left, 1
	 * top-right, 2 bottom-left, 3 bottom-right) tells drawTile which part of the cell can show.
	 */
	public final void drawTrack(Graphics graphics)
	{
		int firstRow = RaceCanvas.cameraY >> 8;
		int firstCol = RaceCanvas.cameraX >> 8;
		int lastRow = (RaceCanvas.cameraY + RaceCanvas.panelHeight) >> 8;
		int lastCol = (RaceCanvas.cameraX + RaceCanvas.panelWidth) >> 8;
		boolean singleRow = firstRow == lastRow;
		boolean singleCol = firstCol == lastCol;
		int row = firstRow;
		for(int rowStep = 0; rowStep < 2; rowStep++)
		{
			int col = firstCol;
			for(int colStep = 0; colStep < 2; colStep++)
			{
				drawTile(graphics, row, col, (rowStep << 1) + colStep);
				if(singleCol)
					break;
				col = lastCol;
			}

			if(singleRow)
				break;
			row = lastRow;
		}

	}

	private void drawTransition(Graphics graphics) 
	{
		// The full-screen clip replaces the panel clip render left active, so the overlay can
		// cover the top strip.
		graphics.setClip(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
		graphics.setColor(0xff000000);
		switch(phase)
		{
		default:
			break;

		case 3: 
		case 7: 
			graphics.fillRect(0, 0, screenWidth, wipeHeight);
			break;

		case 4: 
		case 6: 
			graphics.fillRect(0, 0, screenWidth, 70);
			graphics.drawImage(Game.faceImages[Game.getOpponentCar()], slideX, 10, 20);
			break;

		case 5:
			graphics.fillRect(0, 0, screenWidth, 70);
			graphics.drawImage(Game.faceImages[Game.getOpponentCar()], slideX, 10, 20);
			graphics.setClip(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
			// false from draw means the text is finished, so the face starts sliding out.
			if(!typewriter.draw(graphics, System.currentTimeMillis()))
			{
				phase = 6;
				startSlide(false);
			}
			break;
		}
	}

	/**
	 * Turns the visible part of one cell into a tile range: the camera edge's offset inside the
	 * cell, shifted right by 4, gives the boundary tile, widened by one tile and then clamped to
	 * 0..16. Example: cameraX 300 over cell column 1 (cellX 256) gives tileCol 2, so corner 0
	 * starts drawing at tile column 1.
	 */
	private void drawTile(Graphics graphics, int row, int col, int corner)
	{
		int minCol = 0;
		int minRow = 0;
		int maxCol = 0;
		int maxRow = 0;
		byte tile = -1;
		int cellX = col << 8;
		int cellY = row << 8;
		boolean blank = false;
		int tileRow;
		int tileCol;
		switch(corner)
		{
		default:
			break;

		case 0:
			tileRow = RaceCanvas.cameraY - cellY >> 4;
			tileCol = RaceCanvas.cameraX - cellX >> 4;
			minCol = tileCol - 1;
			minRow = tileRow - 1;
			maxCol = 16;
			maxRow = 16;
			break;

		case 1:
			tileRow = RaceCanvas.cameraY - cellY >> 4;
			tileCol = (RaceCanvas.cameraX + RaceCanvas.panelWidth) - cellX >> 4;
			minCol = 0;
			minRow = tileRow - 1;
			maxCol = tileCol + 1;
			maxRow = 16;
			break;

		case 2:
			tileRow = (RaceCanvas.cameraY + RaceCanvas.panelHeight) - cellY >> 4;
			tileCol = RaceCanvas.cameraX - cellX >> 4;
			minCol = tileCol - 1;
			minRow = 0;
			maxCol = 16;
			maxRow = tileRow + 1;
			break;

		case 3:
			tileRow = (RaceCanvas.cameraY + RaceCanvas.panelHeight) - cellY >> 4;
			tileCol = (RaceCanvas.cameraX + RaceCanvas.panelWidth) - cellX >> 4;
			minCol = 0;
			minRow = 0;
			maxCol = tileCol + 1;
			maxRow = tileRow + 1;
			break;
		}
		if(minCol < 0)
			minCol = 0;
		if(minRow < 0)
			minRow = 0;
		if(maxCol > 16)
			maxCol = 16;
		if(maxRow > 16)
			maxRow = 16;
		// Cells outside the grid or with negative values are filled with trackTiles[44].
		if(row < 0 || row >= gridRows)
			blank = true;
		if(col < 0 || col >= gridCols)
			blank = true;
		if(!blank)
			if((tile = grid[row][col]) < 0)
				blank = true;
			else
				blank = false;
		int dx = cellX - RaceCanvas.cameraX;
		int dy = cellY - RaceCanvas.cameraY;
		for(int rowIdx = minRow; rowIdx < maxRow; rowIdx++)
		{
			for(int colIdx = minCol; colIdx < maxCol; colIdx++)
			{
				int drawX = dx + (colIdx << 4);
				int drawY = dy + (rowIdx << 4);
				// The +32 places the track below the top strip; anchor 20 is Graphics.TOP |
				// Graphics.LEFT.
				if(blank)
					graphics.drawImage(Game.trackTiles[44], drawX, drawY + 32, 20);
				else
					graphics.drawImage(Game.trackTiles[tileData[tile][rowIdx][colIdx]], drawX, drawY + 32, 20);
			}

		}

	}

	/**
	 * Uses the same local car index as checkTile: car 1 for multiplayer role 0, otherwise car 0.
	 */
	public final void releaseSteering()
	{
		if(Game.multiplayer)
			if(role == 0)
			{
				cars[1].steering = false;
				cars[1].saveState();
			} else
			{
				cars[0].steering = false;
				cars[0].saveState();
			}
		else
		{
			cars[0].steering = false;
			cars[0].saveState();
		}
	}

	/**
	 * Input codes 3 and 4 reach the car swapped, 3 as 4 and 4 as 3; any other code only saves the
	 * car's state.
	 */
	public final void setCarInput(short input) 
	{
		if(Game.multiplayer)
			if(role == 0)
			{
				cars[1].saveState();
				switch(input)
				{
				default:
					break;

				case 3: 
					cars[1].setInput((byte)4);
					break;

				case 4: 
					cars[1].setInput((byte)3);
					break;
				}
			} else
			{
				cars[0].saveState();
				switch(input)
				{
				default:
					break;

				case 3:
					cars[0].setInput((byte)4);
					break;

				case 4:
					cars[0].setInput((byte)3);
					break;
				}
			}
		else
		{
			cars[0].saveState();
			switch(input)
			{
			default:
				break;

			case 3: 
				cars[0].setInput((byte)4);
				break;

			case 4: 
				cars[0].setInput((byte)3);
				break;
			}
		}
	}

	/**
	 * Later draws cover earlier ones: the top strip, then the track clipped to the panel 32 pixels
	 * down, the marker, both cars, the single-player result text in phase 2, the transition
	 * overlay and the HUD.
	 */
	public final void render(Graphics graphics)
	{
		if(ready)
		{
			graphics.setColor(0xff000000);
			graphics.setClip(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
			if(phase == 0)
			{
				// The whole screen is cleared on every countdown frame, and the marker is turned
				// back on.
				showMarker = true;
				graphics.setClip(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
				graphics.setColor(0xff000000);
				graphics.fillRect(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
				drawCountdown(graphics);
			} else
			{
				if(needsTopClear)
				{
					graphics.setClip(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
					graphics.setColor(0xff000000);
					graphics.fillRect(0, 0, RaceCanvas.screenWidth, 32);
					needsTopClear = false;
				}
				drawGauges(graphics);
			}
			graphics.setClip(0, 32, RaceCanvas.panelWidth, RaceCanvas.panelHeight);
			drawTrack(graphics);
			if(showMarker)
				drawMarker(graphics, markerIndex);
			for(int i = 0; i < 2; i++)
				cars[i].render(graphics);

			if(phase == 2)
				if(!Game.multiplayer)
				{
					graphics.setClip(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
					Game.smallFont.drawText(messageText, graphics, 0, RaceCanvas.screenHeight / 2, RaceCanvas.screenWidth, 2);
				}
			drawTransition(graphics);
			CarSprite.drawHud(graphics);
		}
	}

	/**
	 * Lights sit 42 pixels apart starting at x 15: at 3.4 s countdown is 3, giving lights at 15,
	 * 57 and 99. At countdown 5 no light is drawn, and update starts the race once the count
	 * passes 5.
	 */
	private void drawCountdown(Graphics graphics) 
	{
		graphics.setClip(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
		graphics.setColor(0xff000000);
		graphics.fillRect(0, 0, RaceCanvas.screenWidth, 32);
		graphics.drawImage(Game.trafficLightImage, 0, 0, 20);
		for(int i = 0; i < countdown; i++)
			if(countdown <= 4)
				graphics.drawImage(Game.trafficRedLightImage, 15 + i * 42, 6, 20);
	}

	/**
	 * Marker 0 is drawn at the start point and 1 at the end point, both shifted 32 pixels down
	 * like the track; any other value draws at the origin.
	 */
	private void drawMarker(Graphics graphics, byte marker) 
	{
		graphics.setClip(0, 32, RaceCanvas.panelWidth, RaceCanvas.panelHeight);
		int x;
		int y;
		switch(marker)
		{
		case 0:
			x = startX - RaceCanvas.cameraX;
			y = (startY - RaceCanvas.cameraY) + 32;
			break;

		case 1:
			x = endX - RaceCanvas.cameraX;
			y = (endY - RaceCanvas.cameraY) + 32;
			break;

		default:
			y = 0;
			x = 0;
			break;
		}
		graphics.drawImage(Game.gridImage, x, y, 20);
	}

	/**
	 * Car 0's dot is red and car 1's green; each dot's x comes from that car's straight-line
	 * distance to the end point, mapped through barValues and barPositions, so halfway puts it
	 * midway between barX and barWidth.
	 */
	private void drawGauges(Graphics graphics)
	{
		int gaugeX[] = {
			0, 0
		};
		graphics.setClip(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
		graphics.setColor(0xff000000);
		graphics.fillRect(0, 0, RaceCanvas.screenWidth, 32);
		graphics.setColor(0xffffffff);
		graphics.fillRect(barX, barY, barWidth, 4);
		for(int i = 0; i < 2; i++)
		{
			switch(i)
			{
			default:
				break;

			case 0:
				graphics.setColor(0xffff0000);
				break;

			case 1:
				graphics.setColor(0xff00ff00);
				break;
			}
			int dx = endX - cars[i].getX();
			int dy = endY - cars[i].getY();
			int dist = FixedMath.toFixed((int)Trig.sqrt(dx * dx + dy * dy));
			gaugeX[i] = FixedMath.roundToInt(interpolate(barValues, barPositions, dist));
			graphics.fillArc(gaugeX[i], barY - 1, 6, 6, 0, 360);
		}

	}

	public final void update()
	{
		switch(phase)
		{
		case 0:
			// Integer division gives whole seconds, so 5999 ms since lastTick is still 5.
			countdown = (short)((now - lastTick) / 1000L);
			if(countdown > 5)
			{
				raceStart = now;
				phase = 1;
				needsTopClear = true;
				for(int i = 0; i < 2; i++)
					switch(i)
					{
					default:
						break;

					case 0:
						cars[i].saveState();
						cars[i].pendingReset = true;
						break;

					case 1:
						cars[i].advanceSegment();
						break;
					}

				// Restarts the skid sprite's timer together with the race.
				Game.skidSprite.startTime = now;
			}
			break;

		case 1:
			for(int i = 0; i < 2; i++)
			{
				cars[i].update();
				// The trail shows only during the first second of racing.
				cars[i].showTrail = now - raceStart < 1000L;
				if(Game.multiplayer)
				{
					// Only the car at localCar ends the race. The other car reaching the goal
					// first records a loss.
					if(isAtGoal(cars[i].getLeft(), cars[i].getBottom()))
						if(i == localCar)
						{
							switch(role)
							{
							case 0:
								System.out.println("El cliente ha llegado a la meta");
								break;

							case 1:
								System.out.println("El Servidor ha llegado a la meta");
								break;
							}
							// Only the first car to arrive decides raceResult; the local car's
							// arrival still ends the race.
							if(raceResult == 0)
							{
								raceResult = 1;
								winCount++;
							}
							raceTime = now - raceStart;
							stage++;
							phase = 2;
						} else
						if(raceResult == 0)
						{
							raceResult = -1;
							lossCount++;
						}
				} else
					if(isAtGoal(cars[i].getLeft(), cars[i].getBottom()))
						if(i == 0)
						{
							if(raceResult == 0)
							{
								raceResult = 1;
								messageText = RandomUtil.strings[18];
								winCount++;
							}
							finishTime = now;
							raceTime = now - raceStart;
							stage++;
							phase = 2;
						} else
						if(raceResult == 0)
						{
							messageText = RandomUtil.strings[19];
							raceResult = -1;
							lossCount++;
						}
			}

				// The opponent car is checked only while on screen.
			if(!Game.multiplayer && RaceCanvas.isVisible(cars[1].getLeft(), cars[1].getTop(), 20, 20))
			{
				// Once the cars come closer than CarSprite.baseSpeed, the opponent reverses along
				// its path if it is not already doing so.
				if(distance(cars[0].pos, cars[1].pos) < CarSprite.baseSpeed)
					if(!cars[1].pathBackwards)
						cars[1].reverse();
				if(carsTouch())
				{
					// Bounces car 0 off car 1, returns both to their saved states and saves car
					// 0's state again.
					resolveCollision(cars[0].target, cars[1].target, 1000, 1000);
					cars[0].restore();
					cars[1].restore();
					cars[0].saveState();
				}
			}
			// true from the track test ends this step, the same as the break below.
			if(collidesWithTrack())
				return;
			break;

		case 2:
			System.out.println("processStateOn_RACE_FSM - 6");
			if(!Game.multiplayer)
			{
				// The result message stays up for 2000 ms after finishTime.
				if(now - finishTime > 2000L)
				{
					// Best of three: two wins or two losses end the tournament with the outro;
					// otherwise the race is left and the next start runs the advanced stage.
					if(winCount >= 2 || lossCount >= 2)
					{
						finalStage = true;
						if(winCount >= 2)
						{
							tournamentWon = true;
							Game.unlockNextLevel();
							// Difficulty rises and is saved only when the won tournament's index
							// equals difficulty minus one.
							if(tournamentIndex == Game.getDifficulty() - 1)
							{
								Game.increaseDifficulty();
								saveResult();
							}
						}
						phase = 3;
						startWipe(true);
					} else
					{
						finalStage = false;
						leaveRace = true;
					}
				}
			} else
			{
				// Multiplayer leaves at once and clears characterReceived for the next exchange.
				characterReceived = false;
				leaveRace = true;
			}
			break;

		case 3:
		case 7:
			updateWipe();
			return;

		case 4:
		case 6:
			// Phases 4 and 6 fall through to 5's return; phase 5 ends only in drawTransition.
			updateSlide();
		case 5:
			return;

		default:
			break;
		}
	}

	private boolean isAtGoal(int x, int y)
	{
		// Tests a 26×1 box at the car's left and bottom against a 200×60 area that starts 40 units
		// left of endX at goalY.
		return inRect(endX - 40, goalY, 200, 60, x, y, 26, 1);
	}

	/**
	 * Tests one world point under the local car. An off-grid or empty cell restores the car's
	 * saved state and returns false. Otherwise the start or finish marker is updated and the tile
	 * code read: 43 to 65 shows the trail, vibrates for 500 ms, bounces the car off a zero vector
	 * and re-initialises it; 66 to 135 restores the saved state. Both of these save state and
	 * return true; any other code returns false.
	 */
	public final boolean checkTile(int x, int y)
	{
		// Local car index: 0 in single player, 1 for role 0 and 0 for role 1, the car built with
		// true in start.
		int playerIdx = !Game.multiplayer ? 0 : role != 0 ? 0 : 1;
		FixedVector point = new FixedVector();
		int row = rowIndex(y);
		int col = colIndex(x);
		if(row == -1 || col == -1)
		{
			cars[playerIdx].restore();
			return false;
		}
		showMarker = false;
		if(row == startRow && col == startCol)
		{
			showMarker = true;
			markerIndex = 0;
		}
		if(row == endRow && col == endCol)
		{
			showMarker = true;
			markerIndex = 1;
		}
		int cellX = col << 8;
		int cellY = row << 8;
		byte tile;
		if((tile = tileAt(x, y)) == -1)
		{
			cars[playerIdx].restore();
			return false;
		}
		// Tile column and row inside the cell, 16 units per tile.
		int tileX = (x - cellX) >> 4;
		int tileY = (y - cellY) >> 4;
		short code;
		if(tileX >= 0 && tileX < 16 && tileY >= 0 && tileY < 16)
			code = tileData[tile][tileY][tileX];
		else
			code = -1;
		if(code >= 43 && code <= 135)
		{
			if(code >= 43 && code <= 65)
			{
				cars[playerIdx].showTrail = true;
				Display.getDisplay(game).vibrate(500);
				resolveCollision(cars[playerIdx].target, point, 1000, 1000);
				cars[playerIdx].init();
			} else
			{
				cars[playerIdx].restore();
			}
			cars[playerIdx].saveState();
			return true;
		} else
		{
			return false;
		}
	}

	/**
	 * Returns the cell value under a world point, or -1 outside the grid; a -1 cell inside the
	 * grid gives the same result.
	 */
	public final byte tileAt(int x, int y) 
	{
		int col = x >> 8;
		int row = y >> 8;
		if(col >= 0 && col < gridCols && row >= 0 && row < gridRows)
			return grid[row][col];
		else
			return -1;
	}

	/**
	 * Cell row for a world y, or -1 when outside the grid; colIndex below does the same for x and
	 * columns.
	 */
	public final int rowIndex(int y)
	{
		int row;
		if((row = y >> 8) >= 0 && row < gridRows)
			return row;
		else
			return -1;
	}

	public final int colIndex(int x)
	{
		int col;
		if((col = x >> 8) >= 0 && col < gridCols)
			return col;
		else
			return -1;
	}

	/**
	 * Samples the local car's box on a 16-unit lattice that starts 6 units in from its top-left
	 * corner and stops at the first point checkTile reports as a hit; a box from top 100 to bottom
	 * 120 is sampled only at y 106.
	 */
	public final boolean collidesWithTrack()
	{
		int playerIdx = !Game.multiplayer ? 0 : role != 0 ? 0 : 1;
		for(int y = cars[playerIdx].getTop() + 6; y <= cars[playerIdx].getBottom(); y += 16)
		{
			for(int x = cars[playerIdx].getLeft() + 6; x <= cars[playerIdx].getRight(); x += 16)
				if(checkTile(x, y))
					return true;

		}

		return false;
	}

	public final void tick(long time)
	{
		if(ready)
		{
			if(pendingStart)
			{
				if(Game.multiplayer)
				{
					// Role 1 sends the lights message and starts timing at once; role 0 polls
					// messages each tick until message 4 sets lightsReceived.
					if(role == 1)
					{
						sendInitLights();
						lastTick = time;
						pendingStart = false;
					} else
					if(lightsReceived)
					{
						phase = 0;
						lastTick = time;
						pendingStart = false;
					} else
					{
						processMessages();
						return;
					}
				} else
				{
					lastTick = time;
					pendingStart = false;
				}
			}
			now = time;
			update();
			// The camera follows the local car: car 1 for multiplayer role 0, otherwise car 0.
			if(Game.multiplayer)
			{
				if(role == 0)
					RaceCanvas.followCar(cars[1].getX(), cars[1].getY(), cars[1].angle);
				else
					RaceCanvas.followCar(cars[0].getX(), cars[0].getY(), cars[0].angle);
			} else
			{
				RaceCanvas.followCar(cars[0].getX(), cars[0].getY(), cars[0].angle);
			}
		}
	}

	public final boolean carsTouch()
	{
		// Compares the cars' 12×12 inner boxes with inRect, so touching edges count.
		return inRect(cars[0].getInnerLeft(), cars[0].getInnerTop(), 12, 12, cars[1].getInnerLeft(), cars[1].getInnerTop(), 12, 12);
	}

	public final void resolveCollision(FixedVector first, FixedVector second, int dist, int limit)
	{
		reflect(first, second, computeBounce(first, second, dist, limit));
	}

	/**
	 * Returns (first·2·dist + second·0·limit) divided by limit; with unitScale at one the second
	 * vector's term is zero, so the result depends on first alone.
	 */
	private FixedVector computeBounce(FixedVector first, FixedVector second, int dist, int limit)
	{
		int sumFactor = FixedMath.add(FixedMath.ONE, unitScale);
		int diffFactor = FixedMath.subtract(FixedMath.ONE, unitScale);
		int dx = FixedMath.multiply(sumFactor, FixedMath.toFixed(dist));
		int dy = FixedMath.multiply(diffFactor, FixedMath.toFixed(limit));
		FixedVector sum = FixedVector.scale(first, dx, (byte)0);
		sum = FixedVector.add(sum, FixedVector.scale(second, dy, (byte)0));
		sum = FixedVector.divide(sum, limit, (byte)1);
		return sum;
	}

	/**
	 * Computes -(first - second)·unitScale plus offset.
	 */
	private FixedVector reflect(FixedVector first, FixedVector second, FixedVector offset)
	{
		FixedVector scaled = FixedVector.subtract(first, second);
		scaled = FixedVector.scale(scaled, -unitScale, (byte)0);
		return FixedVector.add(scaled, offset);
	}

	public static final void saveResult()
	{
		// Stores "difficulty#tournament#unlock level", the format parseResult reads.
		RandomUtil.saveRecord("srwData", "" + Game.getDifficulty() + '#' + Game.getTournament() + '#' + Game.getUnlockLevel());
	}

	public static final boolean loadResult()
	{
		String data;
		// An empty record means nothing was saved yet: defaults of 1, 1 and 1 are applied and
		// false is returned.
		if((data = RandomUtil.loadRecord("srwData")).equals(""))
		{
			parseResult("1#1#1");
			return false;
		} else
		{
			parseResult(data);
			return true;
		}
	}

	public static final void parseResult(String text)
	{
		// Three '#'-separated integers in saveResult's order: difficulty, tournament, unlock
		// level.
		Tokenizer tok = new Tokenizer(text, '#');
		Game.setDifficulty((byte)Integer.parseInt(tok.nextToken()));
		Game.setTournament((byte)Integer.parseInt(tok.nextToken()));
		Game.setUnlockLevel((byte)Integer.parseInt(tok.nextToken()));
	}

	public static final boolean inRect(int x0, int y0, int w0, int h0, int x1, int y1, int w1, int h1) 
	{
		// The tests are strict, so touching edges count as overlap: (0,0,10,10) and (10,0,5,5)
		// returns true.
		if(y1 + h1 < y0 || y1 > y0 + h0 || x1 + w1 < x0 || x1 > x0 + w0)
			return false;
		else
			return true;
	}

	public static final int scaleTime(int time) 
	{
		// Converts milliseconds to fixed-point seconds: 1500 becomes 1.5.
		return FixedMath.divide(FixedMath.toFixed(time), timeScale);
	}

	/**
	 * Returns from + to·t + step·t², with t being time converted by scaleTime.
	 */
	public static final FixedVector advance(FixedVector from, FixedVector to, FixedVector step, int time) 
	{
		int scaled = scaleTime(time);
		int h = scaled;
		int k = FixedMath.multiply(scaled, scaled);
		FixedVector offset = FixedVector.scale(to, h, (byte)0);
		FixedVector.scale(step, stepScale, (byte)0);
		FixedVector scaledStep = FixedVector.scale(step, k, (byte)0);
		return FixedVector.add(from, FixedVector.add(offset, scaledStep));
	}

	public static final int accelerate(int from, int rate, int time) 
	{
		// from + rate*t, with t in fixed seconds.
		return FixedMath.add(from, FixedMath.multiply(rate, scaleTime(time)));
	}

	/**
	 * A region running past the right or bottom edge yields a blank w×h image; otherwise the
	 * source is drawn shifted by (-x, -y) so that region lands at the origin.
	 */
	public static final Image cropImage(Image image, int x, int y, int w, int h) 
	{
		Image out = Image.createImage(w, h);
		if(x + w > image.getWidth() || y + h > image.getHeight())
		{
			return out;
		} else
		{
			out.getGraphics().drawImage(image, -x, -y, 20);
			return out;
		}
	}

	public static final Image[] sliceImages(Image image, int x, int y, int cols, int rows, int tileW,
			int tileH, int extra) {
		// Row-major order: the tile at row r and column c lands at index r·cols + c.
		Image images[] = new Image[cols * rows];
		int idx = 0;
		for(int r = 0; r < rows; r++)
		{
			for(int c = 0; c < cols; c++)
				images[idx++] = cropImage(image, x + c * tileW, y + r * tileH, tileW, tileH);

		}

		return images;
	}

	/**
	 * Mode 0 maps each angle to an x position and mode 1 to a y position, 20 pixels from an edge
	 * or centred; in mode 0, 90 gives panelWidth / 2 and 180 gives panelWidth - 20. Any other mode
	 * leaves zeros.
	 */
	public static final int[] remapAngles(int x, int y, int mode, int[] angles) 
	{
		int n;
		int result[] = new int[n = angles.length];
		for(int k = 0; k < n; k++)
			switch(mode)
			{
			case 0:
				switch(angles[k])
				{
				case 0:
				case 45:
				case 315:
				case 360:
					result[k] = 20;
					break;

				case 90:
				case 270:
					result[k] = RaceCanvas.panelWidth / 2;
					break;

				default:
					result[k] = RaceCanvas.panelWidth - 20;
					break;
				}
				break;

			case 1:
				switch(angles[k])
				{
				case 0:
				case 180:
				case 360:
					result[k] = RaceCanvas.panelHeight / 2;
					break;

				case 45:
				case 90:
				case 135:
					result[k] = 20;
					break;

				default:
					result[k] = RaceCanvas.panelHeight - 20;
					break;
				}
				break;
			}

		return result;
	}

	// Lagrange interpolation through the points (xs[i], ws[i]), evaluated at value
	public static final int interpolate(int[] xs, int[] ws, int value)
	{
		// Returns -1 when the arrays differ in length; with two points, as every caller passes,
		// this is the straight line through them.
		int n;
		if((n = xs.length) != ws.length)
			return -1;
		int sum = FixedMath.ZERO;
		for(int i = 0; i < n; i++)
		{
			int denom;
			int numer = denom = FixedMath.ONE;
			for(int j = 0; j < n; j++)
				if(j != i)
				{
					numer = FixedMath.multiply(numer, FixedMath.subtract(value, xs[j]));
					denom = FixedMath.multiply(denom, FixedMath.subtract(xs[i], xs[j]));
				}

			sum = FixedMath.add(sum, FixedMath.multiply(FixedMath.divide(numer, denom), ws[i]));
		}

		return sum;
	}

	/**
	 * Returns the 45-degree band containing the angle: 100 gives [90, 135], and an exact 90 also
	 * gives [90, 135].
	 */
	public static final int[] angleBounds(int angle)
	{
		int bounds[] = new int[2];
		int idx;
		int lo = (idx = angle / 45) * 45;
		int hi = (idx + 1) * 45;
		bounds[0] = lo;
		bounds[1] = hi;
		return bounds;
	}

	/**
	 * Integer straight line through (xs[0], ys[0]) and (xs[1], ys[1]): xs {0, 10}, ys {0, 100} at
	 * 3 gives (7·0 + 3·100)·1000 / 10 / 1000 = 30. xs[0] and xs[1] must differ.
	 */
	public static final long lerp(int xs[], int ys[], int value) 
	{
		return ((((xs[1] - value) * ys[0] - (xs[0] - value) * ys[1]) * 1000L) / (xs[1] - xs[0])) / 1000L;
	}

	/**
	 * Fixed-point Euclidean distance between the two vectors' coordinates.
	 */
	public static final int distance(FixedVector a, FixedVector b)
	{
		int dx = b.getX((byte)0) - a.getX((byte)0);
		int dy = b.getY((byte)0) - a.getY((byte)0);
		return FixedMath.sqrt(FixedMath.add(FixedMath.multiply(dx, dx), FixedMath.multiply(dy, dy)));
	}

	public static final void resetFlags()
	{
		characterReceived = false;
		lightsReceived = false;
		finishReceived = false;
		agreeReceived = false;
		disagreeReceived = false;
	}

	/**
	 * Registers the service, opens a MessagePipe and starts dispatching; Bluetooth being
	 * unavailable or a connection error throws, and the catch passes the exception on unchecked.
	 */
	public static final void initAsHost() 
	{
		try
		{
			System.out.println("initAsHost - ON ENTER");
			btManager.setService("service", "102030405060708090A0B0C0D0E0F011");
			pipe = new MessagePipe(btManager);
			if(!pipe.manager.isAvailable())
			{
				System.out.println("Bluetooth no activado");
				throw new Exception();
			}
			pipe.startDispatching();
			if(pipe.manager.hasError())
			{
				System.out.println("Error en initAsHost (Error in connection)");
				throw new Exception();
			} else
			{
				return;
			}
		}
		catch(Exception e)
		{
			// rethrow itself throws e, so it never returns; the throw statement only marks this
			// path as ending.
			throw RaceEngine.<RuntimeException>rethrow(e);
		}
	}

	/**
	 * Returns false when discovery fails or finds nothing; otherwise it connects to the first
	 * service found and starts receiving.
	 */
	public static final boolean initAsClient() 
	{
		btManager.setService("service", "102030405060708090A0B0C0D0E0F011");
		if(!btManager.startDiscovery())
			return false;
		if(btManager.foundServices.size() == 0)
			return false;
		pipe = new MessagePipe((BluetoothLink)btManager.foundServices.elementAt(0));
		pipe.startReceiving();
		return true;
	}

	/**
	 * pipe is null afterwards, and every send method and processMessages read pipe, so none may
	 * run until a new connection is set up.
	 */
	public static final void closeClient()
	{
		System.out.println("Cerrando cliente");
		pipe.stopReceiving();
		pipe = null;
	}

	public static final void closeServer() 
	{
		System.out.println("Cerrando Servidor");
		pipe.close();
		pipe = null;
	}

	/**
	 * Wire format for each send: a short message code, then its fields as shorts, then a flush.
	 * Codes are 0 challenge, 1 character, 2 finish, 3 state, 4 lights, 6 agree and 7 disagree,
	 * matching processMessages; nothing is sent while the pipe is not running, and write errors
	 * are only printed.
	 */
	public static final void sendChallenge(short tournament, short stage) 
	{
		if(pipe.running)
			try
			{
				pipe.link.output.writeShort(0);
				pipe.link.output.writeShort(tournament);
				pipe.link.output.writeShort(stage);
				pipe.link.output.flush();
			}
			catch(IOException ex)
			{
				ex.printStackTrace();
			}
	}

	public static final void sendCharacter(short character) 
	{
		if(pipe.running)
			try
			{
				pipe.link.output.writeShort(1);
				pipe.link.output.writeShort(character);
				pipe.link.output.flush();
			}
			catch(IOException ex)
			{
				ex.printStackTrace();
			}
	}

	/**
	 * The peer reads the three values as msg[1] to msg[3] and passes them to setPosition on its
	 * remote car.
	 */
	public static final void sendState(short a, short b, short c) 
	{
		if(pipe.running)
			try
			{
				pipe.link.output.writeShort(3);
				pipe.link.output.writeShort(a);
				pipe.link.output.writeShort(b);
				pipe.link.output.writeShort(c);
				pipe.link.output.flush();
			}
			catch(IOException ex)
			{
				ex.printStackTrace();
			}
	}

	public static final void sendFinish()
	{
		if(pipe.running)
			try
			{
				pipe.link.output.writeShort(2);
				pipe.link.output.flush();
				switch(role)
				{
				case 0:
					System.out.println("---- CLIENT : Enviando bTSendFinishRace ----");
					break;

				case 1:
					System.out.println("---- SERVER : Enviando bTSendFinishRace ----");
					break;
				}
			}
			catch(IOException ex)
			{
				ex.printStackTrace();
			}
	}

	public static final void sendAgree()
	{
		if(pipe.running)
			try
			{
				pipe.link.output.writeShort(6);
				pipe.link.output.flush();
				System.out.println("---- Enviando btSendAgree ----");
			}
			catch(IOException ex)
			{
				ex.printStackTrace();
			}
	}

	public static final void sendDisagree()
	{
		if(pipe.running)
			try
			{
				pipe.link.output.writeShort(7);
				pipe.link.output.flush();
				System.out.println("---- Enviando bTSendDisagree ----");
			}
			catch(IOException ex)
			{
				ex.printStackTrace();
			}
	}

	public static final void sendInitLights()
	{
		if(pipe.running)
			try
			{
				pipe.link.output.writeShort(4);
				pipe.link.output.flush();
			}
			catch(IOException ex)
			{
				ex.printStackTrace();
			}
	}

	/**
	 * Handles at most the number of messages pending when called and stops early if takeMessage
	 * returns null; each message sets a flag or applies its data.
	 */
	public static final void processMessages()
	{
		if(!pipe.running)
		{
			System.out.println("processBlueTooth - No estoy conectado");
			return;
		}
		int pending;
		if((pending = pipe.messageCount) == 0)
		{
			if(leaveRace)
				System.out.println("processBlueTooth - getNextMessageNumber() == 0");
			return;
		}
		for(int i = 0; i < pending; i++)
		{
			short msg[];
			if((msg = pipe.takeMessage()) == null)
			{
				if(leaveRace)
					System.out.println("processBlueTooth - getNextMessage() == null");
				break;
			} else
			{
				switch(msg[0])
				{
				case 0:
					System.out.println("processBlueTooth - Received BTM_CHALLENGE");
					// A challenge whose tournament or stage falls outside Game.tournamentTracks is
					// logged and ignored.
					if(msg[1] < 0 || msg[1] >= Game.tournamentTracks.length || msg[2] < 0 || msg[2] >= Game.tournamentTracks[msg[1]].length)
					{
						System.out.println("processBlueTooth - Received BTM_UNDEFINED_MESSAGE");
						break;
					}
					Game.setTournament((byte)msg[1]);
					Game.setStageToRun((byte)msg[2]);
					System.out.println("Tournament : " + Game.getTournament());
					System.out.println("stagetorun : " + Game.getStageToRun());
					break;

				case 1:
					System.out.println("processBlueTooth - Received BTM_CHARACTER");
					Game.setOpponent((byte)msg[1]);
					characterReceived = true;
					break;

				case 2:
					switch(role)
					{
					case 0:
						System.out.println("CLIENTE - Received BTM_FINISH_RACE");
						break;

					case 1:
						System.out.println("SERVIDOR - Received BTM_FINISH_RACE");
						break;
					}
					finishReceived = true;
					break;

				case 3:
					// Positions go to the remote car: car 0 for role 0 and car 1 for role 1, the
					// opposite of the local index.
					if(role == 0)
						cars[0].setPosition(msg[1], msg[2], msg[3]);
					else
						cars[1].setPosition(msg[1], msg[2], msg[3]);
					break;

				case 4:
					System.out.println("processBlueTooth - Received BTM_INIT_LIGHTS");
					lightsReceived = true;
					break;

				case 6:
					System.out.println("processBlueTooth - Received BTM_AGREE");
					agreeReceived = true;
					break;

				case 7:
					System.out.println("processBlueTooth - Received BTM_DISAGREE");
					disagreeReceived = true;
					break;

				default:
					System.out.println("processBlueTooth - Received BTM_UNDEFINED_MESSAGE");
					break;
				}
			}
		}

	}

	// Throws a checked exception without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// Because T is erased, the cast checks nothing at run time, and a caller that infers T as
		// RuntimeException need not declare the checked exception.
		throw (T) thrown;
	}
}
