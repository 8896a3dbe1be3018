package com.meldavik.stargate.rtsp.controller;

import com.google.common.base.Preconditions;
import com.google.common.math.DoubleMath;
import com.google.common.net.HostAndPort;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.meldavik.stargate.media.rtsp.RtspRequest;
import com.meldavik.stargate.media.rtsp.RtspResponse;
import com.meldavik.stargate.media.rtsp.client.RtspClient;
import com.meldavik.stargate.media.rtsp.client.RtspClientException;
import com.meldavik.stargate.util.Pair;

import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.rtsp.RtspMethods;
import io.netty.handler.codec.rtsp.RtspResponseStatuses;

import java.math.RoundingMode;
import java.net.URI;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceConnection {

    private static final Logger LOG = LoggerFactory.getLogger(DeviceConnection.class);

    /**
     * Host and port for this device
     */
    private HostAndPort deviceEndpoint;

    /**
     * The base device uri. All device requests must have an absolute uri in the request line. The IP and port section of
     * this uri will be the deviceEndpoint.
     */
    private final String baseDeviceUri;

    /**
     * Maps a SDP track name to the RTP/RTCP multicast host
     */
    private ConcurrentMap<String, String> trackToMulticastHostMap = new ConcurrentHashMap<String, String>();

    /**
     * Maps a SDP track name to the RTP and RTCP multicast port pair
     */
    private ConcurrentMap<String, Pair<Integer, Integer>> trackToMulticastPortsMap = new ConcurrentHashMap<String, Pair<Integer, Integer>>();

    /**
     * Used to keep which device connection is used by each session.
     */
    private ControllerContext controllerContext;

    /**
     * The CSeq will start off at 1 and increase by 1 for each request.
     */
    private AtomicLong atomicCSeq = new AtomicLong(1);

    /**
     * The device session id, if one has been established
     */
    private volatile Optional<String> sessionId = Optional.empty();

    /**
     * The backing RTSP client to use for communication to the device.
     */
    private RtspClient rtspClient;

    /**
     * Used to parse session header timeout values
     */
    private static final Pattern TIMEOUT_PATTERN = Pattern.compile("timeout\\s*=\\s*(\\d+)");

    /**
     * Connection health check scheduling executor
     */
    private ScheduledThreadPoolExecutor scheduledThreadPoolExecutor;

    /**
     * The scheduled connection health check task.
     */
    private ScheduledFuture<?> connectionHealthCheckFuture;

    /**
     * Runnable implementation for connection health check
     */
    private Runnable connectionHealthCheckRunnable;

    /**
     * Defaults to 60 seconds, but is set to whatever the SETUP response header Session timeout value is
     */
    private int sessionTimeoutSeconds = 60;

    public DeviceConnection(final HostAndPort deviceEndpoint, final ControllerContext controllerContext) {
        Preconditions.checkNotNull(deviceEndpoint);
        Preconditions.checkNotNull(controllerContext);

        String host = deviceEndpoint.getHostText();
        // RTSP's default port 554 is used when the endpoint has none, both in the URI and in the
        // thread name via deviceEndpoint.
        int port = deviceEndpoint.getPortOrDefault(554);

        this.deviceEndpoint = deviceEndpoint;
        // TEARDOWN and GET_PARAMETER are always sent to this fixed absolute URI.
        this.baseDeviceUri = String.format("rtsp://%s:%d/stream1m", host, port);
        this.rtspClient = new RtspClient(URI.create(baseDeviceUri));
        this.controllerContext = controllerContext;

        // The connection is registered before its executor exists. The timer is only scheduled
        // later, by connect() or a SETUP response.
        this.controllerContext.addDeviceConnection(deviceEndpoint, this);

        initializeConnectionHealthCheckRunnable();
        startSchedulingExecutor();
    }

    public void connect() throws RtspClientException {
        this.rtspClient.reset();

        // Start the connection health check timer
        startConnectionCheckTimer();
    }

    public void disconnect() throws RtspClientException {

        // Stop the connection health check
        stopConnectionCheckTimer();

        this.rtspClient.close();
    }

    public boolean isConnected() {
        return rtspClient.isConnected();
    }

    /**
     * Sends an RtspRequest to the device. For each request, a CSeq header will be set assigning the next number in the
     * sequence.
     *
     * @param request the request
     * @return the RtspResponse to the request
     * @throws RtspClientException
     */
    public RtspResponse sendRequest(RtspRequest request) throws RtspClientException {
        Preconditions.checkNotNull(request);

        return sendRequest(request, true);
    }

    /**
     * Sends an RtspRequest to the device. For each request, a CSeq header will be set assigning the next number in the
     * sequence.
     *
     * @param request the request
     * @param attemptRetries whether the send should be attempted with retries on the socket
     * @return the RtspResponse to the request
     * @throws RtspClientException
     */
    private RtspResponse sendRequest(RtspRequest request, boolean attemptRetries) throws RtspClientException {
        Preconditions.checkNotNull(request);

        // If we do not have a connection, then connect
        if (!isConnected()) {
            // connect() also restarts the health check timer, so any send made while disconnected
            // resets the schedule.
            connect();
        }

        // Set the CSeq header
        request.setHeader("CSeq", getNextCSeq());

        // Locked so the session read matches what processSetupResponse and the TEARDOWN path write
        // under the same monitor.
        synchronized (this) {
            // If we already have a session id, then set the session header
            if (this.sessionId.isPresent()) {
                request.setHeader("Session", sessionId.get());
            }
        }

        // Send the request to client
        RtspResponse response;
        // Health checks pass false, so a failed keep-alive or TEARDOWN causes one reset by the
        // caller rather than three send attempts.
        if (attemptRetries) {
            response = sendRequestWithRetries(request);
        }
        else {
            response = this.rtspClient.sendRequest(request);
        }

        // Check to see if it was a SETUP request
        if (RtspMethods.SETUP.equals(request.method())) {
            processSetupResponse(response);
        }

        return response;
    }

    /**
     * Attempts to send the request to the device and, upon client sending errors, will attempt to
     * reset the connection to the device.
     *
     * @param request the request to send
     * @return the RtspResponse from the request
     * @throws RtspClientException
     */
    private RtspResponse sendRequestWithRetries(RtspRequest request) throws RtspClientException {
        Preconditions.checkNotNull(request);

        // Each failed attempt resets the connection, including the third, before the exception is
        // thrown.
        int maxAttempts = 3;

        // Attempt to auto-reconnect and send again
        for (int attempt = 1; attempt <= maxAttempts; attempt++) {
            try {
                LOG.info("Sending request to device {}. Attempt {}.", deviceEndpoint, attempt);

                return this.rtspClient.sendRequest(request);
            }
            catch (RtspClientException ex) {
                LOG.error("Received an error while sending the request. Attempting to reset connection.");
                // A failed reset is only logged, so the loop still makes the remaining attempts.
                resetDeviceConnection();
            }
        }

        // All attempts failed
        String errorMessage = String.format("Unable to send request to device %s after retries.", deviceEndpoint);
        LOG.error(errorMessage);
        throw new RtspClientException(errorMessage);
    }

    /**
     * Checks the response of the SETUP request for the session ID and sets it as the session to use for future commands to this device.
     * In addition, it parses the Session response headers and sets the connection timeout time based on the timeout value.
     *
     * @param setupResponse the SETUP response from the device
     */
    void processSetupResponse(final RtspResponse setupResponse) {
        Preconditions.checkNotNull(setupResponse);

        HttpResponseStatus status = setupResponse.status();
        if (RtspResponseStatuses.OK.equals(status)) {
            synchronized (this) {
                // Only the first OK SETUP sets the session id. Later SETUPs reuse it via the
                // Session header until a successful TEARDOWN or setSessionId clears it.
                if (!this.sessionId.isPresent()) {
                    String sessionHeader = setupResponse.headers().get("Session");
                    // For a header such as "12345678;timeout=60" the id becomes "12345678" and the
                    // timeout 60. Without a header the session and timer stay unchanged.
                    if (sessionHeader != null) {
                        // Should be a semicolon separated list
                        String[] sessionHeaderParts = sessionHeader.split(";");

                        // The first element is the session ID
                        String sessionIdPart = sessionHeaderParts[0].trim();

                        LOG.info("Setting device {} session id to: {}.", deviceEndpoint, sessionIdPart);
                        this.sessionId = Optional.ofNullable(sessionIdPart);

                        // See if we have a timeout value to process
                        if (sessionHeaderParts.length > 1) {
                            // Only the second part is examined, and matches() requires the whole
                            // part to be "timeout=" plus digits. Any other parameter there leaves
                            // the timeout unchanged.
                            Matcher timeoutMatcher = TIMEOUT_PATTERN.matcher(sessionHeaderParts[1].trim());
                            if (timeoutMatcher.matches()) {
                                String timeoutStr = timeoutMatcher.group(1);
                                LOG.info("Setting device {} session timeout to: {} seconds.", deviceEndpoint, timeoutStr);
                                // Digits beyond the int range make parseInt throw
                                // NumberFormatException, which propagates out of sendRequest.
                                this.sessionTimeoutSeconds = Integer.parseInt(timeoutStr);

                                // Start the 90% of session timeout timer to perform the device health check
                                startConnectionCheckTimer();
                            }
                        }
                    }
                }
            }
        }
        else {
            LOG.error("Got an unexpected SETUP response. {} / {}", status.code(), status.reasonPhrase());
        }
    }

    synchronized Optional<String> getSessionId() {
        return this.sessionId;
    }

    public Optional<String> getMulticastHost(final String track) {
        Preconditions.checkNotNull(track);

        return Optional.ofNullable(trackToMulticastHostMap.get(track));
    }

    public void setMulticastHost(final String track, final String multicastHost) {
        Preconditions.checkNotNull(track);
        Preconditions.checkNotNull(multicastHost);

        this.trackToMulticastHostMap.put(track, multicastHost);
    }

    public Optional<Pair<Integer, Integer>> getMulticastPorts(final String track) {
        Preconditions.checkNotNull(track);

        return Optional.ofNullable(trackToMulticastPortsMap.get(track));
    }

    public void setMulticastPorts(final String track, Pair<Integer, Integer> multicastPorts) {
        Preconditions.checkNotNull(track);
        Preconditions.checkNotNull(multicastPorts);

        this.trackToMulticastPortsMap.put(track, multicastPorts);
    }

    synchronized void setSessionId(String sessionId) {
        this.sessionId = Optional.ofNullable(sessionId);
    }

    /**
     * Creates and starts the scheduling executor if it has not already been started.
     */
    void startSchedulingExecutor() {
        if (scheduledThreadPoolExecutor == null) {
            LOG.info("Initializing scheduled executor service.");
            ThreadFactory threadFactory = new ThreadFactoryBuilder()
                    .setNameFormat(String.format("device-connection-%s-health-monitor", deviceEndpoint))
                    .build();
            // A single thread means health checks for one connection never overlap.
            scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(1, threadFactory);
            // Removes cancelled checks from the queue immediately rather than leaving them until
            // their delay expires.
            this.scheduledThreadPoolExecutor.setRemoveOnCancelPolicy(true);
        }
        else {
            LOG.warn("Scheduled executor service has already been started.");
        }
    }

    /**
     * Stops the scheduling executor if it exists
     */
    void stopSchedulingExecutor() {
        if (scheduledThreadPoolExecutor != null) {
            LOG.info("Shutting down scheduled executor service.");
            scheduledThreadPoolExecutor.shutdown();
            // Once cleared, startConnectionCheckTimer only logs a warning until
            // startSchedulingExecutor creates a new executor.
            scheduledThreadPoolExecutor = null;
        }
        else {
            LOG.warn("Scheduled executor service is not currently running.");
        }
    }

    /**
     * Starts a timer based on 90% of the received timeout from the SETUP response.
     */
    private synchronized void startConnectionCheckTimer() {
        // Cancel any running task
        stopConnectionCheckTimer();

        // Only do this if it has been started
        if (scheduledThreadPoolExecutor != null) {
            // The period is 90% of the session timeout, rounded down, so the keep-alive lands
            // before the device expires the session: 60 gives 54 seconds, 10 gives 9.
            // sessionTimeoutSeconds must be at least 2 for this to be positive, since
            // scheduleAtFixedRate rejects a period of zero.
            long timerInterval = DoubleMath.roundToLong(0.9 * sessionTimeoutSeconds, RoundingMode.FLOOR);
            connectionHealthCheckFuture = scheduledThreadPoolExecutor.scheduleAtFixedRate(connectionHealthCheckRunnable, timerInterval, timerInterval, TimeUnit.SECONDS);
        }
        else {
            LOG.warn("Can't schedule connection health checker. Scheduler service is null!");
        }
    }

    /**
     * Stops the timer task for the session
     */
    private synchronized void stopConnectionCheckTimer() {
        if (connectionHealthCheckFuture != null) {
            LOG.info("Canceling existing connection health check scheduled task.");
            // false lets a check that is already running finish instead of interrupting it
            // mid-request.
            connectionHealthCheckFuture.cancel(false);
        }
    }

    /**
     * Either sends a TEARDOWN if there are no other active sessions for the device or it sends a keep alive GET_PARAMETER
     * check to the device to keep the session alive (but only if at least one session is still active).
     */
    synchronized void sendConnectionHealthCheck() {
        if (sessionId.isPresent()) {
            // See if this device should still be allocated
            if (!controllerContext.getClientSessionIdsForDevice(deviceEndpoint).isEmpty()) {
                LOG.debug("Checking RTSP device communication for device {}.", deviceEndpoint);

                try {
                    RtspResponse keepAliveResponse = sendRequest(generateKeepAliveRequest(), false);
                    HttpResponseStatus status = keepAliveResponse.status();
                    if (!RtspResponseStatuses.OK.equals(status)) {
                        String errorMessage = String.format("Got an unexpected status from device: %s. Response: %d / %s.", deviceEndpoint, status.code(), status.reasonPhrase());
                        LOG.error(errorMessage);
                        // Thrown inside the try so a non-OK status takes the same reset path as a
                        // send failure.
                        throw new RtspClientException(errorMessage);
                    }
                    else {
                        LOG.debug("RTSP connection appears to be in good health for device {}.", deviceEndpoint);
                    }
                }
                catch (RtspClientException ex) {
                    resetDeviceConnection();
                }
            }
            else {
                LOG.info("No more client sessions are using device {}.", deviceEndpoint);
                LOG.info("Sending TEARDOWN for device {}. Session: {}", deviceEndpoint, sessionId.get());
                try {
                    RtspResponse response = sendRequest(generateEmptyBodyRequest(RtspMethods.TEARDOWN), false);
                    HttpResponseStatus status = response.status();
                    if (!RtspResponseStatuses.OK.equals(status)) {
                        String errorMessage = String.format("Got an unexpected status from device: %s. Response: %d / %s.", deviceEndpoint, status.code(), status.reasonPhrase());
                        LOG.error(errorMessage);
                        throw new RtspClientException(errorMessage);
                    }
                    else {
                        LOG.info("TEARDOWN completed for device {}. Session: {}", deviceEndpoint, sessionId.get());
                        // The session is cleared only on an OK TEARDOWN. On failure it stays
                        // present, so the next tick retries the TEARDOWN.
                        this.sessionId = Optional.empty();
                    }
                }
                catch (RtspClientException ex) {
                    resetDeviceConnection();
                }
            }
        }
    }

    private void resetDeviceConnection() {
        LOG.info("Attempting to disconnect/reconnect with device {}.", deviceEndpoint);

        try {
            rtspClient.close();
            // The client is reconnected directly rather than through connect(), so a reset made
            // from inside the health check task does not cancel and reschedule that same task.
            rtspClient.reset();

            LOG.info("Successfully reset connection to device {}.", deviceEndpoint);
        }
        catch (RtspClientException ex) {
            LOG.error("Reconnection attempt failed.", ex);
        }
    }

    /**
     * Generates a request object with no body for the given method
     *
     * @param method the method
     * @return the generated RtspRequest
     */
    private RtspRequest generateEmptyBodyRequest(final HttpMethod method) {
        return new RtspRequest(method, URI.create(baseDeviceUri));
    }

    /**
     * Generates a GET_PARAMETER keep alive request
     *
     * @return the generated RtspRequest
     */
    private RtspRequest generateKeepAliveRequest() {
        return generateEmptyBodyRequest(RtspMethods.GET_PARAMETER);
    }

    /**
     * Initializes the connection health check runnable
     */
    private void initializeConnectionHealthCheckRunnable() {
        this.connectionHealthCheckRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // With scheduleAtFixedRate, an exception escaping run() cancels every later
                    // execution, so everything is caught here to keep the health check recurring.
                    sendConnectionHealthCheck();
                }
                catch (Throwable ex) {
                    // Isolate and prevent potential problems on the timer thread
                    LOG.error("Caught unhandled exception in connection health check Runnable.", ex);
                }
            }
        };
    }

    Runnable getConnectionHealthCheckRunnable() {
        return connectionHealthCheckRunnable;
    }

    /**
     * Only timers scheduled after this call use the replacement, since startConnectionCheckTimer
     * reads the field when scheduling.
     */
    void setConnectionHealthCheckRunnable(Runnable connectionHealthCheckRunnable) {
        this.connectionHealthCheckRunnable = connectionHealthCheckRunnable;
    }

    /**
     * Generates the next CSeq value.
     *
     * @return the long value of the CSeq
     */
    private long getNextCSeq() {
        long nextCSeq = atomicCSeq.getAndIncrement();

        // Roll it to 1 if we get 2^63 - 1
        atomicCSeq.compareAndSet(Long.MAX_VALUE, 1);

        return nextCSeq;
    }

    /**
     * Package protected method for setting the backing RTSP client.
     *
     * @param rtspClient the RTSP client to set
     */
    void setRtspClient(RtspClient rtspClient) {
        this.rtspClient = rtspClient;
    }

    int getSessionTimeout() {
        return sessionTimeoutSeconds;
    }
}
