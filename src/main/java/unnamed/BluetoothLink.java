/*
 * Holds one Bluetooth stream connection to a remote device together with its data streams. A link
 * made from a device is client-side: setUrlFromRecord takes the URL from a service record, and
 * open connects to it. A link made from an accepted StreamConnection already has its connection
 * and looks up its device. openStreams must follow either path, and close releases output, input
 * and then the connection.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class BluetoothLink {

	public StreamConnection connection;
	public RemoteDevice remoteDevice;
	public String url;
	public int id;
	public DataInputStream input;
	public DataOutputStream output;

	public BluetoothLink(RemoteDevice remoteDevice) {
		setDevice(remoteDevice);
	}

	public BluetoothLink(StreamConnection connection) {

		//a StremConnection already has all data
		this.connection = connection;
		try {
			//Get the device
			setDevice(RemoteDevice.getRemoteDevice(connection));
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public final void setDevice(RemoteDevice remoteDevice) {
		this.remoteDevice = remoteDevice;

		try {

			//Its good to get the name...
			remoteDevice.getFriendlyName(false);
		} catch (IOException e) {
			remoteDevice.getBluetoothAddress();
			e.printStackTrace();
		}

	}

	public final void setUrlFromRecord(ServiceRecord serviceRecord) {
		// Index 0 is the no-authentication, no-encryption option, and false means this side need
		// not be master.
		url = serviceRecord.getConnectionURL(0, false);
	}

	public final boolean open() {
		try {
			// url must already be set by setUrlFromRecord.
			connection =(StreamConnection) Connector.open(url);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	public final boolean openStreams() {
		try {
			input = connection.openDataInputStream();
			output = connection.openDataOutputStream();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	public final void close() {
		// Each close has its own try, so a failure on one stream still lets the rest close.
		if (output != null) {
			try {
				output.close();
			} catch (IOException e) {
				System.err.println("ERROR closing stream");
				e.printStackTrace();
			}
		}
		if (input != null) {
			try {
				input.close();
			} catch (IOException e) {
				System.err.println("ERROR closing stream");
				e.printStackTrace();
			}

		}
		if (connection != null) {
			try {
				connection.close();
				connection = null;
			} catch (IOException e) {
				System.err.println("ERROR closing stream");
				e.printStackTrace();
			}
		}

		// Still set only if the close above failed
		if (connection != null) {
			try {
				connection.close();
			} catch (Exception e) {
				System.out.println("Error Closing BlueSocket");
				e.printStackTrace();
			}
		}
	}
}
