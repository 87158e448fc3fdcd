package cfca.svs.api;

import cfca.svs.api.pool.DynamicLengthSocketManager;
import cfca.svs.api.pool.SocketConnection;
import cfca.svs.api.util.IoUtil;
import cfca.svs.api.util.XmlUtil;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ClientEnvironmentTest {

    /**
     * Returns "0" when the request succeeds. An answer without an ErrorCode element gives the
     * empty string.
     */
    private static String emptyRequestErrorCode() throws Exception {
        return XmlUtil.getNodeText(new SVBusiness().emptyTest(), "ErrorCode");
    }

    private static byte[] response(String errorCode) {
        return ("<Response><Head><ErrorCode>" + errorCode + "</ErrorCode></Head></Response>").getBytes(StandardCharsets.UTF_8);
    }

    @Test
    void clientIniLoadsAndTheEmptyRequestAnswers() throws Exception {
        // The assertion below ties choice "2" to SHA512withRSA.
        StandIn.load("rsaHashAlgChoice", "2");
        assertEquals(StandIn.settings().getProperty("port"), String.valueOf(ClientEnvironment.port));
        assertEquals("SHA512withRSA", ClientEnvironment.rsaHashAlg);
        assertEquals("0", emptyRequestErrorCode());
    }

    @ParameterizedTest
    @CsvSource({"0,0", "0,1", "1,0", "1,1", "2,0", "2,1"})
    void everyConnectionManagerAnswersRequestAfterRequest(String connectType, String forceSocketCheck) throws Exception {
        // There are six cases: connect_type 0, 1 and 2, each with the check off and on. Three
        // requests against pool_size 2 make the third request reuse a connection.
        StandIn.load("connect_type", connectType, "forceSocketCheck", forceSocketCheck, "pool_size", "2");
        for (int i = 0; i < 3; i++) {
            assertEquals("0", emptyRequestErrorCode());
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"0", "1"})
    void aPooledConnectionThatWasClosedIsReplaced(String forceSocketCheck) throws Exception {
        StandIn.load("connect_type", "1", "forceSocketCheck", forceSocketCheck);
        // Every queued socket is closed, so the next request can only succeed if the manager
        // notices the closed socket and opens a new one.
        for (SocketConnection connection : DynamicLengthSocketManager.socketBlockingQueue) {
            connection.getSocket().close();
        }
        assertEquals("0", emptyRequestErrorCode());
    }

    /** A server whose first answer comes after the read timeout: that pooled connection is not used again. */
    @Test
    void anAnswerThatComesTooLateIsNotTakenForTheNextRequest() throws Exception {
        try (ServerSocket slow = new ServerSocket(0)) {
            Thread server = new Thread(() -> {
                try (Socket first = slow.accept()) {
                    IoUtil.readLengthValue(first.getInputStream());
                    // The sleep lasts 1500 ms, longer than the 1000 ms ReadTimeout loaded below,
                    // so the client stops waiting before the answer is sent.
                    Thread.sleep(1500);
                    try {
                        IoUtil.sendLengthValue(first.getOutputStream(), response("late"));
                    } catch (IOException e) {
                        // the client closed the connection
                    }
                    // This accept is reached only if the client dropped the first connection and
                    // opened a new one.
                    try (Socket second = slow.accept()) {
                        IoUtil.readLengthValue(second.getInputStream());
                        IoUtil.sendLengthValue(second.getOutputStream(), response("0"));
                    }
                } catch (Exception e) {
                    // the test ended
                }
            });
            server.setDaemon(true);
            server.start();
            // With pool_size 1 there is a single pooled connection, so the next request would take
            // the same one unless it had been discarded.
            StandIn.load("port", String.valueOf(slow.getLocalPort()), "pool_size", "1", "ReadTimeout", "1000");
            // The timed-out request gives an empty string, not an exception.
            assertEquals("", new SVBusiness().emptyTest());
            // Getting "0" rather than "late" shows that this request did not read the stale
            // answer.
            assertEquals("0", emptyRequestErrorCode());
        }
    }

    /** A connection that fails its heartbeat while no server answers is closed and still has its place once one does. */
    @ParameterizedTest
    @ValueSource(strings = {"1", "2"})
    void aConnectionThatFailsItsCheckIsClosedAndKeepsItsPlaceWhileNoServerAnswers(String connectType) throws Exception {
        StandIn.load("connect_type", connectType, "forceSocketCheck", "1", "pool_size", "1");
        SocketConnection connection = ClientEnvironment.connectionStragegy.borrowObject();
        ClientEnvironment.connectionStragegy.returnObject(connection);
        Socket stale = connection.getSocket();
        // shutdownInput makes reads on this socket return end of stream, so its heartbeat check
        // fails.
        stale.shutdownInput();
        int port = ClientEnvironment.port;
        // A server socket is bound to a free port and then closed, which leaves a port where
        // nothing listens.
        try (ServerSocket closed = new ServerSocket(0)) {
            ClientEnvironment.port = closed.getLocalPort();
        }
        // The stale socket fails its check and no server answers on the new port, so the request
        // throws and the stale socket ends up closed.
        assertThrows(Exception.class, ClientEnvironmentTest::emptyRequestErrorCode);
        assertTrue(stale.isClosed());
        ClientEnvironment.port = port;
        // The request must succeed within 20 seconds once the port is restored, which shows the
        // pool kept its slot.
        assertEquals("0", assertTimeoutPreemptively(Duration.ofSeconds(20), ClientEnvironmentTest::emptyRequestErrorCode));
    }

    @Test
    void requestsFailOverToTheNextHostAndStartAgainFromTheFirstOfNewHosts() throws Exception {
        StandIn.load("hosts", "127.0.0.2,127.0.0.1", "connect_type", "0");
        assertEquals("0", emptyRequestErrorCode());
        assertEquals(1, ClientEnvironment.validateIndex);
        // With a one-host list, the next request has to start again from index 0 of the new list.
        StandIn.load("hosts", "127.0.0.1", "connect_type", "0");
        assertEquals("0", emptyRequestErrorCode());
    }
}
