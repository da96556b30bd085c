package unnamed;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.veldator.granturismo.Game;

/**
 * A game played in a JVM of its own: main starts it with MicroEmulator's options from its arguments
 * and plays the commands it reads, one a line, answering each with a line that starts "REMOTE ":
 * "keys K..." presses keys, "wait S" waits for menu screen S, "race" waits until the cars go,
 * "drive" drives the race to its end, "score" tells the race's wins and losses. An instance is the
 * test's end of such a JVM; closing it ends the game.
 */
public final class RemotePlayer {
	final Process process;
	final PrintStream commands;
	final BlockingQueue<String> answers = new LinkedBlockingQueue<String>();

	RemotePlayer(String userHome, String... command) throws Exception {
		process = GameDriver.java(userHome, command);
		commands = new PrintStream(process.getOutputStream(), true);
		final BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
		Thread reader = new Thread(new Runnable() {
			public void run() {
				try {
					String line;
					while ((line = out.readLine()) != null) {
						if (line.startsWith("REMOTE ")) {
							answers.add(line.substring(7));
						}
					}
				} catch (Exception e) {
				}
			}
		});
		reader.setDaemon(true);
		reader.start();
	}

	void send(String command) {
		commands.println(command);
	}

	String answer(long seconds) throws InterruptedException {
		String answer = answers.poll(seconds, TimeUnit.SECONDS);
		return answer == null ? "no answer" : answer;
	}

	String ask(String command) throws InterruptedException {
		send(command);
		return answer(150);
	}

	void close() throws InterruptedException {
		commands.close();
		process.waitFor(20, TimeUnit.SECONDS);
		process.destroy();
	}

	public static void main(String[] args) throws Exception {
		GameDriver.start(args);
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
				} else if (words[0].equals("race")) {
					GameDriver.waitForPhase(1, 30000);
				} else if (words[0].equals("drive")) {
					GameDriver.drive(120000);
				} else if (words[0].equals("score")) {
					answer = RaceEngine.winCount + " " + RaceEngine.lossCount + " " + Game.getStageToRun();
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
