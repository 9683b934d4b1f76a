import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.StreamConnection;

public final class ConnectionWorker implements Runnable {

    public int state;

    private static boolean loaded = false;

    public static int logoutState;

    /** Interval in ms between HTTP polling pings. */
    public static int httpPollDelay = 7000;

    /** Maximum idle time before closing socket connection. */
    private static int idleLimit = 600000;

    /** Time since last send before sending a ping to keep TCP connection alive. */
    public static int pollDelay = 50000;

    /** Default polling interval. */
    public static int pollDelayDefault = 50000;

    /** Last poll delay that was applied. */
    public static int savedPollDelay;

    /** Time the current connection attempt started. */
    private long connectStart;

    /** Time of the last connection activity. */
    private long lastActivity;

    /** <code>true</code> if the host URL changed and the mode must be checked. */
    public boolean hostChanged;

    /** Host notification url. */
    public String hostUrl;

    /** Proxy connection url. */
    public static String proxyUrl;

    /** <code>true</code> if retrying server connection. */
    public boolean retrying;

    /** Number of successful reconnects. */
    public int retryCount;

    /** Switched from HTTP polling to a socket already. */
    public boolean switchedToSocket;
    
    private int failureFlags;

    /** Transport mode. */
    public int connectionMode;

    /** Session kind: 0 the main worker, 1 a contact's session port. */
    public int sessionKind;

    /** HTTP address. */
    private String httpAddress;

    /** Socket address. */
    private String socketAddress;

    /** ID of session. */
    private int sessionId;

    /** Number of incoming bytes. */
    public int bytesIn;

    /** Number of Outgoing bytes. */
    public int bytesOut;

    /** Number of Incoming packets. */
    public int packetsIn;

    /** Number of Outgoing packets. */
    public int packetsOut;

    /** Outgoing sequence number. */
    private int sequence;

    /** Time stamp of last send. */
    private long lastSendTime;

    /** Time the last logout was queued. */
    private long logoutTime;

    /** Kind of the last logout. */
    public long logoutKind;

    /** Time of the last keep-alive relevant command. */
    private long lastKeepAlive;

    /** Thread running the requests. */
    private Thread mainThread;

    /** Input reply thread. */
    private Thread readerThread;

    private boolean stopped;

    public static boolean failureShown;

    /** Stream connection. */
    private StreamConnection connection;

    private InputStream input;

    private OutputStream output;

    private Vector sendQueue = new Vector();

    private final Vector pendingQueue = new Vector(2);

    private long replyTimeout;

    /** List of active connection workers. */
    public static Vector sessions = new Vector();

    private static final int SLEEP_MS = 200;

    public static boolean enabled = true;

    /** <code>true</code> while the main connection is up (from the first reply until shutdown). */
    public static boolean connected;

    /** Keep-alive from the login reply in ms. */
    public static int keepAlive;

    /** Upper bound of the poll interval in ms: the keep-alive when the server gives one. */
    public static int maxPollInterval = 600000;

    /** Login type; 1 makes authentication depend on the login flags of the reply. */
    public int loginType = 0;

    /** Protocol version of the client. */
    public int protocolVersion = 1;

    
    public ConnectionWorker() {
        this.hostUrl = "";
        this.failureFlags = 0;
    }
    
    // Functions used for setting addresses and modes. 
    private void applyAddress(String url) {
        if (!"".equals(url)) {
            if (url.startsWith("http")) {
                this.httpAddress = url;
            } else {
                this.socketAddress = url;
            }
        }
    }

    
    private boolean connectPort(int portID) {
        this.sessionKind = 1;
        this.sessionId = portID;
        String url = ConnectionWorker.proxyUrl;
        int sep = url.lastIndexOf(':');
        if (sep >= 0) {
            applyAddress(new StringBuffer().append(
                            url.substring(0, sep + 1)).append(portID).toString());
            this.connectionMode = MainCanvas.network.connectionMode;
            start();
            return true;
        }
        return false;
    }
    
    /**
     * Initiates a new chat session worker thread.
     */
    public void start() {
        if (this.sessionKind == 0) {
            this.socketAddress = MXit.socketAddress;
            this.httpAddress = MXit.httpAddress;
            if (this.connectionMode == 0) {
                this.connectionMode = MXit.connectionType == 1 ? 1 : (MXit.useReaderThread ? 3 : 2);
            }
        }

        if (MXit.isNetworkAllowed() && ConnectionWorker.enabled) {
            this.stopped = false;
            synchronized (sessions) {
                if (!sessions.contains(this)) {
                    sessions.addElement(this);
                }
            }

            this.mainThread = new Thread(this);
            this.mainThread.start();
        }
    }
    
    /**
     * Polls in HTTP mode and switches over to a socket connection once idle long enough.
     */
    private void reconnectIfStalled() {
        if (MainCanvas.drawState != 4 && MXit.loggedIn) {
            if (!this.sendQueue.isEmpty() ||
                System.currentTimeMillis() - this.lastSendTime > ConnectionWorker.httpPollDelay) {
                sendPing();
                ConnectionWorker.httpPollDelay = Math.min(ConnectionWorker.httpPollDelay * 3 >> 1, 900000);
            } else if (this.sendQueue.isEmpty() && ConnectionWorker.httpPollDelay > 21500 &&
                       (MXit.connectionMode != 1 || MXit.connectFailures >= 10)) {
                if (MXit.socketOpened || !this.switchedToSocket) {
                    this.switchedToSocket = true;

                    long start = System.currentTimeMillis();
                    this.sendLogout(false);
                    logoutState = 1;
                    while (logoutState != 2 && (start + 10000) >= System.currentTimeMillis()) {
                        MXit.sleep(1000L);
                    }
                    logoutState = 0;

                    this.stopped = true;
                    synchronized (this.sendQueue) {
                        this.sendQueue.notify();
                    }

                    while (this.mainThread != null) {
                        MXit.sleep(100L);
                    }
                    MXit.loggedIn = false;
                    this.connectionMode = MXit.useReaderThread ? 3 : 2;
                    markActive();
                    sendLogin();
                }
                ConnectionWorker.httpPollDelay = 7000;
            }
        }
    }

    /**
     * Returns all pending packets which need to be resent.
     * @return array of packets
     */
    public final ChatEvent[] getPendingPackets() {
        Vector packets = new Vector();
        synchronized (this.pendingQueue) {
            if (!this.pendingQueue.isEmpty()) {
                for (int i = 0; i < this.pendingQueue.size(); i++) {
                    packets.addElement(this.pendingQueue.elementAt(i));
                }
            }
        }
        synchronized (this.sendQueue) {
            if (!this.sendQueue.isEmpty()) {
                for (int i = 0; i < this.sendQueue.size(); i++) {
                    packets.addElement(this.sendQueue.elementAt(i));
                }
            }
        }

        ChatEvent[] array = null;
        if (!packets.isEmpty()) {
            array = new ChatEvent[packets.size()];
            packets.copyInto(array);
        }

        return array;
    }

    /**
     * Retrieves the next event from the event send queue to be processed.
     * @return <code>ChatEvent</code> transmit event
     */
    private ChatEvent takeNextPacket() throws InterruptedException {
        ChatEvent event = null;

        synchronized (this.sendQueue) {
            if (this.sendQueue.isEmpty() && this.connectionMode != 2) {
                this.sendQueue.wait();
            }
            if (!this.sendQueue.isEmpty()) {
                event = (ChatEvent) this.sendQueue.firstElement();
                if (event.recordType == 14 && !MXit.uploadsEnabled) {
                    this.sendQueue.removeElementAt(0);
                    return null;
                }

                /* show progress for priority packets */
                if (event.isPriority()) {
                    if (!MXit.signingUp) {
                        String m = event.command == 1 ?
                            MXit.getString(104) :
                            MXit.getString(102);
                        MainCanvas.instance.showProgress(m, MainCanvas.mainForm);

                        if (event.command == 1) {
                            MXit.loginStartTime = System.currentTimeMillis();
                        }
                    }
                    this.replyTimeout = 60000;
                } else {
                    this.replyTimeout = 120000;
                }
                if (this.retrying) {
                    this.replyTimeout = MXit.signingUp ? 120000 : 60000;
                }

                this.sendQueue.removeElementAt(0);
            }
        }

        /* delay between sends */
        long time = this.lastSendTime;
        while (event != null && System.currentTimeMillis() < time + 500) {
            Thread.sleep(250);
        }

        if (event != null) {
            this.lastSendTime = System.currentTimeMillis();
        }
        return event;
    }

    /**
     * Stops the worker threads and closes the connection.
     */
    public final void shutdown() {
        /* stop thread */
        this.stopped = true;

        /* mark as logged out */
        if (this.sessionKind == 0) {
            ConnectionWorker.connected = false;
            MXit.loggedIn = false;
            MainCanvas.requestRedraw(1);
        }

        /* wake up reply waiters */
        synchronized (this.pendingQueue) {
            this.pendingQueue.notify();
        }

        /* wake up send thread */
        synchronized (this.sendQueue) {
            this.sendQueue.notify();
        }

        /* close the connection repeatedly while the threads finish */
        for (int i = 0; i < 10; i++) {
            MXit.sleep(300L);
            MainCanvas.requestRedrawAll();

            closeConnection();
        }
    }
    
    /**
     * Cancels any retry routines.
     */
    public final void requestStop() {
        this.stopped = true;
    }    

    /**
     * Connects using a remote endpoint.
     * @return <code>true</code> if connection successfully opened
     */
    private boolean openConnection() {
        int attempt = 0;
        while (attempt++ < (this.sessionKind == 0 ? 4 : 2)) {
            try {
                MXit.debugCode = -8;

                if (attempt > 2) {
                    if (!this.socketAddress.equals(MXit.cachedAddress) &&
                        !this.socketAddress.equals(this.hostUrl) &&
                        !this.socketAddress.equals(ConnectionWorker.proxyUrl)) {
                        this.socketAddress = MXit.fallbackAddress;
                    }
                }

                this.connectStart = this.lastActivity = System.currentTimeMillis();
                this.state = 1;

                if (!MXit.signingUp) {
                    MainCanvas.instance.showMessage(101, MainCanvas.mainForm);
                }
                this.connection = (StreamConnection) Connector.open(this.socketAddress,
                                                                    Connector.READ_WRITE, true);

                MXit.socketOpened = true;
                MXit.connectFailures = 0;

                /* check if timeout test */
                if (this.connectStart + 30000 - 2000 < System.currentTimeMillis()) {
                    return false;
                }

                this.state = 3;

                /* connection opened, attach reader */
                this.output = this.connection.openOutputStream();
                this.input = this.connection.openInputStream();
                if (this.connectionMode == 3) {
                    this.readerThread = new Thread(this);
                    this.readerThread.start();
                }

                if (this.sessionKind == 1 && this.retrying) {
                    this.retrying = false;
                    this.retryCount++;
                }

                return true;
            } catch (SecurityException e) {
                MXit.debugCode = -800;
                MainCanvas.showMessageById(1135, MainCanvas.getVisibleScreen(), true);

                return false;
            } catch (Exception e) {
                MXit.debugCode = -800;
                if (this.connectStart + 30000 < System.currentTimeMillis()) {
                    return false;
                }
                if (attempt < 4) {
                    MXit.sleep(1000L);
                }

                /* last attempt, let the timeout check fire early */
                if (attempt == 4) {
                    this.lastActivity -= 29999;
                    return false;
                }
            }
        }

        return false;
    }

    /**
     * Checks if socket has not been active for a certain period,
     * and disconnects the socket connection to clean up.
     * @return <code>true</code> if stale connection was disconnected
     */
    public final boolean checkTimeout() {
        if (this.state == 1 && this.lastActivity + 30000 < System.currentTimeMillis()) {
            this.state = 0;

            /* error occured connecting if not signup */
            if (!MXit.socketOpened && !this.retrying && !MXit.signingUp) {
                MXit.connectFailures++;
            }

            return true;
        }
        return false;
    }

    /**
     * Marks timestamp of recent connection activity.
     */
    public final void markActive() {
        if (this.state == 1) {
            this.connectStart = this.lastActivity = System.currentTimeMillis();
        }
    }    

    private void showPlatformRequest() {
        MXit.stopNetwork();

        // stop retrying socket
        this.stopped = true;

        // inform the user
        ConnectionWorker.failureShown = true;
        StringBuffer sb = new StringBuffer();
        sb.append("::op=cmd");
        sb.append("|type=platreq");
        sb.append("|selmsg=");
        sb.append(MXit.getString(78));
        sb.append("|dest=http%3a//www.messenger.example/wap/");
        sb.append("$N");
        sb.append("|id=1:");

        String value = sb.toString();
        value = MXit.replace(value, "$N", MXit.getDownloadName());

        MainCanvas.showMessageText(MXit.replace(MXit.getString(1102), "$N", value), null, true);
    }

    /**
     * Updates the internal keep alive clock if specific commands were received.
     * @param command command id
     */
    private final void recordActivity(int command) {
        if (command != 9 && command != 10 && command != 27) {
            return;
        }
        this.lastKeepAlive = System.currentTimeMillis();
    }

    /**
     * Parses the response sent back from the server.
     * @return command type received or 0 if nothing was available
     */
    private int readResponse() throws java.io.IOException {
        if (this.connectionMode == 2 && this.input.available() <= 4) {
            return 0;
        }

        ChatEvent request = null;
        ChatEvent eventToParse = new ChatEvent(0, null, MainCanvas.instance);

        StringBuffer sb = new StringBuffer();
        int ch, length = -1;

        /* retrieve packet length */
        while (((ch = this.input.read()) != -1) && ch != 0) {
            sb.append((char) ch);
            this.bytesIn++;
        }

        /* get length */
        String len = sb.toString();
        if (len.startsWith("ln=")) {
            length = Integer.parseInt(len.substring("ln=".length()));
        } else {
            length = -1;
            this.state = 5;
        }

        /* check timeout */
        if (length == -1) {
            throw new IOException();
        }

        /* reset check */
        this.lastSendTime = System.currentTimeMillis();

        /* check if it is a reply to a particular packet */
        synchronized (this.pendingQueue) {
            if (!this.pendingQueue.isEmpty()) {
                request = (ChatEvent) this.pendingQueue.firstElement();
            }
        }

        if (eventToParse.parse(this.input, length, request)) {
            if (this.connectionMode == 2) {
                this.pendingQueue.removeElementAt(0);
            } else {
                synchronized (this.pendingQueue) {
                    this.pendingQueue.notify();
                }
            }
        }

        /* record successful "long" operations such that
         * connection timeout can be adjusted accordingly */
        recordActivity(eventToParse.responseCommand);

        this.bytesIn += length;
        this.packetsIn++;

        return eventToParse.command;
    }

    /**
     * Closes the streams and the connection.
     */
    private void closeConnection() {
        try {
            if (this.input != null) {
                this.input.close();
            }
            if (this.output != null) {
                this.output.close();
            }
            if (this.connection != null) {
                this.connection.close();
            }
        } catch (Exception ioe) {

        }
        this.input = null;
        this.output = null;
        this.connection = null;
    }
                
    public final void run() {
        /* load cached addresses */
        if (this.sessionKind == 0) {
            applyAddress(MXit.cachedAddress);
            applyAddress(this.hostUrl);
        }

        /* socket connection */
        if (this.connectionMode != 1) {
            if (this.retrying) {
                applyAddress(ConnectionWorker.proxyUrl != null &&
                             this.sessionKind != 1 ?
                             ConnectionWorker.proxyUrl :
                             this.socketAddress);
            }

            if (Thread.currentThread() == this.mainThread &&
                !openConnection()) {

                /* connection failed */
                this.failureFlags |= 1;
                if (!MXit.signingUp && this.failureFlags == 3) {
                    showPlatformRequest();
                }

                if (this.sessionKind == 1) {
                    reportDisconnect();
                }

            } else {
                MXit.connectionMode = MainCanvas.network.connectionMode;
                MXit.saveSettings();

                MXit.debugCode = -8000;
                try {
                    while (!this.stopped) {
                        MXit.sleep(50L);
                        if (Thread.currentThread() == this.mainThread) {
                            ChatEvent packet = takeNextPacket();
                            if (!this.stopped && packet != null) {
                                synchronized (this.pendingQueue) {
                                    boolean binary = packet.command == 27;

                                    String s = buildPacketBody(packet.command, packet.fields, false, '\0');
                                    StringBuffer sb = new StringBuffer();
                                    sb.append("ln=");
                                    if (binary) {
                                        int len = s.length() + ((byte[]) packet.fields.elementAt(0)).length + ((byte[]) packet.fields.elementAt(1)).length;
                                        sb.append(len);
                                    } else {
                                        sb.append(MXit.toBytes(s).length);
                                    }
                                    sb.append('\0');
                                    sb.append(s);

                                    String data = sb.toString();

                                    /* add to pending queue */
                                    this.pendingQueue.addElement(packet);                            

                                    this.bytesOut += data.length();
                                    this.packetsOut++;

                                    this.output.write(MXit.toBytes(data));

                                    if (packet.command == 27) {
                                        writePayload(packet);
                                    }

                                    this.output.flush();
                                    this.lastSendTime = System.currentTimeMillis();

                                    recordActivity(packet.command);

                                    /* wait for the reader thread to deliver the reply */
                                    if (this.connectionMode == 3) {
                                        this.pendingQueue.wait();
                                        if (this.pendingQueue.size() > 0) {
                                            this.pendingQueue.removeElementAt(0); // remove packet
                                        }
                                    }
                                }
                            }
                        }

                        if (Thread.currentThread() == this.readerThread ||
                            this.connectionMode == 2) {

                            /* read single response packet */
                            MXit.sleep(ConnectionWorker.SLEEP_MS);
                            readResponse();

                            MXit.sleep(ConnectionWorker.SLEEP_MS);
                        }
                    }
                } catch (Exception e) {
                    MXit.debugCode = -80000;

                    /* connection failure */
                    this.stopped = true;
                    if (Thread.currentThread() == this.mainThread && this.connectionMode == 3) {
                        try {
                            this.input.close();
                        } catch (Exception ioe) {
                        }
                        try {
                            this.readerThread.join();
                        } catch (Exception ioe) {
                        }
                    } else { // communicate to rest of threads
                        synchronized (this.pendingQueue) {
                            this.pendingQueue.notify();
                        }
                        synchronized (this.sendQueue) {
                            this.sendQueue.notify();
                        }
                    }

                    /* request reconnect */
                    if (!this.retrying && this.state != 6) {
                        this.state = 5;
                    }

                    return;
                }
            }
        } else { // serve requests on a single thread
            serveRequests();
        }
    }

    
    private String buildPacketBody(int cmdType, Vector fields, boolean useEncoder, char separator) {
        StringBuffer sb = new StringBuffer(new StringBuffer().append("id=").append(MXit.getUserId()).toString());

        if (this.connectionMode == 1) {
            sb.append(new StringBuffer().append(separator).append("s=").toString());
            if (cmdType != 1 && cmdType != 11 && this.connectionMode == 1) {
                sb.append(MXit.sessionToken);
                if (useEncoder) {
                    sb.append("%01");
                } else {
                    sb.append('\u0001');
                }
            }
            sb.append(this.sequence);
        }

        sb.append(new StringBuffer().append(separator).append("cm=").append(cmdType).toString());
        if (fields != null) {
            if (cmdType == 27) {
                sb.append(new StringBuffer().append(separator).append("ms=").toString());
                if (this.connectionMode == 1 && useEncoder) {
                    sb.append(MXit.urlEncode(new String((byte[]) fields.elementAt(0)), 0));
                    byte[] data = (byte[]) fields.elementAt(1);
                    if (data.length > 0) {
                        sb.append(MXit.urlEncode(new String(data), 0));
                    }
                }
            } else {
                Enumeration elems = fields.elements();
                while (elems.hasMoreElements()) {
                    sb.append(separator);

                    String s = (String) elems.nextElement();
                    if (this.connectionMode == 1 && useEncoder) {
                        int pos = s.indexOf('=') + 1;
                        s = new StringBuffer().append(s.substring(0, pos)).append(MXit.urlEncode(s, pos)).toString();
                    }
                    sb.append(s);
                }
            }
        }

        String data = sb.toString();
        if (cmdType == 1 || cmdType == 11) {
            data = MXit.setField("laddr", getLocalEndpoint(), data, ';');
        }

        return data;
    }    

    /**
     * Add a new packet to the outgoing processing queue.
     * @param packet packet to be sent
     */
    public final synchronized void enqueue(ChatEvent packet) {
        synchronized (this.sendQueue) {
            if (packet.fields != null) {
                boolean found = false;
                if ((packet.isPriority() ||
                     packet.command == 2) &&
                    !this.sendQueue.isEmpty()) {

                    ChatEvent event = (ChatEvent) this.sendQueue.firstElement();

                    /* priority packets go before ordinary ones */
                    if (packet.isPriority() && !event.isPriority()) {
                        found = true;
                    }

                    /* logouts go first unless command 10 heads the queue */
                    if (packet.command == 2 &&
                        event.command != 10) {
                        found = true;
                    }
                }

                if (found) {
                    this.sendQueue.insertElementAt(packet, 0);
                } else {
                    this.sendQueue.addElement(packet);
                }

                if (packet.isPriority() && !MXit.loggedIn) {
                    start();
                }

                this.sendQueue.notify();
            }
        }
    }

    /**
     * Formatter method to standardize the enqueue function.
     * @param id command ID of packet
     * @param data string of fields to append
     * @param attachment optional object to attach to packet
     */
    private void queueMessage(int id, String data, Object attachment) {
        Vector fields = new Vector(3);
        if (data != null) {
            fields.addElement(new StringBuffer().append("ms=").append(data).toString());
        }
        enqueue(new ChatEvent(id, fields, attachment));
    }       
    
    /**
     * Sends the client information to the server to log in.
     */
    public final void sendLogin() {
        if (MainCanvas.drawState != 4) {
            Vector fields = new Vector(3);
            fields.addElement(new StringBuffer().append("ms=").append(MXit.getLogin()).
                            append('\u0001').
                            append(MXit.getDeviceId()).
                            append('\u0001').
                            append(!MXit.signingUp ? "1" : "0").
                            append('\u0001').
                            append(MXit.getLocale(false, 0)).
                            append('\u0001').
                            append(MXit.getVideoCaps()).
                            append('\u0001').
                            append(MXit.getKeyboardType()).
                            append('\u0001').
                            append(MXit.getEmoticonSet()).
                            append('\u0001').
                            append(MXit.getDrawVersion()).
                            append('\u0001').
                            append(150000).
                            append('\u0001').
                            append(61).
                            append('\u0001').toString());

            /* optional params */
            int length = 0;

            /* preferred server */
            if ((length = MXit.preferredServers.size()) > 0) {
                StringBuffer sb = new StringBuffer("cr=");

                for (int i = 0; i < length; i += 3) {
                    sb.append((String) MXit.preferredServers.elementAt(i));
                    if (i < (MXit.preferredServers.size() - 3)) {
                        sb.append('\u0001');
                    }
                }
                fields.addElement(sb.toString());
            }

            /* send packet */
            this.sequence = 1;
            enqueue(new ChatEvent(1, fields, null));

            /* the login starts the worker if it is not running */
            if (this.mainThread == null || !this.mainThread.isAlive()) {
                start();
            }
        }
    }

    public final void sendLogout(boolean exiting) {
        this.logoutTime = System.currentTimeMillis();
        this.logoutKind = exiting ? 2L : 1L;

        queueMessage(2, "0", null);
    }

    /**
     * Enqueues an invite event to be sent to a contact to add them onto your roster.
     * @param contact contact to be added
     */
    public final void sendInvite(Contact contact) {
        String data = new StringBuffer().append(contact.address).append('\u0001').
                append(contact.name).append('\u0001').
                append(contact.group).toString();
        queueMessage(52, data, contact);
    }

    /**
     * Enqueues an ACK (acknowledge) event to be sent to server.
     * @param contact contact that just added you onto their roster
     */
    public final void sendAck(Contact contact) {
        if (contact != null) {
            queueMessage(55, contact.address, contact);
        }
    }

    /**
     * Enqueues an event to remove a specified contact.
     * @param contact contact to be removed
     */
    public final void removeContact(Contact contact) {
        String data = new StringBuffer().append(contact.name).append('\u0001').
                append(contact.address).append('\u0001').
                append(contact.group).toString();
        queueMessage(5, data, contact);
    }

    /**
     * Enqueues an UPDATE event to be sent to server.
     * @param contact contact to be updated
     * @param value value to fill into the selected field
     */
    public final void addContact(Contact contact, String value) {
        MainCanvas.instance.showMessage(77, MainCanvas.mainForm);

        String data = new StringBuffer().append(contact.name).append('\u0001').
                append(contact.address).append('\u0001').
                append(contact.group).append('\u0001').
                append(contact.alertCategory).append('\u0001').
                append(value).toString();
        queueMessage(6, data, contact);
    }

    /**
     * Enqueues a delete event to be sent to server to remove a contact from your roster.
     * @param contact contact to be deleted
     */
    public final void sendDelete(Contact contact) {
        queueMessage(8, contact.address, contact);
    }

    /**
     * Encrypts a text message payload prior to transmission to the server.
     * @param text text to encrypt
     * @param password shared key
     * @param mode mode of encryption to use
     * @return encrypted text, or null when it cannot be encrypted
     */
    private static String encryptPayload(String text, String password, int mode) {
        try {
            if ((mode & 0x10) != 0) {
                text = MXit.encrypt(true, password, text);
            }
            if ((mode & 0x20) != 0) {
                text = MXit.encrypt(true, MXit.getDefaultKey(), text);
            }
            if ((mode & 0x30) != 0) {
                text = new StringBuffer().append("<mxitencrypted ver=\"5.2\"/>").append(text).toString();
            }

        } catch (Exception e) {
            MainCanvas.showMessageById(1121, MainCanvas.currentChat.getChat(), false);
            text = null;
        }
        return text;
    }

    /**
     * Enqueues an encrypted message to be sent to a recipient.
     * @param contact recipient to send to
     * @param body text to transmit
     * @param id ID of message
     */
    public static void sendEncrypted(Contact contact, String body, int id) {
        sendMessage(contact, body, id, contact.sharedKey, contact.encryptionMode);
    }

    /**
     * Enqueues an encrypted message with the specified shared password.
     * @param contact recipient
     * @param body text to transmit
     * @param id message ID
     * @param passwd shared password key
     * @param mode encryption mode
     */
    public static void sendMessage(Contact contact, String body,
                                            int id, String passwd, int mode) {

        ConnectionWorker nc = getSession(contact);
        contact.messageSent = true;

        if (MXit.dualEncrypt && (mode & 0x10) != 0) {
            // resend using default password
            ConnectionWorker.sendMessage(contact, body, id, passwd, (mode & ~0x10) | 0x120);
        }

        String encrypted = encryptPayload(body, passwd, mode);
        if (encrypted == null) {
            return;
        }
        StringBuffer sb = new StringBuffer();
        sb.append(contact.address);
        sb.append('\u0001');

        sb.append(encrypted);
        sb.append('\u0001');
        sb.append(id);
        sb.append('\u0001');
        sb.append(mode + 512);

        nc.queueMessage(10, sb.toString(), body);
    }

    /**
     * Enqueues a ping to the server to keep the server alive.
     */
    public final void sendPing() {
        queueMessage(17, null, null);
    }

    /**
     * Enqueues MXit server logon credentials to server.
     * @param language unused
     * @param displayName login field sent after the client details
     */
    public final void sendRegistration(int language, String displayName) {

        this.sequence = 1;
        StringBuffer sb = new StringBuffer();
        sb.append(MXit.getLogin());
        sb.append('\u0001');
        sb.append(MXit.getDeviceId());
        sb.append('\u0001');
        sb.append(150000);
        sb.append('\u0001');
        sb.append(displayName);

        sb.append('\u0001');
        sb.append(MXit.self.countryCode);
        sb.append('\u0001');
        sb.append(MXit.self.languageCode);
        sb.append('\u0001');

        sb.append('\u0001');
        sb.append(MXit.getLocale(false, 0));
        sb.append('\u0001');
        sb.append(MXit.getVideoCaps());

        sb.append('\u0001');
        sb.append(MXit.getKeyboardType());
        sb.append('\u0001');
        sb.append(MXit.getEmoticonSet());
        sb.append('\u0001');
        sb.append(MXit.getDrawVersion());
        sb.append('\u0001');

        sb.append(61);
        sb.append('\u0001');

        /* set packet to send */
        String body = sb.toString();
        queueMessage(11, body, null);

        /* the registration starts the worker if it is not running */
        if (this.mainThread == null || !this.mainThread.isAlive()) {
            start();
        }
    }

    /**
     * Enqueues the account of another network for the gateway.
     * @param user account user name
     * @param password account password
     * @param ip field 2, sent empty
     * @param type account type
     * @param index value attached to the packet
     */
    public final void registerAccount(String user, String password, String ip, int type, int index) {
        String data = new StringBuffer().append(user). // 0
                append('\u0001').
                append(password). // 1
                append('\u0001').
                append(ip). // 2
                append('\u0001').
                append(type).toString(); // 3
        queueMessage(54, data, new Integer(index));
    }

    /**
     * Adds a new status to be subscribed to from the server.
     * @param key status key
     * @param code subscription code
     * @param position position to place in cells
     */
    public final void sendSubscribe(String key, int code, int position) {
        String data = new StringBuffer().append(key). // 0
                append('\u0001').
                append(code).toString(); // 1
        queueMessage(56, data, new Integer(position));
    }

    /**
     * Enqueues a user command to the server.
     * @param params parameter definition, in accordance to the command used
     * @param attachment object attached to the packet, can be <code>null</code>
     */
    public final void sendCommand(String params, Object attachment) {
        int count = 3; /* begin with command id and field count*/
        for (int i = 0; i < params.length(); i++) {
            if (params.charAt(i) == '\u0001') {
                count++;
            }
        }

        String data = new StringBuffer().append(MXit.getLogin()). // 0
                append('\u0001').
                append(count / 3). // 1
                append('\u0001').
                append(params).toString(); // 2
        queueMessage(58, data, attachment);
    }

    /**
     * Sends an empty ContactData block request.
     */
    public final void sendRequest() {
        ContactData avatar = new ContactData();
        sendChunk(avatar, 0);
    }

    /**
     * Requests the client settings of a contact.
     * @param contact contact to fetch for
     */
    public final void requestSettings(Contact contact) {
        String data = new StringBuffer().append(contact.address). // 0
            append('\u0001').
            append(1). // 1
            append('\u0001').
            append("/client/settings").toString(); // 2
        queueMessage(57, data, null);
    }

    public final void requestFullName(Contact contact) {
        String data = new StringBuffer().append(contact.address). // 0
            append('\u0001').
            append(1). // 1
            append('\u0001').
            append("fullname").toString(); // 2
        queueMessage(57, data, null);
    }

    public final void requestProfile(Contact contact) {
        StringBuffer sb = new StringBuffer();
        sb.append(contact.address); // 0
	sb.append('\u0001');
        sb.append((contact == MXit.self) ? 13 : 12); // 1
	sb.append('\u0001');

        sb.append("fullname");
	sb.append('\u0001');
        sb.append("birthdate");
	sb.append('\u0001');
        sb.append("hidenumber");
	sb.append('\u0001');
        sb.append("gender");
	sb.append('\u0001');
        sb.append("statusmsg");
	sb.append('\u0001');
        sb.append((contact == MXit.self) ? "prevstatusmsgs\u0001" : "");
        sb.append("avatarid");
	sb.append('\u0001');
        sb.append("title");
	sb.append('\u0001');
        sb.append("firstname");
	sb.append('\u0001');
        sb.append("lastname");
	sb.append('\u0001');
        sb.append("lastmodified");
	sb.append('\u0001');
        sb.append("email");
	sb.append('\u0001');
        sb.append("mobilenumber"); // 2
        String data = sb.toString();

        queueMessage(57, data, null);
    }

    private void writePayload(ChatEvent packet) throws IOException, InterruptedException {
        byte[] bytes;

        bytes = packet.getHeader();
        this.output.write(bytes);
        this.bytesOut += bytes.length;
        bytes = packet.getPayload();

        if (bytes.length > 0) {
            /* send data */
            this.bytesOut += bytes.length;
            int offset = 0;
            int count = bytes.length;
            int size;
            int percent, last = 0;
            int strikes = 0;

            if (this.connectionMode != 1) {
                try {
                    SocketConnection sock = (SocketConnection) this.connection;
                    if (sock.getSocketOption(sock.SNDBUF) < 1024 * 4) {
                        sock.setSocketOption(sock.SNDBUF, 1024 * 4);
                    }
                } catch (Throwable e) {
                }
            }

            char[][] lines = ((ContactData) packet.payload).lines;
            this.output.flush();
            while (offset < count) {
                if (!this.stopped) {
                    size = Math.min(count - offset, MXit.slowUpload ? 100 : 1000);
                    this.lastSendTime = System.currentTimeMillis();
                    recordActivity(packet.command);
                    try {
                        this.output.write(bytes, offset, size);
                        this.output.flush();
                        if (MXit.slowUpload) {
                            MXit.sleep(100L);
                        }

                        offset += size;
                        percent = MXit.divide(offset * 100, bytes.length);
                        if (percent > last) {
                            for (int k = 0; k < lines.length; k++) {
                                ChatScreen.updateProgress(offset, lines[k]);
                            }
                            last = MXit.divide(offset * 100, bytes.length);
                            MainCanvas.requestFullRedraw();
                        }
                        strikes = 0;
                    } catch (IOException e) {
                        Thread.sleep(2000 + strikes * 25);
                        if (strikes++ > 20) {
                            throw new RuntimeException("");
                        }
                        this.output.flush();
                    }
                } else {
                    throw new IOException("stopped");
                }
            }
        }
    }

    private void sendRaw(byte[] body, byte[] recptList, Object tag) {
        sendRawWithCallback(body, recptList, tag, null);
    }

    private void sendRawWithCallback(byte[] body, byte[] recptList, Object tag, Listener handler) {
        Vector segments = new Vector(3);
        segments.addElement(body);
        segments.addElement((recptList != null ? recptList : new byte[0]));

        ChatEvent packet = new ChatEvent(27, segments, tag);
        packet.recordType = body[0];
        packet.handler = handler;
        enqueue(packet);
    }

    public static void sendSessionRequest(long tag, int sessionId, int size, Listener handler, Contact contact) throws java.io.IOException {
        ConnectionWorker nc = ConnectionWorker.getSession(contact);
        nc.writeRecord(tag, 0, size, null, handler);
    }

    public final void writeRecord(long tag, int type, int size, Object attachment, Listener handler) throws java.io.IOException {
        ByteArrayOutputStream bstream = new ByteArrayOutputStream();
        DataOutputStream dstream = new DataOutputStream(bstream);

        dstream.writeByte(8);
        dstream.writeInt(16); // recordLength

        dstream.writeLong(tag); // tag
        dstream.writeInt(type); // type
        dstream.writeInt(size); // size

        sendRawWithCallback(bstream.toByteArray(), null, attachment, handler);
    }

    public static void sendAckRecord(long tag, int arg, Contact contact) throws java.io.IOException {
        ByteArrayOutputStream bstream = new ByteArrayOutputStream();
        DataOutputStream dstream = new DataOutputStream(bstream);

        dstream.writeByte(9);
        dstream.writeInt(9); // recordLength
        dstream.writeLong(tag);
        dstream.writeByte(arg);

        ConnectionWorker nc = ConnectionWorker.getSession(contact);
        nc.sendRaw(bstream.toByteArray(), null, null);
    }

    public static void sendNamedRecord(long tag, int type, String alias, Contact contact) throws java.io.IOException {
        ByteArrayOutputStream bstream = new ByteArrayOutputStream();
        DataOutputStream dstream = new DataOutputStream(bstream);

        dstream.writeByte(7);
        dstream.writeInt(9 + MXit.utfLength(alias));
        dstream.writeLong(tag);
        dstream.writeByte(7);
        dstream.writeUTF(alias);

        ConnectionWorker nc = ConnectionWorker.getSession(contact);
        nc.sendRaw(bstream.toByteArray(), null, null);
    }

    /**
     * Enqueues data for sending as structured for the server.
     * @param data file details
     */
    public static boolean upload(ContactData data) {
        if (!ConnectionWorker.checkUploadSize(data)) {
            return false;
        }

        try {
            int type = 0;

            Contact[] contacts = MainCanvas.collectRecipients(data);
            if (data.broadcast && contacts == null) {
                type = Contact.FLAG_BROADCAST;
                contacts = new Contact[]{data.recipient, Contact.getSystemContact(type)};
            }

            ByteArrayOutputStream bstream = new ByteArrayOutputStream();
            DataOutputStream dstream = new DataOutputStream(bstream);

            dstream.writeByte(10);

            int recLen = 0;
            if (contacts != null) {
                for (int i = 0; i < contacts.length; i++) {
                    recLen += MXit.utfLength(contacts[i].address);
                }
            } else {
                recLen = MXit.utfLength(data.recipient.address);
            }

            recLen += 6 + MXit.utfLength(data.fileName);
            recLen += MXit.utfLength(data.mimeType);
            recLen += MXit.utfLength(data.hash);
            recLen += 4;
            recLen += data.getSize();
            dstream.writeInt(recLen); // recordLength

            dstream.writeInt(data.getSize()); // alloc

            if (contacts == null) {
                dstream.writeShort(1);
                dstream.writeUTF(data.recipient.address); // recipient
            } else {
                dstream.writeShort(contacts.length); // recipient count
                for (int i = 0; i < contacts.length; i++) {
                    dstream.writeUTF(contacts[i].address); // recipient
                }
            }

            dstream.writeUTF(data.fileName); // name
            dstream.writeUTF(data.mimeType); // type
            dstream.writeUTF(data.hash); // hash
            dstream.writeInt(0); // tag

            ConnectionWorker nc = ConnectionWorker.getSession(data.recipient);
            nc.sendRaw(bstream.toByteArray(), data.data, data);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    private static boolean checkUploadSize(ContactData data) {
        if (data.data == null) {
            return true;
        }
        int length = data.data.length;

        if (length > 150000) {
            MainCanvas.showMessageText(MainCanvas.formatText(1070,
                                                      Integer.toString(150000)), null, false);
            return false;
        }
        if (MXit.limitedUploads && length > 64000) {
            MainCanvas.showMessageById(1064,
                                  MainCanvas.peekScreen(), false);
            return false;
        }

        return true;
    }

    public static void forward(ContactData data, Contact recpt) {
        try {
            ByteArrayOutputStream bstream = new ByteArrayOutputStream();
            DataOutputStream dstream = new DataOutputStream(bstream);
            dstream.writeByte(11);
            dstream.writeInt(8 + 2 + MXit.utfLength(recpt.address)); // recordLength

            dstream.writeLong(data.id); // tag
            dstream.writeShort(1);
            dstream.writeUTF(recpt.address); // recipient

            ConnectionWorker nc = ConnectionWorker.getSession(recpt);
            nc.sendRaw(bstream.toByteArray(), null, data);
        } catch (Exception e) {
        }
    }

    /**
     * Enqueues data for sending as structured for the server.
     * @param req requested file details
     * @param offset unused
     * @return <code>false</code> if the data is too large
     */
    public final boolean sendChunk(ContactData req, long offset) {
        if (!ConnectionWorker.checkUploadSize(req)) {
            return false;
        }

        try {
            MainCanvas.showMessageByIdQuiet(1072, MainCanvas.peekScreen());

            ByteArrayOutputStream bstream = new ByteArrayOutputStream();
            DataOutputStream dstream = new DataOutputStream(bstream);
            dstream.writeByte(13);

            int size = (req.data == null ? 0 : req.data.length);
            dstream.writeInt(size + 16);

            dstream.writeLong(0);
            dstream.writeInt(size);
            dstream.writeInt(0);
            if (size > 0) {
                dstream.write(req.data);
            }

            sendRaw(bstream.toByteArray(), null, req);
        } catch (Exception e) {
        }

        return true;
    }

    /**
     * Enqueues request PNGs packet to server.
     * @param names names of PNGs
     * @param uris uris of PNGs
     * @param positions values written for each image
     */
    public final void sendImages(String[] names, String[] uris, int[][] positions) {
        try {
            ByteArrayOutputStream bstream = new ByteArrayOutputStream();
            DataOutputStream dstream = new DataOutputStream(bstream);

            dstream.writeByte(14);

            int recLen = 4;
            for (int i = 0; i < names.length; i++) {
                recLen += (MXit.utfLength(names[i]));
                recLen += (MXit.utfLength(uris[i]));
                recLen += MXit.utfLength("PNG");
                recLen += 1 + 2 + (positions[i].length * 4);
            }

            dstream.writeInt(recLen); // recordLength
            dstream.writeInt(names.length); // record count

            for (int i = 0; i < names.length; i++) {
                dstream.writeUTF(names[i]);
                dstream.writeUTF(uris[i]);
                dstream.writeUTF("png");
                dstream.write(8);
                dstream.writeShort(positions[i].length);
                for (int j = 0; j < positions[i].length; j++) {
                    dstream.writeInt(positions[i][j]);
                }
            }

            sendRaw(bstream.toByteArray(), null, null);
        } catch (Exception e) {
        }
    }

    private static String joinContacts(Vector contacts, boolean getIndex) {
        StringBuffer sb = new StringBuffer();
        sb.append(contacts.size());

        if (!contacts.isEmpty()) {
            /* format contacts */
            sb.append('\u0001');
            for (int i = 0; i < contacts.size(); i++) {
                Contact c = (Contact) contacts.elementAt(i);
                sb.append(c.address);

                if (getIndex) {
                    sb.append(new StringBuffer().append('\u0001').append(c.group).toString());
                }

                /* add column divider */
                if (i < contacts.size() - 1) {
                    sb.append('\u0001');
                }
            }
        }
        return sb.toString();
    }

    /**
     * Enqueues a move of contacts into a named group.
     * @param target contact attached to the packet
     * @param groupName group the contacts move to
     * @param contacts contacts to move
     */
    public final void sendGroupRename(Contact target, String groupName, Vector contacts) {
        String data = new StringBuffer().append(groupName). // 0
                append('\u0001').
                append(joinContacts(contacts, true)).toString(); // 1
        queueMessage(29, data, target);
    }

    /**
     * Enqueues an update callback to a particular group.
     * @param contact group to perform an update on
     * @param opValue unused
     * @param members contacts of the update
     */
    public final void sendGroupUpdate(Contact contact, boolean opValue, Vector members) {
        String data = new StringBuffer().append("0"). // 1
                append('\u0001').
                append(joinContacts(members, true)).toString();
        queueMessage(30, data, contact);
    }

    /**
     * Enqueues a group member send operation.
     * @param message notice string to send to a group
     */
    public final void sendNotice(String message) {
        queueMessage(31, message, null);
    }

    /**
     * Enqueues a status change event.
     * @param status new user status
     * @param attachment optional argument, or <code>null</code>
     */
    public final void sendStatus(int status, Object attachment) {
        queueMessage(60, Integer.toString(status), attachment);
    }

    /**
     * Enqueues a ProfileUpdate command to be sent to the server.
     * @param attachment object attached to the packet
     */
    public final void sendProfileInfo(Object attachment) {
        StringBuffer sb = new StringBuffer();
        sb.append(MXit.self.statusMessage != null ? MXit.self.statusMessage : "");
        sb.append('\u0001');

        sb.append(MXit.profileVisibility);
        if (attachment instanceof Integer) sb.append('\u0001').append(attachment);
        String data = sb.toString();
        queueMessage(61, data, attachment);
    }

    /**
     * Blocks a contact to prevent them sending messages to the user.
     * @param contact the contact to block
     */
    public final void sendBlock(Contact contact) {
        queueMessage(33, contact.address, contact);
    }

    /**
     * Enqueues a message event to one or more contacts.
     * @param source source the message comes from
     * @param recpts recipient list
     * @param text text to transmit
     * @param id identifier of message
     * @param data shared key
     * @param type encryption mode
     */
    public final void sendMessage(Contact source, Vector recpts, String text, int id, String data, int type) {
        if (MXit.dualEncrypt && (type & 0x10) != 0) {
            // resend using default passwd
            sendMessage(source, recpts, text, id, data, (type & ~0x10) | 0x120);
        }

        text = encryptPayload(text, data, type);
        if (text == null) {
            return;
        }
        StringBuffer sb = new StringBuffer();
        sb.append(source.name);
        sb.append('\u0001');

        sb.append(joinContacts(recpts, false));
        sb.append('\u0001');

        sb.append(text);
        sb.append('\u0001');

        sb.append(id);
        sb.append("\u0001").append(type);
        data = sb.toString();
        queueMessage(34, data, null);
    }

    /**
     * Enqueues a report function for sending to the server.
     * @param data report parameters
     */
    public final void sendReport(String name, String data, int u) {
        StringBuffer sb = new StringBuffer();
        sb.append(name);
        sb.append('\u0001');
        sb.append(data);
        sb.append('\u0001');

        sb.append(u);
        data = sb.toString();
        queueMessage(35, data, null);
    }

    public final void sendUnreadCount() {
        String data = new StringBuffer().
                append(MXit.unreadCount).toString();
        queueMessage(41, data, new Integer(MXit.unreadCount));
    }

    private void checkIdle() {
        long time = System.currentTimeMillis();

        if (MXit.loggedIn && this.sendQueue.isEmpty() &&
            !this.retrying && this.pendingQueue.isEmpty()) {

            if (time - this.lastSendTime > Math.max(50000, ConnectionWorker.pollDelay)) {
                queueMessage(1000, null, null);
            }

            // close idle socket sessions
            if (this.sessionKind == 1 && (time - this.lastKeepAlive) > ConnectionWorker.idleLimit) {
                this.state = 6;
                shutdown();
            }
        }
    }
    
    /**
     * Checks if host URL has been updated.
     */
    private void updateHostMode() {
        if (this.hostChanged) {
            this.hostChanged = false;

            /* restart port connections */
            shutdown();

            if (this.hostUrl.startsWith("http") && this.connectionMode == 0) {
                this.connectionMode = 1;
            } else if (this.hostUrl.startsWith("socket") && this.connectionMode == 1) {
                this.connectionMode = MXit.useReaderThread ? 3 : 2;
            }
        }
    }

    /**
     * Retries connecting to server and resumes the connection thread.
     */
    public final void reconnect() {
        ChatEvent packet = null;

        synchronized (this.pendingQueue) {
            if (!this.pendingQueue.isEmpty()) {
                packet = (ChatEvent) this.pendingQueue.firstElement();
            }
            this.pendingQueue.removeAllElements();
        }

        this.retrying = true;
        shutdown(); // flush threads before reconnecting

        /* restore the default poll delay */
        if (this.sessionKind == 0 && ConnectionWorker.pollDelayDefault != pollDelay) {
            ConnectionWorker.pollDelay = ConnectionWorker.pollDelayDefault;
            if (ConnectionWorker.pollDelayDefault == MXit.storedPollDelay) {
                MXit.pollDelayRepeats++;
            } else {
                MXit.pollDelayRepeats = 0;
            }
            ConnectionWorker.savedPollDelay = MXit.storedPollDelay = ConnectionWorker.pollDelayDefault;
            MXit.saveSettings();
        }

        /* re push in front of send queue */
        if (packet != null) {
            synchronized (this.sendQueue) {
                if (packet.command == 27 && packet.recordType == 10 &&
                    (packet.payload instanceof ContactData)) {

                    ContactData file = (ContactData) packet.payload;
                    ChatScreen.showTransferStatus(file, new StringBuffer().append(file.fileName).append(MXit.getString(439)).toString());
                } else if (!this.sendQueue.contains(packet)) {
                    this.sendQueue.insertElementAt(packet, 0);
                }
            }
        }

        /* delay before re-trying */
        MXit.sleep(3000 + Math.abs(new Random(System.currentTimeMillis()).nextInt() % 2000));

        if (this.sessionKind == 0) {
            sendLogin();
        } else {
            start();
        }
    }

    /**
     * Returns the local endpoint in host:port format.
     * @return connection endpoint, or "0" if not available
     */
    public final String getLocalEndpoint() {
        String endpoint;
        try {
            endpoint = new StringBuffer().append(
                    ((SocketConnection) this.connection).getLocalAddress()).append(":").
                    append(((SocketConnection) this.connection).getLocalPort()).toString();
        } catch (Exception e) {
            endpoint = "0";
        }

        return endpoint;
    }    

    /**
     * Notifies the main form that this session closed and removes it from the sessions.
     */
    private synchronized void reportDisconnect() {
        Command cmd = new Command((short) 218);
        cmd.payload = new Integer(this.sessionId);
        MainCanvas.mainForm.execute(cmd);

        synchronized (ConnectionWorker.sessions) {
            ConnectionWorker.sessions.removeElement(this);
        }
    }
    
    public final synchronized boolean connectFailed() {
        if ((this.failureFlags & 1) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Performs an HTTP GET.
     * @param url address to fetch
     * @param addOptions <code>true</code> to append the client options
     * @return content disposition, data bytes read and result code
     */
    public final Object[] httpGet(String url, boolean addOptions) {
        int retries = 0;
        int attempt = 0, code = -7;
        DataInputStream dstream = null;
        HttpConnection conn = null;

        byte[] bytes = null;
        Object[] resultSet = new Object[3];

        while (attempt++ < 3) {
            try {
                this.bytesOut += url.length();
                this.packetsOut++;

                StringBuffer sb = new StringBuffer();
                sb.append(url);
                if (addOptions) {
                    sb.append("&seq=");
                    sb.append(MXit.nextSequence());
                    sb.append("&clientid=");
                    sb.append("JM"); // Platform client id
                    sb.append("&ts=");
                    sb.append(System.currentTimeMillis());
                }

                conn = (HttpConnection) Connector.open(sb.toString(), Connector.READ_WRITE, true);
                code = conn.getResponseCode();

                if (code == HttpConnection.HTTP_OK) {
                    resultSet[0] = conn.getHeaderField("content-disposition");

                    dstream = conn.openDataInputStream();
                    int expectedAvail = dstream.available();

                    // get size (boundary check)
                    int len = (int) conn.getLength();
                    if (len > 0) {
                        code = 0;

                        if (expectedAvail == 0 || expectedAvail == len) {
                            bytes = readBody(dstream, len, false);
                        } else {
                            if (MainCanvas.instance.loading) {
                                MainCanvas.instance.setDelay(len);
                            }

                            bytes = readBody(dstream, len, true);
                            MainCanvas.instance.serviceRepaints();
                        }

                        this.bytesIn += len;
                        this.packetsIn++;
                    }

                    attempt = 4;
                } else if (code == HttpConnection.HTTP_MOVED_TEMP) {

                    if (++retries > 3) {
                        attempt = 4;
                    } else {
                        String location;
                        location = conn.getHeaderField("Location");
                        if (location == null) {
                            attempt = 4;
                        } else {
                            addOptions = false;
                            url = location;
                        }
                    }
                }
            } catch (SecurityException e) {
                break;
            } catch (Exception e) {
                bytes = null;

                if (attempt < 4) {
                    MXit.sleep(1000L);
                }
            } finally {
                try {
                    if (dstream != null) {
                        dstream.close();
                    }
                    if (conn != null) {
                        conn.close();
                    }
                } catch (Exception e) {
                    attempt = 4;
                }
            }
        }

        // return result
        resultSet[1] = bytes;
        resultSet[2] = Integer.toString(code);

        return resultSet;
    }

    /**
     * Performs an HTTP POST.
     * @param url server url
     * @param data field params
     * @param username auth user or <code>null</code> if no auth required
     * @param password pw or <code>null</code> if no auth required
     * @return content disposition, data bytes read and result code
     */
    public final Object[] httpPost(String url, String data, String username, String password) {
        int retries = 0;
        int attempt = 0, code = -7;
        DataInputStream dstream = null;
        HttpConnection conn = null;

        byte[] bytes = null;
        Object[] result = new Object[3];

        while (attempt++ < 3) {
            try {
                this.bytesOut += url.length();
                this.packetsOut++;

                conn = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
                conn.setRequestMethod(HttpConnection.POST);

                if (username != null && password != null) {
                    String credentials = new StringBuffer().append(username).append(":").append(password).toString();
                    conn.setRequestProperty("Authorization",
                                            new StringBuffer().append("Basic ").
                                            append(MXit.base64(credentials.getBytes())).toString());
                }

                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("Content-Length", new StringBuffer().append(data.length()).toString());

                // send the packet
                OutputStream os = conn.openOutputStream();
                os.write(data.getBytes());

                code = conn.getResponseCode();

                if (code == HttpConnection.HTTP_OK) {
                    result[0] = conn.getHeaderField("content-disposition");

                    dstream = conn.openDataInputStream();
                    int expectedAvail = dstream.available();

                    // get size (boundary check)
                    int len = (int) conn.getLength();
                    if (len > 0) {
                        code = 0;

                        if (expectedAvail == 0 || expectedAvail == len) {
                            bytes = readBody(dstream, len, false);
                        } else {
                            if (MainCanvas.instance.loading) {
                                MainCanvas.instance.setDelay(len);
                            }

                            bytes = readBody(dstream, len, true);
                            MainCanvas.instance.serviceRepaints();
                        }

                        this.bytesIn += len;
                        this.packetsIn++;
                    }

                    attempt = 4;
                } else if (code == HttpConnection.HTTP_MOVED_TEMP) {

                    if (++retries > 3) {
                        attempt = 4;
                    } else {
                        String redirectURI;
                        redirectURI = conn.getHeaderField("Location");
                        if (redirectURI == null) {
                            attempt = 4;
                        } else {
                            url = redirectURI;
                        }
                    }
                }
            } catch (SecurityException e) {
                break;
            } catch (Exception e) {
                bytes = null;

                if (attempt < 4) {
                    MXit.sleep(1000L);
                }
            } finally {
                try {
                    if (dstream != null) {
                        dstream.close();
                    }
                    if (conn != null) {
                        conn.close();
                    }
                } catch (Exception e) {
                    attempt = 4;
                }
            }
        }

        // return result
        result[1] = bytes;
        result[2] = Integer.toString(code);

        return result;
    }

    /**
     * Reads a response body of the announced length in chunks, growing the
     * buffer only as data actually arrives.
     * @param dstream stream to read from
     * @param len announced length
     * @param progress <code>true</code> to update the loading progress
     * @return bytes read
     */
    private static byte[] readBody(DataInputStream dstream, int len, boolean progress) throws IOException {
        ByteArrayOutputStream bstream = new ByteArrayOutputStream(Math.min(len, 1000));
        byte[] buffer = new byte[1000];
        int size;
        for (int i = 0; i < len; i += size) {
            size = Math.min(buffer.length, len - i);
            dstream.readFully(buffer, 0, size);
            bstream.write(buffer, 0, size);

            if (progress && MainCanvas.instance.loading) {
                MainCanvas.instance.addProgress(size);
                MainCanvas.requestFullRedraw();
            }
        }
        return bstream.toByteArray();
    }

    private void serveRequests() {
        try {
            MXit.debugCode = -9;

            while (!this.stopped) {
                ChatEvent packet;

                /* retrieve packet to send */
                packet = takeNextPacket();
                if (this.stopped) {
                    break;
                }
                if (packet == null) {
                    continue;
                }

                int attempt = 0;
                while (attempt++ < 4) {
                    StringBuffer sb;
                    String url;

                    try {
                        if (attempt > 2) {
                            if (!this.httpAddress.equals(MXit.cachedAddress) &&
                                !this.httpAddress.equals(this.hostUrl)) {
                                this.httpAddress = MXit.getProperty("hl2", MXit.defaultHttpAddress);
                            }
                        }

                        if (ConnectionWorker.proxyUrl != null &&
                            ConnectionWorker.proxyUrl.startsWith("http")) {
                            this.httpAddress = ConnectionWorker.proxyUrl;
                        }

                        sb = new StringBuffer(new StringBuffer().append(this.httpAddress).append("?").toString());
                        sb.append(buildPacketBody(packet.command, packet.command != 27 ? packet.fields : null, true, '&'));
                        url = sb.toString();

                        /* should prevent sign on from flashing here */
                        if (!MXit.signingUp) {
                            MainCanvas.instance.showMessage(119, MainCanvas.mainForm);
                        }

                        HttpConnection conn;
                        if (packet.command == 27) {
                            conn = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
                            conn.setRequestMethod(HttpConnection.POST);
                            conn.setRequestProperty("Content-Type", "application/octet-stream");
                            this.output = conn.openOutputStream();
                            writePayload(packet);
                            this.bytesOut += url.length() + packet.getHeader().length + packet.getPayload().length;
                        } else {
                            this.bytesOut += url.length();
                            conn = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
                        }

                        this.connection = conn;
                        this.packetsOut++;

                        // get response code
                        int responseCode = conn.getResponseCode();
                        if (responseCode != HttpConnection.HTTP_OK) {
                            MXit.debugCode = -9000 - responseCode;

                            /* last try raise error */
                            if (attempt == 4) {
                                packet.setError(-2);
                            }

                            this.lastSendTime = System.currentTimeMillis();
                            continue;
                        }

                        /* allocate response */
                        int length = (int) conn.getLength();
                        this.input = conn.openInputStream();

                        packet.parse(this.input, length, null);
                        recordActivity(packet.responseCommand);

                        this.bytesIn += length;
                        this.packetsIn++;
                    } catch (SecurityException e) {
                        attempt = 4;
                        MXit.debugCode = -90;
                        continue;
                    } catch (Exception e) {
                        MXit.debugCode = -900;
                        MXit.sleep(1000L);
                        continue;
                    }
                    break;
                }

                this.sequence += 1;

                if (packet.payload instanceof ContactData) {
                    ContactData file = (ContactData) packet.payload;
                    ChatScreen.showTransferStatus(file, new StringBuffer().append(file.fileName).append(MXit.getString(439)).toString());
                    MainCanvas.requestFullRedraw();
                } else if (MXit.signingUp) {
                    MainCanvas.instance.stop();
                }

                closeConnection();
                if (attempt <= 4) {
                    continue;
                }

                /* error connecting, communicate to user if not signup */
                if (!MXit.signingUp) {
                    this.failureFlags |= 2;
                    if (this.failureFlags == 3) {
                        showPlatformRequest();
                    } else {
                        this.connectionMode = (MXit.useReaderThread ? 3 : 2);

                        /* error sending packet, retry shortly */
                        reconnect();
                        return;
                    }
                } else if (this.retrying) {
                    shutdown();
                    this.retrying = false;

                    if (!MXit.signingUp) {
                        ConnectionWorker.failureShown = true;
                    }

                    if (MXit.signingUp) {
                        MainCanvas.instance.displayMessage(MXit.getString(1123), null, false, null, true, 5);
                    } else {
                        MainCanvas.showMessageById(1102, null, true);
                    }
                }
            }
        } catch (InterruptedException e) {

        }
        this.mainThread = null;
    }

    /**
     * Re-enqueues passed in command packet from send thread. This is used in race conditions during
     * disconnects.
     * @param packet packet to requeue
     */
    public final void requeue(ChatEvent packet) {
        /* a reply stands for the request it answers */
        if (packet != null && packet.request != null) {
            packet = packet.request;
        }
        if (packet != null) {
            this.sendQueue.insertElementAt(packet, 0);
            synchronized (this.sendQueue) {
                this.sendQueue.notify();
            }
        }
    }    

    /**
     * Enqueues the creation or update of a group chat with the listed members.
     * @param newGroup <code>true</code> to create a new group chat (44), <code>false</code> to update one (45)
     * @param name group name
     * @param contacts contacts to send to
     * @param message optional message to also send with packet
     */
    public final void updateGroup(boolean newGroup, String name, Vector contacts, String message) {
        String memberList = contacts != null && !contacts.isEmpty() ? "" : null;

        /* build data block */
        String data = new StringBuffer().append(name).
                append('\u0001').
                append(contacts.size()).toString();
        for (int i = 0; i < contacts.size(); i++) {
            Contact contact = (Contact) contacts.elementAt(i);
            data = new StringBuffer().append(data). // 0
                    append('\u0001').
                    append(contact.address).toString(); // 1
            memberList = new StringBuffer().append(memberList).
                    append(contact.address).toString();
            if (i < contacts.size() - 1) {
                memberList = new StringBuffer().append(memberList).
                        append(", ").toString();
            }
        }

        /* optional params */
        if (!"".equals(message)) {
            data = new StringBuffer().append(data).
                    append('\u0001').
                    append(message).toString(); // 2
        }

        /* command id */
        int command = 45;
        if (newGroup) {
            command = 44;
        }

        queueMessage(command, data, memberList);
    }

    /**
     * Iterates through all open session handlers and checks their connections.
     */
    public static void tickAll() {
        Vector activeSessions = new Vector();

        /* copy active sessions */
        synchronized (ConnectionWorker.sessions) {
            for (int i = 0; i < ConnectionWorker.sessions.size(); i++) {
                ConnectionWorker nc = (ConnectionWorker) ConnectionWorker.sessions.elementAt(i);

                if (nc.state != 6) {
                    activeSessions.addElement(nc);
                }
            }
        }

        for (int i = 0; i < activeSessions.size(); i++) {
            ConnectionWorker nc = (ConnectionWorker) activeSessions.elementAt(i);
            if (nc.connectionMode != 1) {
                long time = System.currentTimeMillis();

                /* check timeout for read/write socket connect */
                if (MainCanvas.drawState == 4 && time - nc.logoutTime > 2000) {
                    MainCanvas.instance.finish();
                } else if ((time - nc.lastSendTime) > nc.replyTimeout && !nc.retrying && !nc.pendingQueue.isEmpty()) {

                    /* disconnect socket connection if no reply from server */
                    nc.reconnect(); // will automatically resend last state
                }

                /* request reconnect */
                if (nc.state == 5) {
                    nc.state = 0;
                    nc.reconnect();
                }

                nc.checkIdle();
                if (nc.checkTimeout()) {
                    nc.resume();
                }
            } else {
                nc.reconnectIfStalled();
            }

            nc.updateHostMode();
        }
    }

    private static ConnectionWorker getSession(Contact contact) {
        if (contact == null || contact.sessionPort == 0 ||
            MainCanvas.network.connectionMode == 1) {
            return MainCanvas.network;
        }

        ConnectionWorker nc = null;
        synchronized (sessions) {
            for (int i = 0; i < sessions.size(); i++) {
                nc = (ConnectionWorker) sessions.elementAt(i);
                if (nc.sessionId == contact.sessionPort) {
                    if (nc.connectFailed()) {
                        contact.sessionPort = 0;
                        return MainCanvas.network;
                    }

                    if (nc.state == 6) {
                        nc.state = 0;
                        nc.start();
                    }
                    return nc;
                }
            }

            nc = new ConnectionWorker();
            if (nc.connectPort(contact.sessionPort)) {
                return nc;
            }
        }

        return MainCanvas.network;
    }

    public static void dumpStatus(StringBuffer sb) {
        synchronized (ConnectionWorker.sessions) {
            for (int i = 0; i < ConnectionWorker.sessions.size(); i++) {
                ConnectionWorker nc = (ConnectionWorker) ConnectionWorker.sessions.elementAt(i);
                sb.append(new StringBuffer().append("\n*").append(MXit.formatAddress(nc.connectionMode == 1 ? nc.httpAddress : nc.socketAddress)).append("*").append("\npenq: ").append(nc.sendQueue.size()).append(" procq: ").append(nc.pendingQueue.size()).append("\nraddr: ").append("\nrc: ").append(0).append("\nct: ").append(nc.connectionMode).append("\n").toString());
            }
        }
    }

    /**
     * Re-enables packet transmission to the server; the argument is ignored. A worker stopped by a
     * logout (finish calls requestStop) has its threads ended and its connection closed, so that the
     * next login packet starts it again (enqueue starts a worker while not logged in). While that
     * connection closes, its reader asks for no reconnect (state 6) and the canvas loop opens no
     * connection (not enabled, then state 1, just active): the caller's login is the only one.
     * @param enabled ignored
     */
    public static void setEnabled(boolean enabled) {
        if (MainCanvas.network.stopped) {
            ConnectionWorker.enabled = false;
            MainCanvas.network.state = 6;
            MainCanvas.network.shutdown();
            MainCanvas.network.state = 1;
            MainCanvas.network.markActive();
        }
        ConnectionWorker.enabled = true;
    }

    /**
     * Removes the account of another network from the gateway (an empty password).
     * @param user account user name
     * @param type account type
     * @param index account index (the reply carries none)
     */
    public final void unregister(String user, int type, int index) {
        String data = new StringBuffer().append(user).
                append('\u0001').
                append('\u0001').
                append('\u0001').
                append(type).toString();
        queueMessage(54, data, null);
    }

    /**
     * Sends a changed name or group of a contact.
     * @param contact contact to update
     */
    public final void updateContact(Contact contact) {
        addContact(contact, "");
    }

    /**
     * Called for each member picked for a group chat; the members go out with the 44/45 request.
     * @param contact picked member
     */
    public final void addMember(Contact contact) {
    }

    /**
     * The mood changed: sends the profile status again with the id of the chosen mood.
     */
    public final void reconfigure() {
        sendProfileInfo(new Integer(MainCanvas.presenceForm.getOption(900).id));
    }

    /**
     * A re-login was refused while logged in: carries on with the current session.
     */
    public final void resume() {
        this.retrying = false;
        if (this.mainThread == null || !this.mainThread.isAlive()) {
            start();
        }
    }

    /**
     * Sends the contact-list changes made while offline.
     */
    public final void syncContacts() {
        for (int i = 0; i < MXit.pendingAdds.size(); i++) {
            addContact((Contact) MXit.pendingAdds.elementAt(i), "");
        }
        for (int i = 0; i < MXit.pendingRemovals.size(); i++) {
            removeContact((Contact) MXit.pendingRemovals.elementAt(i));
        }
        MXit.pendingAdds.removeAllElements();
        MXit.pendingRemovals.removeAllElements();
        MXit.syncPending = false;
    }

    /**
     * Tells whether a login was asked for and no connection is running or queued.
     * @return <code>true</code> if a new connection may start
     */
    public final boolean canConnect() {
        return MXit.connectPending && MXit.connectRequested &&
               (this.mainThread == null || !this.mainThread.isAlive()) &&
               this.sendQueue.isEmpty() && this.pendingQueue.isEmpty();
    }

    /**
     * Clears the failure and retry state before a new connection.
     */
    public final void reset() {
        this.failureFlags = 0;
        this.retrying = false;
        this.stopped = false;
        synchronized (this.pendingQueue) {
            this.pendingQueue.removeAllElements();
        }
    }

    /**
     * Starts a new connection by logging in.
     */
    public final void connect() {
        MXit.connectRequested = false;
        sendLogin();
    }

    /**
     * Requests the data of a stored file.
     * @param tag server file id
     * @param type request type
     * @param key value attached to the request
     * @param handler receiver of the reply, or <code>null</code>
     * @param contact contact the file belongs to
     */
    public static void sendFileInfo(long tag, int type, String key, Listener handler, Contact contact) {
        try {
            ConnectionWorker.getSession(contact).writeRecord(tag, type, 0, key, handler);
        } catch (IOException e) {
        }
    }
}
