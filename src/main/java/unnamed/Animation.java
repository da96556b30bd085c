/*
 * Plays sprite-sheet animations by clipping the graphics context to one frame rectangle and
 * drawing the whole sheet shifted so that only that rectangle shows. Each loader fills frameRects
 * with source rectangles and frameSequence with the entries to play. buildTimeline then turns the
 * per-entry durations into cumulative time windows and totalDuration. frameIndexAt maps a clock
 * value, measured from startTime, to a sequence index. It keeps currentIndex between calls, so a
 * steadily advancing clock scans forward from the last result. A loader must run before any draw,
 * and startTime must be on the same clock as the values passed to drawAtTime.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Animation {
	public Image sheet;
	public short[][] frameRects;      // [frameIndex][x,y,w,h]
	public short[][] frameSequence;   // [sequenceIndex][frameIndex,offsetX,offsetY,durationMs]
	
	/**
	 * One {start, end} pair per sequence entry, in milliseconds from startTime; three 100 ms
	 * entries give {0,100}, {100,200}, {200,300}.
	 */
	public long[][] frameTimes;       // computed time windows
	/**
	 * Cached position of the last lookup; frameIndexAt resumes its scan here and drops back to 0
	 * when the elapsed time falls before this entry's window.
	 */
	public short currentIndex = 0;
	/**
	 * Sum of all entry durations, equal to the end of the last window; it is 0 for clips whose
	 * entries all have zero duration.
	 */
	public long totalDuration = 0;
	public boolean looping;
	public long startTime;
	/**
	 * Screen anchor added to every draw position, on top of any per-entry offset.
	 */
	public short offsetX;
	public short offsetY;

	public Animation(Image sheet) {
		this.sheet = sheet;
	}

	// ===== Playback API =====
	public final boolean drawAtTime(Graphics g, long now) {

		// A -1 index from a finished non-looping clip makes drawFrame return false without
		// drawing.
		int index = frameIndexAt(now);
		return drawFrame(g, index);
	}

	public final boolean drawFrame(Graphics g, int index) {
		
		if (index == -1) {
			return false; // finished (non-looping)
		}
		// Only columns 0 to 2 are read here; the duration in column 3 matters to the timeline, not
		// to drawing.
		short c = 0;
		short f = frameSequence[index][c++];
		short ox = frameSequence[index][c++];
		short oy = frameSequence[index][c++];
		// clipRect intersects with the clip already set, so the caller has to restore a wider clip
		// before drawing anything else, or later draws are cut to this frame.
		g.clipRect(ox + offsetX, oy + offsetY, frameRects[f][2], frameRects[f][3]);
		// Shifting the sheet by minus the rectangle's x and y puts that rectangle's top-left on
		// the clip origin, since anchor 0 means top-left. Example: frame 2 of the looping clip has
		// x 20, so with zero offsets the sheet is drawn at x -20 and the 10-pixel clip shows sheet
		// columns 20 to 29.
		g.drawImage(sheet, ox - frameRects[f][0] + offsetX, oy - frameRects[f][1] + offsetY, 0);
		
		return true;
	}

	/**
	 * Takes an index into frameRects directly, skipping the sequence with its per-entry offsets
	 * and timing, so the rectangle's top-left lands exactly on offsetX, offsetY.
	 */
	public final boolean drawSheetFrame(Graphics g, int index) {
		g.clipRect(offsetX, offsetY, frameRects[index][2], frameRects[index][3]);
		g.drawImage(sheet, -frameRects[index][0] + offsetX, -frameRects[index][1] + offsetY, 0);
		return true;
	}

	public final int frameIndexAt(long now) {
		long elapsed = now - startTime;
		// The test uses > so that an elapsed time equal to totalDuration still shows the last
		// entry; a non-looping clip reports -1 only after that point.
		if (elapsed > totalDuration) {
			if (!looping) {
				return -1;
			}
			// Wraps the time into one cycle. Example: the looping five-frame clip lasts 500 ms, so
			// elapsed 730 becomes 230, which falls in window {200,300} and yields index 2.
			elapsed %= totalDuration;
		}

		// Time has moved back, after a wrap or a new startTime, so the forward scan restarts from
		// the first entry.
		if (elapsed < frameTimes[currentIndex][0]) {
			currentIndex = 0;
		}

		// Windows share their boundaries and the scan advances only while elapsed exceeds the end.
		// At exactly 100 ms, the entry ending at 100 is therefore kept rather than the one
		// starting there.
		while (elapsed > frameTimes[currentIndex][1]) {
			currentIndex++;
			// Ends a scan that passes the last window with -1, the same value a finished clip
			// gives.
			if (currentIndex >= frameTimes.length) {
				return -1;
			}
		}
		return currentIndex;
	}

	
	// ===== Loaders (set state only) =====
	public final void loadLoopingClip() {

		// Five 10x9 frames in one row, each shown for 100 ms at the draw position, giving 500 ms
		// per cycle and repeating.
		short[][] rects;
		short[][] seq;
		final int frameWidth = 10;
		final int frameHeight = 9;
		int count;
		int rel = 0;

		// whether the clip repeats after its last frame
		looping = true;

		count = 5;
		rects = new short[count][];

		rects[rel] = new short[] {0, 0, frameWidth, frameHeight};

		rel++;
		rects[rel] = new short[] {1 * frameWidth, 0, frameWidth, frameHeight};

		rel++;
		rects[rel] = new short[] {2 * frameWidth, 0, frameWidth, frameHeight};

		rel++;
		rects[rel] = new short[] {3 * frameWidth, 0, frameWidth, frameHeight};

		rel++;
		rects[rel] = new short[] {4 * frameWidth, 0, frameWidth, frameHeight};
		
		// rel and count are reused to fill the sequence, whose first column indexes the rectangles
		// just built.
		rel = 0;
		count = 5;
		seq = new short[count][];
		seq[rel] = new short[] {0, 0, 0, 100};
		rel++;
		seq[rel] = new short[] {1, 0, 0, 100};
		rel++;
		seq[rel] = new short[] {2, 0, 0, 100};
		rel++;
		seq[rel] = new short[] {3, 0, 0, 100};
		rel++;
		seq[rel] = new short[] {4, 0, 0, 100};
		
		// Both arrays are assigned before buildTimeline, which reads frameSequence to size and
		// fill frameTimes.
		frameRects = rects;
		frameSequence = seq;
		buildTimeline();
	}

	/**
	 * Three 4x9 frames with zero durations and no looping. totalDuration is 0, so only elapsed 0
	 * maps to entry 0 and any later time returns -1; the other entries are reachable only by
	 * passing their index to drawFrame.
	 */
	public final void loadTinyClip() {

		short[][] rects;
		short[][] seq;
		final int frameWidth = 4;
		final int frameHeight = 9;
		int count;
		int rel = 0;

		// whether the clip repeats after its last frame
		looping = false;

		count = 3;
		rects = new short[count][];

		rects[rel] = new short[] {0, 0, frameWidth, frameHeight};

		rel++;
		rects[rel] = new short[] {1 * frameWidth, 0, frameWidth, frameHeight};

		rel++;
		rects[rel] = new short[] {2 * frameWidth, 0, frameWidth, frameHeight};
		
		rel = 0;
		count = 3;
		seq = new short[count][];
		seq[rel] = new short[] {0, 0, 0, 0};
		rel++;
		seq[rel] = new short[] {1, 0, 0, 0};
		rel++;
		seq[rel] = new short[] {2, 0, 0, 0};
		
		frameRects = rects;
		frameSequence = seq;
		buildTimeline();
	}
	
	/**
	 * Two 3x5 frames, 100 ms each, played once: elapsed 0 to 100 gives entry 0, 101 to 200 gives
	 * entry 1, and anything beyond 200 returns -1.
	 */
	public final void loadShortClip() {

		short[][] rects;
		short[][] seq;
		final int frameWidth = 3;
		final int frameHeight = 5;
		int count;
		int rel = 0;

		// whether the clip repeats after its last frame
		looping = false;

		count = 2;
		rects = new short[count][];

		rects[rel] = new short[] {0, 0, frameWidth, frameHeight};

		rel++;
		rects[rel] = new short[] {1 * frameWidth, 0, frameWidth, frameHeight};

		
		rel = 0;
		count = 2;
		seq = new short[count][];
		seq[rel] = new short[] {0, 0, 0, 100};
		rel++;
		seq[rel] = new short[] {1, 0, 0, 100};
		
		frameRects = rects;
		frameSequence = seq;
		buildTimeline();
	}
	
	/**
	 * Six entries reuse two 20x15 rectangles, showing rectangles 0, 0, 1, 0, 1 for 100 ms each and
	 * then rectangle 1 for 2000 ms. The total is 2500 ms, played once.
	 */
	public final void loadMediumClip() {

		short[][] rects;
		short[][] seq;
		final int frameWidth = 20;
		final int frameHeight = 15;
		int count;
		int rel = 0;

		// whether the clip repeats after its last frame
		looping = false;

		count = 2;
		rects = new short[count][];

		rects[rel] = new short[] {0, 0, frameWidth, frameHeight};

		rel++;
		rects[rel] = new short[] {1 * frameWidth, 0, frameWidth, frameHeight};

		
		rel = 0;
		count = 6;
		seq = new short[count][];
		// Every entry draws its frame 11 pixels left of and 8 pixels above the anchor.
		seq[rel] = new short[] {0, -11, -8, 100};
		rel++;
		seq[rel] = new short[] {0, -11, -8, 100};
		rel++;
		seq[rel] = new short[] {1, -11, -8, 100};
		rel++;
		seq[rel] = new short[] {0, -11, -8, 100};
		rel++;
		seq[rel] = new short[] {1, -11, -8, 100};
		rel++;
		seq[rel] = new short[] {1, -11, -8, 2000};
		
		frameRects = rects;
		frameSequence = seq;
		buildTimeline();
	}
	
	/**
	 * Eight 94x50 frames laid out two per row over four rows; rectangle i sits at column i % 2,
	 * row i / 2.
	 */
	public final void loadWideLooping() {

		short[][] rects;
		short[][] seq;
		final int frameWidth = 94;
		final int frameHeight = 50;
		int count;
		int rel = 0;

		// whether the clip repeats after its last frame
		looping = true;

		count = 8;
		rects = new short[count][];

		rects[rel] = new short[] {0, 0 * frameHeight, frameWidth, frameHeight};

		rel++;
		rects[rel] = new short[] {1 * frameWidth, 0 * frameHeight, frameWidth, frameHeight};
		
		rel++;
		rects[rel] = new short[] {0, 1 * frameHeight, frameWidth, frameHeight};

		rel++;
		rects[rel] = new short[] {1 * frameWidth, 1 * frameHeight, frameWidth, frameHeight};
		
		rel++;
		rects[rel] = new short[] {0, 2 * frameHeight, frameWidth, frameHeight};

		rel++;
		rects[rel] = new short[] {1 * frameWidth, 2 * frameHeight, frameWidth, frameHeight};
		
		rel++;
		rects[rel] = new short[] {0, 3 * frameHeight, frameWidth, frameHeight};

		rel++;
		rects[rel] = new short[] {1 * frameWidth, 3 * frameHeight, frameWidth, frameHeight};
		
		rel = 0;
		count = 8;
		seq = new short[count][];
		// The entries play the rectangles out of order (0, 2, 7, 5, 1, 4, 6, 3), each for 500 ms,
		// so one cycle lasts 4000 ms.
		seq[rel] = new short[] {0, 0, 0, 500};
		rel++;
		seq[rel] = new short[] {2, 0, 0, 500};
		rel++;
		seq[rel] = new short[] {7, 0, 0, 500};
		rel++;
		seq[rel] = new short[] {5, 0, 0, 500};
		rel++;
		seq[rel] = new short[] {1, 0, 0, 500};
		rel++;
		seq[rel] = new short[] {4, 0, 0, 500};
		rel++;
		seq[rel] = new short[] {6, 0, 0, 500};
		rel++;
		seq[rel] = new short[] {3, 0, 0, 500};
		
		frameRects = rects;
		frameSequence = seq;
		buildTimeline();
	}
	
	/**
	 * Thirty-two 26x26 tiles in an 8-column, 4-row grid; rectangle i is at column i % 8, row i /
	 * 8, and sequence entry i shows rectangle i.
	 */
	public final void loadTileSheet() {

		short[][] rects;
		short[][] seq;
		final int frameWidth = 26;
		final int frameHeight = 26;
		// sequence offsets center each tile on the draw position
		final int hw = frameWidth / 2;
		final int hh = frameHeight / 2;
		int count;
		int rel = 0;

		// whether the clip repeats after its last frame
		looping = false;
		
		count = 32;
		rects = new short[count][];

		rects[rel] = new short[] {0 * frameWidth, 0 * frameHeight, frameWidth, frameHeight};

		rel++;
		rects[rel] = new short[] {1 * frameWidth, 0 * frameHeight, frameWidth, frameHeight};
		
		rel++;
		rects[rel] = new short[] {2 * frameWidth, 0 * frameHeight, frameWidth, frameHeight};

		rel++;
		rects[rel] = new short[] {3 * frameWidth, 0 * frameHeight, frameWidth, frameHeight};
		
		rel++;
		rects[rel] = new short[] {4 * frameWidth, 0 * frameHeight, frameWidth, frameHeight};

		rel++;
		rects[rel] = new short[] {5 * frameWidth, 0 * frameHeight, frameWidth, frameHeight};
		
		rel++;
		rects[rel] = new short[] {6 * frameWidth, 0 * frameHeight, frameWidth, frameHeight};

		rel++;
		rects[rel] = new short[] {7 * frameWidth, 0 * frameHeight, frameWidth, frameHeight};
		
		
		
		rel++;
		rects[rel] = new short[] {0 * frameWidth, 1 * frameHeight, frameWidth, frameHeight};

		rel++;
		rects[rel] = new short[] {1 * frameWidth, 1 * frameHeight, frameWidth, frameHeight};
		
		rel++;
		rects[rel] = new short[] {2 * frameWidth, 1 * frameHeight, frameWidth, frameHeight};

		rel++;
		rects[rel] = new short[] {3 * frameWidth, 1 * frameHeight, frameWidth, frameHeight};
		
		rel++;
		rects[rel] = new short[] {4 * frameWidth, 1 * frameHeight, frameWidth, frameHeight};

		rel++;
		rects[rel] = new short[] {5 * frameWidth, 1 * frameHeight, frameWidth, frameHeight};
		
		rel++;
		rects[rel] = new short[] {6 * frameWidth, 1 * frameHeight, frameWidth, frameHeight};

		rel++;
		rects[rel] = new short[] {7 * frameWidth, 1 * frameHeight, frameWidth, frameHeight};
		
		
		
		rel++;
		rects[rel] = new short[] {0 * frameWidth, 2 * frameHeight, frameWidth, frameHeight};

		rel++;
		rects[rel] = new short[] {1 * frameWidth, 2 * frameHeight, frameWidth, frameHeight};
		
		rel++;
		rects[rel] = new short[] {2 * frameWidth, 2 * frameHeight, frameWidth, frameHeight};

		rel++;
		rects[rel] = new short[] {3 * frameWidth, 2 * frameHeight, frameWidth, frameHeight};
		
		rel++;
		rects[rel] = new short[] {4 * frameWidth, 2 * frameHeight, frameWidth, frameHeight};

		rel++;
		rects[rel] = new short[] {5 * frameWidth, 2 * frameHeight, frameWidth, frameHeight};
		
		rel++;
		rects[rel] = new short[] {6 * frameWidth, 2 * frameHeight, frameWidth, frameHeight};

		rel++;
		rects[rel] = new short[] {7 * frameWidth, 2 * frameHeight, frameWidth, frameHeight};
		
		
		
		rel++;
		rects[rel] = new short[] {0 * frameWidth, 3 * frameHeight, frameWidth, frameHeight};

		rel++;
		rects[rel] = new short[] {1 * frameWidth, 3 * frameHeight, frameWidth, frameHeight};
		
		rel++;
		rects[rel] = new short[] {2 * frameWidth, 3 * frameHeight, frameWidth, frameHeight};

		rel++;
		rects[rel] = new short[] {3 * frameWidth, 3 * frameHeight, frameWidth, frameHeight};
		
		rel++;
		rects[rel] = new short[] {4 * frameWidth, 3 * frameHeight, frameWidth, frameHeight};

		rel++;
		rects[rel] = new short[] {5 * frameWidth, 3 * frameHeight, frameWidth, frameHeight};
		
		rel++;
		rects[rel] = new short[] {6 * frameWidth, 3 * frameHeight, frameWidth, frameHeight};

		rel++;
		rects[rel] = new short[] {7 * frameWidth, 3 * frameHeight, frameWidth, frameHeight};
		
		rel = 0;
		count = 32;
		seq = new short[count][];
		// With hw and hh both 13, drawFrame puts each tile's top-left 13 pixels left of and above
		// the anchor. All durations are 0, so frameIndexAt yields only entry 0 at elapsed 0 and -1
		// afterwards.
		seq[rel] = new short[] {0, -hw, -hh, 0};
		rel++;
		seq[rel] = new short[] {1, -hw, -hh, 0};
		rel++;
		seq[rel] = new short[] {2, -hw, -hh, 0};
		rel++;
		seq[rel] = new short[] {3, -hw, -hh, 0};
		rel++;
		seq[rel] = new short[] {4, -hw, -hh, 0};
		rel++;
		seq[rel] = new short[] {5, -hw, -hh, 0};
		rel++;
		seq[rel] = new short[] {6, -hw, -hh, 0};
		rel++;
		seq[rel] = new short[] {7, -hw, -hh, 0};
		rel++;
		seq[rel] = new short[] {8, -hw, -hh, 0};
		rel++;
		seq[rel] = new short[] {9, -hw, -hh, 0};
		rel++;
		seq[rel] = new short[] {10, -hw, -hh, 0};
		rel++;
		seq[rel] = new short[] {11, -hw, -hh, 0};
		rel++;
		seq[rel] = new short[] {12, -hw, -hh, 0};
		rel++;
		seq[rel] = new short[] {13, -hw, -hh, 0};
		rel++;
		seq[rel] = new short[] {14, -hw, -hh, 0};
		rel++;
		seq[rel] = new short[] {15, -hw, -hh, 0};
		rel++;
		seq[rel] = new short[] {16, -hw, -hh, 0};
		rel++;
		seq[rel] = new short[] {17, -hw, -hh, 0};
		rel++;
		seq[rel] = new short[] {18, -hw, -hh, 0};
		rel++;
		seq[rel] = new short[] {19, -hw, -hh, 0};
		rel++;
		seq[rel] = new short[] {20, -hw, -hh, 0};
		rel++;
		seq[rel] = new short[] {21, -hw, -hh, 0};
		rel++;
		seq[rel] = new short[] {22, -hw, -hh, 0};
		rel++;
		seq[rel] = new short[] {23, -hw, -hh, 0};
		rel++;
		seq[rel] = new short[] {24, -hw, -hh, 0};
		rel++;
		seq[rel] = new short[] {25, -hw, -hh, 0};
		rel++;
		seq[rel] = new short[] {26, -hw, -hh, 0};
		rel++;
		seq[rel] = new short[] {27, -hw, -hh, 0};
		rel++;
		seq[rel] = new short[] {28, -hw, -hh, 0};
		rel++;
		seq[rel] = new short[] {29, -hw, -hh, 0};
		rel++;
		seq[rel] = new short[] {30, -hw, -hh, 0};
		rel++;
		seq[rel] = new short[] {31, -hw, -hh, 0};

		frameRects = rects;
		frameSequence = seq;
		buildTimeline();
	}
	
	// ===== Internals =====
	private void buildTimeline() {
		// durations are in column 3 of each sequence entry; times are inclusive windows
		frameTimes = new long[frameSequence.length][];
		// Example: durations 100, 100, 2000 give windows {0,100}, {100,200}, {200,2200} and a
		// totalDuration of 2200.
		long t = 0;
		for (int i = 0; i < frameSequence.length; i++) {
			long dt = frameSequence[i][3];
			frameTimes[i] = new long[] {t, t + dt};
			// Each entry starts where the previous one ended; a zero duration gives a window of
			// width zero at that start.
			t += dt;
		}
		totalDuration = t;
	}
}
