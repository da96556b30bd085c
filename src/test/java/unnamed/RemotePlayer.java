package unnamed;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import com.veldator.granturismo.Game;

/**
 * The other player of a two-player test: starts the game in its own JVM and plays the commands
 * it reads, one a line, answering each with a line that starts "REMOTE ":
 * "keys K..." presses keys, "wait S" waits for menu screen S, "drive" drives the race to its end,
 * "score" tells the race's wins and losses.
 */
public final class RemotePlayer {

	public static void main(String[] args) throws Exception {
		GameDriver.start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			String[] words = line.trim().split(" ");
			String answer = "ok";
			try {
				if (words[0].equals("keys")) {
					for (int i = 1; i < words.length; i++) {
						GameDriver.press(Integer.parseInt(words[i]));
					}
				} else if (words[0].equals("wait")) {
					GameDriver.waitForMenu(Integer.parseInt(words[1]), 30000);
				} else if (words[0].equals("drive")) {
					GameDriver.drive(120000);
				} else if (words[0].equals("score")) {
					answer = RaceEngine.winCount + " " + RaceEngine.lossCount + " " + Game.getRaceMode();
				}
			} catch (Throwable t) {
				answer = "failed " + t + " on menu " + GameDriver.menu();
			}
			System.out.println("REMOTE " + answer);
			System.out.flush();
		}
		System.exit(0);
	}
}
