/*
 * Writes through RaceEngine's send methods into a byte buffer and feeds short sequences to the
 * pipe's input, then checks what readMessage queues and what processMessages sets; each message is
 * a type short followed by its payload shorts.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.bluetooth.RemoteDevice;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.intel.bluetooth.EmulatorTestsHelper;
import com.veldator.granturismo.Game;

/**
 * The wire messages: what RaceEngine writes, how MessagePipe reads them back and what
 * processMessages makes of them. The link's streams are bytes here; the connection itself is
 * played in MultiplayerTest.
 */
public class MessagesTest {
	ByteArrayOutputStream sent = new ByteArrayOutputStream();
	MessagePipe pipe;

	@BeforeClass
	public static void emulatedStack() {
		// BlueCove's emulator stack is started in this JVM before any RemoteDevice is made.
		EmulatorTestsHelper.startInProcessServer();
	}

	@Before
	public void pipeOverBytes() {
		pipe = new MessagePipe(new BluetoothLink(new RemoteDevice("000000000001") {
			public String getFriendlyName(boolean ask) {
				return "the other phone";
			}
		}));
		pipe.link.output = new DataOutputStream(sent);
		// running true lets the send methods write; the second test shows nothing goes out without
		// it.
		pipe.running = true;
		RaceEngine.pipe = pipe;
		// RaceEngine's state is static and shared, so the received flags are cleared and the pipe
		// and multiplayer flag set before each test.
		RaceEngine.resetFlags();
		Game.multiplayer = true;
	}

	void receive(int... shorts) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (int i = 0; i < shorts.length; i++) {
			// Each value goes out as a big-endian 16-bit short, the unit the pipe reads.
			out.writeShort(shorts[i]);
		}
		pipe.link.input = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
	}

	@Test
	public void whatIsSentIsReadBackWithEachTypesPayload() throws Exception {
		RaceEngine.sendChallenge((short)2, (short)1);
		RaceEngine.sendCharacter((short)3);
		RaceEngine.sendFinish();
		RaceEngine.sendState((short)10, (short)-20, (short)270);
		RaceEngine.sendInitLights();
		RaceEngine.sendAgree();
		RaceEngine.sendDisagree();
		pipe.link.input = new DataInputStream(new ByteArrayInputStream(sent.toByteArray()));
		// Type 0 carries two shorts, 1 one, 3 three, and 2, 4, 6 and 7 none; the messages come
		// back in the order sent.
		int[][] expected = { { 0, 2, 1 }, { 1, 3 }, { 2 }, { 3, 10, -20, 270 }, { 4 }, { 6 }, { 7 } };
		for (int i = 0; i < expected.length; i++) {
			pipe.readMessage();
		}
		assertEquals(7, pipe.messageCount);
		for (int i = 0; i < expected.length; i++) {
			short[] message = pipe.takeMessage();
			assertEquals(expected[i].length, message.length);
			for (int k = 0; k < message.length; k++) {
				assertEquals(expected[i][k], message[k]);
			}
		}
		assertNull(pipe.takeMessage());
	}

	@Test
	public void nothingIsSentWhileThePipeIsNotRunningAndAnUnknownTypeQueuesNothing() throws Exception {
		pipe.running = false;
		RaceEngine.sendAgree();
		assertEquals(0, sent.size());
		receive(9, 6);
		// The one read takes the unknown 9, queues nothing and leaves the 6 behind it unread.
		pipe.readMessage();
		assertNull(pipe.takeMessage());
	}

	@Test
	public void eachMessageSetsItsFlagAndAChallengeOutOfRangeIsIgnored() throws Exception {
		Game.setTournament((byte)0);
		Game.setPlayerCar((byte)0);
		// With role 1 the local car is cars[0], as drive picks it, so a state message moves
		// cars[1].
		RaceEngine.role = 1;
		RaceEngine.cars = new CarSprite[] { new CarSprite(false), new CarSprite(true) };
		// Five messages: challenges (4, 0), (2, 9) and (2, 1), of which only the last is taken,
		// then character 3 and state (100, 200, 90).
		receive(0, 4, 0, 0, 2, 9, 0, 2, 1, 1, 3, 3, 100, 200, 90);
		for (int i = 0; i < 5; i++) {
			pipe.readMessage();
		}
		RaceEngine.processMessages();
		assertEquals("the challenge within the tables", 2, Game.getTournament());
		assertEquals(1, Game.getStageToRun());
		assertEquals(3, Game.getOpponent());
		assertTrue(RaceEngine.characterReceived);
		assertEquals("the other's car moves", 100, RaceEngine.cars[1].getX());
		assertEquals(200, RaceEngine.cars[1].getY());
		assertEquals(90, RaceEngine.cars[1].angle);
		assertFalse(RaceEngine.finishReceived || RaceEngine.lightsReceived || RaceEngine.agreeReceived || RaceEngine.disagreeReceived);

		receive(2, 4, 6, 7);
		for (int i = 0; i < 4; i++) {
			pipe.readMessage();
		}
		RaceEngine.processMessages();
		assertTrue(RaceEngine.finishReceived && RaceEngine.lightsReceived && RaceEngine.agreeReceived && RaceEngine.disagreeReceived);
		// processMessages empties the queue.
		assertEquals(0, pipe.messageCount);
	}
}
