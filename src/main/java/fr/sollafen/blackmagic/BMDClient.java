/*
 * Keeps a UDP session with a video switcher, mirrors the state it reports, and turns method calls
 * into binary commands. connect opens a socket and runs runLoop on a single-thread executor: the
 * loop sends a hello, reads datagrams with a 500 ms timeout, acknowledges and resends packets, and
 * feeds each command to _parseCommand, which updates the observable maps and fields that the
 * getters read. Every outgoing command is framed by _sendPacketBufferCmdData or
 * createCommandBMPacket and goes through send, whose lock serialises callers; sendWithoutLock
 * keeps unacknowledged packets in packetSent until the switcher acks them. File upload and
 * download run as a command exchange whose progress lives in the m_transfer fields and two byte
 * streams. Listeners hear of connection, disconnection and transfer results on a four-thread
 * worker pool.
 */
package fr.sollafen.blackmagic;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * @Description : client connected to an ATEM switcher
 */
public class BMDClient {

    /**
     * Per-ME record of which of the four upstream keyers are on air. KeOn creates one the first
     * time an ME is reported and then flips its fields in place, and getUpstreamKeyerStatus reads
     * them. Because it is a non-static inner class, every instance is tied to the enclosing
     * client.
     */
    public class KeyerOnAir {
        public boolean keyer0 = false;
        public boolean keyer1 = false;
        public boolean keyer2 = false;
        public boolean keyer3 = false;
    }

    /**
     * Static counter shared by every client in the JVM. Each connect pre-increments it to pick its
     * session id, so the first connect in the process uses 0x1025. runLoop also accepts packets
     * whose session equals the counter's current value.
     */
    private static int globalSessionID = 0x1024;
    /**
     * Session id placed in every outgoing packet. connect replaces it from globalSessionID, and
     * runLoop then overwrites it with the session carried by the packet that follows the hello
     * answer.
     */
    private int _sessionID = 0x3142;

    /**
     * Notify event if listeners
     */
    private final ExecutorService workExecutorService;
    /**
     * Single thread that runs runLoop. Because it has only one thread, a loop queued by a second
     * connect starts only after the previous loop has returned.
     */
    private final ExecutorService mainExecutorService;

    /**
     * Set directly by main. When true, most protocol steps and state changes are printed;
     * deepdebug also prints every sent packet and the names of unknown commands.
     */
    private boolean debug = false;
    private boolean deepdebug = false;

    /**
     * Socket for the current session. Each connect replaces it, and the task that ran runLoop
     * closes it after the loop returns normally.
     */
    private DatagramSocket _Udp;
    private InetAddress _switcherIP;
    /**
     * Wall-clock time in milliseconds of the last valid packet. A value of 0 means no timer is
     * running; isConnectionTimedOut relies on this and sets it back to 0 after reporting a
     * timeout.
     */
    private long _lastContact = 0;
    /**
     * Highest non-zero packet id received so far. FTCD commands are handled only when their packet
     * id is above it, and the hello passes it into the packet it builds.
     */
    private int _lastRemotePacketID = 0;
    /**
     * Id of the last packet sent. sendWithoutLock updates it and every createPacket call receives
     * it; connect resets it to 0.
     */
    private int _localPacketID = 1;

    private int _remotePort = 9910;

    /**
     * Product name taken from the _pin command, and empty until that command arrives.
     * setOneAudioChannelMode and changeAudioMasterVolume compare it with one product string to
     * choose which command layout to send.
     */
    private String productId = "";
    private String productVersion = "";

    /**
     * Becomes true once the first packet that both asks for an ack and carries commands has been
     * handled, which is also when listeners get connected(). A hello answer or a new connect
     * clears it.
     */
    private boolean _hasInitialized = false;
    private boolean _cameraInitialized = false;

    private boolean _ATEM_TrPr; // Transition Preview
    private boolean _ATEM_FtbS_state;
    private char[] _ATEM_pin = new char[17];
    private int _ATEM_VidM; //Video mode / Framerate
    private int _ATEM_TrPs_frameCount;
    private int _ATEM_TrPs_position;
    private int _ATEM_FtbS_frameCount;
    private int _ATEM_FtbP_time;
    private int _ATEM_TMxP_time;
    /**
     * Bit mask from TrSS of the keyers that take part in the next transition, low 5 bits only.
     * changeUpstreamKeyNextTransition edits this local copy and sends it back whole.
     */
    private int _ATEM_TrSS_KeyersOnNextTransition;
    private int _ATEM_TrSS_TransitionStyle;
    private int _ATEM_AMLv_channel;
    /**
     * Downstream keyer on-air and tie flags, indexed 0..1 as the switcher sends them; the public
     * getters take 1-based keyer numbers.
     */
    private final boolean[] _ATEM_DskOn = new boolean[2];
    private final boolean[] _ATEM_DskTie = new boolean[2];
    /**
     * Media player type, still and clip for players 0..1, filled from MPCE. The still and clip
     * getters add 1 to the stored index.
     */
    private final int[] _ATEM_MPType = new int[2];
    private final int[] _ATEM_MPStill = new int[2];
    private final int[] _ATEM_MPClip = new int[2];

    /**
     * Keyed by ME index. KeOn changes the values in place, so only the first KeOn seen for an ME
     * does a put.
     */
    private final ObservableConcurrentHashMap<Integer,KeyerOnAir> meKeyerOnAir = new ObservableConcurrentHashMap<>(2);

    /**
     * Program and preview input per ME index, filled from PrgI and PrvI. The getters return -1 for
     * an ME that has never been reported.
     */
    private final ObservableConcurrentHashMap<Integer,Integer> meActiveProgram = new ObservableConcurrentHashMap<>(2);
    private final ObservableConcurrentHashMap<Integer,Integer> meActivePreview = new ObservableConcurrentHashMap<>(2);

    /**
     * Aux output to source, filled from AuxS or written locally by changeAuxInput before its
     * command goes out.
     */
    private final ObservableConcurrentHashMap<Integer,Integer> auxActiveInput = new ObservableConcurrentHashMap<>(10);
    /**
     * Box id to source, written only by the local SuperSource setters; no incoming command updates
     * it.
     */
    private final ObservableConcurrentHashMap<Integer,Integer> sprSrcActiveInput = new ObservableConcurrentHashMap<>(2);
    /**
     * One tally byte per zero-based input position, filled from TlIn: bit 0 means program and bit
     * 1 means preview.
     */
    private final ObservableConcurrentHashMap<Integer,Integer> _ATEM_TlIn  = new ObservableConcurrentHashMap<>();
    /**
     * Audio mode per channel. The constructor seeds every known audio source with 1, InPr resets
     * each named input to 1, and AMIP stores the switcher's own value. setOneAudioChannelMode
     * iterates over its keys.
     */
    private final ObservableConcurrentHashMap<Integer,Integer> _ATEM_AudioChannelMode = new ObservableConcurrentHashMap<>();
    /**
     * The parser writes only key 0: AMMO stores a converted level there and FAMP stores the raw
     * 32-bit value.
     */
    private final ObservableConcurrentHashMap<Integer,Integer> audioLevels = new ObservableConcurrentHashMap<>(30);
    /**
     * Store id to locked flag, filled from LKST and LKOB. aquireMediaLock does not write here, so
     * callers learn the outcome of a lock request from this map.
     */
    private final ObservableConcurrentHashMap<Integer,Boolean> mediaLocks = new ObservableConcurrentHashMap<>(3);

    /**
     * Camera id to its latest reported settings, filled by CCdP and by addIfNotExistCamera.
     */
    private final ObservableConcurrentHashMap<Integer,Camera> cameras = new ObservableConcurrentHashMap<>();
    private final ObservableConcurrentHashMap<Integer,Camera> defaultCamConf;
    /**
     * Input id to long name, filled from InPr. changeInputName sends a command only for ids
     * already present here.
     */
    private final ObservableConcurrentHashMap<Integer,String> inputs = new ObservableConcurrentHashMap<>();//inputsName.
    private final ObservableConcurrentHashMap<Integer,String> inputsShortName = new ObservableConcurrentHashMap<>();

    /**
     * Macro id to name, holding only macros that MPrp reported as active. execMacro refuses any id
     * that is not present.
     */
    private final ObservableConcurrentHashMap<Integer, String> _ATEM_MPrp = new ObservableConcurrentHashMap<>(0);
    private final ObservableConcurrentHashMap<Integer, Integer> mediaPlayerSrc = new ObservableConcurrentHashMap<>();

    /**
     * Sent packets waiting for acknowledgement, keyed by packet id, so that resend requests can be
     * answered. An ack removes every stored id up to the acked one.
     */
    private final ConcurrentHashMap<Integer, BMPacket> packetSent = new ConcurrentHashMap<>(0);

    /**
     * A plain list that the worker threads iterate when they notify listeners.
     */
    private List<BMDListener> onEventListener = new ArrayList<>();

    /**
     * A listener added after connect still receives later events, because each notification
     * iterates the list only when it runs.
     */
    public void addEventListener(BMDListener listener) {
        if (debug) System.out.println("add listener");
        onEventListener.add(listener);
    }

    public void remEventListener(BMDListener listener) {
        onEventListener.remove(listener);
    }

    /**
     * Calls every listener in turn on one worker task after a 250 ms pause. runLoop keeps parsing
     * in the meantime, so listeners also see the state from packets read during that pause.
     */
    private void notifyConnected() {
        if(debug) System.out.println("ATEM Notify Connected");
        workExecutorService.execute(() -> {
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            for (BMDListener el : onEventListener) {
                el.connected(this);
            }
        });
    }

    /**
     * Unlike notifyConnected, each listener gets its own task with no delay, so disconnected()
     * calls can run in parallel on the four worker threads.
     */
    private void notifyDisconnect() {
        if(debug) System.err.println("ATEM : Notify Disconnected");
        for (BMDListener el : onEventListener) {
            workExecutorService.execute(()-> el.disconnected(this));
        }
    }

    /**
     * @Desc : create instance of ATEM - If parameter is null, it's automatically create
     * @Param : ip - IP of Blackmagic ATEM
     * @Param : port - Port of Blackmagic ATEM
     * @Param : cameraDefaultConfiguration - ObservableConcurrentHashMap object for default camera configuration
     */
    public BMDClient(String ip, int port, ObservableConcurrentHashMap<Integer,Camera> cameraDefaultConfiguration) throws SocketException, UnknownHostException {

        // Every audio source starts in mode 1 before any packet arrives. This gives
        // setOneAudioChannelMode a full channel list even for sources the switcher never reports.
        for(int audioChannel : BMDStatic.AudioSrc.getAudioSrc()) {
            _ATEM_AudioChannelMode.put(audioChannel, 1);
        }

        // Thread names carry the id of the constructing thread, so the pools of different clients
        // can be told apart. Four worker threads deliver listener callbacks.
        ThreadFactory threadFactory = new NameableThreadFactory("BMDListeners "+Thread.currentThread().getId());
        workExecutorService = Executors.newFixedThreadPool(4, threadFactory);

        ThreadFactory threadFactory2 = new NameableThreadFactory("BMDMain "+Thread.currentThread().getId());
        mainExecutorService = Executors.newSingleThreadExecutor(threadFactory2);

        // Resolves the host at construction time, which may involve a DNS lookup. A bad host name
        // therefore fails here with UnknownHostException rather than in connect.
        _switcherIP = InetAddress.getByName(ip);
        _remotePort = port;
        // A null configuration map is replaced by an empty one, so the field is never null.
        if(cameraDefaultConfiguration == null) {
            defaultCamConf = new ObservableConcurrentHashMap<>();
        } else {
            defaultCamConf = cameraDefaultConfiguration;
        }
    }

    /**
     * Shutdown lets queued tasks finish but accepts no new ones. After this call, connect's
     * execute and every listener notification throw RejectedExecutionException.
     */
    public void stopAllExecutorService() {
        workExecutorService.shutdown();
        mainExecutorService.shutdown();
    }

    /**
     * Creates an empty Camera only when the id is absent, so settings already reported through
     * CCdP are kept.
     */
    public void addIfNotExistCamera(int id) {
        if(! cameras.containsKey(id)) {
            cameras.put(id, new Camera());
        }
    }

    /**
     * Start Process
     * @return true if the socket was opened and the main loop started
     */
    public boolean connect() {

        if(debug) System.out.println("ATEM : Connect");

        try {

            // Opens a fresh socket on an ephemeral local port for every connect, so the switcher
            // sees a new endpoint for each session.
            _Udp = new DatagramSocket();
            // The 500 ms receive timeout makes read return regularly. This lets runLoop notice a
            // cleared running flag, and the 3 second contact timeout, even when no packets arrive.
            _Udp.setSoTimeout(500);
            // The literal 02 is octal 2, which equals decimal 2; it is passed as the IP traffic
            // class byte.
            _Udp.setTrafficClass(02);

            // Pre-increments the shared counter, so two clients that connect one after the other
            // get consecutive session ids.
            _sessionID = ++globalSessionID;
            _localPacketID = 0;
            _hasInitialized = false;
            _cameraInitialized = false;
            _lastContact = 0;
            running = true;
            System.out.println("ATEM : New UDP Socket on port "+_Udp.getLocalPort()+" Session "+_sessionID);

            // Starting the contact timer here makes an unanswered hello time out after about 3
            // seconds. The 0 written a few lines above would otherwise leave the timer off.
            _lastContact = System.currentTimeMillis();

            // The loop blocks on the socket, so it runs on the main executor and connect returns
            // at once. When runLoop returns normally the task closes the socket; in every case,
            // including an exception, listeners are told of the disconnect.
            mainExecutorService.execute(() -> {
                try {
                    runLoop();
                    if(_Udp != null) {
                        _Udp.disconnect();
                        _Udp.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                notifyDisconnect();
            });
            return true;

        }  catch(Exception e1) {
            e1.printStackTrace();
            // Setup can fail after the new socket exists, for example while setting socket options
            // or when execute is called on a shut-down executor. The socket is therefore closed
            // before listeners are told of the disconnect.
            if(_Udp != null) {
                _Udp.disconnect();
                _Udp.close();
            }
            notifyDisconnect();
            return false;
        }
    }

    /**
     * Clearing running makes runLoop exit within one 500 ms receive timeout and send its
     * disconnect packet. awaitTermination returns early only if the executor has been shut down,
     * for example by stopAllExecutorService; otherwise this call waits the full 2 seconds.
     */
    public void stop() {
        running = false;
        try {
            mainExecutorService.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Read by runLoop on the main thread, and written by connect and stop on caller threads.
     */
    private boolean running = true;
    /**
     * Set after the hello answer has been acked; the next valid packet then supplies the session
     * id to adopt.
     */
    private boolean nextPacketGiveSessionId = false;

    /**
     * Steps for each packet, in order: timeout check, validity check, session adoption and
     * filtering, hello-answer handling, ack, command parsing, first-connection notification,
     * remote id tracking, resend handling, and finally pruning of acked packets.
     */
    public void runLoop() throws IOException, InterruptedException {

        // Sent with the session id chosen by connect. Further down, the switcher's answer is
        // recognised by its connect flag.
        _sendHelloPacket();

        while(running) {

            BMPacket bp;

            try {

                bp = read();

            } catch(SocketTimeoutException e) {

                // No packet arrived within 500 ms. The loop keeps waiting unless 3 seconds have
                // passed since the last valid packet; in that case it clears the transfer state
                // and ends.
                if(isConnectionTimedOut()) {
                    reset();
                    break;
                } else {
                    continue;
                }

            }

            // A packet did arrive, but _lastContact moves only on valid packets. A steady stream
            // of invalid packets therefore still ends the loop 3 seconds after the last valid one.
            if(isConnectionTimedOut()) {
                System.err.println("BMDClient connection timed out");
                reset();
                break;
            }

            // Invalid packets neither refresh the contact time nor get acked.
            if(!bp.isValid) {
                System.err.println("Ignore invalid packet");
                continue;
            }

            // Refreshed before the session filter, so any valid packet keeps the connection alive,
            // even one that belongs to another session.
            _lastContact = System.currentTimeMillis();

            // The packet right after the hello answer decides the session. It is adopted before
            // the filter below, so that packet itself passes the filter.
            if(nextPacketGiveSessionId) {
                System.out.println("New session ID "+bp.session+" on packet "+bp.packetId);
                nextPacketGiveSessionId = false;
                _sessionID = bp.session;
            }

            // Packets whose session matches neither this client's id nor the latest value of the
            // shared counter are skipped, with no ack and no parsing.
            if(bp.session != _sessionID && bp.session != globalSessionID) {
                System.err.println("Alert Packet session is "+bp.session+" our is "+_sessionID+" Connect : "+bp.connect+", Local Port : "+_Udp.getLocalPort());
                continue;
            }

            if(bp.connect) { //Hello answer: acknowledge it, the next packet gives the session id
                // A hello answer starts a new handshake, so the connected notification fires again
                // once the first command packet follows.
                _hasInitialized = false;
                _cameraInitialized = false;

                if(debug) System.out.println("Session "+bp.session+" - Hello Answer Packet n°"+_lastRemotePacketID+" Length = "+bp.packetLength);

                // Acknowledges the answer with ack id 0 and then waits for the packet that gives
                // the session id. Nothing else in this packet is processed.
                BMPacket bpsend = BMPacket.createPacket(_localPacketID, BMPacket.HEADER_CMD_Ack, new byte[]{}, _sessionID, 0, 0);
                send(bpsend);
                nextPacketGiveSessionId = true;
                continue;
            }

            if(bp.ackRequest) {
                // Acks with the received packet id as the acked id, and does so before any of the
                // packet's commands are parsed.
                BMPacket bpsend = BMPacket.createPacket(_localPacketID, BMPacket.HEADER_CMD_Ack, new byte[]{}, _sessionID, bp.packetId, 0);
                send(bpsend);
            }

            //Analyse
            //Every Packet Is accepted to checkup connection
            for (BMPacket.Command entry : bp.commands) {

                // FTCD requests the next upload chunks. It is handled only when its packet id is
                // above the highest id seen before, so an FTCD that arrives again in a resent
                // packet does not trigger more chunks. Every other command is parsed even when it
                // comes in a repeated packet.
                if (entry.cmd.equalsIgnoreCase("FTCD")) {
                    if (bp.packetId > _lastRemotePacketID) {
                        _parseCommand(entry.cmd, entry.data, entry.data.length);
                    }
                } else {
                    _parseCommand(entry.cmd, entry.data, entry.data.length);
                }

            }

            // The first packet that asks for an ack and also carries commands marks the connection
            // as ready. Packets without commands, such as bare acks, do not count.
            if(!_hasInitialized && bp.ackRequest && !bp.commands.isEmpty()) {
                _hasInitialized = true;
                notifyConnected();
            }

            // Id 0 is never tracked. For other ids only the maximum is kept, so a packet that
            // arrives out of order never lowers it.
            if(bp.packetId != 0) {
                if(bp.packetId > _lastRemotePacketID) {
                    _lastRemotePacketID = bp.packetId;
                }
            }

            // The switcher asks for lost packets starting at resendPacketId. Stored copies are
            // re-flagged as resent and sent again with their original ids.
            if(bp.resendRequest) {

                if(debug) System.out.println("ATEM ask to resend packet "+bp.resendPacketId+" For "+bp.nbOfPacketToResend+" pkt");
                if(debug) bp.print();

                // Only the first requested id is checked here. If that id is no longer stored, an
                // empty placeholder is sent instead of any packet in the range.
                if(packetSent.containsKey(bp.resendPacketId)) {

                    // Mode 46 resends exactly nbOfPacketToResend consecutive ids and skips any
                    // that are no longer stored. For example, id 120 with a count of 3 resends
                    // whichever of 120, 121 and 122 are still present.
                    if(bp.resendingMode == 46) { // Selective Resendings
                        for(int i=0; i<bp.nbOfPacketToResend; i++) {
                            BMPacket toResend = packetSent.get(bp.resendPacketId+i);
                            if(toResend == null) {
                                continue;
                            }
                            toResend.changePacketId((byte)(BMPacket.HEADER_CMD_AckRequested | BMPacket.HEADER_CMD_Resend), toResend.packetId);
                            if(debug) System.err.println("Resend " + (bp.resendPacketId+i));
                            send(toResend);
                        }
                    } else {
                        // Other resend modes: resend every following stored packet
                        for(int i=0; packetSent.containsKey(bp.resendPacketId+i); i++) {
                            // Any other mode resends consecutive stored ids from the requested one
                            // and stops at the first gap. For example, with 120, 121 and 123
                            // stored, only 120 and 121 are resent.
                            BMPacket toResend = packetSent.get(bp.resendPacketId+i);
                            if(toResend == null) {
                                break;
                            }
                            toResend.changePacketId((byte)(BMPacket.HEADER_CMD_AckRequested | BMPacket.HEADER_CMD_Resend), toResend.packetId);
                            if(debug) System.err.println("Resend " + (bp.resendPacketId+i));
                            send(toResend);
                        }
                    }

                } else {
                    //Create a empty packet with a resend flag
                    if(debug) System.err.println("Can't resend, create empty packet");
                    // we tell the ATEM "I can't access to this packet no more"
                    BMPacket bpsend = BMPacket.createPacket(bp.resendPacketId, BMPacket.HEADER_CMD_Ack, new byte[]{}, _sessionID, 0, 0);
                    // The placeholder has no payload and reuses the requested id, with the
                    // ack-requested and resend flags set.
                    bpsend.changePacketId((byte)(BMPacket.HEADER_CMD_AckRequested | BMPacket.HEADER_CMD_Resend), bpsend.packetId);
                    send(bpsend);

                }
            }

            // An ack also covers every earlier id, so all stored packets with an id up to ackId
            // are dropped. Removing entries while iterating a ConcurrentHashMap key set is
            // permitted.
            if(bp.ack) {
                for(Integer p : packetSent.keySet()) {
                    if( p <= bp.ackId) {
                        packetSent.remove(p);
                    }
                }
            }

        }

        // Reached when running has been cleared or the connection timed out. The disconnect packet
        // goes out before the task that ran the loop closes the socket.
        _sendDisconnect();
        if(debug) System.out.println("End of main loop");
    }

    private int lastResendAskedPacket = 0;

    /**
     * Initialise camera options and values from the given camera or with default values
     * @param cameraId
     * @param camera
     */
    public void initCamera(int cameraId, Camera camera) {

        // Each of the five settings is first switched on with a CCdo option command and then given
        // its value with a CCmd command.
        try {
            changeCameraOption(cameraId, "Lens", "Iris", true);
            changeCameraOption(cameraId, "Camera", "Shutter", true);
            changeCameraOption(cameraId, "Camera", "Gain", true);
            changeCameraOption(cameraId, "Camera", "Gain2", true);
            changeCameraOption(cameraId, "Camera", "White Balance", true);


            // Gain2 is sent the same value as Gain. changeCameraControl drops any Gain value other
            // than 512, 1024, 2048 or 4096, so such a camera gets no Gain command, but Gain2 is
            // still sent.
            if(camera != null) {
                changeCameraControl(cameraId, "Lens", "Iris", camera.getIris(), 0, 0, 0);
                changeCameraControl(cameraId, "Camera", "Shutter", camera.getShutter(), 0, 0, 0);
                changeCameraControl(cameraId, "Camera", "Gain", camera.getGain(), 0, 0, 0);
                changeCameraControl(cameraId, "Camera", "Gain2", camera.getGain(), 0, 0, 0);
                changeCameraControl(cameraId, "Camera", "White Balance", camera.getWhiteBalance(), 0, 0, 0);
            } else {
                changeCameraControl(cameraId, "Lens", "Iris", Iris.getDefault(), 0, 0, 0);
                changeCameraControl(cameraId, "Camera", "Shutter", Shutter.getDefault(), 0, 0, 0);
                changeCameraControl(cameraId, "Camera", "Gain", Gain.getDefault(), 0, 0, 0);
                changeCameraControl(cameraId, "Camera", "Gain2", Gain.getDefault(), 0, 0, 0);
                changeCameraControl(cameraId, "Camera", "White Balance", WhiteBalance.getDefault(), 0, 0, 0);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Frames a single command: a 2-byte big-endian total size, two zero bytes, the command name,
     * then its data, all wrapped in a packet that asks for an ack. For example, CPgI with 4 data
     * bytes has size 2+2+4+4 = 12, written as 0x00 0x0C.
     */
    private void _sendPacketBufferCmdData(String cmd, byte[] cmdData) throws IOException {

        //packet size will include:
        //packet size (2 bytes)
        //0x00 0x00
        //command name (4 bytes - Ex: TrPr for Transition Preview)
        //command data (length of _payload buffer)
        int pktSize = 2 + 2 + cmd.length() + cmdData.length;

        ByteBuffer bb = ByteBuffer.allocate(pktSize);
        bb.put((byte)(pktSize >> 8));
        bb.put((byte)(pktSize & 0xff));
        bb.put((byte)0);
        bb.put((byte)0);
        // String.getBytes uses the platform charset. Every command name in this class is four
        // ASCII letters, so each gives exactly the cmd.length() bytes counted in pktSize.
        bb.put(cmd.getBytes());
        bb.put(cmdData);

        // The packet is built from _localPacketID and the current session, and send serialises it
        // with packets from other senders.
        BMPacket bpsend = BMPacket.createPacket(_localPacketID, BMPacket.HEADER_CMD_AckRequested, bb.array(), _sessionID, 0, 0);
        send(bpsend);
    }

    /**
     * Has the same shape as the hello in _sendHelloPacket, an 8-byte payload with the connect
     * flag, but with first byte 4 instead of 1.
     */
    private void _sendDisconnect() throws IOException {
        byte[] cmdData = new byte[8];
        cmdData[0] = 0x04;
        int pktSize = cmdData.length;
        ByteBuffer bb = ByteBuffer.allocate(pktSize);
        bb.put(cmdData);
        BMPacket bpsend = BMPacket.createPacket(_localPacketID, BMPacket.HEADER_CMD_Connect, bb.array(), _sessionID, 0, 0);
        send(bpsend);
    }

    /**
     * Builds a command packet without sending it
     */
    private BMPacket createCommandBMPacket(String cmd, byte[] cmdData ) throws IOException {
        // Uses the same framing as _sendPacketBufferCmdData but returns the packet unsent. This
        // lets flushTransferBuffer build each FTDa packet and send it itself.
        int pktSize = 2 + 2 + cmd.length() + cmdData.length;
        ByteBuffer bb = ByteBuffer.allocate(pktSize);
        bb.put((byte)(pktSize >> 8));
        bb.put((byte)(pktSize & 0xff));
        bb.put((byte)0);
        bb.put((byte)0);
        bb.put(cmd.getBytes());
        bb.put(cmdData);
        return BMPacket.createPacket(_localPacketID, BMPacket.HEADER_CMD_AckRequested, bb.array(), _sessionID, 0, 0);
    }

    /**
     * Start Connection and negociate connection ID
     * @throws IOException
     */
    private void _sendHelloPacket() throws IOException {
        // A packet with the connect flag and an 8-byte payload whose first byte is 1. runLoop
        // recognises the switcher's answer by its connect flag.
        byte[] payload = new byte[8];
        payload[0] = 1;
        BMPacket bpsend = BMPacket.createPacket(_localPacketID, BMPacket.HEADER_CMD_Connect, payload, _sessionID, _lastRemotePacketID, 0);
        send(bpsend);
    }

    /**
     * Retourne le paquet reçu sous forme de BMPacket
     * @return BMPacket
     * @throws IOException in case of fail
     */
    private BMPacket read() throws IOException {

        // 1500 bytes covers a datagram sized to a standard Ethernet MTU; receive truncates
        // anything longer.
        byte[] receiveData = new byte[1500];
        DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
        _Udp.receive(receivePacket);

        // getData returns the whole 1500-byte buffer, not just getLength() bytes, with zeros after
        // the datagram. BMPacket must therefore take the real length from the packet header.
        return new BMPacket(receivePacket.getData());
    }

    /**
     * Serialises sends from the main loop, caller threads and the upload path, so _localPacketID
     * and packetSent follow the order in which packets leave.
     */
    private final ReentrantLock lock = new ReentrantLock();

    /**
     * Waits at most 2 seconds for the lock and throws IOException if another sender holds it
     * longer. If the waiting thread is interrupted, the packet is not sent and only a stack trace
     * is printed.
     */
    public void send(BMPacket bp) throws IOException {
        try {
            if (!lock.tryLock(2, TimeUnit.SECONDS)) {
                throw new IOException("ATEM : send lock held by another sender for more than 2 s");
            }
            try {
                sendWithoutLock(bp);
            } finally {
                lock.unlock();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void sendWithoutLock(BMPacket bp) throws IOException {
        // Once the socket is closed nothing is sent. stop() is called instead, and it can block
        // this caller for up to 2 seconds.
        if(_Udp.isClosed()) {
            System.err.println("Socket is closed ! Can't send ATEM command");
            System.err.println("ATEM : Stopping process");
            this.stop();
            return;
        }
        DatagramPacket sendPacket = new DatagramPacket(bp.packet, bp.packet.length, _switcherIP, _remotePort);
        _Udp.send(sendPacket);
        // Records the id that was just sent, so the next createPacket call starts from it.
        _localPacketID = bp.packetId;

        // Acks and resent packets are not stored, so packetSent holds only original packets that
        // await acknowledgement.
        if(!bp.ack && !bp.resended) {
            packetSent.put(bp.packetId, bp);
        }
        if(deepdebug) {
            System.out.println("Deepdebug");
            bp.print();
        }
    }

    /**
     * Reports a timeout once more than 3000 ms have passed since the last valid packet, for
     * example last contact at 10 000 and now 13 001. It also sets _lastContact to zero, so it
     * returns true at most once until contact is recorded again.
     */
    private boolean isConnectionTimedOut() {
        long currentTime = System.currentTimeMillis();
        if((_lastContact > 0) && (_lastContact + 3000) < currentTime) {
            _lastContact = 0;
            return true;
        }
        return false;
    }

    /**
     *
     * @param cmdStr
     * @param _packetBuffer
     * @param _cmdLength
     * @throws IOException
     */
    public void _parseCommand(String cmdStr, byte[] _packetBuffer, int _cmdLength) throws IOException {

        // Dispatches one command by its four-letter name. _packetBuffer holds only that command's
        // data, whose length _pin relies on. Handlers read fixed offsets and assume the switcher
        // sent at least that many bytes.
        switch(cmdStr) {
            // ME index in byte 0 and the input as a 16-bit big-endian value in bytes 2-3; PrvI
            // uses the same layout.
            case "PrgI":
                //Program Input of a ME
                meActiveProgram.put((int) _packetBuffer[0], word(_packetBuffer[2], _packetBuffer[3]));
                if(debug) System.out.println("Program Bus: "+meActiveProgram);
            break;

            case "PrvI":
                //Preview Input of a ME
                meActivePreview.put((int) _packetBuffer[0], word(_packetBuffer[2], _packetBuffer[3]));
            break;

            // These commands are accepted and ignored. Listing them keeps them out of the default
            // branch, which reports unknown names under deepdebug.
            case "TlSr":
            case "Time":
            case "ColV":
            case "_top":
            case "AMTl":
            case "MPfe":
            case "InCm":
            case "CSSc":
            case "_DVE":
            case "MRPr":
            case "MRcS":
            case "SSBP":
            case "SSrc":
            case "SSBd":
            case "AMPP":
            case "AMmO":
            case "ATMP":
            case "TMIP":
            case "MPfM":
            case "RXMS":
            case "RXCP":
            case "RXSS":
            case "RXCC":
            case "RCPS":
            case "MPSp":
            case "MPCS":
            case "MPAS":
            case "DskB":
            case "MvVM":
            case "TcLk":
            case "V3sl":
            case "DHVm":
            case "PZCS":
            case "SPtM":
            case "SPZS":
            case "KeBP":
            case "KKFP":
            case "KeLm":
            case "KeCk":
            case "KePt":
            case "KeDV":
            case "KeFS":
            case "KePP":

            case "TStP":
            case "TDvP":
            case "TWpP":
            case "TDpP":

            case "MvPr":
            case "MvIn":
            case "VuMC":
            case "SaMw":
            case "VuMo":
            case "Powr":
            case "_MAC":
            case "_VMC":
            case "_AMC":
            case "_SSC":
            case "_MvC":
            case "_mpl":
            case "_MeC":
            case "_TlC":
            case "TlFc":
            case "CCst":
                //Pas utilise
            break;

            // File transfer commands: FTCD asks for upload chunks, FTDC reports completion, FTDa
            // carries downloaded data, and FTDE reports an error.
            case "FTCD":
                onFTCD(_packetBuffer);
            break;

            case "FTDC":
                onFTDC(_packetBuffer);
            break;

            case "FTDa":
                onFTDa(_packetBuffer);
            break;

            case "FTDE":
                onFTDE(_packetBuffer);
            break;

            // Replies about media locks; both handlers store their result in mediaLocks.
            case "LKST":
                onLKST(_packetBuffer);
            break;

            case "LKOB":
                onLKOB(_packetBuffer);
            break;

            case "TlIn": // TLIN -> Tally Info Response Command <-
                //[1] tally length
                //[2+] tally values
                int count = _packetBuffer[1];
                // Byte 1 gives the count, and the loop also stops at the end of the data, so a
                // count larger than the data cannot read past it. Positions here are zero-based,
                // while the tally getters take 1-based input numbers.
                for(int i = 0; i < count && 2 + i < _packetBuffer.length; i++) {
                    _ATEM_TlIn.put(i, (int) _packetBuffer[2 + i]);
                }
            break;

            case "AMMO":
                //Audio Mixer Master Output
                int volume = word(_packetBuffer[0], _packetBuffer[1]);
                // silence (0) is taken as the lowest step: the log of 0 is infinite
                Double val = Math.log(Math.max(volume, 1) / 33.0) / Math.log(1.121898585) - 60;
                // Rounds to one decimal and the int cast then drops it. For example, raw 33 gives
                // exactly -60, stored as -6000; raw 0 is taken as 1, gives about -90.4, and is
                // stored as -9000.
                volume = (int) (Math.round(val * 10) / 10.0);
                volume *= 100; //Compatibility ATEM M
                audioLevels.put(0, volume);
            break;

            // Stores the raw 32-bit big-endian value from bytes 12-15 under the same key 0 as
            // AMMO, without the logarithmic conversion.
            case "FAMP":
                volume = word(_packetBuffer[12], _packetBuffer[13], _packetBuffer[14], _packetBuffer[15]);
                audioLevels.put(0, volume);
            break;

            // Any positive byte 1 counts as enabled. Bytes are signed, so raw values from 128 to
            // 255 read as negative and count as disabled.
            case "TrPr":
                _ATEM_TrPr = _packetBuffer[1] > 0;
                if( debug ) System.out.println( "Transition Preview: " + _ATEM_TrPr );
                break;

            // Reads the remaining frames from byte 2 and a 16-bit position from bytes 4-5.
            case "TrPs":
                // 1 byte TrPosition In Frames, Remaining
                _ATEM_TrPs_frameCount = _packetBuffer[2];
                _ATEM_TrPs_position = word(_packetBuffer[4], _packetBuffer[5]);
                break;

            case "TrSS":
                //Transition Style
                //[1] style (MIX, DIP, WIPE, DVE, STING)
                //[2] keyers on next transition (last 5 bits)
                _ATEM_TrSS_KeyersOnNextTransition = _packetBuffer[2] & 0x1f;
                if( debug ) System.out.println( "Keyers on Next Transition: " + _ATEM_TrSS_KeyersOnNextTransition );
                _ATEM_TrSS_TransitionStyle = _packetBuffer[1];
                if( debug ) System.out.println( "Transition Style: " + _ATEM_TrSS_TransitionStyle ); // 0: Mix, 1: Dip, 2: Wipe, 3: DVE, 4: Sting
                break;

                // The state counts as on only when byte 2 is exactly 1; byte 3 holds the remaining
                // frame count.
                case "FtbS":
                    _ATEM_FtbS_state = _packetBuffer[2] == 1;
                    _ATEM_FtbS_frameCount = _packetBuffer[3];
                    if( debug ) System.out.println( "FTB:" + _ATEM_FtbS_state + "/" + _ATEM_FtbS_frameCount );
                    break;

                case "FtbP": // Fade To Black is set
                    _ATEM_FtbP_time = _packetBuffer[1]; // Frames
                    break;
                case "TMxP":
                    _ATEM_TMxP_time = _packetBuffer[1];
                    break;

            // The keyer index comes from byte 0. Indexes outside 0..1 are ignored, so the
            // two-element arrays are never overrun.
            case "DskS":
                int idx = _packetBuffer[0];
                if( idx < 0 || idx > 1 )
                    break;
                _ATEM_DskOn[idx] = _packetBuffer[1] > 0;
                if( debug ) System.out.println( "Dsk Keyer " + ( idx + 1 ) + ": " + _ATEM_DskOn[idx] );
                break;

            case "DskP":
                idx = _packetBuffer[0]; // Starts at 0
                if( idx < 0 || idx > 1 )
                    break;
                _ATEM_DskTie[idx] = _packetBuffer[1] > 0;
                if( debug ) System.out.println( "Dsk Keyer" + ( idx + 1 ) + " Tie: " + _ATEM_DskTie[idx] );
                break;

            case "KeOn":
                //[0] ME, [1] keyer, [2] on air
                int me = _packetBuffer[0];
                idx = _packetBuffer[1];
                boolean activekey = _packetBuffer[2] > 0;
                // The ME entry is created even when the keyer index is outside 0..3; in that case
                // no flag changes.
                if(! meKeyerOnAir.containsKey(me)) {
                    meKeyerOnAir.put(me, new KeyerOnAir());
                }

                switch(idx) {
                    case 0:
                        meKeyerOnAir.get(me).keyer0 = activekey;
                        break;
                    case 1:
                        meKeyerOnAir.get(me).keyer1 = activekey;
                        break;
                    case 2:
                        meKeyerOnAir.get(me).keyer2 = activekey;
                        break;
                    case 3:
                        meKeyerOnAir.get(me).keyer3 = activekey;
                        break;
                }

            break;

            // Uses the same 0..1 guard as DskS; the type, still and clip indexes come from bytes
            // 1-3.
            case "MPCE":
                idx = _packetBuffer[0]; // Starts at 0
                if( idx < 0 || idx > 1 ) break;
                _ATEM_MPType[idx] = _packetBuffer[1];
                _ATEM_MPStill[idx] = _packetBuffer[2];
                _ATEM_MPClip[idx] = _packetBuffer[3];
                break;

            // Aux index from byte 0 and source from bytes 2-3; a repeated report simply overwrites
            // the entry.
            case "AuxS":
                int auxInput = _packetBuffer[0];
                auxActiveInput.put(auxInput, word(_packetBuffer[2],_packetBuffer[3]));
                if(debug) System.out.println("Aux "+auxInput+" is "+auxActiveInput.get(auxInput));
                break;

            // Joins two 16-bit parts with a dot. For example, bytes 00 02 00 1C give "2.28".
            case "_ver":
                int majorVersion = word(_packetBuffer[0], _packetBuffer[1]);
                int minorVersion = word(_packetBuffer[2], _packetBuffer[3]);
                setProductVersion(majorVersion+"."+minorVersion);
                if(debug) System.out.println("Firmware version : "+majorVersion+"."+minorVersion);
                break;

            // The long name runs from byte 2 to the first zero byte, and the short name from bytes
            // 22-25 up to a zero byte. The input's audio mode is also reset to 1.
            case "InPr":

                int id = word(_packetBuffer[0],_packetBuffer[1]); //ID Input

                StringBuffer sb = new StringBuffer();
                // Stops at the first zero byte or at the end of the data, whichever comes first.
                for(int k = 2; k < _packetBuffer.length && _packetBuffer[k] != 0; k++) { //20 chars max
                    sb.append((char)_packetBuffer[k]);
                }

                StringBuffer sb2 = new StringBuffer();
                for(int k = 22; k < 26 && k < _packetBuffer.length; k++) { //4Byte 0x00
                    if((char) _packetBuffer[k] == 0) break;
                    sb2.append((char)_packetBuffer[k]);
                }

                inputs.put(id, sb.toString().replace("\0",""));
                _ATEM_AudioChannelMode.put(id, 1);
                inputsShortName.put(id, sb2.toString().replace("\0",""));
                if(debug) System.out.println("Session "+_sessionID+" Input "+id+" Name "+sb2.toString());
            break;

            // Takes the product name from all data bytes except the last 13 and strips zero bytes
            // afterwards. For example, 44 data bytes give 31 characters before the zeros are
            // removed.
            case "_pin": {
                if (debug)
                    System.out.println("Product length = " + _cmdLength);
                StringBuffer productId = new StringBuffer();
                for (int i = 0; i < _cmdLength - 1 - 12; i++)
                    productId.append((char) _packetBuffer[i]);

                this.productId = productId.toString().replace("\0", "");

                if (debug)
                    System.out.println("Detect " + this.productId);

            } break;

            // The channel from bytes 0-1 and the mode from byte 8 overwrite the default mode of 1
            // or the value set by InPr.
            case "AMIP":
                int channel = word(_packetBuffer[0], _packetBuffer[1]);
                int mode = _packetBuffer[8];
                _ATEM_AudioChannelMode.put(channel, mode);
                break;


            case "VidM":
                _ATEM_VidM = _packetBuffer[0];
                if(debug) System.out.println("ATEM Video mode = "+_ATEM_VidM);
                break;

                // Macro id in bytes 0-1, active flag in byte 2, name length in bytes 4-5 and the
                // name from byte 8 on. The name loop also stops at the end of the data.
                case "MPrp":
                    int macroId = word(_packetBuffer[0], _packetBuffer[1]);
                    //[3] Unknown
                    int length = word(_packetBuffer[4], _packetBuffer[5]);
                    boolean active = (_packetBuffer[2] == 1) ? true : false;
                    // Entries are only added or overwritten here; an inactive report leaves any
                    // earlier entry in place.
                    if (active) {
                        StringBuffer sbn = new StringBuffer();
                        for(int l = 0; l < length && l + 8 < _packetBuffer.length; l++) {
                            sbn.append((char)_packetBuffer[l+8]);
                        }
                        _ATEM_MPrp.put(macroId, sbn.toString());
                }
                break;

            // Camera control report: camera id in byte 0, domain in byte 1, feature in byte 2, and
            // four 16-bit values in bytes 16-23.
            case "CCdP":
                int camera = _packetBuffer[0];
                // The camera is registered even when the data then turns out to be too short to
                // hold values.
                Camera c = cameras.get(camera);
                if(c == null) {
                    if(debug) System.out.println("ATEM Nouvelle camera "+camera);
                    c = new Camera();
                    cameras.put(camera, c);
                }

                int domain = _packetBuffer[1];
                int feature = _packetBuffer[2];

                if(_packetBuffer.length < 24) break; //No data, la taille minimum du buffer doit être 24 bytes
                // Each value goes to a Camera setter chosen by domain and feature: domain 0 is
                // lens, 1 is camera and 8 is colour. An unmatched pair leaves the camera
                // unchanged.
                int value = word(_packetBuffer[16], _packetBuffer[17]);
                int value2 = word(_packetBuffer[18], _packetBuffer[19]);
                int value3 = word(_packetBuffer[20], _packetBuffer[21]);
                int value4 = word(_packetBuffer[22], _packetBuffer[23]);

                switch (domain) {
                    case 0:
                        switch(feature) {
                            //Lens group
                            case 0:
                                c.setFocus(value);
                                break;
                            case 1:
                                break;
                            case 2:
                                c.setIris(value);
                                break;
                            case 9:
                                c.setZoomSpeed(value);
                                break;
                        } break;

                    case 1:
                        switch(feature) {
                            //Camera Group
                            case 1:
                                c.setGain(value);
                                break;
                            case 2:
                                c.setWhiteBalance(value);
                                break;
                            case 5:
                                // Shutter comes from the second value slot, bytes 18-19, which is
                                // where changeCameraControl writes it.
                                c.setShutter(value2);
                                break;
                        } break;
                    case 8: //Color group
                        switch (feature) {
                            case 0://Lift
                                c.setLiftR(value);
                                c.setLiftG(value2);
                                c.setLiftB(value3);
                                c.setLiftY(value4);
                                break;

                            case 1://Gamma
                                c.setGammaR(value);
                                c.setGammaG(value2);
                                c.setGammaB(value3);
                                c.setGammaY(value4);
                                break;

                            case 2://Gain
                                c.setGainR(value);
                                c.setGainG(value2);
                                c.setGainB(value3);
                                c.setGainY(value4);
                                break;

                            case 3://Aperture
                                c.setAperture(value);
                                break;

                            case 4://Contrast
                                // Contrast also comes from the second slot, matching the Chip
                                // Contrast branch of changeCameraControl.
                                c.setContrast(value2);
                                break;

                            case 5://Lum Mix
                                c.setLumMix(value);
                                break;

                            case 6:
                                c.setHue(value);
                                c.setSaturation(value2);
                                break;
                        }
                        break;
                }
                break;

            // The box and source are only logged, not stored, so sprSrcActiveInput reflects local
            // calls alone.
            case "CSBP"://Change SuperSource Box Parameters (4 Bytes unknown)
                int box = word(_packetBuffer[2],_packetBuffer[3]);
                int source = word(_packetBuffer[6],_packetBuffer[7]);
                if(debug) System.out.println("Change SuperSource box n°"+box+" to source "+source);
            break;


            // Any other command is dropped silently unless deepdebug is on.
            default:
                if(this.deepdebug) System.err.println("Unknown command : "+cmdStr);
            break;
        }
    }

    /**
     * Joins two bytes big-endian. Masking with 0xff undoes sign extension: 0x01 and (byte)0x2C
     * give 300, and 0x00 and (byte)0xFF give 255, not -1.
     */
    public static int word(byte high, byte low) {
        return (high & 0xff) << 8 | (low & 0xff);
    }

    /**
     * Four-byte big-endian form. When the top bit is set the result is a negative int; for
     * example, FF FF FF FE gives -2.
     */
    public static int word(byte high3, byte high2, byte high, byte low) {
        return (high3 & 0xff) << 24 | (high2 & 0xff) << 16 | (high & 0xff) << 8 | (low & 0xff);
    }

    /**
     * The int variant applies the same masking, so only the low 8 bits of each argument count.
     */
    public static int word(int high, int low) {
        return (high & 0xff) << 8 | (low & 0xff);
    }

    /**
     * @deprecated does not send anything anymore
     */
    @Deprecated
    private void _sendCommandPacket(String cmd, int[] commandBytes, int cmdBytes ) throws IOException {
        System.err.println("Usage of deprecated method");
    }

    public boolean hasInitialized() {
        return _hasInitialized;
    }

    public int getATEM_lastRemotePacketId() {
        return _lastRemotePacketID;
    }

    /**
     * -1 means the switcher has not reported this ME yet; getPreviewInput behaves the same way.
     */
    public int getProgramInput(int me) {
        return meActiveProgram.getOrDefault(me, -1);
    }

    public int getPreviewInput(int me) {
        return meActivePreview.getOrDefault(me, -1);
    }

    /**
     * @param inputNumber
     * @return true if the input is on program
     */
    public boolean getProgramTally(int inputNumber) {
        // Input numbers are 1-based while TlIn stores positions from 0, so input 3 reads position
        // 2. An unreported input counts as the value 0.
        return ( _ATEM_TlIn.getOrDefault(inputNumber - 1, 0) & 1) > 0 ? true : false;
    }

    /**
     * Checks bit 1 of the same byte; a value of 3 means the input is on both program and preview.
     */
    public boolean getPreviewTally(int inputNumber) {
        return ( _ATEM_TlIn.getOrDefault(inputNumber - 1, 0) & 1 << 1) > 0 ? true : false;
    }

    /**
     * Returns false for an unknown ME and for keyer numbers outside 0..3.
     */
    public boolean getUpstreamKeyerStatus(int me, int keyer) {
        boolean retour = false;
        if(meKeyerOnAir.containsKey(me)) {
            switch (keyer) {
                case 0:
                    retour = meKeyerOnAir.get(me).keyer0;
                    break;
                case 1:
                    retour = meKeyerOnAir.get(me).keyer1;
                    break;
                case 2:
                    retour = meKeyerOnAir.get(me).keyer2;
                    break;
                case 3:
                    retour = meKeyerOnAir.get(me).keyer3;
                    break;
            }
        }
        return retour;
    }

    /**
     * @Description
     * int Keyers 0-4
     * @param inputNumber
     * @return boolean
     */
    public boolean getUpstreamKeyerOnNextTransitionStatus(int inputNumber) {
        // Tests bit inputNumber of the TrSS mask. For example, mask 5 (binary 00101) makes keyers
        // 0 and 2 true.
        if(inputNumber >= 0 && inputNumber <= 4) {
            return (_ATEM_TrSS_KeyersOnNextTransition & 1 << inputNumber) != 0;
        }
        return false;
    }

    /**
     * Input 1 - 2
     * @param inputNumber
     * @return
     */
    public boolean getDownstreamKeyerStatus(int inputNumber) {
        // Maps 1-based keyer numbers onto the 0..1 array; any other value gives false.
        if(inputNumber >= 1 && inputNumber <= 2) {
            return _ATEM_DskOn[inputNumber-1];
        }
        return false;
    }

    /**
     * Current transition position
     * @return position in switcher
     */
    public int getTransitionPosition() {
        return _ATEM_TrPs_position;
    }

    /**
     * true == Activé
     * @return boolean
     */
    public boolean getTransitionPreview() {
        return _ATEM_TrPr;
    }

    /**
     * @return int 0: Mix, 1: Dip, 2: Wipe, 3: DVE, 4: Sting
     */
    public int getTransitionType() {
        return _ATEM_TrSS_TransitionStyle;
    }

    /**
     * Temps en frame selectionnée
     * @return int Nb frames
     */
    public int getTransitionMixTime() {
        return _ATEM_TMxP_time;
    }

    /**
     * Affichage écran noir
     * @return true && false
     */
    public boolean getFadeToBlackState() {
        return _ATEM_FtbS_state;
    }

    /**
     * Nombres de frames restantes pour le Fade ToBlack
     * @return
     */
    public int getFadeToBlackFrameCount() {
        return _ATEM_FtbS_frameCount;
    }

    /**
     * Donne la durée du Fade ToBlack
     * @return
     */
    public int getFadeToBlackTime() {
        return _ATEM_FtbP_time;
    }

    public boolean getDownstreamKeyTie(int keyer) {
        if(keyer >= 1 && keyer <= 2) {
            return _ATEM_DskTie[keyer-1];
        }
        return false;
    }

    /**
     * Returns 0 for an aux output that has never been reported or set.
     */
    public int getAuxState(int auxOutput) {
        if(auxActiveInput.containsKey(auxOutput)) {
            return auxActiveInput.get(auxOutput);
        }
        return 0;
    }

    public int getMediaPlayerType(int mediaPlayer) {
        if(mediaPlayer >= 1 && mediaPlayer <= 2) {
            return _ATEM_MPType[mediaPlayer-1];
        }
        return 0;
    }

    /**
     * Stored indexes are 0-based and 1 is added, so a player never reported still returns 1.
     */
    public int getMediaPlayerStill(int mediaPlayer) {
        if(mediaPlayer >= 1 && mediaPlayer <= 2) {
            return _ATEM_MPStill[mediaPlayer-1]+1;
        }
        return 0;
    }

    public int getMediaPlayerClip(int mediaPlayer) {
        if(mediaPlayer >= 1 && mediaPlayer <= 2) {
            return _ATEM_MPClip[mediaPlayer-1]+1;
        }
        return 0;
    }

    /**
     * The parser fills only key 0. Other channels read 0 unless something else puts values into
     * the map returned by getAudioLevels.
     */
    public int getAudioLevels(int channel) {
        return audioLevels.getOrDefault(channel, 0);
    }

    /**
     * Returns 0 only for channels that were never seeded or reported.
     */
    public int getAudioChannelMode(int channelNumber) {
        return _ATEM_AudioChannelMode.getOrDefault(channelNumber, 0);
    }

    /**
     * One flag per CKMs field; changeKeyMask sends a separate packet for each flag.
     */
    public static class MaskChange {
        public static int MASKED = 1;
        public static int TOP = 2;
        public static int BOTTOM = 4;
        public static int LEFT = 8;
        public static int RIGHT = 16;
    }

    /**
     * @Desc Activer ou desactiver les keyers
     * @param me
     * @param keyer
     * @param enabled
     * @throws IOException
     */
    public void changeUpstreamKeyOn(int me, int keyer, boolean enabled) throws IOException {
        if(debug) System.out.println("Switch UpstreamKey ME"+me+" Keyer "+keyer+" : "+((enabled) ? "on" : "off"));
        // ME, keyer and on-air flag go in bytes 0-2, and byte 3 stays zero. The local keyer state
        // is not changed here; it updates when the switcher sends KeOn.
        byte[] cmdData = new byte[4];
        cmdData[0] = (byte)me; // MixEffectBlockIndex
        cmdData[1] = (byte)keyer; // UpstreamKeyerIndex
        cmdData[2] = (enabled) ? (byte)1 : (byte)0;
        _sendPacketBufferCmdData("CKOn",cmdData);
    }

    /**
     * @Description
     * Transition Sources with Key/DSK
     * Last 5 bits -> TKSS
     * @param me
     * @param keyer
     * @param state
     */
    public void changeUpstreamKeyNextTransition(int me, int keyer, boolean state) throws IOException {

        // Edits the cached mask instead of asking the switcher for it. For example, a cached 1
        // (keyer 0) with keyer 2 switched on gives 1 | 4 = 5.
        int stateValue = _ATEM_TrSS_KeyersOnNextTransition; //default byte to edit
        if(state) { //Keyer enabled
            stateValue |= 1 << (keyer); //Set bit -> que la clef spécifique soit modifier
        } else { //Unselect keyer
            stateValue &= ~(1 << keyer); //Remove bit
        }
        _ATEM_TrSS_KeyersOnNextTransition = stateValue;

        byte[] cmdData = new byte[4];
        cmdData[0] = 2; //Mask
        cmdData[1] = (byte)me; //ME index
        cmdData[2] = 0x00; //KBGF
        // Only the low five bits are sent, so keyer numbers above 4 do not reach the wire.
        cmdData[3] = (byte)(stateValue & 0x1f); //TKSS  00011111

        _sendPacketBufferCmdData("CTTp", cmdData);

    }

    /**
     * @Description modifie le type de KEYER
     * @param me
     * @param keyer
     * @param type 00 LUMA 01 CHROMA 02 PATTERN 03 DVE
     * @param fly
     */
    public void changeUpstreamKeyType(int me, int keyer, int type, boolean fly) throws IOException {
        // Mask 3 goes in byte 0 and the fly flag in byte 4; the last three bytes stay zero.
        byte[] cmdData = new byte[8];
        cmdData[0] = 3; //Mask
        cmdData[1] = (byte) me;
        cmdData[2] = (byte) keyer;
        cmdData[3] = (byte) type;
        cmdData[4] = (byte)(fly?1:0);

        _sendPacketBufferCmdData("CKTp", cmdData);
    }

    /**
     * @Description Modifie la masque d'un KEYER
     * @param me
     * @param keyer
     * @param enabled
     * @param topMask
     * @param bottomMask
     * @param leftMask
     * @param rightMask
     * @throws IOException
     */
    public void changeKeyMask(int me, int keyer, boolean enabled, int topMask, int bottomMask, int leftMask, int rightMask) throws IOException {
        // [byte0] mask flags, [byte1] me, [byte2] keyer, [byte3] mask enable
        // then 2 bytes each for top, bottom, left, right

        byte[] cmdData = new byte[12];
        cmdData[1] = (byte) me;
        cmdData[2] = (byte) keyer;
        cmdData[3] = (byte) ((enabled) ? 1 : 0);
        cmdData[4] = (byte) (topMask >> 8);
        cmdData[5] = (byte) (topMask & 0xff);
        cmdData[6] = (byte) (bottomMask >> 8);
        cmdData[7] = (byte) (bottomMask & 0xff);
        cmdData[8] = (byte) (leftMask >> 8);
        cmdData[9] = (byte) (leftMask & 0xff);
        cmdData[10] = (byte) (rightMask >> 8);
        cmdData[11] = (byte) (rightMask & 0xff);

        // The same 12 bytes are sent five times, each with a single change flag in byte 0: masked,
        // top, bottom, left, then right.
        cmdData[0] = (byte) MaskChange.MASKED;
        _sendPacketBufferCmdData("CKMs", cmdData);

        cmdData[0] = (byte) MaskChange.TOP;
        _sendPacketBufferCmdData("CKMs", cmdData);

        cmdData[0] = (byte) MaskChange.BOTTOM;
        _sendPacketBufferCmdData("CKMs", cmdData);

        cmdData[0] = (byte) MaskChange.LEFT;
        _sendPacketBufferCmdData("CKMs", cmdData);

        cmdData[0] = (byte) MaskChange.RIGHT;
        _sendPacketBufferCmdData("CKMs", cmdData);
    }

    /**
     * Flags for CSBP bytes 0-1, written high byte first. For example, CROPPED_RIGHT (512) goes out
     * as 0x02 0x00.
     */
    public static class SuperSourceBoxParametersChange {

        public static int ENABLED = 1;                 //=(1 << 0),
        public static int INPUTSOURCE = 2;      //=(1 << 1),
        public static int POSITIONX = 4;        //=(1 << 2),
        public static int POSITIONY = 8;        //=(1 << 3),
        public static int SIZE = 16;            //=(1 << 4),
        public static int CROPPED = 32;         //=(1 << 5),
        public static int CROPPED_TOP = 64;     //=(1 << 6),
        public static int CROPPED_BOTTOM = 128;     //=(1 << 7),
        public static int CROPPED_LEFT = 256;           //=(1 << 8),
        public static int CROPPED_RIGHT = 512;       //=(1 << 9),

    }

    /**
     * Change flags for SuperSource settings. Within this class only FILLSOURCE is read, by
     * changeSuperSourceFillSource, which writes just its low byte.
     */
    public static class SuperSourceSet {

        public static int FILLSOURCE = 1;                       //=(1 << 0),
        public static int KEYSOURCE = 2;                        //=(1 << 1),
        public static int FOREGROUND = 4;                       //=(1 << 2),
        public static int PREMULTIPLIED = 8;                    //=(1 << 3),
        public static int CLIP = 16;                            //=(1 << 4),
        public static int GAIN = 32;                            //=(1 << 5),
        public static int INVERT = 64;                          //=(1 << 6),
        public static int BORDER_ENABLED = 128;                 //=(1 << 7),
        public static int BORDER_BEVEL = 256;                    //=(1 << 8),
        public static int BORDER_OUTERWIDTH = 512;              //=(1 << 9),
        public static int BORDER_INNERWIDTH = 1024;             //=(1 << 10),
        public static int BORDER_OUTERSOFTNESS = 2048;          //=(1 << 11),
        public static int BORDER_INNERSOFTNESS = 4096;          //=(1 << 12),
        public static int BORDER_BEVELSOFTNESS = 8192;          //=(1 << 13),
        public static int BORDER_BEVELPOS = 16384;              //=(1 << 14),
        public static int BORDER_HUE = 32768;                   //= (1 << 15),
        public static int BORDER_SATURATION = 65536;            //=(1 << 16),
        public static int BORDER_LUMA = 131072;                 //=(1 << 17),
        public static int BORDER_LIGHTSOURCEDIRECTION = 262144; //=(1 << 18),
        public static int BORDER_LIGHTSOURCEALTITUDE = 524288;  //= (1 << 19),

    }

    /**
     * Change flags for CKPt; changeDVEKeyPattern uses only SIZE.
     */
    public static class KeyPatternChange {

        public static int PATTERN = 1;   //=(1 << 0),
        public static int SIZE = 1 << 1;      //= (1 << 1),
        public static int SYMMETRY = 1 << 2;  //= (1 << 2),
        public static int SOFTNESS = 1 << 3;  //=(1 << 3),
        public static int POSITIONX = 1 << 4; //=(1 << 4),
        public static int POSITIONY = 1 << 5; //=(1 << 5),
        public static int INVERT = 1 << 6;    //=(1 << 6),

    }

    /**
     * Only the size is sent
     * @param me
     * @param keyer
     * @param pattern
     * @param size
     * @param symmetry
     * @param softness
     * @param x
     * @param y
     * @param invert
     * @throws IOException
     */
    public void changeDVEKeyPattern(int me, int keyer, int pattern, int size, int symmetry, int softness, int x, int y, boolean invert) throws IOException {

        // Layout: pattern in byte 3; size, symmetry, softness, x and y as 16-bit big-endian pairs
        // from byte 4; invert flag in byte 14.
        byte[] cmdData = new byte[16];
        cmdData[0] = (byte)0xff;
        cmdData[1] = (byte) me;
        cmdData[2] = (byte) keyer;
        cmdData[3] = (byte) pattern;
        cmdData[4] = (byte) (size >> 8);
        cmdData[5] = (byte)(size & 0xff);
        cmdData[6] = (byte) (symmetry >> 8);
        cmdData[7] = (byte)(symmetry & 0xff);
        cmdData[8] = (byte)(softness >> 8);
        cmdData[9] = (byte)(softness & 0xff);
        cmdData[10] = (byte)(x >> 8);
        cmdData[11] = (byte)(x & 0xff);
        cmdData[12] = (byte)(y >> 8);
        cmdData[13] = (byte)(y & 0xff);
        cmdData[14] = (byte)((invert)?1:0);
        cmdData[15] = (byte)0;

        cmdData[0] = (byte) KeyPatternChange.SIZE;
        _sendPacketBufferCmdData("CKPt", cmdData);

    }

    /**
     * Expérimental
     * @param boxId
     * @param videoSrc : input 1-2-3-4
     * @throws IOException
     */
    public void changeSuperSourceBoxSource(int boxId, int videoSrc) throws IOException {
        // Records the box source locally before sending; this map is only ever updated by local
        // calls.
        this.sprSrcActiveInput.put(boxId, videoSrc);

        byte[] cmdData = new byte[24];
        cmdData[2] = (byte)(boxId >> 8); //Number box
        cmdData[3] = (byte)(boxId & 0xff); //Number box
        cmdData[4] = (byte)1;
        cmdData[5] = (byte)0;
        cmdData[6] = (byte)(videoSrc >> 8);
        cmdData[7] = (byte)(videoSrc & 0xff);

        // Only the INPUTSOURCE flag goes out, as 0x00 0x02 in bytes 0-1, and byte 4 is also set to
        // 1.
        cmdData[0] = (byte) (SuperSourceBoxParametersChange.INPUTSOURCE>>8);
        cmdData[1] = (byte) (SuperSourceBoxParametersChange.INPUTSOURCE&0xff);
        _sendPacketBufferCmdData("CSBP", cmdData);
    }

    /**
     * @param fillVideoSrc
     * @throws IOException
     */
    public void changeSuperSourceFillSource(int fillVideoSrc) throws IOException {
        // Mask 1 in byte 0 and the fill source in bytes 2-3 of a 16-byte payload; byte 1 and the
        // rest stay zero.
        byte[] cmdData = new byte[16];
        cmdData[0] = (byte)SuperSourceSet.FILLSOURCE;

        cmdData[2] = (byte)(fillVideoSrc >> 8);
        cmdData[3] = (byte)(fillVideoSrc & 0xff);

        _sendPacketBufferCmdData("CSSc", cmdData);
    }

    /**
     * Passes notif as true, so the local box source map is updated.
     */
    public void changeSuperSourceBoxParameters(int boxId, boolean enabled, int videoSrc, int x, int y, int size, boolean cropped, int croppedTop, int croppedBottom, int croppedLeft, int croppedRight) throws IOException {
        changeSuperSourceBoxParameters(boxId, enabled, videoSrc, x, y, size, cropped, croppedTop, croppedBottom, croppedLeft, croppedRight, true);
    }

    public void changeSuperSourceBoxParameters(int boxId, boolean enabled, int videoSrc, int x, int y, int size, boolean cropped, int croppedTop, int croppedBottom, int croppedLeft, int croppedRight, boolean notif) throws IOException {

        // With notif false the commands still go out, but sprSrcActiveInput is not changed.
        if(notif) {
            this.sprSrcActiveInput.put(boxId, videoSrc);
        }

        byte[] cmdData = new byte[24];

        // Crop values are multiplied by 10 before encoding. For example, 5 becomes 50 and is sent
        // as 0x00 0x32.
        croppedTop = croppedTop*10;
        croppedBottom = croppedBottom*10;
        croppedLeft = croppedLeft*10;
        croppedRight = croppedRight*10;

        cmdData[2] = (byte)(boxId >> 8); //Number box
        cmdData[3] = (byte)(boxId & 0xff); //Number box

        cmdData[4] = (enabled)? (byte)1 : (byte)0;
        cmdData[5] = (byte)0;
        cmdData[6] = (byte)(videoSrc >> 8);
        cmdData[7] = (byte)(videoSrc & 0xff);

        cmdData[8] = (byte) (x >> 8);
        cmdData[9] = (byte) (x & 0xff);

        cmdData[10] = (byte) (y >> 8);
        cmdData[11] = (byte) (y & 0xff);

        cmdData[12] = (byte) (size >> 8);
        cmdData[13] = (byte) (size & 0xff);

        cmdData[14] = (cropped)? (byte)1 : (byte)0;
        cmdData[15] = (byte)0;

        cmdData[16] = (byte) (croppedTop >> 8);
        cmdData[17] = (byte) (croppedTop & 0xff);
        cmdData[18] = (byte) (croppedBottom >> 8);
        cmdData[19] = (byte) (croppedBottom & 0xff);
        cmdData[20] = (byte) (croppedLeft >> 8);
        cmdData[21] = (byte) (croppedLeft & 0xff);
        cmdData[22] = (byte) (croppedRight >> 8);
        cmdData[23] = (byte) (croppedRight & 0xff);

        // Ten CSBP packets carry the same 24 bytes, each naming one field in bytes 0-1, from
        // ENABLED through CROPPED_RIGHT. If a send throws, the remaining fields are not sent.
        cmdData[0] = (byte) (SuperSourceBoxParametersChange.ENABLED>>8);
        cmdData[1] = (byte) (SuperSourceBoxParametersChange.ENABLED&0xff);
        _sendPacketBufferCmdData("CSBP", cmdData);

        cmdData[0] = (byte) (SuperSourceBoxParametersChange.INPUTSOURCE>>8);
        cmdData[1] = (byte) (SuperSourceBoxParametersChange.INPUTSOURCE&0xff);
        _sendPacketBufferCmdData("CSBP", cmdData);

        cmdData[0] = (byte) (SuperSourceBoxParametersChange.POSITIONX>>8);
        cmdData[1] = (byte) (SuperSourceBoxParametersChange.POSITIONX&0xff);
        _sendPacketBufferCmdData("CSBP", cmdData);

        cmdData[0] = (byte) (SuperSourceBoxParametersChange.POSITIONY>>8);
        cmdData[1] = (byte) (SuperSourceBoxParametersChange.POSITIONY&0xff);
        _sendPacketBufferCmdData("CSBP", cmdData);

        cmdData[0] = (byte) (SuperSourceBoxParametersChange.SIZE>>8);
        cmdData[1] = (byte) (SuperSourceBoxParametersChange.SIZE&0xff);
        _sendPacketBufferCmdData("CSBP", cmdData);

        cmdData[0] = (byte) (SuperSourceBoxParametersChange.CROPPED>>8);
        cmdData[1] = (byte) (SuperSourceBoxParametersChange.CROPPED&0xff);
        _sendPacketBufferCmdData("CSBP", cmdData);

        cmdData[0] = (byte) (SuperSourceBoxParametersChange.CROPPED_TOP>>8);
        cmdData[1] = (byte) (SuperSourceBoxParametersChange.CROPPED_TOP&0xff);
        _sendPacketBufferCmdData("CSBP", cmdData);

        cmdData[0] = (byte) (SuperSourceBoxParametersChange.CROPPED_BOTTOM>>8);
        cmdData[1] = (byte) (SuperSourceBoxParametersChange.CROPPED_BOTTOM&0xff);
        _sendPacketBufferCmdData("CSBP", cmdData);

        cmdData[0] = (byte) (SuperSourceBoxParametersChange.CROPPED_LEFT>>8);
        cmdData[1] = (byte) (SuperSourceBoxParametersChange.CROPPED_LEFT&0xff);
        _sendPacketBufferCmdData("CSBP", cmdData);

        cmdData[0] = (byte) (SuperSourceBoxParametersChange.CROPPED_RIGHT>>8);
        cmdData[1] = (byte) (SuperSourceBoxParametersChange.CROPPED_RIGHT&0xff);
        _sendPacketBufferCmdData("CSBP", cmdData);
    }

    /**
     * Builds a 24-byte CCmd payload: camera in byte 0, category and parameter in bytes 1-2, type
     * and flag bytes in 3-15, and values as 16-bit big-endian pairs from byte 16. An unknown
     * domain or feature name, or a Gain value outside the four allowed ones, prints a message and
     * sends nothing.
     */
    public void changeCameraControl(int cameraId, String domain, String feature, int value, int value2, int value3, int value4) throws IOException {
        //[0] Output camera
        //[1] Category
        //[2] Param
        //[16-23] values

        byte[] cmdData = new byte[20+4];

        //Set unused data to 0
        cmdData[3] = 0; //Operation
        cmdData[4] = 0; //Data Type Flag
        cmdData[5] = 0; //0x00
        cmdData[6] = 0; //0x00
        cmdData[7] = 0; //0x00

        cmdData[8] = 0; //0x00 value
        cmdData[9] = 0; //0x00 op

        cmdData[10] = 0; //0x00 value
        cmdData[11] = 0; //0x00 op

        cmdData[12] = 0; //0x00 value
        cmdData[13] = 0; //0x00 op

        cmdData[14] = 0; //0x00 value
        cmdData[15] = 0; //0x00 op

        //Camera id concerned
        cmdData[0] = (byte)cameraId;

        // Domain names map to category bytes: Lens is 0, Camera is 1 and Chip is 8. These are the
        // same codes the CCdP parser switches on.
        switch(domain) {
            case "Lens":
                cmdData[1] = 0x00; //Categorie
                switch(feature) {
                    case "Focus":
                        cmdData[2] = 0x00;
                        cmdData[3] = 0x00;
                        cmdData[4] = (byte)0x80;
                        cmdData[9] = 1; //Flag
                        cmdData[16] = (byte) (value >> 8);
                        cmdData[17] = (byte) (value&0xff);
                    break;
                    case "Auto Focused":
                        cmdData[2] = 0x01;
                    break;
                    // Iris and Focus share one layout: type 0x80 in byte 4, flag in byte 9 and the
                    // value in bytes 16-17.
                    case "Iris":
                        cmdData[2] = 0x02;

                        cmdData[3] = 0x00; //OPERATION

                        cmdData[4] = (byte)0x80; // Data type
                        cmdData[9] = 1; //Flag

                        cmdData[16] = (byte) (value >> 8);
                        cmdData[17] = (byte) (value&0xff);
                    break;
                    case "Zoom":
                        cmdData[2] = (byte)0x09; //0x09
                        cmdData[16] = (byte) (value >> 8);
                        cmdData[17] = (byte) (value&0xff);
                    break;
                    default:
                        System.err.println(feature+" doesn't exist in domain "+domain);
                        return;
                }
            break;
            case "Camera":
                cmdData[1] = 0x01; //Categorie

                switch(feature) {
                    case "Gain":
                        cmdData[2] = 0x01;

                        // Camera gain is accepted only as 512, 1024, 2048 or 4096.
                        if(value != 512 && value != 1024 && value != 2048 && value != 4096) {
                            System.err.println("Value out of range : "+value);
                            return; // sécurité anti bug
                        }

                        cmdData[4] = 0x01; //SHORT
                        cmdData[7] = 0x01; // Flag if short
                        cmdData[16] = (byte) (value >> 8);
                        cmdData[17] = (byte) (value&0xff);
                    break;
                    case "Gain2":
                        cmdData[2] = 0x0d;

                        cmdData[4] = 0x01; //SHORT
                        cmdData[7] = 0x01; // Flag
                        cmdData[16] = (byte) (value >> 8);
                        cmdData[17] = (byte) (value&0xff);
                    break;
                    case "White Balance":
                        cmdData[2] = 0x02;
                        cmdData[4] = 0x02; // OPERATION
                        cmdData[9] = 0x01;
                        cmdData[16] = (byte) (value >> 8);
                        cmdData[17] = (byte) (value&0xff);
                    break;

                    // Shutter goes into the second value slot, bytes 18-19, like Contrast below,
                    // which matches where CCdP reads it.
                    case "Shutter":
                        cmdData[2] = 0x05;
                        cmdData[4] = 0x03; // OPERATION
                        cmdData[11] = 0x01;

                        cmdData[18] = (byte) (value >> 8);
                        cmdData[19] = (byte) (value&0xff);
                    break;
                    default:
                        System.err.println(feature+" doesn't exist in domain "+domain);
                        return;
                }

            break;
            case "Chip":
                cmdData[1] = 0x08; //Categorie
                switch(feature) {

                    case "Lift":
                        cmdData[2] = 0x00; //Colour correction

                        cmdData[16] = (byte) (value >> 8);
                        cmdData[17] = (byte) (value&0xff);
                        cmdData[18] = (byte) (value2 >> 8);
                        cmdData[19] = (byte) (value2&0xff);
                        cmdData[20] = (byte) (value3 >> 8);
                        cmdData[21] = (byte) (value3&0xff);
                        cmdData[22] = (byte) (value4 >> 8);
                        cmdData[23] = (byte) (value4&0xff);
                    break;

                    case "Gamma":
                        cmdData[2] = 0x01;

                        cmdData[16] = (byte) (value >> 8);
                        cmdData[17] = (byte) (value&0xff);
                        cmdData[18] = (byte) (value2 >> 8);
                        cmdData[19] = (byte) (value2&0xff);
                        cmdData[20] = (byte) (value3 >> 8);
                        cmdData[21] = (byte) (value3&0xff);
                        cmdData[22] = (byte) (value4 >> 8);
                        cmdData[23] = (byte) (value4&0xff);
                    break;

                    case "Gain":
                        cmdData[2] = 0x02;

                        cmdData[16] = (byte) (value >> 8);
                        cmdData[17] = (byte) (value&0xff);
                        cmdData[18] = (byte) (value2 >> 8);
                        cmdData[19] = (byte) (value2&0xff);
                        cmdData[20] = (byte) (value3 >> 8);
                        cmdData[21] = (byte) (value3&0xff);
                        cmdData[22] = (byte) (value4 >> 8);
                        cmdData[23] = (byte) (value4&0xff);
                    break;

                    // Aperture sends only the parameter code with no value bytes, and so does Auto
                    // Focused.
                    case "Aperture":
                        cmdData[2] = 0x03;
                    break;

                    case "Contrast":
                        cmdData[2] = 0x04;
                        cmdData[18] = (byte) (value >> 8);
                        cmdData[19] = (byte) (value&0xff);
                    break;
                    case "Lum":
                        cmdData[2] = 0x05;

                        cmdData[16] = (byte) (value >> 8);
                        cmdData[17] = (byte) (value&0xff);
                    break;
                    case "Hue-Saturation":
                        cmdData[2] = 0x06;

                        cmdData[16] = (byte) (value >> 8);
                        cmdData[17] = (byte) (value&0xff);
                        cmdData[18] = (byte) (value2 >> 8);
                        cmdData[19] = (byte) (value2&0xff);
                    break;
                    default:
                        System.err.println(feature+" doesn't exist in domain "+domain);
                        return;
                }
            break;
            default:
                System.err.println(domain+" doesn't exist");
            return;
        }
        // Reached only when both the domain and the feature names were recognised.
        _sendPacketBufferCmdData("CCmd",cmdData);
    }

    /**
     * 8-byte CCdo payload: byte 0 is 1, camera in byte 1, category in byte 2, element in byte 3
     * and on/off in byte 4. The category and element codes match those in changeCameraControl.
     */
    public void changeCameraOption(int cameraId, String domain, String feature, boolean value) throws IOException {
        byte[] cmdData = new byte[8];
        cmdData[0] = (byte)1;
        cmdData[1] = (byte)cameraId;
        cmdData[2] = (byte)0x00; //Categorie
        cmdData[3] = (byte)0x00; //ELEMENt
        cmdData[4] = (value)? (byte)0x01 : (byte)0x00;
        cmdData[5] = (byte)0x00;
        cmdData[6] = (byte)0x00;
        cmdData[7] = (byte)0x00;

        switch(domain) {
            case "Lens"://Categorie
                cmdData[2] = 0x00;
                switch(feature) {
                    case "Focus":
                        cmdData[3] = 0x00;
                    break;
                    case "Auto Focused":
                        cmdData[3] = 0x01;
                    break;
                    case "Iris":
                        cmdData[3] = 0x02;
                    break;
                    case "Zoom":
                        cmdData[3] = (byte)0x09;
                    break;
                    default:
                        System.err.println(feature+" doesn't exist in domain "+domain);
                    return;
                }
            break;
            case "Camera": //Categorie
                cmdData[2] = 0x01;
                switch(feature) {
                    case "Gain":
                        cmdData[3] = 0x01;
                    break;
                    case "Gain2":
                        cmdData[3] = 0x0D;
                    break;
                    case "White Balance":
                        cmdData[3] = 0x02;
                    break;
                    case "Shutter":
                        cmdData[3] = 0x05;
                    break;
                    default:
                        System.err.println(feature+" doesn't exist in domain "+domain);
                    return;
                }
            break;
            case "Chip": //Categorie
                cmdData[2] = 0x08;
                switch(feature) {
                    case "Lift":
                        cmdData[3] = 0x00;
                    break;
                    case "Gamma":
                        cmdData[3] = 0x01;
                    break;
                    case "Gain":
                        cmdData[3] = 0x02;
                    break;
                    case "Aperture":
                        cmdData[3] = (byte) 0x03;
                    break;
                    case "Contrast":
                        cmdData[3] = (byte) 0x04;
                    break;
                    case "Lum":
                        cmdData[3] = 0x05;
                    break;
                    case "Hue-Saturation":
                        cmdData[3] = 0x06;
                    break;
                    default:
                        System.err.println(feature+" doesn't exist in domain "+domain);
                    return;
                }
            break;
            default:
                System.err.println(domain+" doesn't exist");
            return;
        }
        _sendPacketBufferCmdData("CCdo", cmdData);
    }

    /**
     * Change program input of ME 0
     * @param inputNumber
     * @throws IOException
     */
    public void changeProgramInput(int inputNumber) throws IOException {
        changeProgramInput(inputNumber, 0);
    }

    /**
     * ME in byte 0, the fixed value 0x9E in byte 1 and the input in bytes 2-3. Unlike
     * changePreviewInput, this does not write meActiveProgram; that map changes when the switcher
     * reports PrgI.
     */
    public void changeProgramInput(int inputNumber, int me) throws IOException {
        if(debug) System.out.println("Thread "+Thread.currentThread().getId()+" change input ME "+me +" to "+inputNumber);
        byte[] cmdData = new byte[4];
        cmdData[0] = (byte)me; //ME
        cmdData[1] = (byte)0x9E;
        cmdData[2] = (byte)(inputNumber >> 8);
        cmdData[3] = (byte)(inputNumber & 0xff);
        _sendPacketBufferCmdData("CPgI",cmdData);
    }

    /**
     * Set the source of a multiview cell
     * @param mv
     * @param inputNumber
     * @param videoSrc
     * @throws IOException
     */
    public void changeMultiViewInput(int mv, int inputNumber, int videoSrc) throws IOException {
        // Multiview index, cell number and a 16-bit source; the cell number is a single byte.
        byte[] cmdData = new byte[4];
        cmdData[0] = (byte)mv; // MultiView
        cmdData[1] = (byte)inputNumber; // MultiView cell number
        cmdData[2] = (byte)(videoSrc >> 8);
        cmdData[3] = (byte)(videoSrc & 0xff);
        _sendPacketBufferCmdData("CMvI",cmdData);
    }

    /**
     * Unsupported ATEM M
     * @param mv multiview idx
     * @param cell cell position
     * @param active boolean
     * @throws IOException
     */
    public void changeMultiViewVuMeter(int mv, int cell, boolean active) throws IOException {
        byte[] cmdData = new byte[4];
        cmdData[0] = (byte)mv; // MultiView
        cmdData[1] = (byte)cell; // MultiView cell number
        cmdData[2] = (byte)((active) ? 1 : 0);
        cmdData[3] = (byte)0;
        _sendPacketBufferCmdData("VuMS",cmdData);
    }

    /**
     *
     * @param mv
     * @param typeId layout
     * @throws IOException
     */
    public void changeMultiViewProperties(int mv, int typeId) throws IOException {
        // Mask 1 in byte 0 with the layout id in byte 2; byte 3 stays zero.
        byte[] cmdData = new byte[4];
        cmdData[0] = 0x01; // Mask
        cmdData[1] = (byte)mv; // MultiView
        cmdData[2] = (byte)typeId;
        _sendPacketBufferCmdData("CMvP",cmdData);
    }

    public void changePreviewInput(int inputNumber) throws IOException {
        changePreviewInput(inputNumber, 0);
    }

    public void changePreviewInput(int inputNumber, int me) throws IOException {
        // Written before sending so that getPreviewInput reflects the request at once; a later
        // PrvI from the switcher overwrites it.
        meActivePreview.put(me, inputNumber);

        byte[] cmdData = new byte[4];
        cmdData[0] = (byte)me; //MIX EFFECT BLOCK
        cmdData[1] = (byte)0x00;
        cmdData[2] = (byte)(inputNumber >> 8);
        cmdData[3] = (byte)(inputNumber & 0xff);
        _sendPacketBufferCmdData("CPvI",cmdData);
    }

    /**
     * Its neither Preview NOR Program input.
     * @param auxOutput 0-5
     * @param inputNumber source number
     * @throws IOException
     */
    public void changeAuxInput(int auxOutput, int inputNumber) throws IOException {
        // Updates the local aux map before sending. The payload is mask 1, the aux index, then the
        // 16-bit source.
        auxActiveInput.put(auxOutput, inputNumber);
        if(auxActiveInput.containsKey(auxOutput)) {
            byte[] commandBytes = new byte[4];
            commandBytes[0] = (byte)1;
            commandBytes[1] = (byte)auxOutput;
            commandBytes[2] = (byte)(inputNumber >> 8);
            commandBytes[3] = (byte)(inputNumber & 0xff);
            _sendPacketBufferCmdData("CAuS", commandBytes);
        }
    }

    /**
     * Pads the long name to 20 characters and the short name to 4 with zero chars, and cuts longer
     * names. Casting each char to a byte keeps only its low 8 bits.
     */
    public void changeInputName(int inputNumber, String name, String shortName) throws IOException {

        char[] longName = new char[20];
        for(int i = 0; i < 20; i++) {

            if(i > name.length()-1) {
                longName[i] = '\0';
            } else {
                longName[i] = name.charAt(i);
            }
        }

        // Prints the padded long name between dashes to standard output on every call.
        System.out.print("-");
        for(int i = 0; i < 20; i++) {
            System.out.print(longName[i]);
        }
        System.out.println("-");

        char[] cshortName = new char[4];
        for(int i = 0; i < 4; i++) {

            if(i > shortName.length()-1) {
                cshortName[i] = '\0';
            } else {
                cshortName[i] = shortName.charAt(i);
            }
        }

        // Sends CInL only for inputs already named by InPr; for any other input nothing is sent.
        if(inputs.containsKey(inputNumber)) {
            byte[] commandBytes = new byte[32];
            commandBytes[0] = (byte)3;
            commandBytes[1] = (byte)0;
            commandBytes[2] = (byte)(inputNumber >> 8);
            commandBytes[3] = (byte)(inputNumber & 0xff);

            // Long name in bytes 4-23 and short name in bytes 24-27, with mask 3 in byte 0; bytes
            // 28-31 stay zero.
            for(int j = 4; j <= 23; j++) {
                commandBytes[j] = (byte)longName[j-4];
            }

            for(int j = 24; j <= 27; j++) {
                commandBytes[j] = (byte)cshortName[j-24];
            }

            _sendPacketBufferCmdData("CInL", commandBytes);
        }
    }

    /**
     * Hour, minute and second as single bytes; bytes 3-7 stay zero.
     */
    public void changeTime(int hour, int minute, int seconde) throws IOException {
        byte[] commandBytes = new byte[8];
        commandBytes[0] = (byte)hour;
        commandBytes[1] = (byte)minute;
        commandBytes[2] = (byte)seconde;
        commandBytes[3] = (byte)0;
        _sendPacketBufferCmdData("Time", commandBytes);
    }

    /**
     * Only macros that MPrp reported as active can run; the id goes big-endian into bytes 0-1.
     */
    public void execMacro(int macroId) throws IOException {
        if(_ATEM_MPrp.containsKey(macroId)) {
            byte[] cmdData = new byte[4];
            cmdData[0] = (byte) (macroId >> 8);
            cmdData[1] = (byte) (macroId & 0xff);
            _sendPacketBufferCmdData("MAct", cmdData);
        } else {
            System.err.println("Macro "+macroId+" doesn't exist");
        }
    }


    /**
     * Permet de réaliser un 'CUT'
     * @throws IOException
     */
    public void doCut() throws IOException {
        // Byte 0 stays zero and bytes 1-3 carry fixed values.
        byte[] cmdData = new byte[4];

        cmdData[1] = (byte)0xEF;
        cmdData[2] = (byte)0xBF;
        cmdData[3] = (byte)0x5F;
        _sendPacketBufferCmdData("DCut", cmdData);
    }

    /**
     * Permet de réaliser un 'AUTO' sur le ME 0
     * @throws IOException
     */
    public void doAuto() throws IOException {
        doAuto(0); //Keep legacy support
    }

    /**
     *
     * @param me
     * @throws IOException
     */
    public void doAuto(int me) throws IOException {
        // Only the ME index in byte 0; the rest of the payload is zero.
        byte[] cmdData = new byte[4];
        cmdData[0] = (byte)me;
        _sendPacketBufferCmdData("DAut", cmdData);
    }

    public void fadeToBlackActivate() throws IOException {
        byte[] cmdData = new byte[4];
        cmdData[1] = (byte)0x02;
        cmdData[2] = (byte)0x58;
        cmdData[3] = (byte)0x99;
        _sendPacketBufferCmdData("FtbA", cmdData);
    }

    /**
     * Accepts values from 1 to 1000 and splits value*10 into two bytes; for example, 250 gives
     * 2500 = 9*256 + 196. Values outside the range are ignored.
     */
    public void changeTransitionPosition(int value) throws IOException {
        if(value > 0 && value <= 1000) {
            int[] commandBytes = {0x00, 0xE4, (value * 10) / 256, (value * 10) % 256};
            _sendCommandPacket("CTPs", commandBytes, 4);
        }
    }

    public void changeTransitionPositionDone() throws IOException {
        int[] commandBytes = {0x00, 0xF6, 0x00, 0x00};
        _sendCommandPacket("CTPs", commandBytes, 4);
    }

    public void changeTransitionPreview(boolean state) throws IOException {
        int[] commandBytes = {0x00, (state)?1:0, 0x00, 0x00};
        _sendCommandPacket("CTPr", commandBytes, 4);
    }

    /**
     * Types outside 0..4 are ignored.
     */
    public void changeTransitionType(int type) throws IOException {
        if(type >= 0 && type <= 4) {
            int[] commandBytes = {0x01, 0x00, type, 0x02};
            _sendCommandPacket("CTTp", commandBytes, 4);
        }
    }

    /**
     * Frame counts outside 1..250 are ignored; changeFadeToBlackTime uses the same range.
     */
    public void changeTransitionMixTime(int frames) throws IOException {
        if(frames >= 0x01 && frames <= 250) {
            int[] commandBytes = {0x00, frames, 0x00, 0x00};
            _sendCommandPacket("CTMx", commandBytes, 4);
        }
    }

    public void changeFadeToBlackTime(int frames) throws IOException {
        if(frames >= 0x01 && frames <= 250) {
            int[] commandBytes = {0x01, 0x00, frames, 0x02};
            _sendCommandPacket("FtbC", commandBytes, 4);
        }
    }

    public void changeUpstreamKeyOn(int keyer, boolean state) throws IOException {
        if(keyer >= 1 && keyer <= 4) {
            byte[] cmdData = new byte[4];
            // Keyer numbers 1..4 become indexes 0..3. Byte 0 stays zero, so this overload always
            // addresses ME 0, unlike the three-argument one.
            cmdData[1] = (byte) (keyer-1); //Keyer
            cmdData[2] = (byte)((state)? 1 : 0); //Keyer On Air Flag (Activé / Désactivé)
            cmdData[3] = (byte)0x90; //Keyer Flag
            _sendPacketBufferCmdData("CKOn", cmdData);
        }
    }


    /**
     * Lauch DSK Activation
     * @param keyer
     * @param enabled
     * @throws IOException
     */
    public void changeDownstreamKeyOn(int keyer, boolean enabled) throws IOException {
        // The keyer index is used as given, 0-based, unlike changeDownstreamKeyTie, which takes
        // 1..2.
        byte[] cmdData = new byte[4];
        cmdData[0] = (byte)keyer; //Keyer
        cmdData[1] = (enabled)? (byte)1 : (byte)0; //Keyer On Air Flag (Activé / Désactivé)
        cmdData[2] = (byte)0;
        cmdData[3] = (byte)0;
        _sendPacketBufferCmdData("CDsL", cmdData);
    }

    public void changeDownstreamKeyTie(int keyer, boolean state) throws IOException {
        if(keyer >= 1 && keyer <= 2) {
            // Converts the 1-based keyer to a 0-based index; doAutoDownstreamKeyer does the same.
            int[] commandBytes = {keyer-1, (state)?1:0, 255, 255};
            _sendCommandPacket("CDsT", commandBytes, 4);
        }
    }

    public void doAutoDownstreamKeyer(int keyer) throws IOException {
        if(keyer >= 1 && keyer <= 2) {
            int[] commandBytes = {keyer-1, 50, 22, 2};
            _sendCommandPacket("DDsA", commandBytes, 4);
        }
    }

    /**
     * Save the switcher settings
     * @throws IOException
     */
    public void settingsMemorySave() throws IOException {
        int[] commandBytes = {0, 0, 0, 0};
        _sendCommandPacket("SRsv", commandBytes, 4);
    }

    public void settingsMemoryClear() throws IOException {
        int[] commandBytes = {0, 0, 0, 0};
        _sendCommandPacket("SRcl", commandBytes, 4);
    }

    /**
     * Color
     * @param colorGenerator
     * @param hue
     * @param saturation
     * @param lightness
     * @throws IOException
     */
    public void changeColorValue(int colorGenerator, int hue, int saturation, int lightness) throws IOException {
        // Generators 1..2, hue 0..3600, saturation and lightness 0..1000; any value outside these
        // ranges makes the call do nothing.
        if(colorGenerator >= 1 && colorGenerator <= 2 &&
                hue >= 0 && hue <= 3600 &&
                saturation >= 0 && saturation <= 1000 &&
                lightness >= 0 && lightness <= 1000) {

            int[] commandBytes = {0x07, colorGenerator-1, highByte(hue), lowByte(hue),
                    highByte(saturation), lowByte(saturation),
                    highByte(lightness), lowByte(lightness)};
            _sendCommandPacket("CClV", commandBytes, 8);
        }
    }

    public void mediaPlayerSelectSource(int mediaPlayer, boolean movieclip, int sourceIndex) throws IOException {
        // Records the chosen source locally before sending, whether it is a clip or a still.
        mediaPlayerSrc.put(mediaPlayer, sourceIndex);
        byte[] cmdData = new byte[8];
        cmdData[1] = (byte) mediaPlayer;
        // Mask 4 sets the clip index in byte 4. Mask 3 selects stills, with the index in byte 3
        // and the clip byte at zero.
        if(movieclip) {
            //Movie Clip
            cmdData[0] = (byte) 0x04; //MASK
            cmdData[4] = (byte) sourceIndex;
        } else {
            cmdData[0] = (byte) 0x03; //MASK
            //still
            cmdData[2] = (byte) 0x01; //STILLS
            cmdData[3] = (byte) sourceIndex;
            cmdData[4] = (byte) 0x00; //CLIPS
        }
        _sendPacketBufferCmdData("MPSS", cmdData);
        if(debug) System.out.println("Change MediaPlayer "+mediaPlayer+" Index "+sourceIndex);
    }

    public void mediaPlayerClipStart(int mediaPlayer) throws IOException {

        // Player numbers 1..2 become 0..1 in the second byte; the remaining bytes are fixed.
        if(mediaPlayer >= 1 && mediaPlayer <= 2) {

            //Media Player 1 : SCPS 01 00 01 BF 21 A9 94 FA / Media Player 2: SCPS 01 01 01 BF 21 A9 94 FA
            int[] commandBytes = {0x01, mediaPlayer-1, 0x01, 0xBF, 0x21, 0xA9, 0x94, 0xFA};
            _sendCommandPacket("SCPS", commandBytes, 8);
        }
    }

    /**
     * @param format 0-5
     * @throws IOException
     */
    public void changeSwitcherVideoFormat(int format) throws IOException {
        // Formats outside 0..5 are ignored.
        if(format >= 0 && format <= 5) {
            int[] commandBytes = {format, 0xEB, 0xFF, 0xBF};
            _sendCommandPacket("CVdM", commandBytes, 4);
        }
    }

    /**
     * DVE size and position, 64 bytes of payload
     * @param me
     * @param keyer
     * @param sizeX Horizontally scale (1000 = 100.0%)
     * @param sizeY Vertically scale (1000 = 100.0%)
     * @param posX
     * @param posY
     */
    public void changeDVEToBasicSettings(int me, int keyer, int sizeX, int sizeY, int posX, int posY) throws IOException {
        byte[] cmdData = new byte[64];

        // binaryToDecimal reads 1111 as binary, giving mask 15, which is written big-endian into
        // bytes 0-3.
        int setMask = binaryToDecimal(1111);
        cmdData[0] = (byte)(setMask >> 24);
        cmdData[1] = (byte)(setMask >> 16);
        cmdData[2] = (byte)(setMask >> 8);
        cmdData[3] = (byte)(setMask & 0xff);
        cmdData[4] = (byte)me;
        cmdData[5] = (byte)keyer;

        //Size X
        cmdData[8] = (byte)(sizeX >> 24);
        // Sizes and positions are 32-bit big-endian; for example, sizeX 1000 becomes 00 00 03 E8,
        // and negative positions come out in two's complement.
        cmdData[9] = (byte)(sizeX >> 16);
        cmdData[10] = (byte)(sizeX >> 8);
        cmdData[11] = (byte)(sizeX & 0xff);

        //Size Y
        cmdData[12] = (byte)(sizeY >> 24);
        cmdData[13] = (byte)(sizeY >> 16);
        cmdData[14] = (byte)(sizeY >> 8);
        cmdData[15] = (byte)(sizeY & 0xff);

        //Position X
        cmdData[16] = (byte)(posX >> 24);
        cmdData[17] = (byte)(posX >> 16);
        cmdData[18] = (byte)(posX >> 8);
        cmdData[19] = (byte)(posX & 0xff);

        //Position PosY
        cmdData[20] = (byte)(posY >> 24);
        cmdData[21] = (byte)(posY >> 16);
        cmdData[22] = (byte)(posY >> 8);
        cmdData[23] = (byte)(posY & 0xff);

        _sendPacketBufferCmdData("CKDV", cmdData);
    }

    /**
     * DVE size, position and border, 64 bytes of payload
     * @param me
     * @param keyer
     * @param sizeX
     * @param sizeY
     * @param posX
     * @param posY
     * @param borderBevel
     * @param borderOuterWidth
     * @param borderInnerWidth
     * @param borderOuterSoftness
     * @param borderOpacity (0 ->100%)
     * @param borderHue (In 1/10 of degrees)
     * @param borderSaturation
     * @param borderLuma
     */
    public void changeDVEWithBorderSettings(int me, int keyer, int sizeX, int sizeY, int posX, int posY, int borderBevel, int borderOuterWidth, int borderInnerWidth, int borderOuterSoftness, int borderInnerSoftness, int borderBevelSoftness, int borderBevelPosition, int borderOpacity, int borderHue, int borderSaturation, int borderLuma) throws IOException {
        byte[] cmdData = new byte[64];

        // The digit string is read as binary and gives 262063, which is written big-endian into
        // bytes 0-3 as in the basic variant.
        int setMask = binaryToDecimal(111111111110101111L);
        cmdData[0] = (byte)(setMask >> 24);
        cmdData[1] = (byte)(setMask >> 16);
        cmdData[2] = (byte)(setMask >> 8);
        cmdData[3] = (byte)(setMask & 0xff);
        cmdData[4] = (byte)me;
        cmdData[5] = (byte)keyer;

        //Size X
        cmdData[8] = (byte)(sizeX >> 24);
        cmdData[9] = (byte)(sizeX >> 16);
        cmdData[10] = (byte)(sizeX >> 8);
        cmdData[11] = (byte)(sizeX & 0xff);

        //Size Y
        cmdData[12] = (byte)(sizeY >> 24);
        cmdData[13] = (byte)(sizeY >> 16);
        cmdData[14] = (byte)(sizeY >> 8);
        cmdData[15] = (byte)(sizeY & 0xff);

        //Position X
        cmdData[16] = (byte)(posX >> 24);
        cmdData[17] = (byte)(posX >> 16);
        cmdData[18] = (byte)(posX >> 8);
        cmdData[19] = (byte)(posX & 0xff);

        //Position PosY
        cmdData[20] = (byte)(posY >> 24);
        cmdData[21] = (byte)(posY >> 16);
        cmdData[22] = (byte)(posY >> 8);
        cmdData[23] = (byte)(posY & 0xff);

        //[28] Mask
        cmdData[28] = (byte)1;

        //[30] Mask
        cmdData[30] = (byte)1;

        //[32/33] Outer width
        cmdData[32] = (byte)(borderOuterWidth >> 8);
        cmdData[33] = (byte)(borderOuterWidth & 0xff);

        //[34/35] Inner width
        cmdData[34] = (byte)(borderInnerWidth >> 8);
        cmdData[35] = (byte)(borderInnerWidth & 0xff);

        //[36] borderOuterSoftness
        cmdData[36] = (byte)borderOuterSoftness;

        //[37] Inner Softness
        cmdData[37] = (byte)borderInnerSoftness;

        //[38] Bevel Softness
        cmdData[38] = (byte)borderBevelSoftness;

        //[39] Bevel Position
        cmdData[39] = (byte)borderBevelPosition;

        //[40] Opacity
        cmdData[40] = (byte)borderOpacity;

        //[42/43] Hue
        cmdData[42] = (byte)(borderHue >> 8);
        cmdData[43] = (byte)(borderHue & 0xff);

        //[44/45] Saturation
        cmdData[44] = (byte)(borderSaturation >> 8);
        cmdData[45] = (byte)(borderSaturation & 0xff);

        //[46/47] Luma
        cmdData[46] = (byte)(borderLuma >> 8);
        cmdData[47] = (byte)(borderLuma & 0xff);

        _sendPacketBufferCmdData("CKDV", cmdData);
    }


    /**
     * Convert Binary to Decimal numbers
     * @param binary
     * @return
     */
    private static int binaryToDecimal(long binary){
        // Treats each decimal digit as one bit, lowest digit first: 1111 gives 1+2+4+8 = 15.
        // Digits other than 0 and 1 are weighted too, so 12 gives 2*1 + 1*2 = 4. Zero or a
        // negative input gives 0.
        int decimalNumber = 0, i = 0;
        while(binary > 0){
            int remainder = (int) (binary % 10);
            decimalNumber = (int) (decimalNumber + Math.pow(2, i++) * remainder);
            binary = binary / 10;
        }
        return decimalNumber;
    }

    /**
     * Temporary DVE Option
     * Positon & Scaling
     * @param Xpos
     * @param Ypos
     * @param Xsize
     * @param Ysize
     * @throws IOException
     */
    public void changeDVESettingsTemp(long Xpos, long Ypos, long Xsize, long Ysize) throws IOException {

        // A 64-byte table in which Xsize and Ysize contribute only their low 16 bits and Xpos and
        // Ypos all 32 bits big-endian; every other byte is fixed.
        int[] commandBytes = {0, 0, 0, 21, 0, 0, 0, 0, 0, 0, highByte(Xsize), lowByte(Xsize), 0, 0, highByte(Ysize),
                lowByte(Ysize), (int) (Xpos >> 24 & 0xffL), (int) (Xpos >> 16 & 0xffL), (int) (Xpos >> 8 & 0xffL),
                (int) (Xpos >> 0 & 0xffL), (int) (Ypos >> 24 & 0xffL), (int) (Ypos >> 16 & 0xffL),
                (int) (Ypos >> 8 & 0xffL), (int) (Ypos >> 0 & 0xffL), 191, 255, 219, 127, 194, 162, 9, 144, 219, 126,
                191, 255, 130, 52, 46, 11, 5, 0, 0, 0, 52, 193, 0, 44, 226, 0, 78, 2, 163, 152, 172, 2, 219, 217, 191,
                255, 116, 52, 233, 1};
        _sendCommandPacket("CKDV", commandBytes, 64);

    }

    /**
     * Temporary DVE Option
     * @param rateFrames
     * @throws IOException
     */
    public void changeDVESettingsTemp_Rate(int rateFrames) throws IOException {
        // A fixed 64-byte table with rateFrames in the fourth byte from the end.
        int[] commandBytes = {4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 191, 255, 219,
                127, 194, 162, 9, 144, 219, 126, 191, 255, 130, 52, 46, 11, 5, 0, 0, 0, 52, 193, 0, 44, 226, 0, 78, 2,
                163, 152, 172, 2, 219, 217, 191, 255, rateFrames, 52, 233, 1};
        _sendCommandPacket("CKDV", commandBytes, 64);
    }

    /**
     * Temporary DVE Option
     * Run Key frame
     * @param runType
     * @throws IOException
     */
    public void changeDVESettingsTemp_RunKeyFrame(int runType) throws IOException {
        // The run type goes in byte 5; the other bytes are fixed.
        int[] commandBytes = {0x02,
                0x00,
                0x00,
                0x02,
                0x00,
                runType,
                0xFF,
                0xFF};
        _sendCommandPacket("RFlK", commandBytes, 8);
    }

    /**
     * Temporary DVE Option
     * Add a mask
     * @throws IOException
     */
    public void changeDVEMaskTemp(long top, long bottom, long left, long right) throws IOException {
        // Top, bottom, left and right contribute their low 16 bits each, placed after a flag byte
        // of 1 near the end of an otherwise fixed 64-byte table.
        int[] commandBytes = {3, 224, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, highByte(top), lowByte(top),
                highByte(bottom), lowByte(bottom), highByte(left), lowByte(left), highByte(right), lowByte(right), 0, 0,
                0, 0};
        _sendCommandPacket("CKDV", commandBytes, 64);
    }

    /**
     * Temporary DVE Option
     * Enable / Disable Border
     * @param enableBorder
     * @throws IOException
     */
    public void changeDVEBorder(boolean enableBorder) throws IOException {
        // Only the fourth byte and the border flag are non-zero in this 64-byte table.
        int[] commandBytes = {0, 0, 0, 32, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                enableBorder ? 1 : 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0};
        _sendCommandPacket("CKDV", commandBytes, 64);
    }

    public void changeKeyerMask(int topMask, int bottomMask, int leftMask, int rightMask) throws IOException {
        // Top, bottom, left and right as 16-bit big-endian pairs from byte 4; bytes 1-3 are zero.
        int[] commandBytes = {0x30, 0x00, 0x00, 0x00, highByte(topMask), lowByte(topMask), highByte(bottomMask), lowByte(bottomMask), highByte(leftMask), lowByte(leftMask), highByte(rightMask), lowByte(rightMask)};
        _sendCommandPacket("CKMs", commandBytes, 12);
    }

    public void changeDownstreamKeyMask(int keyer, int topMask, int bottomMask, int leftMask, int rightMask) throws IOException {
        if(keyer >= 1 && keyer <= 2) {
            // Same layout as changeKeyerMask, with the 0-based keyer in byte 1.
            int[] commandBytes = {0x30, keyer-1, 0x00, 0x00, highByte(topMask), lowByte(topMask), highByte(bottomMask), lowByte(bottomMask), highByte(leftMask), lowByte(leftMask), highByte(rightMask), lowByte(rightMask)};
            _sendCommandPacket("CDsM", commandBytes, 12);
        }
    }

    /**
     * @param me
     * @param keyer
     * @param inputNumber
     * @throws IOException
     */
    public void changeUpstreamKeyFillSource(int me, int keyer, int inputNumber) throws IOException {
        // ME, keyer and a 16-bit source; changeUpstreamKeyCutSource differs only in the command
        // name.
        byte[] cmdData = new byte[4];
            cmdData[0] = (byte)me; // MixEffectBlockIndex
            cmdData[1] = (byte)keyer; // UpstreamKeyerIndex
            cmdData[2] = (byte)(inputNumber >> 8);
            cmdData[3] = (byte)(inputNumber & 0xff);
            _sendPacketBufferCmdData("CKeF",cmdData);
    }

    public void changeUpstreamKeyCutSource(int me, int keyer, int inputNumber) throws IOException {
        byte[] cmdData = new byte[4];
            cmdData[0] = (byte)me; // MixEffectBlockIndex
            cmdData[1] = (byte)keyer; // UpstreamKeyerIndex
            cmdData[2] = (byte)(inputNumber >> 8);
            cmdData[3] = (byte)(inputNumber & 0xff);
            _sendPacketBufferCmdData("CKeC",cmdData);
    }

    /**
     * Mask 15 in byte 0, clip and gain as 16-bit pairs in bytes 4-7, and the invert flag in byte
     * 8.
     */
    public void changeUpstreamKeyBlending(int me, int keyer, boolean premultiplied, int clip, int gain, boolean invert) throws IOException {
        byte[] cmdData = new byte[12];
            cmdData[0] = (byte)15; // MASK
            cmdData[1] = (byte)me; // MixEffectBlockIndex
            cmdData[2] = (byte)keyer; // UpstreamKeyerIndex
            cmdData[3] = (premultiplied)?(byte)1:(byte)0;
            cmdData[4] = (byte)(clip >> 8);
            cmdData[5] = (byte)(clip & 0xff);
            cmdData[6] = (byte)(gain >> 8);
            cmdData[7] = (byte)(gain & 0xff);
            cmdData[8] = (invert)?(byte)1:(byte)0;
            _sendPacketBufferCmdData("CKLm",cmdData);
    }

    /**
     * Same layout as the upstream variant, except that byte 1 is fixed at 0 and the keyer is in
     * byte 2.
     */
    public void changeDownstreamKeyBlending(int keyer, boolean premultiplied, int clip, int gain, boolean invert) throws IOException {
        byte[] cmdData = new byte[12];
        cmdData[0] = (byte)15; // MASK
        cmdData[1] = (byte)0;
        cmdData[2] = (byte)keyer; // DownstreamKeyerIndex
        cmdData[3] = (premultiplied)?(byte)1:(byte)0;
        cmdData[4] = (byte)(clip >> 8);
        cmdData[5] = (byte)(clip & 0xff);
        cmdData[6] = (byte)(gain >> 8);
        cmdData[7] = (byte)(gain & 0xff);
        cmdData[8] = (invert)?(byte)1:(byte)0;
        _sendPacketBufferCmdData("CDsG",cmdData);
    }

    /**
     * The keyer index is 0-based here and in the key-source variant; bytes 2-3 hold the source.
     */
    public void changeDownstreamKeyFillSource(int keyer, int inputNumber) throws IOException {
        byte[] cmdData = new byte[4];
            cmdData[0] = (byte)0;
            cmdData[1] = (byte)keyer; // DownstreamKeyerIndex
            cmdData[2] = (byte)(inputNumber >> 8);
            cmdData[3] = (byte)(inputNumber & 0xff);
            _sendPacketBufferCmdData("CDsF",cmdData);
    }

    public void changeDownstreamKeyKeySource(int keyer, int inputNumber) throws IOException {
        byte[] cmdData = new byte[4];
        cmdData[0] = (byte)0;
        cmdData[1] = (byte)keyer; // DownstreamKeyerIndex
        cmdData[2] = (byte)(inputNumber >> 8);
        cmdData[3] = (byte)(inputNumber & 0xff);
        _sendPacketBufferCmdData("CDsC",cmdData);
    }

    /**
     * -1 until setOneAudioChannelMode first runs; after that it holds the channel last switched
     * on.
     */
    private int activeChannelNumber = -1;
    /**
     * This function will disable every unwanted sound & activate the wanted sound
     * @param channelNumberWanter
     * @throws IOException
     */
    public void setOneAudioChannelMode(int channelNumberWanter) throws IOException {

        if(debug) System.out.println("Switch sound to "+channelNumberWanter);

        // On the first call every channel in _ATEM_AudioChannelMode is set to mode 0 and then the
        // wanted one to mode 1. With 20 known channels that makes 21 commands.
        if(activeChannelNumber == -1) { //First step -> Disable all channels & Active the wanter
            for (int channelNumber : _ATEM_AudioChannelMode.keySet()) {
                // The product id chooses the command layout. Before _pin has arrived the id is
                // empty, so the default CAMI form is used.
                switch (getProductId()) {
                    case "ATEM 2 M/E Constellation HD":
                        changeAudioChannelModev2(channelNumber, 0);
                        break;
                    default:
                        changeAudioChannelMode(channelNumber, 0);
                }
            }
            switch (getProductId()) {
                case "ATEM 2 M/E Constellation HD":
                    changeAudioChannelModev2(channelNumberWanter, 1);
                    activeChannelNumber = channelNumberWanter;
                    break;
                default:
                    changeAudioChannelMode(channelNumberWanter, 1);
                    activeChannelNumber = channelNumberWanter;
            }
        } else if(activeChannelNumber != channelNumberWanter) { //Switch from the previous channel
            // Later calls only turn the previous channel off and the new one on; asking again for
            // the current channel sends nothing.
            switch (getProductId()) {
                case "ATEM 2 M/E Constellation HD":
                    changeAudioChannelModev2(activeChannelNumber, 0);
                    changeAudioChannelModev2(channelNumberWanter, 1);
                    activeChannelNumber = channelNumberWanter;
                    break;
                default:
                    changeAudioChannelMode(activeChannelNumber, 0);
                    changeAudioChannelMode(channelNumberWanter, 1);
                    activeChannelNumber = channelNumberWanter;
            }
        }
    }

    /**
     * @param channelNumber
     * @param mode 0-2
     * @throws IOException
     */
    public void changeAudioChannelMode(int channelNumber, int mode) throws IOException {
        // The mode is checked only against the upper bound 2. The payload is mask 1 in byte 0, the
        // channel in bytes 2-3 and the mode in byte 4, with the rest zero.
        if(mode <= 2) {
            byte[] cmdData = new byte[12];
            cmdData[0] = (byte) 1; //MASK
            cmdData[2] = (byte) (channelNumber >> 8);
            cmdData[3] = (byte) (channelNumber & 0xff);
            cmdData[4] = (byte) mode;
            cmdData[6] = highByte(0);
            cmdData[7] = lowByte(0);
            cmdData[8] = highByte(0);
            cmdData[9] = lowByte(0);
            _sendPacketBufferCmdData("CAMI", cmdData);
        }
    }

    /**
     * Fairlight audio variant
     * @param channelNumber
     * @param mode 0-2
     * @throws IOException
     */
    public void changeAudioChannelModev2(int channelNumber, int mode) throws IOException {
        if(mode <= 2) {
            byte[] cmdData = new byte[48];
            cmdData[0] = (byte) 1; //MASK
            cmdData[2] = (byte) (channelNumber >> 8);
            cmdData[3] = (byte) (channelNumber & 0xff);
            cmdData[8] = (byte)255; //Audio Follow 1
            cmdData[9] = (byte)255; //Audio Follow 2
            cmdData[10] = (byte)255; //Audio Follow 3
            cmdData[11] = (byte)255; //Audio Follow 4
            cmdData[12] = (byte)255; //Audio Follow 5
            cmdData[13] = (byte)255; //Audio Follow 6
            cmdData[14] = (byte)1; //Flagmode
            // The mode is sent shifted by one, so mode 0 goes out as 1; byte 14 and the six 255
            // bytes are fixed.
            cmdData[44] = (byte)(mode+1);
            _sendPacketBufferCmdData("CFSP", cmdData);
        }
    }

    /**
     * @param channelNumber
     * @param volume
     * @throws IOException
     */
    public void changeAudioChannelVolume(int channelNumber, int volume) throws IOException {
        // Mask 2 in byte 0, the channel in bytes 2-3 and the volume in bytes 6-7.
        byte[] cmdData = new byte[12];
        cmdData[0] = (byte)2; // MASK
        cmdData[2] = highByte(channelNumber);
        cmdData[3] = lowByte(channelNumber);

        //Compatibility ATEM 2M/E max = 65381
        if(volume > 65381) {
            // Values above 65381 are capped, so the volume always fits the 16 bits that are sent.
            volume = 65381;
        }

        cmdData[6] = highByte(volume);
        cmdData[7] = lowByte(volume);
        _sendPacketBufferCmdData("CAMI", cmdData);
    }

    /**
     * Returns the second-lowest byte; for 300 this gives 1, and lowByte gives 44.
     */
    private static byte highByte(int val) {
        return (byte) ((val >> 8) & 0xFF);
    }

    private static byte lowByte(int val) {
        return (byte) (val & 0xFF);
    }

    /**
     * The long overloads behave like the int ones on the low 16 bits.
     */
    private static byte highByte(long val) {
        return (byte) ((val >> 8) & 0xFF);
    }

    private static byte lowByte(long val) {
        return (byte) (val & 0xFF);
    }

    /**
     * @param volume
     * @throws IOException
     */
    public void changeAudioMasterVolume(int volume) throws IOException {
        if(debug) System.out.println("Set volume "+volume);

        // One product gets a raw 32-bit value in CFMP; all others get CAMM with a converted level.
        switch(getProductId()) {
            case "ATEM 2 M/E Constellation HD":
                byte[] cmdData = new byte[20];
                cmdData[0] = (byte) 8;
                // A zero volume sends only byte 0 and the zero value; any other volume also sets
                // the fixed bytes 1, 6, 7, 10, 11 and 17.
                if (volume != 0) {
                    cmdData[1] = (byte) 7;
                    cmdData[6] = (byte) 4;
                    cmdData[7] = (byte) 2;
                    cmdData[10] = (byte) 7;
                    cmdData[11] = (byte) 40;
                    cmdData[17] = (byte) 8;
                }
                cmdData[12] = (byte)((volume >> 24) & 0xFF);
                cmdData[13] = (byte)((volume >> 16) & 255);
                cmdData[14] = (byte)((volume >> 8) & 255);
                cmdData[15] = (byte)(volume & 255);
                _sendPacketBufferCmdData("CFMP", cmdData);
            break;

            default:
                // Reverses the AMMO conversion: integer division by 100, then 33 * 1.121898585^(v
                // + 60). For example, -6000 gives -60 and then 33.
                volume = volume/100;
                volume = (int) ( 33 * Math.pow(  1.121898585 , ( volume + 60 ) ));

                cmdData = new byte[8];
                cmdData[0] = (byte)1; // MASK

                // Capped at 65381 so the two bytes below can hold it. For example, 0 maps to about
                // 32 790 and passes the cap unchanged.
                if(volume > 65381) {
                    volume = 65381;
                }

                // Division by 256 and the remainder give the high and low bytes, the same as >> 8
                // and & 0xff for the non-negative values produced above.
                cmdData[2] = (byte) (volume / 256);
                cmdData[3] = (byte) (volume % 256);
                _sendPacketBufferCmdData("CAMM", cmdData);

            break;
        }
    }

    /**
     * Byte 0 is 1 to enable the level reports and 0 to disable them.
     */
    public void sendAudioLevelNumbers(boolean enable) throws IOException {
        byte[] cmdData = new byte[4];
        cmdData[0] = (byte) ((enable)?1:0) ;
        _sendPacketBufferCmdData("SALN", cmdData);
    }

    /**
     * Only stores the channel locally; no command is sent.
     */
    public void setAudioLevelReadoutChannel(int AMLv) {
        _ATEM_AMLv_channel = AMLv;
    }

    /**
     * Mask 1 in byte 0 and the reverse flag in byte 18 of a 20-byte payload.
     */
    public void setWipeReverseDirection(boolean reverse) throws IOException {
        byte[] cmdData = new byte[20];
        cmdData[0] = 1;
        cmdData[18] = (byte) ((reverse)?1:0) ;
        _sendPacketBufferCmdData("CTWp", cmdData);
    }



    /**
     * Falls back to "Input n" for inputs the switcher has not named.
     */
    public String getInputName(int input) {
        return inputs.getOrDefault(input,"Input "+input);
    }

    /**
     * Returns the live macro map, not a copy.
     */
    public ConcurrentHashMap<Integer, String> get_ATEM_MPrp() {
        return _ATEM_MPrp;
    }

    private static boolean firstFileSent = false;
    private static boolean secondFileSent = false;
    private static int firstImageid = 0; //0-19
    private static int secondImageid = 1;
    private static int transfertIdFirst = 314;
    private static int transfertIdSecond = 315;

    private static boolean alreadyConnected = false;

    private static boolean acquireOnBoot = false;

    private static String path = "";

    private static boolean ready = false;

    /**
     * Demonstration run: connects, waits for the connected callback, sends a fixed multiview,
     * keyer and audio setup, then stops and exits the JVM.
     */
    public static void main(String[] args) throws Exception {

        if(new File("/Users/developer/Documents/workspace/sample-project/logo.png").exists()){
            System.out.println("Developpement environement");
            path = "/Users/developer/Documents/workspace/sample-project/";
        } else {
            System.out.println("Production environement");
        }

        // Host and port come from two system properties, each with a built-in default.
        BMDClient bc = new BMDClient(System.getProperty("atem.host", "192.168.10.2"), Integer.parseInt(System.getProperty("atem.port", "9910")), null);
        bc.debug = true;
        // Only connected() does anything: it sets the static ready flag that the loop below polls.
        bc.addEventListener(new BMDListener() {

            @Override
            public void connected(BMDClient client) {
                ready = true;

            }

            @Override
            public void transfertFinished(int transfertId, BMDClient bmdClient) {

            }

            @Override
            public void disconnected(BMDClient client) {

            }

            @Override
            public void transfertError(int transfertId, BMDClient bmdClient) {

            }

        });

        bc.connect();
        // Polls every 2 seconds with no limit; ready is set only by the connected callback.
        while(! ready) {
            Thread.sleep(2000);
            System.out.println("Wait");
        }

        int MV_OPERATOR = 0; //ID Operator

        // Multiview 0 gets layout 11, then a fixed source for each cell and VU meters off in every
        // cell except cell 15.
        bc.changeMultiViewProperties(MV_OPERATOR, 11);
        bc.changeMultiViewInput(MV_OPERATOR, 0, BMDStatic.VideoSrc.Input_1);
        bc.changeMultiViewInput(MV_OPERATOR, 1, BMDStatic.VideoSrc.Input_2);
        bc.changeMultiViewInput(MV_OPERATOR, 2, BMDStatic.VideoSrc.Input_3);
        bc.changeMultiViewInput(MV_OPERATOR, 3, BMDStatic.VideoSrc.Input_4);
        bc.changeMultiViewInput(MV_OPERATOR, 4, BMDStatic.VideoSrc.Input_5);
        bc.changeMultiViewInput(MV_OPERATOR, 5, BMDStatic.VideoSrc.Input_6);
        bc.changeMultiViewInput(MV_OPERATOR, 6, BMDStatic.VideoSrc.Input_7);
        bc.changeMultiViewInput(MV_OPERATOR, 7, BMDStatic.VideoSrc.Input_8);
        bc.changeMultiViewInput(MV_OPERATOR, 8, BMDStatic.VideoSrc.Input_20);
        bc.changeMultiViewInput(MV_OPERATOR, 10, BMDStatic.VideoSrc.ME_2_Prog);
        bc.changeMultiViewInput(MV_OPERATOR, 11, BMDStatic.VideoSrc.Super_Source);
        bc.changeMultiViewInput(MV_OPERATOR, 14, BMDStatic.VideoSrc.Input_20);
        bc.changeMultiViewInput(MV_OPERATOR, 15, BMDStatic.VideoSrc.Input_20);
        bc.changeMultiViewVuMeter(MV_OPERATOR, 0, false);
        bc.changeMultiViewVuMeter(MV_OPERATOR, 1, false);
        bc.changeMultiViewVuMeter(MV_OPERATOR, 2, false);
        bc.changeMultiViewVuMeter(MV_OPERATOR, 3, false);
        bc.changeMultiViewVuMeter(MV_OPERATOR, 4, false);
        bc.changeMultiViewVuMeter(MV_OPERATOR, 5, false);
        bc.changeMultiViewVuMeter(MV_OPERATOR, 6, false);
        bc.changeMultiViewVuMeter(MV_OPERATOR, 7, false);
        bc.changeMultiViewVuMeter(MV_OPERATOR, 8, false);
        bc.changeMultiViewVuMeter(MV_OPERATOR, 10, false);
        bc.changeMultiViewVuMeter(MV_OPERATOR, 11, false);
        bc.changeMultiViewVuMeter(MV_OPERATOR, 14, false);
        bc.changeMultiViewVuMeter(MV_OPERATOR, 15, true);

        // Puts downstream keyer 0 on air and feeds both its fill and its key from media player 1.
        bc.changeDownstreamKeyOn(0, true);

        bc.changeDownstreamKeyFillSource(0, BMDStatic.VideoSrc.Media_Player_1);
        bc.changeDownstreamKeyKeySource(0, BMDStatic.VideoSrc.Media_Player_1);
        bc.changeDownstreamKeyBlending(0, true, 90, 1000, false);

        // This is the first call to setOneAudioChannelMode, so every known channel is muted before
        // input 10 is enabled.
        bc.setOneAudioChannelMode(BMDStatic.AudioSrc.Input_10);

        // stop waits up to 2 seconds for the loop, and System.exit then ends the process whatever
        // threads remain.
        bc.stop();
        System.exit(0);
    }

    public void setProductVersion(String productVersion) {
        this.productVersion = productVersion;
    }

    /**
     *
     * @return
     */
    public ObservableConcurrentHashMap<Integer, Camera> getCameras() {
        // The getters below return the live observable maps, so callers see the client's state
        // directly and can change it.
        return cameras;
    }

    public ObservableConcurrentHashMap<Integer, String> getInputs() {
        return inputs;
    }

    public ObservableConcurrentHashMap<Integer, String> getInputsShortName() {
        return inputsShortName;
    }

    public ObservableConcurrentHashMap<Integer, Integer> getMeActiveProgram() {
        return meActiveProgram;
    }

    public ObservableConcurrentHashMap<Integer, Integer> getMeActivePreview() {
        return meActivePreview;
    }

    public ObservableConcurrentHashMap<Integer, Integer> getAuxActiveInput() {
        return auxActiveInput;
    }

    public ObservableConcurrentHashMap<Integer, Integer> getSprSrcActiveInput() {
        return sprSrcActiveInput;
    }

    public ObservableConcurrentHashMap<Integer, Boolean> getMediaLocks() {
        return mediaLocks;
    }

    public ObservableConcurrentHashMap<Integer, Integer> getMediaPlayerSrc() {
        return mediaPlayerSrc;
    }

    public String getProductId() {
        return productId;
    }

    public ObservableConcurrentHashMap<Integer, Integer> getAudioLevels() {
        return audioLevels;
    }

    public ObservableConcurrentHashMap<Integer, KeyerOnAir> getMeKeyerOnAir() {
        return meKeyerOnAir;
    }

    public String getProductVersion() {
        return productVersion;
    }

    /**
     * Converts the epoch-millisecond contact time to a local date-time. While _lastContact is 0,
     * this gives the start of the epoch in the system zone.
     */
    public LocalDateTime getLastContact() {
        Instant instant = Instant.ofEpochMilli(_lastContact);
        LocalDateTime localDateTime = LocalDateTime.ofInstant(instant, ZoneId.systemDefault());
        return localDateTime;
    }

    ///////////////////////////////// FTPD Commands /////////////////////////////////

    int m_transferStoreId = 0;
    /**
     * getDataFromSwitcher derives the next id from m_lastTransferId, while sendDataToSwitcher
     * takes the caller's id and keeps the previous one here.
     */
    int m_lastTransferId = 0;
    int m_transferId = 0;
    int m_transferIndex = 0;
    String m_transferName = "";
    /**
     * Placed after the name in FTFD; its length must fit the 16 bytes left there.
     */
    byte[] m_transferHash;
    byte[] m_transferData;
    /**
     * True while an upload still has bytes to send. sendDataToSwitcher only prints a warning when
     * a new upload starts while it is set.
     */
    boolean m_transferActive = false;

    /**
     * Upload source stream: created for each upload, drained by flushTransferBuffer and dropped by
     * onFTDC.
     */
    ByteArrayInputStream bis = null;

    /**
     * Clears every transfer field and drops the upload stream; runLoop calls this on a contact
     * timeout. The download stream bos is left as it is.
     */
    public void reset() {
        this.m_transferStoreId = 0;
        this.m_lastTransferId = 0;
        this.m_transferId = 0;
        this.m_transferIndex = 0;
        this.m_transferName = "";
        this.m_transferHash = null;
        this.m_transferData = null;
        this.m_transferActive = false;
        this.bis = null;
    }

    /**
     * Starts an upload: records the target, wraps data in a new stream and sends FTSD. The
     * returned id is the caller's transferId. data must not be null, because
     * initDownloadToSwitcher reads its length.
     */
    public int
    sendDataToSwitcher(int storeId, int index, int transferId, String name, byte[] data, byte[] md5) throws NoSuchAlgorithmException, IOException {

        if (m_transferActive) {
            System.err.println("WARNING - Already active transfert");
            m_transferActive = false;
        }

        m_transferStoreId = storeId;
        m_transferIndex = index;
        m_transferName = name;

        m_transferData = data;

        // a new stream for each transfer: a failed one leaves its own behind
        if(m_transferData != null) {
            this.bis = new ByteArrayInputStream(m_transferData);
        }

        // Keeps the previous transfer's id before the new one replaces it.
        m_lastTransferId = m_transferId;
        m_transferId = transferId;
        m_transferHash = md5;

        initDownloadToSwitcher();
        return m_transferId;
    }

    /**
     * 16-byte FTSD: transfer id in bytes 0-1, store in 2-3, index in byte 7, data size big-endian
     * in 8-11, and 0x00 0x01 in 12-13. For example, 70 000 bytes go out as 00 01 11 70.
     */
    public void initDownloadToSwitcher() throws IOException {

        byte[] cmdData = new byte[16];
        int size = m_transferData.length;

        cmdData[0] = (byte) ((this.m_transferId >> 8) & 0xff);
        cmdData[1] = (byte) (this.m_transferId & 0xff);
        cmdData[2] = (byte) ((this.m_transferStoreId >> 8) & 0xff);
        cmdData[3] = (byte) (this.m_transferStoreId & 0xff);
        cmdData[7] = (byte) this.m_transferIndex;
        cmdData[8] = (byte) ((size >> 24) & 0xff);
        cmdData[9] = (byte) ((size >> 16) & 0xff);
        cmdData[10] = (byte) ((size >> 8) & 0xff);
        cmdData[11] = (byte) ((size) & 0xff);

        cmdData[12] = (byte) 0x00;
        cmdData[13] = (byte) 0x01;

        if(debug) System.out.println("Init Upload "+m_transferId+" - Store="+this.m_transferStoreId+" Index="+this.m_transferIndex+" Size="+size);
        this._sendPacketBufferCmdData("FTSD",cmdData);
    }


    /**
     * Sends PLCK with store and index in bytes 0-3 and 1 in byte 5. It returns true without
     * waiting; the lock outcome arrives later through LKST or LKOB into mediaLocks.
     */
    public boolean aquireMediaLock(int storeId, int index) throws IOException {
        byte[] cmdData = new byte[8];
        cmdData[0] = (byte)((storeId >> 8) & 0xff);
        cmdData[1] = (byte)(storeId & 0xff);
        cmdData[2] = (byte)((index >> 8) & 0xff);
        cmdData[3] = (byte)(index & 0xff);
        cmdData[5] = 1;

        if(debug) System.out.println("Try to lock in store "+storeId+" the index "+index);
        this._sendPacketBufferCmdData("PLCK",cmdData);
        return true;
    }


    /**
     * Store id in bytes 0-1 and state in byte 2; only state 1 counts as locked.
     */
    public void onLKST(byte[] _packetBuffer) {
        int id = word(_packetBuffer[0], _packetBuffer[1]);
        int state = _packetBuffer[2];
        if(debug) System.out.println("LKST Store Id " + id + " -> " + ((state == 1) ? "Vérouillé" : "Dévérouillé") + " - Champ inconnu : " + _packetBuffer[3]);

        // Writes only when the entry is missing or has changed, so repeated identical reports
        // cause no put.
        if(mediaLocks.get(id) == null || mediaLocks.get(id) != (state == 1)) {
            mediaLocks.put(id, state == 1);
        }
    }

    /**
     * LKOB marks the store given in bytes 0-1 as locked.
     */
    public void onLKOB(byte[] _packetBuffer) {
        int id = word(_packetBuffer[0], _packetBuffer[1]);
        if(debug) System.out.println("LKOB Store Id " + id );

        mediaLocks.put(id, true);
    }

    /**
     * Transfer id in bytes 0-1 and error code in byte 2. Codes 1, 2 and 5 get their own messages,
     * and every code reaches the listeners' transfertError.
     */
    public void onFTDE(byte[] _packetBuffer) throws IOException {
        int id = word(_packetBuffer[0], _packetBuffer[1]);
        int error = _packetBuffer[2];

        switch(error) {
            case 0x01:
                System.err.println("Data Transfert Error ID :" + id + " try-again, Try the transfer again");
            break;
            case 0x02:
                System.err.println("Data Transfert Error ID :" + id + " not-found, The requested store/slot index doesn’t contain data");
            break;
            case 0x05:
                System.err.println("Data Transfert Error ID :" + id + " no-lock, You didn’t obtain the lock before doing the transfer");
            break;
            default:
                System.err.println("Data Transfert Error ID :" + id + " Code : " + error);
            break;
        }
        notifyTransfertError(id);
    }

    /**
     * Calls all listeners in order on a single worker task; notifyTransfertFinished works the same
     * way.
     */
    private void notifyTransfertError(int id) {
        if(debug) System.out.println("ATEM Transfer Error");
        workExecutorService.execute(()-> {
            for (BMDListener el : onEventListener) {
                el.transfertError(id, this);
            }
        });
    }

    /**
     * LOCK with the store id as a single byte in byte 1 and zeros in the other bytes.
     */
    public void unlockMediaLock(int id) throws IOException {
        //[1] Store id
        byte[] cmdData = new byte[4];
        cmdData[1] = (byte)id;
        cmdData[3] = 0;
        _sendPacketBufferCmdData("LOCK", cmdData);
    }

    // Align down to a multiple of 8
    static int RoundDown(int value)
    {
        // Clears the three low bits; for example, 995 becomes 992 and 16 stays 16.
        return value & ~0x07;
    }

    /**
     * Reads the transfer id, the chunk size from bytes 6-7 and the chunk count from bytes 8-9.
     * Chunks are sent only when the id matches the current transfer.
     */
    public void onFTCD(byte[] _packetBuffer) throws IOException {
        int id = word(_packetBuffer[0], _packetBuffer[1]);
        int chunkSize = word(_packetBuffer[6], _packetBuffer[7]);
        int chunkCount = word(_packetBuffer[8], _packetBuffer[9]);

        // Four bytes of each FTDa go to its id and size header, and the rest is rounded down to a
        // multiple of 8. For example, 1000 becomes 996 and then 992.
        chunkSize -= 4; //Skip header instruction
        chunkSize = RoundDown(chunkSize);

        if(id == m_transferId) {
            flushTransferBuffer(chunkCount, chunkSize);
        }

    }

    /**
     * Sends up to chunkCount chunks of chunkSize bytes from the upload stream, each as its own
     * FTDa packet through send; the last chunk may be shorter.
     */
    public void flushTransferBuffer(int chunkCount, int chunkSize) throws IOException {
        int size;

        for(int i = 0; this.bis.available() > 0 && i < chunkCount; i++) {

            // With a chunkSize of 0, read returns 0, so up to chunkCount empty FTDa packets go
            // out.
            byte[] data = new byte[chunkSize];
            size = this.bis.read(data);

            BMPacket bp = sendData(m_transferId, size, data);
            this.send(bp);
        }
        // Once the stream is drained, the name and hash follow in FTFD, possibly in the same call
        // that sent the last chunk.
        if(this.bis.available() == 0) {
            sendFileDescription();
        }

        // Stays true while unsent bytes remain in the stream.
        m_transferActive = this.bis.available() > 0;
    }

    /**
     * The still index goes as a single byte in byte 0.
     */
    public void clearStillMedia(int mediaStillId) throws IOException {
        byte[] cmdData = new byte[4];
        cmdData[0] = (byte) mediaStillId;
        this._sendPacketBufferCmdData("CSTL", cmdData);
    }

    byte[] RLE = new byte[]{(byte) 0xFE, (byte) 0xFE, (byte)0xFE, (byte)0xFE, (byte)0xFE, (byte)0xFE, (byte)0xFE, (byte)0xFE};

    private int getChunckBlock(int chunkSize) throws IOException {
        this.bis.mark(chunkSize);
        int chunckTotalSize = 0;
        byte[] data;
        int size;

        while(this.bis.available() > 0 && chunckTotalSize < chunkSize) {
            data = new byte[8];
            size = this.bis.read(data);

            if(Arrays.equals(data, RLE) && chunkSize-chunckTotalSize <= 24) {
                break;
            }
            chunckTotalSize += size;
        }
        this.bis.reset();
        return chunckTotalSize;
    }


    /**
     * FTDa payload: transfer id and data size as 16-bit fields, then the first dataSize bytes of
     * data. dataSize must not exceed data.length.
     */
    public BMPacket sendData(int id, int dataSize, byte[] data) throws IOException {
        byte[] cmdData = new byte[4];
        cmdData[0] = (byte)((id >> 8) & 0xff);
        cmdData[1] = (byte)(id & 0xff);

        cmdData[2] = (byte)((dataSize >> 8) & 0xff);
        cmdData[3] = (byte)(dataSize & 0xff);

        ByteBuffer bb = ByteBuffer.allocate(cmdData.length + dataSize);
        bb.put(cmdData);
        bb.put(data,0,dataSize);

        // Built but not sent here; flushTransferBuffer sends it, which also advances
        // _localPacketID.
        return createCommandBMPacket("FTDa", bb.array());
    }

    /**
     * FTFD payload of 212 bytes: the transfer id, the name padded with zeros to 194 bytes, then
     * the hash in the last 16 bytes.
     */
    public void sendFileDescription() throws IOException {
        byte[] cmdData = new byte[2];
        cmdData[0] = highByte(m_transferId);
        cmdData[1] = lowByte(m_transferId);
        byte[] filename = this.m_transferName.getBytes();
        if(debug) System.out.print("Name "+this.m_transferHash.length);

        // 2 + 210 bytes: 194 for the name leaves exactly 16 for the hash. A longer hash makes put
        // throw BufferOverflowException, and a shorter one leaves trailing zeros.
        ByteBuffer bb = ByteBuffer.allocate(cmdData.length + 210);
        bb.put(cmdData);

        //Filename
        bb.put(filename, 0, Math.min(this.m_transferName.length(), 194));
        // Zero padding fills the name field up to 194 bytes.
        bb.put(new byte[194-Math.min(this.m_transferName.length(), 194)]);

        //Master Hash
        bb.put(this.m_transferHash);

        this._sendPacketBufferCmdData("FTFD", bb.array());
    }

    /**
     * Download buffer, created on the first FTDa. reset and onFTDC leave it in place, so data from
     * successive downloads is appended to it.
     */
    ByteArrayOutputStream bos = null;

    public void onFTDa(byte[] _packetBuffer) throws IOException {
        int id = word(_packetBuffer[0], _packetBuffer[1]);


        // Data for any other transfer id is dropped without an FTUA reply.
        if (id != this.m_transferId) {
            System.err.println("Unknown transfer ID : " + id + " (" + this.m_transferId + ")");
            return;
        }

        // The 16-bit size in bytes 2-3 sets how many bytes after the 4-byte header are appended.
        // copyOfRange pads with zeros if the range reaches past the buffer.
        int size = word(_packetBuffer[2], _packetBuffer[3]);

        if(this.bos == null) {
            this.bos = new ByteArrayOutputStream();
        }

        //Add to stream
        bos.write(Arrays.copyOfRange(_packetBuffer, 4, 4+size));
        // Every accepted chunk is answered with FTUA.
        this.acceptData();
    }

    /**
     * FTUA payload: transfer id in bytes 0-1 and the store index in byte 3.
     */
    public void acceptData() throws IOException {
        byte[] cmdData = new byte[4];
        cmdData[0] = highByte(m_transferId);
        cmdData[1] = lowByte(m_transferId);
        cmdData[3] = (byte) m_transferIndex;

        this._sendPacketBufferCmdData("FTUA", cmdData);
    }


    /**
     * Drops the upload stream, if there is one, then tells listeners that the transfer id
     * finished. It runs for downloads as well.
     */
    public void onFTDC(byte[] _packetBuffer) throws IOException {

        if(debug) System.out.println("onFTDC");

        int id = word(_packetBuffer[0], _packetBuffer[1]);

        if(debug) System.out.println("File transfert finished "+ id);

        //Suppression du cache
        if(bis != null) {
            // ByteArrayInputStream.close has no effect; setting bis to null is what detaches the
            // stream.
            try {
                bis.close();
                bis = null;
            } catch(Exception ignore) {}
        }

        notifyTransfertFinished(id);
    }

    private void notifyTransfertFinished(int id) {
        if(debug) System.out.println("ATEM Transfer Finished");
        workExecutorService.execute(()-> {
            for (BMDListener el : onEventListener) {
                el.transfertFinished(id, this);
            }
        });
    }

    /**
     * Starts a download of one store slot under the id after m_lastTransferId (for example 7
     * becomes 8) and returns that id; the data then arrives as FTDa commands.
     */
    public int getDataFromSwitcher(int storeId, int index) throws IOException {

        this.m_transferStoreId = storeId;
        this.m_transferIndex = index;
        this.m_lastTransferId += 1;
        this.m_transferId = m_lastTransferId;
        this.m_transferActive = true;
        // No upload data is kept while a download runs.
        this.m_transferData = null;

        this.requestData();
        return this.m_transferId;
    }

    /**
     * FTSU payload: transfer id in bytes 0-1, store as a single byte in byte 2 and index in byte
     * 7; store 255 also sets byte 8 to 3.
     */
    public void requestData() throws IOException {

        byte[] cmdData = new byte[12];

        //Transfert id
        cmdData[0] = highByte(m_transferId);
        cmdData[1] = lowByte(m_transferId);

        cmdData[2] = (byte) this.m_transferStoreId;

        cmdData[6] = 0;
        cmdData[7] = (byte) this.m_transferIndex;

        if(m_transferStoreId == 255) {
            cmdData[8] = 3;
        }
        this._sendPacketBufferCmdData("FTSU",cmdData);
    }

    /**
     * Callbacks run on the worker pool, never on the main loop thread. connected comes after a 250
     * ms delay; disconnected comes once per listener when a loop ends or connect fails; transfer
     * results come after FTDC or FTDE.
     */
    public interface BMDListener {
        void connected(BMDClient client);

        void disconnected(BMDClient client);

        void transfertFinished(int transfertId, BMDClient bmdClient);

        void transfertError(int transfertId, BMDClient bmdClient);
    }
}
