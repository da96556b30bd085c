/*
 * Runs a background thread that sets up a Bluetooth link and then reads typed messages from it
 * into a queue for another thread to take. startDispatching hosts through the manager and keeps
 * the first incoming connection. startReceiving connects through a link given to the constructor.
 * running tells whether setup got as far as the streams, while active keeps the read loop going
 * until close, stopReceiving or a read error clears it.
 */
package unnamed;

import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.Vector;

public final class MessagePipe implements java.lang.Runnable{

	public BluetoothLink link;
	public BluetoothManager manager;
	public boolean serving = false;
	public boolean running;
	/**
	 * Volatile because other threads clear it while the reader thread polls it.
	 */
	private volatile boolean active;
	public Vector messages = new Vector();
	public int messageCount;
	public Thread thread;

	public MessagePipe(BluetoothManager manager) {
		this.manager = manager;
	}

	public MessagePipe(BluetoothLink link){
		this.link = link;
	}

	public final void run() {
		if(serving) {
			manager.server = true;
			if(!manager.startServer()) {
				System.out.println("MessagePipe - run - saliendo");
				running = false;
				active = false;
				manager = null;
				return;
			}

			// No client connected
			if(manager.connections.size() == 0) {
				running = false;
				manager = null;
				return;
			}

			//Only one is alowed: the server is closed, so that a later game can host again
			link = manager.nextConnection();
			manager.shutdown();
			manager = null;

		} else {
			if(!link.open()) {
				running = false;
				return;
			}
		}
		running = true;
		if(!link.openStreams()) {
			running = false;
			return;
		}
		running = true;
		// readMessage blocks on the stream, so a cleared flag is seen only once the current read
		// returns or fails.
		while(active) {
			readMessage();
		}
	}

	public final void startReceiving() {
		serving = false;
		active = true;
		thread = new Thread(this);
		thread.start();

	}

	public final void stopReceiving() {
		active = false;
		link.close();
		link = null;
	}

	public final void close() {
		active = false;
		if(manager != null) {
			manager.shutdown();
		}
		if(link != null) {
			link.close();
		}
		manager = null;
		link = null;
	}

	public final void startDispatching() {
		serving = true;
		active = true;
		thread = new Thread(this);
		thread.start();
	}

	// Reads one message from the link and queues it with its type first
	public final void readMessage() {
		short type;
		short[] message;

		try {
			// Each message is a short type followed by its payload: two shorts for type 0, one for
			// type 1, three for type 3, and none for types 2, 4, 6 and 7.
			switch ((type = link.input.readShort())) {
				case 0:
					message = new short[3];
					message[0] = type;
					message[1] = link.input.readShort();
					message[2] = link.input.readShort();
					messages.addElement(message);
					break;
				case 1:
					message = new short[2];
					message[0] = type;
					message[1] = link.input.readShort();
					messages.addElement(message);
					break;
				case 2:
					message = new short[1];
					message[0] = type;
					messages.addElement(message);
					break;
				case 3:
					message = new short[4];
					message[0] = type;
					message[1] = link.input.readShort();
					message[2] = link.input.readShort();
					message[3] = link.input.readShort();
					//The three atributes are needed
					messages.addElement(message);
					break;
				case 4:
					message = new short[1];
					message[0] = type;
					messages.addElement(message);
					break;
				case 6:
					message = new short[1];
					message[0] = type;
					messages.addElement(message);
					break;
				case 7:
					message = new short[1];
					message[0] = type;
					messages.addElement(message);
					break;
				default:
					// Other types, 5 included, are neither queued nor counted.
					return;
			}
		} catch (IOException e) {
			// The other side is gone or the stream has ended: the loop in run stops.
			e.printStackTrace();
			active = false;
			return;
		}

		synchronized (this) {
			messageCount++;
		}
	}

	public final short[] takeMessage() {
		short[] result;
		try {
			// An empty queue throws NoSuchElementException here, which becomes a null result.
			result = (short[]) messages.firstElement();
		} catch (NoSuchElementException e) {
			return null;
		}
		synchronized (this) {
			messageCount--;
		}
		messages.removeElementAt(0);
		return result;
	}
}
