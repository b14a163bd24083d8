/*
 * Gathers per-session usage data in a singleton and posts it to a remote endpoint from a
 * background thread. startSession records the key and app version. When more than the timeout has
 * passed since the last recorded end, it opens a new session and starts a thread. That thread
 * loads saved state from the record store or makes fresh state, posts every queued report in one
 * request, and saves the state again once the server accepts. endSession and closeSession queue a
 * snapshot of the session and write the store, but only once the state has loaded. Shared fields
 * are guarded by the instance monitor; initialized and sending are volatile flags read outside it.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class ReportSession implements Runnable {

    /**
     * Reports carry the device's identifiers and the API key, so they go over HTTPS.
     */
    private static String endpointUrl = "https://data.flurry.com/aar.do";

    /**
     * The single shared instance; every static entry point works on it.
     */
    private static final ReportSession instance = new ReportSession();

    private static final int AGENT_VERSION = 5;

    private static final int STORAGE_VERSION = 2;

    /**
     * Marks the start of a usable stored record; run deletes the store when the first two bytes
     * differ.
     */
    private static final int SEPARATOR = 0xb5fa;

    /**
     * A Bluetooth address equal to this value is not used as a device id.
     */
    private static final String INVALID_PHONE_ID = "012345678900";

    /**
     * Size in bytes of the stored record: serializeRecord keeps its output within it and
     * saveRecord pads to exactly this length.
     */
    private static final short BLOCK_SIZE = 0x4000;

    private static final String RECORD_NAME = "flurry.sdk.agent";

    /**
     * A startSession within five minutes of the last endSession resumes the earlier session
     * instead of opening a new one.
     */
    private static long sessionTimeoutMs = 5 * 60 * 1000;

    /**
     * Milliseconds run waits before sending; zero sends at once.
     */
    private static long startDelayMs = 0;

    private static boolean bluetoothEnabled = true;

    /**
     * True from startSession until the next endSession or closeSession; a second startSession
     * while it is true does nothing.
     */
    private boolean started = false;

    /**
     * Until this is true, deviceId, installTime and pendingReports have not been set from storage
     * or fresh values.
     */
    private volatile boolean initialized = false;

    /**
     * Lets one thread send at a time; run claims it inside the monitor and only the claiming
     * thread clears it.
     */
    private volatile boolean sending = false;

    private String apiKey;

    private String appVersion;

    /**
     * Time of the last endSession after loaded state, otherwise 0, which makes the next start open
     * a new session.
     */
    private long lastReportTime;

    private String deviceId;

    /**
     * Set once the server has accepted a report and kept in storage; afterwards the device info
     * sent shrinks to model and platform.
     */
    private boolean acknowledged;

    private long installTime;

    /**
     * Serialized session snapshots, oldest first, waiting to be posted.
     */
    private Vector pendingReports;

    /**
     * Exactly the arrays placed in the request in flight, so snapshots queued during a send stay
     * pending.
     */
    private Vector sentReports;

    private long startTime;

    private long duration;

    private String lastEventName;

    /**
     * Maps event names to int arrays; queueSnapshot writes element 0 of each.
     */
    private Hashtable eventCounts = new Hashtable();

    private Vector eventRecords = new Vector();

    private boolean firstSession = true;

    private Vector errors = new Vector();

    private int eventCount;

    private ReportSession() {
    }

    /**
     * A missing MIDlet or empty key throws; any failure after that check is swallowed and does not
     * reach the caller.
     */
    public static void startSession(MIDlet midlet, String apiKey) {
        if (midlet == null || apiKey == null || apiKey.length() == 0) {
            throw new IllegalArgumentException("MIDlet and api key are required");
        } else {
            try {
                instance.initialize(midlet, apiKey);
            } catch (Throwable t) {
            }
        }
    }

    /**
     * Stamps lastReportTime, once the stored state has loaded, so that a startSession within the
     * timeout resumes this session.
     */
    public static void endSession() {
        try {
            instance.updateSessionState(true);
        } catch (Throwable t) {
        }
    }

    /**
     * Like endSession, but lastReportTime becomes 0, so the next startSession opens a new session.
     */
    public static void closeSession() {
        try {
            instance.updateSessionState(false);
        } catch (Throwable t) {
        }
    }

    public static void setAppVersion(String version) {
        synchronized (instance) {
            instance.appVersion = version;
        }
    }

    public static void setBluetoothEnabled(boolean enabled) {
        synchronized (instance) {
            bluetoothEnabled = enabled;
        }
    }

    private synchronized void initialize(MIDlet midlet,
                                         String apiKey) {
        if (!started) {
            started = true;
            this.apiKey = apiKey;
            // A version set through setAppVersion before the start takes precedence over the
            // MIDlet-Version attribute.
            if (appVersion == null) {
                String appVersionProp = midlet.getAppProperty("MIDlet-Version");
                appVersion = appVersionProp != null ? appVersionProp : "Unknown";
            }
            long now = System.currentTimeMillis();
            // For example, lastReportTime 1000000 and now 1200000 give a gap of 200000 ms, under
            // 300000, so the session resumes. Only a new session starts the background thread. A
            // resume drops the last queued snapshot, the one endSession queued for this session,
            // so the next end queues one with the full duration.
            if (now - lastReportTime > sessionTimeoutMs) {
                // New session
                startTime = now;
                duration = -1;
                lastEventName = "";
                eventCounts.clear();
                eventRecords.removeAllElements();
                firstSession = true;
                eventCount = 0;
                errors.removeAllElements();
                (new Thread(this)).start();
            } else {
                // Resume session
                pendingReports.removeElementAt(pendingReports.size() - 1);
            }
        }
    }

    /**
     * Returns the first usable identifier, tried in order: a vendor IMEI property, the Bluetooth
     * address, the IMSI, and last a hex timestamp. Each is prefixed with its source, and all but
     * the timestamp need at least 8 characters. For example, a time of 255 ms would give "IDff".
     */
    private static String getDeviceId() {
        // The list ends with a comma because splitCommaList keeps only names followed by one.
        Enumeration e = splitCommaList("IMEI,phone.imei,com.nokia.IMEI," +
                "com.nokia.mid.imei,com.sonyericsson.imei," +
                "com.motorola.IMEI,com.samsung.imei,com.siemens.imei,");
        while (e.hasMoreElements()) {
            String key = (String)e.nextElement();
            String id = System.getProperty(key);
            if (id != null && id.length() >= 8) {
                return "IMEI" + id;
            }
        }
        // The class is probed first so the Bluetooth call is made only where that API exists.
        if (bluetoothEnabled && isClassAvailable("javax.bluetooth.LocalDevice")) {
            try {
                String addr = BluetoothAddress.getAddress();
                if (addr != null &&
                        addr.length() >= 8 &&
                        !addr.equals(INVALID_PHONE_ID)) {
                    return "BT" + addr;
                }
            } catch (Exception ex) {
            } catch (Throwable t) {
            }
        }
        String id = System.getProperty("IMSI");
        if (id != null && id.length() >= 8) {
            return "IMSI" + id;
        }
        return "ID" + Long.toString(System.currentTimeMillis(), 16);
    }

    /**
     * Adds key and value as two consecutive elements, and only for a non-empty value, so the
     * vector stays in pairs.
     */
    private static void addProperty(Vector properties,
                                    String key) {
        String value = System.getProperty(key);
        if (value != null && value.length() > 0) {
            properties.addElement(key);
            properties.addElement(value);
        }
    }

    /**
     * Before any accepted report, the full profile is sent: total memory, free storage, every
     * listed system property that has a value, and whether each optional API class loads.
     */
    private Vector collectDeviceInfo() {
        Vector properties = new Vector();
        if (acknowledged) {
            addProperty(properties, "device.model");
            addProperty(properties, "microedition.platform");
        } else {
            properties.addElement("runtime.total.memory");
            properties.addElement(Long.toString(Runtime.getRuntime().totalMemory()));
            properties.addElement("storage.available");
            properties.addElement(Integer.toString(getAvailableStorage()));
            Enumeration e = splitCommaList("audio.encodings,bluetooth.api.version," +
                    "CellID,CHAPI-Version,com.nokia.mid.cellid," +
                    "com.nokia.mid.countrycode,com.nokia.mid.networkid," +
                    "com.nokia.network.access,com.sonyericsson.net.cellid," +
                    "com.sonyericsson.net.lac,com.sonyericsson.net.mcc," +
                    "commports.maxbaudrate,default.timezone,device.model," +
                    "device.software.version,fileconn.dir.memorycard," +
                    "fileconn.dir.memorycard.name,fileconn.dir.photos," +
                    "fileconn.dir.photos.name,fileconn.dir.private," +
                    "fileconn.dir.tones,fileconn.dir.tones.name," +
                    "fileconn.dir.videos,fileconn.dir.videos.name," +
                    "IMEI,IMSI,microedition.chapi.version,microedition.commports," +
                    "microedition.configuration,microedition.encoding," +
                    "microedition.global.version,microedition.hostname," +
                    "microedition.io.file.FileConnection.version," +
                    "microedition.jtwi.version,microedition.locale," +
                    "microedition.location.version,microedition.m3g.version," +
                    "microedition.media.version,microedition.pim.version," +
                    "microedition.platform,microedition.profiles," +
                    "microedition.sip.version,microedition.smartcardslots," +
                    "microedition.timezone,MSISDN,phone.cid,streamable.contents," +
                    "supports.audio.capture,supports.mixing,supports.recording," +
                    "supports.video.capture,video.encodings,video.snapshot.encodings," +
                    "wireless.messaging.sms.smsc,wireless.messaging.mms.mmsc,");
            while (e.hasMoreElements()) {
                addProperty(properties, (String)e.nextElement());
            }
            e = splitCommaList("javax.bluetooth.LocalDevice," +
                    "javax.microedition.content.ContentHandler," +
                    "javax.microedition.global.ResourceManager," +
                    "javax.microedition.io.SocketConnection," +
                    "javax.microedition.io.file.FileConnection," +
                    "javax.microedition.location.Location," +
                    "javax.microedition.media.control.VideoControl," +
                    "javax.microedition.media.control.RecordControl," +
                    "javax.microedition.payment.TransactionModule," +
                    "javax.microedition.pim.PIM," +
                    "javax.microedition.sip.SipConnection," +
                    "javax.microedition.sip.SipServerConnection," +
                    "javax.obex.Operation," +
                    "javax.wireless.messaging.MessageConnection," +
                    "javax.wireless.messaging.TextMessage," +
                    "javax.wireless.messaging.MultipartMessage,");
            // Unlike properties, class entries are always added, with "true" or "false".
            while (e.hasMoreElements()) {
                String key = (String)e.nextElement();
                properties.addElement(key);
                properties.addElement(isClassAvailable(key) ? "true" : "false");
            }
        }
        return properties;
    }

    /**
     * Any throwable raised while loading counts as unavailable.
     */
    private static boolean isClassAvailable(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (ClassNotFoundException e) {
        } catch (Exception e) {
        } catch (Error e) {
        } catch (Throwable t) {
        }
        return false;
    }

    /**
     * Builds the request body: a header, the device info pairs, then every pending report copied
     * byte for byte. The same arrays go into sentReports so that a successful send removes only
     * those.
     */
    private synchronized byte[] serializeReport()
            throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(baos);
        out.writeShort(AGENT_VERSION);
        out.writeShort(AGENT_VERSION);
        out.writeShort(8);
        out.writeLong(System.currentTimeMillis());
        out.writeUTF(apiKey);
        out.writeUTF(appVersion);
        out.writeUTF(deviceId);
        out.writeLong(installTime);
        out.writeLong(startTime);
        Vector deviceInfo = collectDeviceInfo();
        // The count is of pairs: 6 elements are announced as 3, followed by all 6 strings.
        out.writeShort(deviceInfo.size() / 2);
        // The write happens in the loop's update clause, once per element.
        for (Enumeration e = deviceInfo.elements();
             e.hasMoreElements();
             out.writeUTF((String)e.nextElement())) ;
        int count = pendingReports.size();
        out.writeShort(count);
        sentReports = new Vector(count);
        for (Enumeration e = pendingReports.elements(); e.hasMoreElements(); ) {
            byte[] report = (byte[])e.nextElement();
            out.write(report);
            sentReports.addElement(report);
        }
        return baos.toByteArray();
    }

    /**
     * Posts the body and returns true only on HTTP 200; then acknowledged is set and the sent
     * reports leave pendingReports. sentReports is cleared once a status arrives. An IOException
     * propagates after the connection is closed.
     */
    private boolean sendReport(byte[] report)
            throws IOException {
        boolean accepted = false;
        // The third argument asks for timeout exceptions on the write-only connection.
        HttpConnection conn = (HttpConnection)Connector.open(endpointUrl,
                Connector.WRITE, true);
        try {
            conn.setRequestMethod(HttpConnection.POST);
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            conn.setRequestProperty("Content-Length", Integer.toString(report.length));
            conn.setRequestProperty("Connection", "close");
            OutputStream out = conn.openOutputStream();
            out.write(report);
            out.flush();
            out.close();
            int status = conn.getResponseCode();
            synchronized (this) {
                if (status == HttpConnection.HTTP_OK) {
                    acknowledged = true;
                    for (Enumeration e = sentReports.elements();
                         e.hasMoreElements(); ) {
                        // Byte arrays compare by identity, so only the very arrays that were sent
                        // are removed.
                        pendingReports.removeElement(e.nextElement());
                    }
                    accepted = true;
                }
                sentReports = null;
            }
        } finally {
            conn.close();
        }
        return accepted;
    }

    /**
     * Reads what serializeRecord wrote, after the separator the caller has already consumed. State
     * loads only when the stored version is at least STORAGE_VERSION and the key matches;
     * otherwise initialized stays false and run makes fresh state.
     */
    private synchronized void loadState(DataInputStream in)
            throws IOException {
        int version = in.readUnsignedShort();
        if (version >= STORAGE_VERSION) {
            String key = in.readUTF();
            if (key.equals(apiKey)) {
                deviceId = in.readUTF();
                acknowledged = in.readBoolean();
                installTime = in.readLong();
                pendingReports = new Vector();
                int length;
                // A zero length ends the list.
                while ((length = in.readUnsignedShort()) != 0) {
                    byte[] buf = new byte[length];
                    in.readFully(buf);
                    // Storage holds newest first, so inserting each at the front restores
                    // oldest-first order.
                    pendingReports.insertElementAt(buf, 0);
                }
                initialized = true;
            }
        }
    }

    private synchronized byte[] serializeRecord() throws IOException {
        ByteArrayOutputStream baos;
        // The record is kept within BLOCK_SIZE bytes, so the buffer starts at that capacity.
        baos = new ByteArrayOutputStream(BLOCK_SIZE);
        DataOutputStream out = new DataOutputStream(baos);
        out.writeShort(SEPARATOR);
        out.writeShort(STORAGE_VERSION);
        out.writeUTF(apiKey);
        out.writeUTF(deviceId);
        out.writeBoolean(acknowledged);
        out.writeLong(installTime);
        // Newest reports first, as many as fit in one block
        for (int i = pendingReports.size() - 1; i >= 0; i--) {
            byte[] report = (byte[])pendingReports.elementAt(i);
            // For example, with 16000 bytes already written, a 380-byte report needs exactly 16384
            // and fits, while a 381-byte one stops the loop.
            int length = report.length;
            // The 4 counts this report's length prefix and the closing zero. Older reports that do
            // not fit are left out of storage but stay in memory.
            if (length + baos.size() + 4 > BLOCK_SIZE) {
                break;
            }
            out.writeShort(length);
            out.write(report);
        }
        out.writeShort(0);
        return baos.toByteArray();
    }

    /**
     * Pads the record with zeros to exactly BLOCK_SIZE and keeps it as the store's only record,
     * adding it on the first save and overwriting it afterwards.
     */
    private void saveRecord() throws IOException, RecordStoreException {
        byte[] data = serializeRecord();
        byte[] record = new byte[BLOCK_SIZE];
        System.arraycopy(data, 0, record, 0, data.length);
        RecordStore store = RecordStore.openRecordStore(RECORD_NAME, true);
        try {
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                // Record ids start at 1, so the record added to an empty store is number 1.
                store.setRecord(1, record, 0, record.length);
            }
        } finally {
            store.closeRecordStore();
        }
    }

    /**
     * Gives 0 when the store cannot be opened.
     */
    private static int getAvailableStorage() {
        int sizeAvailable = 0;
        try {
            RecordStore store = RecordStore.openRecordStore(RECORD_NAME, true);
            sizeAvailable = store.getSizeAvailable();
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            // not expected
        }
        return sizeAvailable;
    }

    /**
     * Serializes the current session with its counts, event records and errors, and appends it to
     * pendingReports. Nothing is written to storage here; the caller saves afterwards.
     */
    private synchronized void queueSnapshot()
            throws IOException {
        // Measured up to this call, so the snapshot of a resumed session covers its whole run from
        // the first start.
        duration = System.currentTimeMillis() - startTime;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(baos);
        out.writeUTF(appVersion);
        out.writeLong(startTime);
        out.writeLong(duration);
        out.writeUTF(lastEventName);
        out.writeBoolean(false);
        out.writeShort(eventCounts.size());
        for (Enumeration e = eventCounts.keys(); e.hasMoreElements(); ) {
            String name = (String)e.nextElement();
            int[] data = (int[])eventCounts.get(name);
            out.writeUTF(name);
            out.writeInt(data[0]);
        }
        out.writeShort(eventRecords.size());
        for (Enumeration e = eventRecords.elements(); e.hasMoreElements(); ) {
            byte[] data = (byte[])e.nextElement();
            out.write(data);
        }
        out.writeBoolean(firstSession);
        out.writeInt(eventCount);
        out.writeShort(errors.size());
        for (Enumeration e = errors.elements(); e.hasMoreElements(); ) {
            // Each error entry is an array holding a Long followed by three strings, written in
            // that order.
            Object[] fields = (Object[])e.nextElement();
            out.writeLong(((Long)fields[0]).longValue());
            out.writeUTF((String)fields[1]);
            out.writeUTF((String)fields[2]);
            out.writeUTF((String)fields[3]);
        }
        pendingReports.addElement(baos.toByteArray());
    }

    /**
     * Loads stored state on the first run, falling back to fresh state, then sends all pending
     * reports unless another thread is sending. The record is saved only after the server accepts.
     * Every throwable is swallowed.
     */
    public final void run() {
        boolean claimed = false;
        try {
            if (!initialized) {
                try {
                    byte[] record = null;
                    RecordStore store;
                    store = RecordStore.openRecordStore(RECORD_NAME, true);
                    if (store.getNumRecords() > 0) {
                        record = store.getRecord(1);
                    }
                    store.closeRecordStore();
                    if (record != null) {
                        DataInputStream in;
                        in = new DataInputStream(new ByteArrayInputStream(record));
                        // A record that does not begin with SEPARATOR cannot be read as state, so
                        // the whole store is deleted and fresh state is made below.
                        if (in.readUnsignedShort() == SEPARATOR) {
                            loadState(in);
                        } else {
                            RecordStore.deleteRecordStore(RECORD_NAME);
                        }
                    }
                } catch (Throwable t) {
                }
                // Reached when there is no record, it belongs to another key or an older version,
                // or reading failed; the install time becomes this session's start and a new
                // device id is chosen.
                if (!initialized) {
                    synchronized (this) {
                        acknowledged = false;
                        installTime = startTime;
                        deviceId = getDeviceId();
                        pendingReports = new Vector();
                        initialized = true;
                    }
                }
            }
            // Claiming inside the monitor lets exactly one of several concurrent threads send; the
            // rest skip to the end.
            synchronized (this) {
                if (!sending) {
                    sending = true;
                    claimed = true;
                }
            }
            if (claimed) {
                if (startDelayMs > 0) {
                    Thread.sleep(startDelayMs);
                }
                // A refused or failed send leaves the reports queued for a later run, and storage
                // is not rewritten.
                if (sendReport(serializeReport())) {
                    saveRecord();
                }
            }
        } catch (Throwable t) {
        }
        if (claimed) {
            sending = false;
        }
    }

    /**
     * Closes the running session once: the first call after a start clears started and queues a
     * snapshot, and later calls find started false and do nothing.
     */
    private void updateSessionState(boolean ended)
            throws IOException, RecordStoreException {
        boolean snapshotNeeded = false;
        synchronized (this) {
            if (started) {
                snapshotNeeded = true;
                started = false;
                // Before the stored state has loaded no snapshot is queued, and a resume would
                // drop an older one, so the next start then opens a new session.
                lastReportTime = ended && initialized ? System.currentTimeMillis() : 0;
            }
        }
        // Snapshot and save run outside the block above; the synchronized queueSnapshot and
        // serializeRecord take the monitor themselves.
        if (snapshotNeeded && initialized) {
            queueSnapshot();
            saveRecord();
        }
    }

    /**
     * Returns the pieces before each comma and drops text after the last one, e.g. "a,b," gives a
     * and b, while "a,b" gives only a.
     */
    private static Enumeration splitCommaList(String names) {
        Vector result = new Vector();
        int i = 0;
        int j = 0;
        while ((j = names.indexOf(',', i)) >= 0) {
            result.addElement(names.substring(i, j));
            i = j + 1;
        }
        return result.elements();
    }
}
