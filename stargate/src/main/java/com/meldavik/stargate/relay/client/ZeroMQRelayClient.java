package com.meldavik.stargate.relay.client;

import com.meldavik.stargate.application.Configuration;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.jeromq.ZMQ;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Communicates with 0MQ compliant multicast relay management service.
 *
 */
public class ZeroMQRelayClient implements IRelayClient {

    private static final Logger LOG = LoggerFactory.getLogger(ZeroMQRelayClient.class);

    private ZMQ.Context context;
    private ZMQ.Socket socket;
    private Configuration.ZMQ config;
    private ObjectMapper mapper;

    public enum Operation {
        AddPipe, Refresh, RemoveGroup, ReInit
    }

    public ZeroMQRelayClient(Configuration.ZMQ config) {
        // One I/O thread, for a context that this client terminates in close().
        this(ZMQ.context(1), config);
    }

    public ZeroMQRelayClient(ZMQ.Context context, Configuration.ZMQ config) {

        this.config = config;
        this.context = context;

        mapper = new ObjectMapper();
        // A ZMQ connect does not wait for the server, so a server that is down only shows up on
        // the first request.
        connect(); // throws runtime exception upon failure
    }

    @Override
    public String addRelay(MessageTypes.RelayConfiguation configuration) {

        String response = send(this, Operation.AddPipe, configuration);
        // A null or empty token is treated as failure, so callers never receive an unusable group
        // id.
        if(response != null && !response.isEmpty()) {
            return response;
        }
        else {
            throw new RuntimeException("0MQ server did not return relay token");
        }
    }

    @Override
    public void refresh(String token) {

        MessageTypes.Token tok = new MessageTypes.Token();
        tok.value = token;
        // The returned entity is ignored; an "error" reply still throws.
        send(this, Operation.Refresh, tok);
    }

    @Override
    public void removeGroup(String token) {

        MessageTypes.Token tok = new MessageTypes.Token();
        tok.value = token;
        send(this, Operation.RemoveGroup, tok);
    }

    @Override
    public void reinit() {
        // Sent with no body, which is encoded as {"params":null}.
        send(this, Operation.ReInit, null);
    }

    /**
     * Connects to 0MQ server
     */
    private void connect() {

        // REQ sockets enforce strict send/receive alternation, so a timed-out request needs a
        // fresh socket rather than a plain resend.
        socket = context.socket(ZMQ.REQ);
        if(socket == null) {
            throw new RuntimeException("Unable to create 0MQ socket");
        }

        socket.setSendTimeOut(config.socket_send_timeout);
        socket.setReceiveTimeOut(config.socket_recv_timeout);
        // Linger caps how long close() waits on unsent messages, which in turn bounds context
        // termination.
        socket.setLinger(config.socket_linger_period);

        final String addr = String.format("tcp://%s:%d", config.address, config.port);
        socket.connect(addr);
        LOG.debug("Requested 0MQ socket connection to: {}", addr);
    }

    /**
     * Sends request upon request, waiting for response
     *
     * @param inst Request context
     * @param opr Request operation type
     * @param entity Request entity
     * @param <REQ> Request entity type parameter
     * @param <RESP> Response entity type parameter
     * @return Response entity
     */
    private static <REQ, RESP> RESP send(ZeroMQRelayClient inst, Operation opr, REQ entity) {

        // Encode JSON request
        MessageTypes.Params<REQ> params = new MessageTypes.Params<>();
        params.setValue(entity);
        String data = null;
        try {
            data = inst.mapper.writeValueAsString(params);
        }
        catch(IOException e) {
            throw new RuntimeException(String.format("Failed to encode '%s' request body: %s", opr, e.getMessage()));
        }

        LOG.debug("Sending '{}' request: {}", opr, data);

        final String response = inst.send(opr, data);

        LOG.debug("Received '{}' response from server: {}", opr, response);

        // Decode JSON response
        try {
            // RESP is erased, so the entity comes back as Jackson's natural type for the JSON
            // value; a JSON string arrives as a String.
            MessageTypes.Response<RESP> res =
                    inst.mapper().readValue(response.getBytes(StandardCharsets.UTF_8), new TypeReference<MessageTypes.Response<RESP>>(){});

            if (res.hasError()) {
                throw new RuntimeException(res.getErrorMsg());
            } else  {
                return res.getEntity();
            }
        }
        catch(IOException e) {
            throw new RuntimeException(String.format("Malformed response returned by 0MQ server: %s", e.getMessage()));
        }
    }

    /**
     * Performs raw send operation to 0MQ server only.
     *
     * WARNING:
     * 1) Must be synchronized to ensure we are not repeatedly trying to
     *    connect to 0MQ server from two different threads.
     * 2) This method will close/re-init the ZeroMQ socket if it fails
     *    attempting to rectify the situation with
     *    server only (effectively killing everything in the socket queue).
     * 3) Time spent in this method will be up to ((number of retries + 1) * timeout)
     *
     * @param opr Request operation type
     * @param body Request body
     * @return Response body received from 0MQ server
     */
    synchronized String send(Operation opr, String body) {

        // header
        socket.send(opr.toString().getBytes(StandardCharsets.UTF_8), ZMQ.SNDMORE);

        // message body
        socket.send(body.getBytes(StandardCharsets.UTF_8), 0);

        // wait for response from server
        int retriesLeft = config.send_retries;

        // Interrupting the calling thread, or a poll result of -1, ends the loop and abandons the
        // request.
        while(!Thread.currentThread().isInterrupted()) {

            ZMQ.PollItem[] items = { new ZMQ.PollItem(socket, ZMQ.Poller.POLLIN)};
            // Each wait lasts response_timeout ms; with the defaults, three waits total about 9000
            // ms.
            int rc = ZMQ.poll(items, config.response_timeout);

            if(rc == -1) {
                LOG.debug("Interrupt detected while polling 0MQ server for a response");
                break;
            }
            else if(items[0].isReadable()) {
                LOG.debug("0MQ Server response is available to read.");

                ZMQ.Msg response = socket.recvMsg(0);
                if(response != null) {
                    return new String(response.data(), StandardCharsets.UTF_8);
                }
                else {
                    LOG.debug("Did not receive response from 0MQ server, most likely due to an interrupt.");
                    break;
                }
            }
            else if(retriesLeft-- == 0) {
                String msg = "0MQ server appears offline, abandoning request";
                LOG.error(msg);
                // The REQ socket still awaits the abandoned reply, so the next request goes out on a
                // fresh socket.
                socket.close();
                connect();
                throw new RuntimeException(msg);
            }
            else {
                LOG.debug("Did not receive response from 0MQ server, attempting retry.");

                // close socket and attempt to re-open/connect
                socket.close();
                LOG.debug("Attempting to reconnect to 0MQ server");
                // connect() replaces the socket field, so later calls use the new socket; anything
                // queued on the old one is lost.
                connect();

                // attempt to resend message
                LOG.debug("Resending request to 0MQ server");
                // Both frames are resent in the same order: the operation name, then the JSON
                // body.
                socket.send(opr.toString().getBytes(StandardCharsets.UTF_8), ZMQ.SNDMORE);
                socket.send(body.getBytes(StandardCharsets.UTF_8), 0);
            }
        }

        // As after the last retry, the abandoned request's reply is left behind on the old socket.
        socket.close();
        connect();
        throw new RuntimeException(String.format("Interrupted while waiting for the 0MQ server's '%s' response", opr));
    }

    @Override
    public void close() throws IOException {
        // The socket is closed before term(), since term() blocks while sockets remain open.
        socket.close();
        context.term();
    }

    Configuration.ZMQ configuration() {
        return config;
    }

    ZMQ.Socket socket() {
        return socket;
    }

    ObjectMapper mapper() {
        return mapper;
    }
}
