/*
 * Runs Demo as a separate program through DemoProcess, types menu choices and checks the printed
 * output. It also calls Demo's private doubleAliveTest in-process by reflection. The cases cover
 * start-up, the empty request and exit, a request with no server listening, answers typed ahead
 * including wrong ones, two full runs in one process, reloading settings through menu 66, and the
 * counters of the repeated signing run.
 */
package cfca.svs.api.test;

import cfca.svs.api.StandIn;
import cfca.svs.api.StatisticsTest;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DemoTest {

    @Test
    void startsShowsTheMenuAnswersTheEmptyRequestAndExits() throws Exception {
        try (DemoProcess demo = new DemoProcess(StandIn.settings())) {
            demo.type("00");
            String output = demo.exit();
            // "\t77:" shows the menu was printed, and the success text shows that "00" ran the
            // empty request.
            assertTrue(output.contains("\t77:") && output.contains("空转报文测试  成功"), output);
        }
    }

    @Test
    void withoutAServerARequestEndsInTheProgramsOwnMessageAndTheMenu() throws Exception {
        int port;
        // A server socket is bound to a free port and then closed, which leaves a port with no
        // listener.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        try (DemoProcess demo = new DemoProcess(StandIn.settings("connect_type", "0", "port", String.valueOf(port)))) {
            demo.type("00");
            demo.await("现在没有可用的服务器", 1);
            // Two prompts, one at start and one after the failed request, show the program went
            // back to the menu instead of ending.
            demo.await("请输入选项:", 2);
            demo.exit();
        }
    }

    @Test
    void answersTypedAheadReachEachPromptAndWrongOnesEndInTheProgramsMessages() throws Exception {
        Properties settings = StandIn.settings();
        String src = settings.getProperty("srcFilePath");
        String sign = settings.getProperty("signFilePath");
        try (DemoProcess demo = new DemoProcess(settings)) {
            // All answers are written before any prompt appears, so each prompt must read exactly
            // its own answers from the buffered input. The later groups include out-of-range or
            // empty answers and an unknown key ID.
            demo.type("01", "rsa-service", src, "1",
                    "02", src, sign, "1", "rsa-service", "1", "1",
                    "02", src, sign, "5",
                    "02", src, sign, "1", "rsa-service", "",
                    "04", sign, "7",
                    "02", src, sign, "1", "no-such-key", "1", "0");
            String output = demo.exit();
            for (String expected : new String[] {"rsa p1 原文签名  成功", "rsa p1 原文验签  成功", "请输入正确的证书验证方式",
                    "请选择正确的HASH算法", "请输入正确的证书验证标识", "rsa p1 原文验签  失败"}) {
                assertTrue(output.contains(expected), expected + " missing in:\n" + output);
            }
        }
    }

    @Test
    void allFunctionRunPassesTwiceOnOneServer() throws Exception {
        try (DemoProcess demo = new DemoProcess(StandIn.settings())) {
            demo.type("88", "88");
            String output = demo.exit();
            // split drops only trailing empty strings, and the menu text follows the last run, so
            // three pieces means "all test pass" appeared exactly twice.
            assertEquals(3, output.split("all test pass").length, output);
        }
    }

    @Test
    void reloadedSettingsBringTheNewConnectionManager() throws Exception {
        try (DemoProcess demo = new DemoProcess(StandIn.settings("connect_type", "1"))) {
            // The "dyn long" text at start-up shows connect_type 1. After config.properties is
            // rewritten and "66" is typed, the "short" text shows the connect_type 0 manager has
            // taken over.
            demo.await("dyn long", 1);
            demo.settings(StandIn.settings("connect_type", "0"));
            demo.type("66");
            demo.await("short", 1);
            demo.type("00");
            demo.await("空转报文测试  成功", 1);
            demo.exit();
        }
    }

    /** Menu 77 calls the private doubleAliveTest; run here with two tries instead of a hundred. */
    @Test
    void repeatedSigningRunCountsItsTries() throws Exception {
        Demo demo = new Demo();
        StandIn.load();
        // The counters are static and earlier runs may already have raised them, so the assertions
        // compare the values against these readings.
        long tries = StatisticsTest.tryNum.get();
        long passes = StatisticsTest.passNum.get();
        int testNum = StatisticsTest.testNum;
        // testNum is lowered to 2 and restored in the finally block, so later code sees the
        // original count even if the call throws.
        StatisticsTest.testNum = 2;
        try {
            Method doubleAliveTest = Demo.class.getDeclaredMethod("doubleAliveTest");
            doubleAliveTest.setAccessible(true);
            doubleAliveTest.invoke(demo);
        } finally {
            StatisticsTest.testNum = testNum;
        }
        // Both tries were counted, and both passed.
        assertEquals(tries + 2, StatisticsTest.tryNum.get());
        assertEquals(passes + 2, StatisticsTest.passNum.get());
    }
}
