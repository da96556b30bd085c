/*
 * Runs one side of a Bluetooth serial link, chosen by the server flag when run executes on its own
 * thread. The server side opens a btspp service with the configured name and UUID and accepts
 * connections until maxClients have joined or stopServer sets closing; nextConnection then hands
 * the links out in arrival order. The client side runs a device inquiry and then a service search
 * on each device it found. While it does, it polls state every 200 ms, and the DiscoveryListener
 * callbacks, called by the Bluetooth stack, move state on. Both paths first save the device's
 * discoverable mode, which shutdown restores.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DataElement;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public final class BluetoothManager implements Runnable, DiscoveryListener {
    private LocalDevice localDevice;
    private DiscoveryAgent discoveryAgent;
    private String serviceName;
    private UUID serviceUuid;
    /**
     * The same value is passed to startInquiry in startDiscovery.
     */
    private int discoveryMode  = 10390323; // Todos los dispositivos son "vistos"
    /**
     * Volatile because stopServer may run on another thread while the accept loop in startServer
     * reads it.
     */
    private volatile boolean closing = false; // El server es cerrado
    public boolean server  = false;
    /**
     * Static, so stopServer on any instance closes the current notifier.
     */
    public static StreamConnectionNotifier serverSocket  = null;
    public Vector connections;
    public Vector foundServices;
    private Vector foundDevices;
    public int maxClients = 1;
    /**
     * Volatile because the stack's listener callbacks write it while startDiscovery polls it on
     * the run thread; it holds one of the ST_ values declared at the end of the class.
     */
    public volatile int state      = BluetoothManager.ST_CREATED;
    private boolean initialized = false;
    /**
     * Stays -1 until initBluetooth saves the real mode; shutdown restores it only while
     * initialized is true.
     */
    private int savedDiscoverable = -1;

    public BluetoothManager() {
    }

    public final void setService(String name, String uuid) {
        this.serviceName = name;
        // The second argument false makes the string a full 128-bit UUID in hex, used both in the
        // server URL and as the key for the service search.
        this.serviceUuid = new UUID(uuid, false);
    }

    /**
     * On failure it sets state to ST_ERROR and rethrows, so both callers return false.
     */
    private boolean initBluetooth() throws Exception {
        try {
            this.localDevice = LocalDevice.getLocalDevice();
            this.savedDiscoverable = this.localDevice.getDiscoverable();
            this.localDevice.setDiscoverable(this.discoveryMode);
            this.discoveryAgent = this.localDevice.getDiscoveryAgent();
            this.initialized    = true;
            return true;
        } catch (Exception e) {
            System.out.println("device : " + localDevice);
            this.initialized = false;
            e.printStackTrace();
            this.state = BluetoothManager.ST_ERROR;
            throw e;
        }
    }

    /**
     * Any exception from getLocalDevice counts as unavailable; this stores the device but does not
     * mark the manager initialized.
     */
    public final boolean isAvailable() {
        try {
            this.localDevice = LocalDevice.getLocalDevice();
        } catch (Exception e) {
            return false;
        }

        return this.localDevice == null ? false:true;
    }

    public final boolean hasError() {
        return this.state == BluetoothManager.ST_ERROR ? true:false;
    }

    public final void run() {
        if (this.server) {
            this.startServer();
        } else {
            this.startDiscovery();
        }
    }

    /**
     * Cierra el serverSocket si esta abierto
     */
    public final void stopServer() {
        this.closing = true; // Indica a bluetooth que cierre el serverSocket complentamente

        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (Exception e) {
                System.out.println("Unserve - Error al cerrar el server");
                e.printStackTrace();
            }
        }

        // Cleared even when close fails, so a later startServer opens a fresh notifier.
        serverSocket = null;
    }
    /**
     * Stops the server and restores the saved discoverable mode
     */
    public final void shutdown() {
        this.stopServer();

        // Without a successful initBluetooth there is no saved mode to restore.
        if(this.initialized) {
            try {
                this.localDevice.setDiscoverable(this.savedDiscoverable);
            } catch (Exception e) {
                e.printStackTrace();
                this.state = BluetoothManager.ST_ERROR;
            }

            this.initialized = false;
        }
    }
    /**
     * Starts the server and waits until maxClients connections join
     * or the server is closed.
     */
    public final boolean startServer() {
        // Cleared for this run, so a server started again after stopServer accepts clients.
        this.closing = false;
        if (!this.initialized) {
            try {
                this.initBluetooth();
            } catch (Exception e) {
                System.out.println("Error en starServer");
                return false;
            }
        }

        StreamConnection conn = null;
        ServiceRecord newService;
        // A new list is made on each start, so links that nextConnection has not taken from an
        // earlier run are dropped from it.
        this.connections = new Vector();
        try {
            // The URL joins the service UUID and name and asks for authentication; the service
            // record is then edited before any client is accepted.
            serverSocket =
                    (StreamConnectionNotifier) Connector.open("btspp://localhost:" +
                            this.serviceUuid.toString() + ";name=" + this.serviceName + ";authenticate=true");

            newService = this.localDevice.getRecord(serverSocket);
            newService.setAttributeValue(0x0008,new DataElement(DataElement.U_INT_1, 255));
            newService.setDeviceServiceClasses(0x400000);

        } catch (Exception e2) {
            e2.printStackTrace();
            this.state = BluetoothManager.ST_ERROR;
            return false;
        }
        this.state = BluetoothManager.ST_SERVER_WAITING;
        // Each accepted connection is wrapped and queued, so with maxClients 1 the loop ends after
        // the first accept; a failed accept is printed and tried again unless closing is set.
        while (!closing & this.connections.size() < maxClients) {
            try {
                conn = serverSocket.acceptAndOpen();
                if (conn != null) {
                    BluetoothLink link = new BluetoothLink(conn);
                    this.connections.addElement(link);
                }
                conn = null;
            } catch (IOException e1) {
                e1.printStackTrace();
                if (conn != null) {
                    try {
                        conn.close();
                    } catch (IOException e) {
                        e1.printStackTrace();
                    }
                }
            }
        }
        // Set also when the loop ended because closing was set.
        this.state = BluetoothManager.ST_CONNECTED_CLIENTS;

        return true;
    }
    
    public final BluetoothLink nextConnection() {
        BluetoothLink conn = null;
        // connections is created by startServer, so this must come after it; it returns null when
        // no link is waiting.
        if(this.connections.size() > 0) {
            conn = (BluetoothLink)connections.firstElement();
            this.connections.removeElement(conn);
        }

        return conn;
    }
    
    public final boolean startDiscovery() {
        if(!this.initialized) {
            try {
                this.initBluetooth();
            } catch (Exception e1) {
                return false;
            }
        }

        // Fresh lists on each run, so the results of an earlier discovery are dropped.
        this.foundDevices  = new Vector();
        this.foundServices = new Vector();
        try {
            this.state = BluetoothManager.ST_INQUIRING;
            this.discoveryAgent.startInquiry(10390323, this);
        } catch (BluetoothStateException e) {
            e.printStackTrace();
            System.out.println(e.getClass().getName() + " " + e.getMessage());
            // Back to ST_CREATED rather than ST_ERROR, so hasError stays false when only the
            // inquiry failed to start.
            this.state = BluetoothManager.ST_CREATED;
            return false;
        }
        // inquiryCompleted moves state off ST_INQUIRING, which ends this wait; meanwhile
        // deviceDiscovered fills foundDevices.
        while (this.state == BluetoothManager.ST_INQUIRING) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }
        }
        Enumeration devs = foundDevices.elements();
        while (devs.hasMoreElements()) {
            BluetoothLink entry = (BluetoothLink) devs.nextElement();
            try {
                // The transaction ID is kept in id so that servicesDiscovered can find the
                // device it belongs to.
                int to =
                        this.discoveryAgent.searchServices(null, new UUID[] {this.serviceUuid},
                                entry.remoteDevice, this);
                entry.id = to;
                // Searches run one device at a time: serviceSearchCompleted sets
                // ST_SEARCH_COMPLETED, which ends this wait before the next device is searched.
                this.state = BluetoothManager.ST_SEARCHING;
                while (this.state == BluetoothManager.ST_SEARCHING) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                    }
                }
            } catch (BluetoothStateException e) {
                e.printStackTrace();
            }
        }
        // Returns true even when no device or service was found; callers read foundServices for
        // the results.
        return true;



    }

    /**
     * A new Bluetooth device has been discovered
     * @see javax.bluetooth.DiscoveryListener#deviceDiscovered(RemoteDevice,
     *      DeviceClass)
     */
    public final void deviceDiscovered(RemoteDevice dev, DeviceClass cls) {
        try {
            BluetoothLink info = new BluetoothLink(dev);
            this.foundDevices.addElement(info);
        } catch (Exception e) {
            System.out.println(e.getClass().getName() + " " + e.getMessage());
        }
    }

    public final void inquiryCompleted(int discType) {
        state = BluetoothManager.ST_INQUIRY_COMPLETED;
    }

    public final void servicesDiscovered(int transId, ServiceRecord[] servRecord) {
        try {
            // Each record sets the URL on the device with this transaction id and adds that device
            // to foundServices, so a device with several matching records is added once per
            // record.
            for (int i = 0; i < servRecord.length; i++) {
                BluetoothLink entry =
                        findDeviceById(transId);
                entry.setUrlFromRecord(servRecord[i]);
                this.foundServices.addElement(entry);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Searches the list in order and returns null when no device carries this transaction id.
     */
    private BluetoothLink findDeviceById(int transId) {
        Enumeration devs = this.foundDevices.elements();
        while (devs.hasMoreElements()) {
            BluetoothLink entry =
                  (BluetoothLink) devs.nextElement();
            if (transId == entry.id) {
                return entry;
            }
        }
        return null;

    }

    public final void serviceSearchCompleted(int transId, int respCode) {
        Enumeration services = this.foundServices.elements();
        while (services.hasMoreElements()) {
            services.nextElement();
        }
        // This state change releases the wait in startDiscovery for the current device.
        this.state = BluetoothManager.ST_SEARCH_COMPLETED;

    }

    /**
     * ST_ERROR is set when initialisation, server setup or restoring the discoverable mode fails,
     * and hasError checks only for it.
     */
    public static final int ST_ERROR = 666;
    public static final int ST_CONNECTED_CLIENTS = 7;
    public static final int ST_SERVER_WAITING = 6;
    public static final int ST_CREATED = 0;
    public static final int ST_SEARCH_COMPLETED = 4;
    public static final int ST_SEARCHING = 3;
    public static final int ST_INQUIRY_COMPLETED = 2;
    public static final int ST_INQUIRING = 1;
}
