package fr.sollafen.blackmagic;

import fr.sollafen.commons.SocketClient;

import java.io.EOFException;
import java.io.IOException;
import java.io.Reader;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.time.DurationFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client for the Blackmagic HyperDeck Studio Mini.
 * <p>
 * The reader thread only parses the socket and mutates state ; it raises events
 * on a dedicated thread (see {@link #dispatch(Runnable)}). Level-sensitive events
 * (clip, recordingTime, input) are conflated so a choked consumer cannot grow an
 * unbounded queue.
 */
public class HyperDeskStudioMiniClient {

    private static final Logger _log = LoggerFactory.getLogger(HyperDeskStudioMiniClient.class);

    /**
     * @deprecated no longer used (a single reader thread plus a dedicated
     *             dispatch thread are used instead).
     */
    @Deprecated
    public static final int THREADPOOLNUMBER = 2;

    public static final String NO_SIGNAL = "SIGNAL !";
    /**
     * Highest speed (absolute value) accepted by {@link #setMaxSpeed(int)}.
     */
    public static final int PROTOCOL_MAX_SPEED = 5000;

    /** Default {@code SO_TIMEOUT} on the command socket (ms). */
    private static final int DEFAULT_SO_TIMEOUT_MS = 2000;
    /** Default rx-watchdog (ms). {@code 0} disables it. */
    private static final long DEFAULT_RX_WATCHDOG_MS = 30_000L;
    /** Default interval between two pings (ms). {@code 0} disables keepalive. */
    private static final long DEFAULT_PING_INTERVAL_MS = 8_000L;
    /** Default back-off before reconnecting (ms). */
    private static final long DEFAULT_RECONNECT_DELAY_MS = 3000L;
    /** Default delay before giving up the wait for "stopped" in {@link #stopAndRecord} (ms). */
    private static final long DEFAULT_STOP_AND_RECORD_TIMEOUT = 10_000L;
    /** Smallest interval between two "clips get" requests on unknown clip ids (ms). */
    private static final long MIN_CLIPS_REQUEST_INTERVAL_MS = 1000L;
    /** Maximum number of lines accepted in a multi-line response block. */
    private static final int MAX_BLOCK_LINES = 8192;
    /** Maximum line length before truncation to bound memory. */
    private static final int MAX_LINE_LENGTH = 64 * 1024;
    /** Size of the reading chunk. */
    private static final int RX_BUFFER_SIZE = 8192;

    public enum HyperDeckStatus {
        PREVIEW, STOPPED, PLAY, FORWARD, REWIND, JOG, SHUTTLE, RECORD, ERROR
    }

    /**
     * Active slot of the deck.
     * {@link #NONE} means no slot is active (deck stopped, no media, or unknown id).
     */
    public enum HyperDeckSlot {
        NONE, SLOT1, SLOT2
    }

    public enum HyperDeckSlotStatus {
        UNKNOWN, EMPTY, MOUNTING, ERROR, MOUNTED
    }

    // "id: rest-of-line" entry of a clips info block
    private static final Pattern CLIP_LINE_PATTERN = Pattern.compile("^(\\d+):\\s+(.*)$");
    // A timecode token (HH:MM:SS:FF)
    private static final Pattern TIMECODE_PATTERN = Pattern.compile("\\d\\d:\\d\\d:\\d\\d:\\d\\d");

    // --- identity (immutable) ---
    private final String _name;
    private final int _atemVideoInput;
    private final String _ip;
    private final int _port;
    private final boolean debug;
    private final String _expectedVideoFormat;
    private final SocketClient _sc;

    // --- listeners and shared collections ---
    private final List<HDSListener> _eventListener = new CopyOnWriteArrayList<>();
    private final Map<Integer, String> _clipsMap = new ConcurrentHashMap<>();
    private final Map<Integer, ResponseHandler> _handlers = new HashMap<>();
    private final Map<Integer, ErrorPolicy> _errorPolicies = new HashMap<>();
    /** State of each slot, populated whether or not the slot is the active one. */
    private final Map<HyperDeckSlot, SlotState> _slots = new ConcurrentHashMap<>();
    /** Clip ids already probed against the deck, to avoid re-requesting them. */
    private final Set<Integer> _probedClipIds = Collections.newSetFromMap(new ConcurrentHashMap<Integer, Boolean>());

    // --- volatile public state ---
    private volatile boolean activeControl = true;
    private volatile boolean validInput = false;
    private volatile boolean readyToRecord = false;
    private volatile HyperDeckStatus status = HyperDeckStatus.STOPPED;
    private volatile HyperDeckStatus requestedStatus = HyperDeckStatus.STOPPED;
    private volatile HyperDeckSlot activeSlot = HyperDeckSlot.NONE;
    private volatile int clipId = -1;
    private volatile String currentClip = "";
    private volatile String timecode = "00:00:00:00";
    private volatile String displayTimecode = "00:00:00:00";
    private volatile String inputVideoFormat = NO_SIGNAL;
    private volatile String playbackVideoFormat = "";
    private volatile boolean validVideoFormat = false;
    private volatile String playRangeIn = "";
    private volatile String playRangeOut = "";
    private volatile String lastError = "";
    private volatile String recordingTime = "";
    private volatile int speed = 0;
    private volatile boolean loop = false;
    private volatile boolean singleClip = false;
    private volatile String timelinePosition = "0";
    private volatile boolean referenceLocked = false;

    // --- deck identification / capabilities ---
    private volatile String protocolVersion = "";
    private volatile String model = "";
    private volatile String uniqueId = "";
    private volatile String softwareVersion = "";
    private volatile String deviceName = "";
    private volatile int slotCount = 0;
    private volatile boolean remoteEnabled = false;
    private volatile boolean remoteOverride = false;
    private volatile boolean rebooting = false;
    /** Clip count reported by the deck. */
    private volatile int clipCount = 0;
    /** Last token received on 216 (format ready). Reset by {@link #format}. */
    private volatile String lastFormatToken = null;
    /** Snapshot of the "configuration" block. */
    private volatile Map<String, String> configuration = Collections.emptyMap();
    /** Snapshot of the "notify" block. */
    private volatile Map<String, String> notificationState = Collections.emptyMap();
    /** Last "disk list" response (free-form lines). */
    private volatile List<String> diskListEntries = Collections.emptyList();

    // --- tuning ---
    private volatile int soTimeoutMs = DEFAULT_SO_TIMEOUT_MS;
    private volatile long rxWatchdogMs = DEFAULT_RX_WATCHDOG_MS;
    private volatile long pingIntervalMs = DEFAULT_PING_INTERVAL_MS;
    private volatile long reconnectDelayMs = DEFAULT_RECONNECT_DELAY_MS;
    private volatile boolean autoReconnect = false;
    private volatile boolean autoEnableRemote = false;
    private volatile boolean autoConfirmFormat = false;
    private volatile boolean strictInputSource = true;
    private volatile boolean useJogForTimecode = false;
    /** Upper bound (absolute value) applied to {@code speed} parameters before sending. */
    private volatile int maxSpeed = PROTOCOL_MAX_SPEED;
    /** Protocol version used by "clips get" ; falls back to 1 when the deck rejects a versioned request. */
    private volatile int clipsProtocolVersion = 2;
    /** Timeout after which {@link #stopAndRecord} gives up waiting for the deck to stop. */
    private volatile long stopAndRecordTimeoutMs = DEFAULT_STOP_AND_RECORD_TIMEOUT;

    // --- lifecycle FSM ---
    private enum State { IDLE, CONNECTING, CONNECTED, STOPPING, STOPPED }

    private final AtomicReference<State> _state = new AtomicReference<>(State.IDLE);
    private final AtomicBoolean _connectedFired = new AtomicBoolean();
    private final AtomicBoolean _disconnectedFired = new AtomicBoolean();
    private volatile boolean _shutdownRequested = false;

    // --- threading ---
    private volatile ExecutorService _rxExecutor;
    private volatile ExecutorService _evtExecutor;
    private volatile Thread _rxThread;
    private volatile long _lastRxMillis = 0L;
    private volatile long _lastPingMillis = 0L;
    /** Cycle counter ; bumped at every disconnection to invalidate orphan level events. */
    private volatile int _generation = 0;

    // --- notification cache (conflation) ---
    private volatile HyperDeckStatus _notifiedStatus = null;
    private volatile HyperDeckSlot _notifiedSlot = null;
    private volatile String _notifiedClip = null;
    private volatile String _notifiedRecordingTime = null;
    private volatile InputState _notifiedInput = null;

    // --- most-recent level values (read when the callback runs) ---
    private volatile String _pendingClip = null;
    private volatile String _pendingRecordingTime = null;
    private volatile InputState _pendingInput = null;

    // --- pending flags for level events (one pending dispatch is enough) ---
    private final AtomicBoolean _clipPending = new AtomicBoolean();
    private final AtomicBoolean _inputPending = new AtomicBoolean();
    private final AtomicBoolean _recTimePending = new AtomicBoolean();

    // --- stopAndRecord staging ---
    private volatile boolean _stopAndRecordPending = false;
    private volatile boolean _stopAndRecordForce = false;
    private volatile String _stopAndRecordName = "";
    private volatile long _stopAndRecordDeadline = 0L;

    // --- clips freshness tracking ---
    /** {@code true} while a versioned "clips get" awaits an answer ; a 101 error then triggers the fall back to version 1. */
    private volatile boolean _clipsVersionProbePending = false;
    /** Timestamp (ms) of the last "clips get" sent because of an unknown clip id. Enforces {@link #MIN_CLIPS_REQUEST_INTERVAL_MS} between two refreshes. */
    private volatile long _lastClipsRequestMillis = 0L;

    // --- reading state, single thread except resetBlockState() under _rxLock ---
    private final Object _rxLock = new Object();
    private final char[] _rxBuf = new char[RX_BUFFER_SIZE];
    private final StringBuilder _rxLine = new StringBuilder(256);
    private final List<String> _blockBody = new ArrayList<>();
    private int _blockCode = -1;
    private String _blockText = "";

    /** Per-slot state exposed to consumers. Updated whether or not the slot is currently active. */
    public static final class SlotState {
        private volatile HyperDeckSlotStatus status = HyperDeckSlotStatus.UNKNOWN;
        private volatile String volumeName = "";
        private volatile String diskVideoFormat = "";
        private volatile boolean blocked = false;
        private volatile long remainingSize = -1L;
        private volatile long recordingTimeSeconds = -1L;

        public HyperDeckSlotStatus getStatus() { return status; }

        public String getVolumeName() { return volumeName; }

        public String getDiskVideoFormat() { return diskVideoFormat; }

        public boolean isBlocked() { return blocked; }

        /** {@code -1} when unknown. */
        public long getRemainingSize() { return remainingSize; }

        /** Seconds; {@code -1} when unknown. */
        public long getRecordingTimeSeconds() { return recordingTimeSeconds; }

        public boolean isMounted() { return status == HyperDeckSlotStatus.MOUNTED; }
    }

    private static final class InputState {
        private final boolean valid;
        private final String format;
        private final boolean validFormat;

        InputState(boolean valid, String format, boolean validFormat) {
            this.valid = valid;
            this.format = format;
            this.validFormat = validFormat;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof InputState)) {
                return false;
            }
            InputState other = (InputState) o;
            return valid == other.valid
                    && validFormat == other.validFormat
                    && Objects.equals(format, other.format);
        }

        @Override
        public int hashCode() {
            return Objects.hash(valid, format, validFormat);
        }
    }

    public interface HDSListener {
        default void connected(HyperDeskStudioMiniClient sender) {
        }

        default void disconnected(HyperDeskStudioMiniClient sender) {
        }

        /** Current clip name changed ; the callback runs on the dispatch thread. */
        default void clip(HyperDeskStudioMiniClient sender, String clipname) {
        }

        default void preview(HyperDeskStudioMiniClient sender) {
        }

        default void stopped(HyperDeskStudioMiniClient sender) {
        }

        default void play(HyperDeskStudioMiniClient sender) {
        }

        default void forward(HyperDeskStudioMiniClient sender) {
        }

        default void rewind(HyperDeskStudioMiniClient sender) {
        }

        default void jog(HyperDeskStudioMiniClient sender) {
        }

        default void shuttle(HyperDeskStudioMiniClient sender) {
        }

        default void record(HyperDeskStudioMiniClient sender) {
        }

        default void error(HyperDeskStudioMiniClient sender) {
        }

        default void input(HyperDeskStudioMiniClient hyperDeckStudioMini,
                           boolean validInput, String inputVideoFormat, boolean validVideoFormat) {
        }

        /** Active slot of the deck changed. */
        default void slot(HyperDeskStudioMiniClient sender, HyperDeckSlot activeSlot) {
        }

        /** Recording time changed. Conflated like {@link #clip}. */
        default void recordingTime(HyperDeskStudioMiniClient sender, String recordingTime) {
        }
    }

    public HyperDeskStudioMiniClient(String ip, int port, String name, int atemVideoInput,
                                     String expectedVideoFormat, boolean debug) {
        _name = name;
        _ip = ip;
        _port = port;
        _atemVideoInput = atemVideoInput;
        _expectedVideoFormat = expectedVideoFormat;
        this.debug = debug;
        this._sc = new SocketClient();
        // Pre-populate both slots so getSlotState returns a stable reference even
        // before the first slot info is received.
        _slots.put(HyperDeckSlot.SLOT1, new SlotState());
        _slots.put(HyperDeckSlot.SLOT2, new SlotState());
        registerHandlers();
        registerErrorPolicies();
    }

    // --- response dispatch ----------------------------------------------

    private interface ResponseHandler {
        void handle(ResponseBlock b) throws IOException;
    }

    private void registerHandlers() {
        // Bind to private methods (instance methods referenced via `this::`)
        // so each handler can set `volatile` fields and call `notifyXxx()`.
        ResponseHandler slotInfo = this::onSlotInfo;
        ResponseHandler transport = this::onTransportInfo;
        ResponseHandler remoteInfo = this::onRemoteInfo;
        ResponseHandler config = this::onConfiguration;
        _handlers.put(202, slotInfo);                // slot info
        _handlers.put(502, slotInfo);                // slot info update
        _handlers.put(208, transport);               // transport info
        _handlers.put(508, transport);               // transport info update
        _handlers.put(210, remoteInfo);              // remote info
        _handlers.put(510, remoteInfo);              // remote info update
        _handlers.put(211, config);                  // configuration info
        _handlers.put(511, config);                  // configuration info update
        _handlers.put(500, this::onConnectionInfo);
        _handlers.put(204, this::onDeviceInfo);
        _handlers.put(205, this::onClipsInfo);
        _handlers.put(206, this::onDiskList);
        _handlers.put(209, this::onNotifyState);
        _handlers.put(213, this::onDeckRebooting);
        _handlers.put(214, this::onClipsCount);
        _handlers.put(216, this::onFormatReady);
        _handlers.put(513, this::onDisplayTimecode);
        _handlers.put(514, this::onTimelinePosition);
    }

    /**
     * Strategy applied to a 1xx (error) response. The default for unknown codes
     * is {@link #FATAL} which forces the {@code ERROR} status.
     */
    private enum ErrorPolicy {
        /** Code is expected during normal operation ; do not propagate. */
        IGNORE,
        /** Lost the active slot ; clear {@link HyperDeskStudioMiniClient#activeSlot}. */
        SLOT_LOST,
        /** Lost the input signal ; clear the input snapshot. */
        INPUT_LOST,
        /** Surface {@link HDSListener#error} without changing the status. */
        NOTIFY_ONLY,
        /** Unknown / unhandled error -&gt; force {@code ERROR} status. */
        FATAL
    }

    private void registerErrorPolicies() {
        _errorPolicies.put(101, ErrorPolicy.IGNORE);
        _errorPolicies.put(107, ErrorPolicy.IGNORE);
        _errorPolicies.put(109, ErrorPolicy.IGNORE);
        _errorPolicies.put(105, ErrorPolicy.SLOT_LOST);
        _errorPolicies.put(110, ErrorPolicy.INPUT_LOST);
        _errorPolicies.put(100, ErrorPolicy.NOTIFY_ONLY);
        _errorPolicies.put(102, ErrorPolicy.NOTIFY_ONLY);
        _errorPolicies.put(103, ErrorPolicy.NOTIFY_ONLY);
        _errorPolicies.put(111, ErrorPolicy.NOTIFY_ONLY);
        _errorPolicies.put(112, ErrorPolicy.NOTIFY_ONLY);
        _errorPolicies.put(150, ErrorPolicy.NOTIFY_ONLY);
        _errorPolicies.put(151, ErrorPolicy.NOTIFY_ONLY);
        _errorPolicies.put(160, ErrorPolicy.NOTIFY_ONLY);
        _errorPolicies.put(161, ErrorPolicy.NOTIFY_ONLY);
        _errorPolicies.put(162, ErrorPolicy.NOTIFY_ONLY);
        _errorPolicies.put(163, ErrorPolicy.NOTIFY_ONLY);
    }

    /**
     * Parsed response block. {@code code} and {@code text} come from the response line ;
     * {@code body} holds the raw body lines ; {@code params} is built from the body lines
     * that look like "key: value".
     */
    static final class ResponseBlock {
        private final int code;
        private final String text;
        private final List<String> body;
        private final Map<String, String> params;

        private ResponseBlock(int code, String text, List<String> body, Map<String, String> params) {
            this.code = code;
            this.text = text;
            this.body = body;
            this.params = params;
        }

        static ResponseBlock parse(int code, String text, List<String> bodyLines) {
            List<String> body = Collections.unmodifiableList(new ArrayList<>(bodyLines));
            Map<String, String> params = new LinkedHashMap<>();
            for (String line : body) {
                int colon = line.indexOf(':');
                if (colon < 0) {
                    continue;
                }
                String key = line.substring(0, colon).trim();
                if (key.isEmpty()) {
                    continue;
                }
                String value = line.substring(colon + 1);
                if (value.startsWith(" ")) {
                    value = value.substring(1);
                }
                params.put(key, value);
            }
            return new ResponseBlock(code, text, body, Collections.unmodifiableMap(params));
        }

        int code() { return code; }

        String text() { return text; }

        List<String> body() { return body; }

        Map<String, String> params() { return params; }

        boolean has(String key) { return params.containsKey(key); }

        String get(String key) { return params.get(key); }

        @Override
        public String toString() {
            return code + " " + text + (body.isEmpty() ? "" : " " + body);
        }
    }

    // --- raw protocol feeding -------------------------------------------

    /**
     * Reads one chunk from {@code in} and dispatches every complete line.
     */
    void pump(Reader in) throws IOException {
        synchronized (_rxLock) {
            int n = in.read(_rxBuf);
            if (n < 0) {
                throw new EOFException("Connection closed by hyperdeck " + _ip);
            }
            for (int i = 0; i < n; i++) {
                char c = _rxBuf[i];
                if (c == '\n') {
                    int len = _rxLine.length();
                    if (len > 0 && _rxLine.charAt(len - 1) == '\r') {
                        _rxLine.setLength(len - 1);
                    }
                    String line = _rxLine.toString();
                    _rxLine.setLength(0);
                    onLine(line);
                } else if (_rxLine.length() < MAX_LINE_LENGTH) {
                    _rxLine.append(c);
                } else if (_rxLine.length() == MAX_LINE_LENGTH) {
                    _log.warn("{} - line longer than {} chars, truncating", _name, MAX_LINE_LENGTH);
                    _rxLine.append(c);
                }
            }
        }
    }

    /** Feeds a single already-received line as if it came from the socket. */
    void feedLine(String line) throws IOException {
        onLine(line);
    }

    private void onLine(String line) throws IOException {
        if (_blockCode >= 0) {
            if (line.isEmpty()) {
                finishBlock();
                return;
            }
            if (_blockBody.size() < MAX_BLOCK_LINES) {
                _blockBody.add(line);
                return;
            }
            _log.warn("{} - block {} exceeded {} lines, abandoned", _name, _blockCode, MAX_BLOCK_LINES);
            _blockCode = -1;
            _blockText = "";
            _blockBody.clear();
        }
        if (line.isEmpty()) {
            return;
        }
        int space = line.indexOf(' ');
        int code = parseResponseCode(line, space);
        if (code < 0) {
            if (debug) {
                _log.info("{} - Ignored line (no response code) : {}", _name, line);
            }
            return;
        }
        String text = space < 0 ? "" : line.substring(space + 1);

        // A line that ends with ':' opens a multi-line block ; otherwise it is a single-line reply.
        if (text.endsWith(":")) {
            _blockCode = code;
            _blockText = text.substring(0, text.length() - 1);
            _blockBody.clear();
        } else {
            handleBlock(ResponseBlock.parse(code, text, Collections.emptyList()));
        }
    }

    private void finishBlock() throws IOException {
        ResponseBlock b = ResponseBlock.parse(_blockCode, _blockText, _blockBody);
        _blockCode = -1;
        _blockText = "";
        _blockBody.clear();
        handleBlock(b);
    }

    private void handleBlock(ResponseBlock b) throws IOException {
        int code = b.code();
        if (code >= 100 && code <= 199) {
            applyErrorPolicy(b);
            return;
        }
        ResponseHandler h = _handlers.get(code);
        if (h != null) {
            if (debug) {
                _log.info("{} - Code {} : {}", _name, code, b.body());
            }
            h.handle(b);
            return;
        }
        if (code == 200) {
            // Generic ACK ; nothing to do.
            return;
        }
        if (debug) {
            _log.info("{} - Code {} - Not processed : {}", _name, code, b);
        }
    }

    private static int parseResponseCode(String line, int space) {
        int end = space < 0 ? line.length() : space;
        if (end <= 0 || end > 4) {
            return -1;
        }
        int value = 0;
        for (int i = 0; i < end; i++) {
            char c = line.charAt(i);
            if (c < '0' || c > '9') {
                return -1;
            }
            value = value * 10 + (c - '0');
        }
        return value;
    }

    private void applyErrorPolicy(ResponseBlock b) {
        int code = b.code();
        String detail = b.body().isEmpty() ? b.text() : b.text() + " " + b.body();
        lastError = detail;
        _log.warn("{} - Error {} {}", _name, code, detail);

        // A rejected versioned "clips get" falls back to version 1.
        if (code == 101 && _clipsVersionProbePending) {
            _clipsVersionProbePending = false;
            if (clipsProtocolVersion > 1) {
                clipsProtocolVersion = 1;
                _log.info("{} - 'clips get: version: 2' unsupported, falling back to version 1", _name);
                try {
                    askClips();
                } catch (IOException e) {
                    _log.debug("{} - clips fallback failed : {}", _name, e.getMessage());
                }
            }
            return;
        }

        ErrorPolicy policy = _errorPolicies.getOrDefault(code, ErrorPolicy.FATAL);
        switch (policy) {
            case IGNORE:
                // no-op
                break;
            case SLOT_LOST:
                activeSlot = HyperDeckSlot.NONE;
                notifySlot();
                break;
            case INPUT_LOST:
                validInput = false;
                validVideoFormat = false;
                inputVideoFormat = NO_SIGNAL;
                notifyInput();
                break;
            case NOTIFY_ONLY:
                notifyError();
                break;
            case FATAL:
            default:
                status = HyperDeckStatus.ERROR;
                notifyStatus();
                break;
        }
    }

    private void onConnectionInfo(ResponseBlock b) {
        if (b.has("protocol version")) {
            protocolVersion = b.get("protocol version");
        }
        if (b.has("model")) {
            model = b.get("model");
        }
        _log.info("{} - connected to {} (protocol {})", _name, model, protocolVersion);
    }

    private void onDeviceInfo(ResponseBlock b) {
        if (b.has("protocol version")) {
            protocolVersion = b.get("protocol version");
        }
        if (b.has("model")) {
            model = b.get("model");
        }
        if (b.has("unique id")) {
            uniqueId = b.get("unique id");
        }
        if (b.has("software version")) {
            softwareVersion = b.get("software version");
        }
        if (b.has("name")) {
            deviceName = b.get("name");
        }
        if (b.has("slot count")) {
            slotCount = (int) parseLong(b.get("slot count"), slotCount);
        }
    }

    private void onRemoteInfo(ResponseBlock b) {
        if (b.has("enabled")) {
            remoteEnabled = parseBoolean(b.get("enabled"), remoteEnabled);
        }
        if (b.has("override")) {
            remoteOverride = parseBoolean(b.get("override"), remoteOverride);
        }
        if (!remoteEnabled && !remoteOverride) {
            _log.warn("{} - remote control is disabled on the deck front panel", _name);
        }
    }

    private void onConfiguration(ResponseBlock b) {
        configuration = b.params();
    }

    private void onNotifyState(ResponseBlock b) {
        notificationState = b.params();
    }

    private void onClipsCount(ResponseBlock b) {
        if (b.has("clip count")) {
            clipCount = (int) parseLong(b.get("clip count"), clipCount);
        }
    }

    private void onDeckRebooting(ResponseBlock b) {
        rebooting = true;
        _log.warn("{} - deck is rebooting, connection will drop", _name);
    }

    private void onDiskList(ResponseBlock b) {
        // The raw lines are exposed so that callers can parse them as needed.
        List<String> entries = new ArrayList<>();
        for (String line : b.body()) {
            if (line.startsWith("slot id:")) {
                // Header of the listing ; not an entry.
                continue;
            }
            entries.add(line);
        }
        diskListEntries = Collections.unmodifiableList(entries);
    }

    private void onDisplayTimecode(ResponseBlock b) {
        if (b.has("display timecode")) {
            displayTimecode = b.get("display timecode");
            timecode = displayTimecode;
        }
    }

    private void onTimelinePosition(ResponseBlock b) {
        if (b.has("timeline")) {
            timelinePosition = b.get("timeline");
        }
    }

    private void onFormatReady(ResponseBlock b) throws IOException {
        String token = b.has("token") ? b.get("token") : (b.body().isEmpty() ? null : b.body().get(0).trim());
        if (token == null || token.isEmpty()) {
            _log.warn("{} - 216 format ready without token : {}", _name, b);
            return;
        }
        lastFormatToken = token;
        if (autoConfirmFormat) {
            _log.warn("{} - auto-confirming format with token {}", _name, token);
            confirmFormat();
        } else {
            _log.info("{} - format ready, call confirmFormat() to proceed (token {})", _name, token);
        }
    }

    private void onTransportInfo(ResponseBlock b) throws IOException {
        boolean slotChanged = false;
        boolean inputChanged = false;
        boolean clipChanged = false;
        boolean statusChanged = false;

        if (b.has("slot id")) {
            HyperDeckSlot value = parseSlotId(b.get("slot id"));
            if (value != activeSlot) {
                activeSlot = value;
                slotChanged = true;
            }
        }
        if (b.has("active slot")) {
            HyperDeckSlot value = parseSlotId(b.get("active slot"));
            if (value != activeSlot) {
                activeSlot = value;
                slotChanged = true;
            }
        }
        if (b.has("video format")) {
            playbackVideoFormat = b.get("video format");
        }
        if (b.has("input video format")) {
            String value = b.get("input video format");
            validInput = hasVideoInput(value);
            validVideoFormat = matchesExpectedFormat(value);
            inputVideoFormat = displayVideoFormat(value);
            inputChanged = true;
        }
        if (b.has("timecode")) {
            timecode = b.get("timecode");
        }
        if (b.has("display timecode")) {
            displayTimecode = b.get("display timecode");
        }
        if (b.has("timeline")) {
            timelinePosition = b.get("timeline");
        }
        if (b.has("speed")) {
            speed = (int) parseLong(b.get("speed"), speed);
        }
        if (b.has("loop")) {
            loop = parseBoolean(b.get("loop"), loop);
        }
        if (b.has("single clip")) {
            singleClip = parseBoolean(b.get("single clip"), singleClip);
        }
        if (b.has("reference locked")) {
            referenceLocked = parseBoolean(b.get("reference locked"), referenceLocked);
        }
        if (b.has("clip id")) {
            clipId = parseClipId(b.get("clip id"));
            clipChanged = true;
        }
        if (b.has("status")) {
            status = parseStatus(b.get("status"));
            statusChanged = true;
        }

        // Notify in a deterministic order : slot + input first so consumers see
        // the context before the clip / status events that may depend on it.
        if (slotChanged) {
            notifySlot();
        }
        if (inputChanged) {
            notifyInput();
        }
        if (clipChanged) {
            onClipIdChanged();
        }
        if (statusChanged) {
            notifyStatus();
            maybeStartDeferredRecord();
        }
    }

    private void onSlotInfo(ResponseBlock b) throws IOException {
        boolean carriesSlotId = b.has("slot id");
        HyperDeckSlot slot = carriesSlotId ? parseSlotId(b.get("slot id")) : activeSlot;
        SlotState state = slotState(slot);

        // The active slot comes from transport info: a slot info block only describes its slot.
        if (state != null) {
            if (b.has("status")) {
                state.status = parseSlotStatus(b.get("status"));
            }
            if (b.has("volume name")) {
                state.volumeName = b.get("volume name");
            }
            if (b.has("video format")) {
                state.diskVideoFormat = b.get("video format");
            }
            if (b.has("blocked")) {
                state.blocked = parseBoolean(b.get("blocked"), state.blocked);
            }
            if (b.has("remaining size")) {
                state.remainingSize = parseLong(b.get("remaining size"), state.remainingSize);
            }
            if (b.has("recording time")) {
                state.recordingTimeSeconds = parseLong(b.get("recording time"), -1L);
            }
        }
        if (!strictInputSource && b.has("video format")) {
            // Lenient mode : the slot's video format also drives the input state.
            String value = b.get("video format");
            validInput = hasVideoInput(value);
            validVideoFormat = matchesExpectedFormat(value);
            inputVideoFormat = displayVideoFormat(value);
            notifyInput();
        }
        if (b.has("recording time") && isCurrentSlotBlock(carriesSlotId, slot)) {
            // Only forward the recording time for the active slot (or when no slot is active).
            HyperDeckSlotStatus slotStatus = state == null ? HyperDeckSlotStatus.UNKNOWN : state.status;
            if (slotStatus == HyperDeckSlotStatus.EMPTY
                    || slotStatus == HyperDeckSlotStatus.ERROR
                    || slotStatus == HyperDeckSlotStatus.MOUNTING) {
                recordingTime = "-- -- --";
            } else {
                recordingTime = formatRecordingTime(b.get("recording time"));
            }
            notifyRecordingTime();
        }
    }

    private boolean isCurrentSlotBlock(boolean carriesSlotId, HyperDeckSlot slot) {
        if (!carriesSlotId) {
            return true;
        }
        return slot == activeSlot || activeSlot == HyperDeckSlot.NONE;
    }

    private void onClipsInfo(ResponseBlock b) {
        _clipsVersionProbePending = false;
        SortedMap<Integer, String> parsed = parseClips(b.body(), clipsProtocolVersion);
        if (b.has("clip count")) {
            clipCount = (int) parseLong(b.get("clip count"), parsed.size());
        } else {
            clipCount = parsed.size();
        }
        _clipsMap.clear();
        _clipsMap.putAll(parsed);
        // The deck replaced its clips list ; a subsequently reused id must be reprobed.
        _probedClipIds.clear();
        if (debug) {
            _log.info("{} - {} clip(s) known", _name, _clipsMap.size());
        }
        updateCurrentClip();
    }

    private void onClipIdChanged() throws IOException {
        int id = clipId;
        if (id == -1) {
            // No clip currently designated.
            updateCurrentClip();
        } else if (_clipsMap.containsKey(id)) {
            updateCurrentClip();
        } else {
            requestClipsThrottled(id);
        }
    }

    /**
     * Requests the deck clip list for a clip id unknown from {@link #_clipsMap}, at most once per id,
     * and at most once per {@link #MIN_CLIPS_REQUEST_INTERVAL_MS} overall.
     */
    private void requestClipsThrottled(int unknownClipId) throws IOException {
        if (_probedClipIds.contains(unknownClipId)) {
            return;
        }
        long now = System.currentTimeMillis();
        if (now - _lastClipsRequestMillis < MIN_CLIPS_REQUEST_INTERVAL_MS) {
            return;
        }
        _probedClipIds.add(unknownClipId);
        _lastClipsRequestMillis = now;
        askClips();
    }

    /**
     * Parses the body of a "205 clips info" block into a map of clip id to clip name.<br>
     * The "clip count" line and lines not matching {@link #CLIP_LINE_PATTERN} are ignored.
     */
    static SortedMap<Integer, String> parseClips(List<String> body, int version) {
        SortedMap<Integer, String> clips = new TreeMap<>();
        Matcher matcher = CLIP_LINE_PATTERN.matcher("");
        for (String line : body) {
            if (line == null || line.isEmpty() || line.startsWith("clip count:")) {
                continue;
            }
            matcher.reset(line);
            if (!matcher.matches()) {
                continue;
            }
            int id;
            try {
                id = Integer.parseInt(matcher.group(1));
            } catch (NumberFormatException e) {
                continue;
            }
            String name = extractClipName(matcher.group(2), version);
            if (!name.isEmpty()) {
                clips.put(id, name);
            }
        }
        return clips;
    }

    /**
     * Extracts the clip name from the remainder of a clip line.<br>
     * Version 2 and above strip up to four leading timecode tokens ; version 1 strips up to two
     * trailing ones. The name itself may legitimately contain spaces, so only well-formed
     * timecodes are removed.
     */
    static String extractClipName(String rest, int version) {
        String value = rest.trim();
        if (version >= 2) {
            for (int consumed = 0; consumed < 4; consumed++) {
                int space = value.indexOf(' ');
                if (space < 0 || !isTimecode(value.substring(0, space))) {
                    break;
                }
                value = value.substring(space + 1).trim();
            }
        } else {
            for (int removed = 0; removed < 2; removed++) {
                int space = value.lastIndexOf(' ');
                if (space < 0 || !isTimecode(value.substring(space + 1))) {
                    break;
                }
                value = value.substring(0, space).trim();
            }
        }
        return value;
    }

    private static boolean isTimecode(String token) {
        return token.length() == 11 && TIMECODE_PATTERN.matcher(token).matches();
    }

    private HyperDeckSlot parseSlotId(String id) {
        if (id == null || id.isEmpty() || "none".equalsIgnoreCase(id)) {
            return HyperDeckSlot.NONE;
        }
        try {
            return HyperDeckSlot.valueOf("SLOT" + id.trim());
        } catch (IllegalArgumentException e) {
            _log.debug("{} - unknown slot id : {}", _name, id);
            return HyperDeckSlot.NONE;
        }
    }

    private HyperDeckSlotStatus parseSlotStatus(String value) {
        if (value == null) {
            return HyperDeckSlotStatus.UNKNOWN;
        }
        try {
            return HyperDeckSlotStatus.valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            _log.debug("{} - unknown slot status : {}", _name, value);
            return HyperDeckSlotStatus.UNKNOWN;
        }
    }

    /**
     * Parses a transport "status" value ; unknown or null values fall back to STOPPED.
     */
    private HyperDeckStatus parseStatus(String value) {
        if (value == null) {
            return HyperDeckStatus.STOPPED;
        }
        try {
            return HyperDeckStatus.valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            _log.debug("{} - unknown transport status : {}", _name, value);
            return HyperDeckStatus.STOPPED;
        }
    }

    private int parseClipId(String id) {
        if (id == null || "none".equalsIgnoreCase(id)) {
            return -1;
        }
        return (int) parseLong(id, -1L);
    }

    private boolean matchesExpectedFormat(String format) {
        if (format == null || "none".equalsIgnoreCase(format)) {
            return false;
        }
        if (_expectedVideoFormat == null || _expectedVideoFormat.isEmpty()) {
            return true;
        }
        return _expectedVideoFormat.equalsIgnoreCase(format);
    }

    private static boolean hasVideoInput(String format) {
        return format != null && !"none".equalsIgnoreCase(format);
    }

    private static String displayVideoFormat(String format) {
        return hasVideoInput(format) ? format : NO_SIGNAL;
    }

    /**
     * Converts a "recording time" value expressed in seconds to {@code HH:mm:ss}.
     */
    static String formatRecordingTime(String seconds) {
        try {
            long duration = Long.parseLong(seconds.trim()) * 1000L;
            return DurationFormatUtils.formatDuration(duration, "HH:mm:ss", true);
        } catch (RuntimeException e) {
            return "-- -- --";
        }
    }

    private static long parseLong(String value, long fallback) {
        if (value == null) {
            return fallback;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static boolean parseBoolean(String value, boolean fallback) {
        if (value == null) {
            return fallback;
        }
        String trimmed = value.trim();
        if ("true".equalsIgnoreCase(trimmed)) {
            return true;
        }
        if ("false".equalsIgnoreCase(trimmed)) {
            return false;
        }
        return fallback;
    }

    private SlotState slotState(HyperDeckSlot slot) {
        if (slot == null || slot == HyperDeckSlot.NONE) {
            return null;
        }
        return _slots.get(slot);
    }

    // --- event dispatcher -----------------------------------------------

    public void addEventListener(HDSListener listener) {
        if (listener != null) {
            _eventListener.add(listener);
        }
    }

    public void remEventListener(HDSListener listener) {
        _eventListener.remove(listener);
    }

    /**
     * Calls {@code action} on every listener, on the calling thread. A runtime exception thrown
     * by one listener is logged so it cannot prevent the remaining listeners from being notified.
     */
    private void fanOut(Consumer<HDSListener> action) {
        for (HDSListener el : _eventListener) {
            try {
                action.accept(el);
            } catch (RuntimeException ex) {
                _log.warn("{} - listener threw", _name, ex);
            }
        }
    }

    /**
     * Submits {@code action} to the dispatch executor. The reader thread mutates state and calls
     * this method ; the actual work runs on a worker thread so the socket is drained promptly. If
     * the executor is missing or has been shut down, the action is dropped.
     */
    protected void dispatch(Runnable action) {
        ExecutorService es = _evtExecutor;
        if (es == null) {
            return;
        }
        try {
            es.execute(action);
        } catch (RejectedExecutionException ex) {
            _log.debug("{} - event dropped, dispatcher is shut down", _name);
        }
    }

    private void dispatchLevel(int generation, Runnable action) {
        dispatch(new Runnable() {
            @Override
            public void run() {
                if (generation != HyperDeskStudioMiniClient.this._generation) {
                    return; // orphan level value from a previous generation
                }
                action.run();
            }
        });
    }

    private void notifyConnected() {
        if (debug) {
            _log.info("{} - HyperDeck Notify connected", _name);
        }
        // Initial handshake, sent from the reader thread before the connected event.
        try {
            if (autoEnableRemote) {
                setRemoteEnabled(true);
            }
            enableAllNotifications();
            getDeviceInfo();
            getSlotInfo();
            getTransportInfo();
        } catch (IOException e) {
            _log.warn("{} - initial handshake failed : {}", _name, e.getMessage());
        }
        // Listeners are called on the dispatch thread, not on the reader thread.
        if (_connectedFired.compareAndSet(false, true)) {
            dispatch(() -> fanOut(el -> el.connected(this)));
        }
    }

    private void notifyDisconnected() {
        if (debug) {
            _log.info("{} - HyperDeck Notify disconnected", _name);
        }
        dispatch(() -> fanOut(el -> el.disconnected(this)));
    }

    private void notifyStatus() {
        HyperDeckStatus current = status;
        // Skip the stopped state reported while no slot is active
        if (current == HyperDeckStatus.STOPPED && activeSlot == HyperDeckSlot.NONE) {
            return;
        }
        if (_notifiedStatus == current) {
            return;
        }
        _notifiedStatus = current;
        if (debug) {
            _log.info("{} - Notify status {}", _name, current);
        }
        dispatch(() -> fanOutStatus(current));
    }

    private void fanOutStatus(HyperDeckStatus value) {
        switch (value) {
            case PREVIEW -> fanOut(el -> el.preview(this));
            case STOPPED -> fanOut(el -> el.stopped(this));
            case PLAY -> fanOut(el -> el.play(this));
            case FORWARD -> fanOut(el -> el.forward(this));
            case REWIND -> fanOut(el -> el.rewind(this));
            case JOG -> fanOut(el -> el.jog(this));
            case SHUTTLE -> fanOut(el -> el.shuttle(this));
            case RECORD -> fanOut(el -> el.record(this));
            case ERROR -> fanOut(el -> el.error(this));
            default -> {
            }
        }
    }

    private void notifyError() {
        dispatch(() -> fanOut(el -> el.error(this)));
    }

    public void notifySlot() {
        HyperDeckSlot value = activeSlot;
        if (_notifiedSlot == value) {
            return;
        }
        _notifiedSlot = value;
        dispatch(() -> fanOut(el -> el.slot(this, value)));
    }

    private void notifyClip() {
        String value = currentClip;
        if (Objects.equals(_notifiedClip, value)) {
            return;
        }
        _notifiedClip = value;
        _pendingClip = value;
        int generation = _generation;
        if (!_clipPending.compareAndSet(false, true)) {
            return;
        }
        dispatchLevel(generation, () -> {
            _clipPending.set(false);
            String v = _pendingClip;
            fanOut(el -> el.clip(this, v));
        });
    }

    private void notifyRecordingTime() {
        String value = recordingTime;
        if (Objects.equals(_notifiedRecordingTime, value)) {
            return;
        }
        _notifiedRecordingTime = value;
        _pendingRecordingTime = value;
        int generation = _generation;
        if (!_recTimePending.compareAndSet(false, true)) {
            return;
        }
        dispatchLevel(generation, () -> {
            _recTimePending.set(false);
            String v = _pendingRecordingTime;
            fanOut(el -> el.recordingTime(this, v));
        });
    }

    private void notifyInput() {
        InputState value = new InputState(validInput, inputVideoFormat, validVideoFormat);
        if (value.equals(_notifiedInput)) {
            return;
        }
        _notifiedInput = value;
        _pendingInput = value;
        int generation = _generation;
        if (!_inputPending.compareAndSet(false, true)) {
            return;
        }
        dispatchLevel(generation, () -> {
            _inputPending.set(false);
            InputState v = _pendingInput;
            fanOut(el -> el.input(this, v.valid, v.format, v.validFormat));
        });
    }

    // --- lifecycle ------------------------------------------------------

    public void connect() {
        // IDLE -> CONNECTING (first attempt) or STOPPED -> CONNECTING (after quit()) ;
        // anything else is a no-op (already running or being torn down).
        if (!_state.compareAndSet(State.IDLE, State.CONNECTING)
                && !_state.compareAndSet(State.STOPPED, State.CONNECTING)) {
            _log.debug("{} - connect() ignored, state is {}", _name, _state.get());
            return;
        }
        _shutdownRequested = false;
        _rxExecutor = Executors.newSingleThreadExecutor(new NameableThreadFactory(_name + "-rx", true));
        _evtExecutor = Executors.newSingleThreadExecutor(new NameableThreadFactory(_name + "-evt", true));
        _rxExecutor.execute(this::supervise);
    }

    private void supervise() {
        _rxThread = Thread.currentThread();
        try {
            do {
                runOneAttempt();
                // No reconnection once quit() has been requested.
                if (_shutdownRequested) {
                    break;
                }
                if (!autoReconnect) {
                    break;
                }
                if (!sleepQuietly(reconnectDelayMs)) {
                    break;
                }
            } while (true);
        } finally {
            finishStop();
        }
    }

    private void runOneAttempt() {
        _connectedFired.set(false);
        _disconnectedFired.set(false);
        resetNotificationCache();
        resetBlockState();
        rebooting = false;
        try {
            if (!_sc.connect(_ip, _port, soTimeoutMs)) {
                throw new IOException("Unable to connect to " + _ip + ":" + _port);
            }
            Reader in = _sc.getM_bufferedreader();
            if (in == null) {
                throw new IOException("No reader available for " + _ip);
            }
            _state.set(State.CONNECTED);
            _lastRxMillis = System.currentTimeMillis();
            _lastPingMillis = _lastRxMillis;
            notifyConnected();
            readLoop(in);
        } catch (Exception e) {
            if (debug) {
                _log.info("{} - Fail to connect {}", _name, e.getMessage());
            } else {
                _log.debug("{} - connection ended : {}", _name, e.getMessage());
            }
        } finally {
            teardownAttempt();
        }
    }

    /**
     * Read loop body. Drains the socket until EOF, watchdog trip, or shutdown
     * request. {@link SocketTimeoutException} is the normal idle signal (the
     * socket is configured with {@code SO_TIMEOUT}) ; it only invokes the
     * keepalive / watchdog checks.
     */
    private void readLoop(Reader in) throws IOException {
        while (!_shutdownRequested && !Thread.currentThread().isInterrupted()) {
            try {
                pump(in);
            } catch (java.net.SocketTimeoutException ste) {
                onIdleTick();
                continue;
            }
            _lastRxMillis = System.currentTimeMillis();
        }
    }

    private void onIdleTick() throws IOException {
        long now = System.currentTimeMillis();
        long silence = now - _lastRxMillis;
        if (pingIntervalMs > 0 && silence >= pingIntervalMs
                && (now - _lastPingMillis) >= pingIntervalMs) {
            _lastPingMillis = now;
            ping();
        }
        if (rxWatchdogMs > 0 && silence > rxWatchdogMs) {
            throw new IOException("No answer from " + _ip + " for " + silence
                    + " ms (" + rxWatchdogMs + " ms watchdog)");
        }
    }

    private void teardownAttempt() {
        try {
            _sc.close();
        } catch (Exception e) {
            _log.debug("{} - socket close failed : {}", _name, e.getMessage());
        }
        // Not connected while waiting for the next attempt.
        _state.compareAndSet(State.CONNECTED, State.CONNECTING);
        // Invalidate orphan level dispatches from the just-closed generation.
        _generation++;
        _clipPending.set(false);
        _inputPending.set(false);
        _recTimePending.set(false);
        if (_disconnectedFired.compareAndSet(false, true)) {
            notifyDisconnected();
        }
    }

    private void finishStop() {
        _state.set(State.STOPPED);
        _rxThread = null;
        ExecutorService evt = _evtExecutor;
        if (evt != null) {
            evt.shutdown();
        }
        ExecutorService rx = _rxExecutor;
        if (rx != null) {
            rx.shutdown();
        }
    }

    public void quit() {
        _shutdownRequested = true;
        State previous = _state.getAndSet(State.STOPPING);
        if (previous == State.IDLE || previous == State.STOPPED) {
            _state.set(State.STOPPED);
            return;
        }
        try {
            if (_sc.isConnected()) {
                _sc.write("quit");
            }
        } catch (Exception e) {
            _log.debug("{} - quit command failed : {}", _name, e.getMessage());
        }
        try {
            _sc.close();
        } catch (Exception e) {
            _log.debug("{} - socket close failed : {}", _name, e.getMessage());
        }
        Thread reader = _rxThread;
        if (reader != null) {
            reader.interrupt();
        }
    }

    public boolean isConnected() {
        return _state.get() == State.CONNECTED;
    }

    private void resetNotificationCache() {
        _notifiedStatus = null;
        _notifiedSlot = null;
        _notifiedClip = null;
        _notifiedRecordingTime = null;
        _notifiedInput = null;
    }

    private void resetBlockState() {
        synchronized (_rxLock) {
            _rxLine.setLength(0);
            _blockBody.clear();
            _blockCode = -1;
            _blockText = "";
        }
    }

    private boolean sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
        return !_shutdownRequested;
    }

    // --- wire API -------------------------------------------------------

    protected void send(String command) throws IOException {
        if (debug) {
            _log.info("{} - > {}", _name, command);
        }
        _sc.write(command);
    }

    /**
     * Drains bytes already buffered on the socket.
     *
     * @deprecated the reader thread started by {@link #connect()} already calls
     *             {@link #pump(Reader)}. Manual polling races with it for the socket
     *             and the internal block parser.
     */
    @Deprecated
    public void read() throws SocketException, IOException {
        Reader in = _sc.getM_bufferedreader();
        if (in == null) {
            return;
        }
        while (in.ready()) {
            pump(in);
        }
    }

    public void record() throws IOException {
        record(false);
    }

    /**
     * @param force skip the {@link #isActiveControl()} guard
     */
    public void record(boolean force) throws IOException {
        if (!force && !isActiveControl()) {
            return;
        }
        setRequestedStatus(HyperDeckStatus.RECORD);
        send("record");
    }

    public void record(String name) throws IOException {
        record(name, false);
    }

    public void record(String name, boolean force) throws IOException {
        if (!force && !isActiveControl()) {
            return;
        }
        setRequestedStatus(HyperDeckStatus.RECORD);
        send("record: name: " + name);
        currentClip = name;
        notifyClip();
    }

    public void setTimeCode(String timecode) throws IOException {
        setTimeCode(timecode, false);
    }

    public void setTimeCode(String timecode, boolean force) throws IOException {
        if (!force && !isActiveControl()) {
            return;
        }
        send("configuration: timecode preset: " + timecode);
    }

    public void stop() throws IOException {
        stop(false);
    }

    public void stop(boolean force) throws IOException {
        if (!force && !isActiveControl()) {
            return;
        }
        setRequestedStatus(HyperDeckStatus.STOPPED);
        send("stop");
    }

    /**
     * Stop the deck and then start recording. The actual {@code record} is deferred
     * until a transport info frame reports {@code STOPPED} (or {@code PREVIEW}), and
     * is given up after {@link #getStopAndRecordTimeoutMs()}.
     */
    public void stopAndRecord(String name) throws IOException {
        stopAndRecord(name, false);
    }

    public void stopAndRecord(String name, boolean force) throws IOException {
        if (!force && !isActiveControl()) {
            return;
        }
        _stopAndRecordName = name;
        _stopAndRecordForce = force;
        _stopAndRecordDeadline = System.currentTimeMillis() + stopAndRecordTimeoutMs;
        _stopAndRecordPending = true;
        setRequestedStatus(HyperDeckStatus.STOPPED);
        send("stop");
        // a deck already stopped reports no transport change: record now
        maybeStartDeferredRecord();
    }

    /**
     * Called from {@link #onTransportInfo} right after {@link #notifyStatus()}.
     * The deferred record fires only when the new status is {@code STOPPED} or
     * {@code PREVIEW} ; other statuses are ignored as long as the deadline has not
     * passed. Once it has, the pending record is dropped and a WARN is logged.
     */
    private void maybeStartDeferredRecord() {
        if (!_stopAndRecordPending) {
            return;
        }
        if (System.currentTimeMillis() > _stopAndRecordDeadline) {
            _stopAndRecordPending = false;
            _log.warn("{} - stopAndRecord timed out waiting for the deck to stop", _name);
            return;
        }
        HyperDeckStatus current = status;
        if (current != HyperDeckStatus.STOPPED && current != HyperDeckStatus.PREVIEW) {
            return;
        }
        _stopAndRecordPending = false;
        String name = _stopAndRecordName;
        boolean force = _stopAndRecordForce;
        _stopAndRecordName = "";
        try {
            record(name, force);
        } catch (IOException e) {
            _log.warn("{} - deferred record failed : {}", _name, e.getMessage());
        }
    }

    @Deprecated
    public void playAllTimelineClips(boolean playAllClips) throws IOException {
        playTimeline(!playAllClips, false);
    }

    public void playTimeline(boolean singleClip, boolean force) throws IOException {
        if (!force && !isActiveControl()) {
            return;
        }
        setRequestedStatus(HyperDeckStatus.PLAY);
        send("play: single clip: " + singleClip);
    }

    public void play() throws IOException {
        play(false);
    }

    public void play(boolean force) throws IOException {
        if (!force && !isActiveControl()) {
            return;
        }
        play(100, force);
    }

    public void play(int speed) throws IOException {
        play(speed, false);
    }

    public void play(int speed, boolean force) throws IOException {
        if (!force && !isActiveControl()) {
            return;
        }
        setRequestedStatus(HyperDeckStatus.PLAY);
        int clamped = clampSpeed(speed);
        if (!playRangeIn.isEmpty() && !playRangeOut.isEmpty()) {
            send("play: loop: true speed: " + clamped);
        } else {
            send("play: speed: " + clamped);
        }
    }

    public void play(Integer clipId, int speed, boolean loop, Boolean singleClip, boolean force) throws IOException {
        if (!force && !isActiveControl()) {
            return;
        }
        setRequestedStatus(HyperDeckStatus.PLAY);
        StringBuilder sb = new StringBuilder("play:");
        if (clipId != null) {
            sb.append(" clip id: ").append(clipId);
        }
        sb.append(" speed: ").append(clampSpeed(speed));
        sb.append(" loop: ").append(loop);
        if (singleClip != null) {
            sb.append(" single clip: ").append(singleClip);
        }
        send(sb.toString());
    }

    private int clampSpeed(int value) {
        int limit = maxSpeed;
        if (value > limit) {
            return limit;
        }
        if (value < -limit) {
            return -limit;
        }
        return value;
    }

    public void playRangeClear() throws IOException {
        playRangeClear(false);
    }

    public void playRangeClear(boolean force) throws IOException {
        playRangeIn = "";
        playRangeOut = "";
        if (!force && !isActiveControl()) {
            return;
        }
        send("playrange clear");
    }

    public void playRange(int speed) throws IOException {
        playRange(speed, false);
    }

    public void playRange(int speed, boolean force) throws IOException {
        if (!force && !isActiveControl()) {
            return;
        }
        send("playrange set: in: " + playRangeIn + " out: " + playRangeOut);
        send("play: loop: true speed: " + clampSpeed(speed));
    }

    public void playLoop() throws IOException {
        playLoop(false);
    }

    public void playLoop(boolean force) throws IOException {
        if (!force && !isActiveControl()) {
            return;
        }
        setRequestedStatus(HyperDeckStatus.PLAY);
        send("play: loop: true single clip: true");
    }

    /**
     * Requests the deck clip list at the version returned by {@link #getClipsProtocolVersion()}.
     * A versioned request answered by a 101 error falls back to version 1.
     */
    public void askClips() throws IOException {
        askClips(clipsProtocolVersion);
    }

    /**
     * Requests the deck clip list at the given version, which becomes the current clips protocol
     * version. Version 1 is sent without a version parameter ; the fallback on error is implemented
     * by {@link #applyErrorPolicy}.
     *
     * @param version clips protocol version
     */
    public void askClips(int version) throws IOException {
        if (version >= 2) {
            clipsProtocolVersion = version;
            _clipsVersionProbePending = true;
            send("clips get: version: " + version);
        } else {
            clipsProtocolVersion = 1;
            _clipsVersionProbePending = false;
            send("clips get");
        }
    }

    /**
     * Enables the {@code remote}, {@code transport}, {@code slot},
     * {@code dropped frames} and {@code display timecode} notifications.
     */
    public void enableAllNotifications() throws IOException {
        send("notify: remote: true");
        send("notify: transport: true");
        send("notify: slot: true");
        send("notify: dropped frames: true");
        send("notify: display timecode: true");
    }

    public void getDiskList() throws IOException {
        send("disk list");
    }

    public void getDiskList(int slotId) throws IOException {
        send("disk list: slot id: " + slotId);
    }

    public void jogTimecode(String timecode) throws IOException {
        jogTimecode(timecode, false);
    }

    public void jogTimecode(String timecode, boolean force) throws IOException {
        if (!force && !isActiveControl()) {
            return;
        }
        send("jog: timecode: " + timecode);
    }

    public void gotoTimecode(String timecode, boolean force) throws IOException {
        if (!force && !isActiveControl()) {
            return;
        }
        if (debug) {
            _log.info("{} - Goto Timecode : {}", _name, timecode);
        }
        send("goto: timecode: " + timecode);
    }

    public void shuttle(int speed, boolean force) throws IOException {
        if (!force && !isActiveControl()) {
            return;
        }
        send("shuttle: speed: " + clampSpeed(speed));
    }

    public void gotoLastClip() throws IOException {
        gotoLastClip(false);
    }

    public void gotoLastClip(boolean force) throws IOException {
        if (!force && !isActiveControl()) {
            return;
        }
        send("goto: clip id: end");
    }

    public void gotoNextClip() throws IOException {
        gotoNextClip(false);
    }

    public void gotoNextClip(boolean force) throws IOException {
        if (!force && !isActiveControl()) {
            return;
        }
        send("goto: clip id: +1");
        if (_clipsMap.containsKey(clipId + 1)) {
            send("goto: clip: start");
        } else {
            // Go to the end of the clip because there is no more clips in the list
            send("goto: clip: end");
        }
    }

    public void gotoClipStartEnd(boolean toTheEnd) throws IOException {
        gotoClipStartEnd(toTheEnd, false);
    }

    public void gotoClipStartEnd(boolean toTheEnd, boolean force) throws IOException {
        if (!force && !isActiveControl()) {
            return;
        }
        if (toTheEnd) {
            send("goto: clip: end");
        } else {
            send("goto: clip: start");
        }
    }

    public void gotoPreviousClip() throws IOException {
        gotoPreviousClip(false);
    }

    public void gotoPreviousClip(boolean force) throws IOException {
        if (!force && !isActiveControl()) {
            return;
        }
        send("goto: clip id: -1");
        send("goto: clip: start");
        if (_clipsMap.containsKey(clipId - 1)) {
            clipId--;
            updateCurrentClip();
        }
    }

    public void getSlotInfo() throws IOException {
        send("slot info");
    }

    public void getSlotInfo(int slotId) throws IOException {
        send("slot info: slot id: " + slotId);
    }

    public void getTransportInfo() throws IOException {
        send("transport info");
    }

    // --- device / remote API --------------------------------------------

    public void getDeviceInfo() throws IOException {
        send("device info");
    }

    public void askConfiguration() throws IOException {
        send("configuration");
    }

    public void getRemoteInfo() throws IOException {
        send("remote");
    }

    public void setRemoteEnabled(boolean enabled) throws IOException {
        send("remote: enable: " + enabled);
    }

    public void overrideRemote(boolean override) throws IOException {
        send("remote: override: " + override);
    }

    public void ping() throws IOException {
        send("ping");
    }

    /**
     * @param seconds watchdog period in seconds.
     */
    public void setWatchdog(int seconds) throws IOException {
        send("watchdog: period: " + seconds);
    }

    /**
     * Convenience constants for the values of {@code configuration: file format:}.
     */
    public static final class FileFormat {
        public static final String H264_HIGH_SDI = "H.264High_SDI";
        public static final String H264_HIGH = "H.264High";
        public static final String H264_MEDIUM = "H.264Medium";
        public static final String H264_LOW = "H.264Low";
        public static final String PRORES_HQ = "QuickTimeProResHQ";
        public static final String PRORES = "QuickTimeProRes";
        public static final String PRORES_LT = "QuickTimeProResLT";
        public static final String PRORES_PROXY = "QuickTimeProResProxy";
        public static final String DNXHD220X = "DNxHD220x";
        public static final String QT_DNXHD220X = "QuickTimeDNxHD220x";
        public static final String DNXHD145 = "DNxHD145";
        public static final String QT_DNXHD145 = "QuickTimeDNxHD145";
        public static final String DNXHD45 = "DNxHD45";
        public static final String QT_DNXHD45 = "QuickTimeDNxHD45";
        public static final String H265_HIGH_SDI = "H.265High_SDI";
        public static final String H265_HIGH = "H.265High";
        public static final String H265_MEDIUM = "H.265Medium";
        public static final String H265_LOW = "H.265Low";
        public static final String DNXHR_HQX = "DNxHR_HQX";
        public static final String QT_DNXHR_HQX = "QuickTimeDNxHR_HQX";
        public static final String DNXHR_SQ = "DNxHR_SQ";
        public static final String QT_DNXHR_SQ = "QuickTimeDNxHR_SQ";
        public static final String DNXHR_LB = "DNxHR_LB";
        public static final String QT_DNXHR_LB = "QuickTimeDNxHR_LB";

        private FileFormat() {
        }
    }

    public void setFileFormat(String fileFormat) throws IOException {
        send("configuration: file format: " + fileFormat);
    }

    public void clipsClear() throws IOException {
        send("clips clear");
    }

    public void clipsAdd(String name) throws IOException {
        send("clips add: name: " + name);
    }

    public void format() throws IOException {
        format(false);
    }

    public void format(boolean force) throws IOException {
        format("exFAT", null, force);
    }

    public void format(String fileSystem, String volumeName, boolean force) throws IOException {
        if (!force && !isActiveControl()) {
            return;
        }
        lastFormatToken = null;
        StringBuilder sb = new StringBuilder("format: prepare: ").append(fileSystem);
        if (volumeName != null && !volumeName.isEmpty()) {
            sb.append(" name: ").append(volumeName);
        }
        send(sb.toString());
    }

    /**
     * Confirms the format prepared by the previous {@link #format(String, String, boolean)}
     * call. Returns {@code true} when a token was available and the command was
     * sent, {@code false} otherwise.
     */
    public boolean confirmFormat() throws IOException {
        String token = lastFormatToken;
        if (token == null || token.isEmpty()) {
            return false;
        }
        // The token is consumed before sending.
        lastFormatToken = null;
        send("format: confirm: " + token);
        return true;
    }

    public void switchToPreview(boolean b) throws IOException {
        switchToPreview(b, false);
    }

    public void switchToPreview(boolean b, boolean force) throws IOException {
        if (!force && !isActiveControl()) {
            return;
        }
        send("preview: enable: " + (b ? "true" : "false"));
    }

    public void writeToHyperDeck(String commande) throws IOException {
        writeToHyperDeck(commande, false);
    }

    public void writeToHyperDeck(String commande, boolean force) throws IOException {
        if (!force && !isActiveControl()) {
            return;
        }
        send(commande);
    }

    /**
     * @deprecated replaced by the typed {@link HDSListener} methods.
     */
    @Deprecated
    public static class EventType {
        public static final String CURRENTCLIP = "CurrentClip";
        public static final String STATUS = "Status";
    }

    public void updateCurrentClip() {
        currentClip = _clipsMap.getOrDefault(clipId, "");
        notifyClip();
    }

    // --- public getters / setters --------------------------------------

    public String getCurrentClip() {
        return currentClip;
    }

    public String getName() {
        return _name;
    }

    public int getAtemVideoInput() {
        return _atemVideoInput;
    }

    public boolean isActiveControl() {
        if (!activeControl && debug) {
            _log.info("{} - Control is disabled on {}", _name, _ip);
        }
        return activeControl;
    }

    public void setActiveControl(boolean activeControl) {
        this.activeControl = activeControl;
    }

    public boolean isReady() {
        return readyToRecord;
    }

    public void setReady(boolean ready) {
        readyToRecord = ready;
    }

    public HyperDeckStatus getStatus() {
        return status;
    }

    public void setStatus(HyperDeckStatus status) {
        this.status = status;
    }

    public String getTimecode() {
        return timecode;
    }

    public String getDisplayTimecode() {
        return displayTimecode;
    }

    public String getVideoFormat() {
        return inputVideoFormat;
    }

    public void setVideoFormat(String videoFormat) {
        this.inputVideoFormat = videoFormat;
    }

    /**
     * Video format reported by the deck's transport info.
     */
    public String getPlaybackVideoFormat() {
        return playbackVideoFormat;
    }

    public HyperDeckStatus getRequestedStatus() {
        return requestedStatus;
    }

    public void setRequestedStatus(HyperDeckStatus requestedStatus) {
        this.requestedStatus = requestedStatus;
    }

    public boolean isValidInput() {
        return validInput;
    }

    public String getPlayRangeIn() {
        return playRangeIn;
    }

    public void setPlayRangeIn(String timecode) {
        this.playRangeIn = timecode;
    }

    public void setPlayRangeIn() {
        this.playRangeIn = timecode;
    }

    public String getPlayRangeOut() {
        return playRangeOut;
    }

    public void setPlayRangeOut(String timecode) {
        this.playRangeOut = timecode;
    }

    public void setPlayRangeOut() {
        this.playRangeOut = timecode;
    }

    /**
     * Active slot of the deck. {@link HyperDeckSlot#NONE} when no slot is active
     * or when the slot id is unknown.
     */
    public HyperDeckSlot getActiveSlot() {
        return activeSlot;
    }

    /**
     * Per-slot state. Always populated for {@link HyperDeckSlot#SLOT1} and
     * {@link HyperDeckSlot#SLOT2} ; never {@code null} for those two values.
     */
    public SlotState getSlotState(HyperDeckSlot slot) {
        return slotState(slot);
    }

    public boolean isValidVideoFormat() {
        return validVideoFormat;
    }

    public void setValidVideoFormat(boolean validVideoFormat) {
        this.validVideoFormat = validVideoFormat;
    }

    public String getIp() {
        return _ip;
    }

    public int getPort() {
        return _port;
    }

    /**
     * Most recent error message received from the deck, or an empty string.
     */
    public String getLastError() {
        return lastError;
    }

    /**
     * Recording time as HH:mm:ss ("-- -- --" when unavailable), or empty until slot info has been received.
     */
    public String getRecordingTime() {
        return recordingTime;
    }

    public int getSpeed() {
        return speed;
    }

    public boolean isLoop() {
        return loop;
    }

    public boolean isSingleClip() {
        return singleClip;
    }

    public String getTimelinePosition() {
        return timelinePosition;
    }

    public boolean isReferenceLocked() {
        return referenceLocked;
    }

    // --- device getters -------------------------------------------------

    public String getProtocolVersion() {
        return protocolVersion;
    }

    public String getModel() {
        return model;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public int getSlotCount() {
        return slotCount;
    }

    public boolean isRemoteEnabled() {
        return remoteEnabled;
    }

    public boolean isRemoteOverride() {
        return remoteOverride;
    }

    public boolean isRebooting() {
        return rebooting;
    }

    public int getClipCount() {
        return clipCount;
    }

    public Map<Integer, String> getClips() {
        return Collections.unmodifiableMap(new TreeMap<>(_clipsMap));
    }

    public Map<String, String> getConfiguration() {
        return configuration;
    }

    public Map<String, String> getNotificationState() {
        return notificationState;
    }

    /**
     * Free-form entries returned by the last {@link #getDiskList()} call.
     */
    public List<String> getDiskListEntries() {
        return diskListEntries;
    }

    /**
     * Latest format token received from the deck, ready to be passed to
     * {@link #confirmFormat()}.
     */
    public String getLastFormatToken() {
        return lastFormatToken;
    }

    /** Current socket read timeout in ms. */
    public int getSoTimeoutMs() {
        return soTimeoutMs;
    }

    /**
     * Sets the {@code SO_TIMEOUT} applied at the next connection attempt.
     * Has no effect on a live connection.
     *
     * @param soTimeoutMs positive value, in milliseconds
     */
    public void setSoTimeoutMs(int soTimeoutMs) {
        if (soTimeoutMs <= 0) {
            throw new IllegalArgumentException("SO_TIMEOUT must be > 0");
        }
        this.soTimeoutMs = soTimeoutMs;
    }

    /** Current rx-watchdog timeout in ms (0 = disabled). */
    public long getRxWatchdogMs() {
        return rxWatchdogMs;
    }

    /**
     * Sets how long the reader tolerates total silence from the deck before
     * dropping the connection. Keep it greater than {@code pingIntervalMs},
     * otherwise the watchdog fires before the deck has had time to answer the
     * next ping.
     *
     * @param rxWatchdogMs timeout in ms, 0 = disabled
     */
    public void setRxWatchdogMs(long rxWatchdogMs) {
        this.rxWatchdogMs = rxWatchdogMs;
    }

    /** Idle interval after which the reader sends {@code ping} when nothing was received (0 = disabled). */
    public long getPingIntervalMs() {
        return pingIntervalMs;
    }

    /**
     * @param pingIntervalMs interval in ms ; 0 disables the keepalive ping.
     */
    public void setPingIntervalMs(long pingIntervalMs) {
        this.pingIntervalMs = pingIntervalMs;
    }

    /** {@code true} when the supervisor loop reconnects after a dropped link. */
    public boolean isAutoReconnect() {
        return autoReconnect;
    }

    /**
     * Enables the supervisor loop that reconnects after a dropped link.
     */
    public void setAutoReconnect(boolean autoReconnect) {
        this.autoReconnect = autoReconnect;
    }

    /** Delay applied between two reconnection attempts (ms). */
    public long getReconnectDelay() {
        return reconnectDelayMs;
    }

    /**
     * @param reconnectDelayMs back-off in ms.
     */
    public void setReconnectDelay(long reconnectDelayMs) {
        if (reconnectDelayMs < 0) {
            throw new IllegalArgumentException("Reconnect delay must be >= 0");
        }
        this.reconnectDelayMs = reconnectDelayMs;
    }

    public boolean isAutoEnableRemote() {
        return autoEnableRemote;
    }

    /**
     * When {@code true}, the client sends {@code remote: enable: true} just after
     * the connection is established. Off by default.
     */
    public void setAutoEnableRemote(boolean autoEnableRemote) {
        this.autoEnableRemote = autoEnableRemote;
    }

    public boolean isAutoConfirmFormat() {
        return autoConfirmFormat;
    }

    /**
     * When {@code true}, a {@code 216 format ready} reply triggers an automatic
     * {@code format: confirm:} call with the token from that reply. Off by
     * default ; a format is destructive.
     */
    public void setAutoConfirmFormat(boolean autoConfirmFormat) {
        this.autoConfirmFormat = autoConfirmFormat;
    }

    public boolean isStrictInputSource() {
        return strictInputSource;
    }

    /**
     * When {@code true} (default), only the transport's input video format drives
     * {@code validInput}, {@code validVideoFormat} and the video format. When
     * {@code false}, the {@code video format} of slot info replies drives them too.
     */
    public void setStrictInputSource(boolean strictInputSource) {
        this.strictInputSource = strictInputSource;
    }

    public int getMaxSpeed() {
        return maxSpeed;
    }

    /**
     * Upper bound applied to {@code speed} parameters in {@link #play(int)},
     * {@link #play(int, boolean)}, {@link #playRange(int, boolean)},
     * {@link #play(Integer, int, boolean, Boolean, boolean)} and
     * {@link #shuttle(int, boolean)}. Default {@link #PROTOCOL_MAX_SPEED}.
     */
    public void setMaxSpeed(int maxSpeed) {
        if (maxSpeed <= 0 || maxSpeed > PROTOCOL_MAX_SPEED) {
            throw new IllegalArgumentException("Max speed must be in ]0, " + PROTOCOL_MAX_SPEED + "]");
        }
        this.maxSpeed = maxSpeed;
    }

    public int getClipsProtocolVersion() {
        return clipsProtocolVersion;
    }

    /**
     * Protocol version used when requesting the clip list ({@code clips get:
     * version:}). Default 2. A versioned request answered by a 101 error
     * automatically falls back to version 1.
     *
     * @param version 1, 2 or 3
     */
    public void setClipsProtocolVersion(int version) {
        if (version < 1 || version > 3) {
            throw new IllegalArgumentException("Clips protocol version must be 1, 2 or 3");
        }
        this.clipsProtocolVersion = version;
    }

    public long getStopAndRecordTimeoutMs() {
        return stopAndRecordTimeoutMs;
    }

    /**
     * Timeout used by {@link #stopAndRecord(String, boolean)}. When the deck does
     * not reach {@code STOPPED} before this timeout, the deferred record is
     * dropped and a WARN is logged.
     */
    public void setStopAndRecordTimeoutMs(long stopAndRecordTimeoutMs) {
        if (stopAndRecordTimeoutMs <= 0) {
            throw new IllegalArgumentException("Timeout must be > 0");
        }
        this.stopAndRecordTimeoutMs = stopAndRecordTimeoutMs;
    }
}
