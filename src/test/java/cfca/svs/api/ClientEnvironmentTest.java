package cfca.svs.api;

import cfca.svs.api.pool.DynamicLengthSocketManager;
import cfca.svs.api.pool.SocketConnection;
import cfca.svs.api.util.XmlUtil;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ClientEnvironmentTest {

    private static String emptyRequestErrorCode() throws Exception {
        return XmlUtil.getNodeText(new SVBusiness().emptyTest(), "ErrorCode");
    }

    @Test
    void clientIniLoadsAndTheEmptyRequestAnswers() throws Exception {
        StandIn.load("rsaHashAlgChoice", "2");
        assertEquals(StandIn.settings().getProperty("port"), String.valueOf(ClientEnvironment.port));
        assertEquals("SHA512withRSA", ClientEnvironment.rsaHashAlg);
        assertEquals("0", emptyRequestErrorCode());
    }

    @ParameterizedTest
    @CsvSource({"0,0", "0,1", "1,0", "1,1", "2,0", "2,1"})
    void everyConnectionManagerAnswersRequestAfterRequest(String connectType, String forceSocketCheck) throws Exception {
        StandIn.load("connect_type", connectType, "forceSocketCheck", forceSocketCheck, "pool_size", "2");
        for (int i = 0; i < 3; i++) {
            assertEquals("0", emptyRequestErrorCode());
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"0", "1"})
    void aPooledConnectionThatWasClosedIsReplaced(String forceSocketCheck) throws Exception {
        StandIn.load("connect_type", "1", "forceSocketCheck", forceSocketCheck);
        for (SocketConnection connection : DynamicLengthSocketManager.socketBlockingQueue) {
            connection.getSocket().close();
        }
        assertEquals("0", emptyRequestErrorCode());
    }

    @Test
    void requestsFailOverToTheNextHostAndStartAgainFromTheFirstOfNewHosts() throws Exception {
        StandIn.load("hosts", "127.0.0.2,127.0.0.1", "connect_type", "0");
        assertEquals("0", emptyRequestErrorCode());
        assertEquals(1, ClientEnvironment.validateIndex);
        StandIn.load("hosts", "127.0.0.1", "connect_type", "0");
        assertEquals("0", emptyRequestErrorCode());
    }
}
