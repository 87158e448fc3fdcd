package cfca.svs.api;

import cfca.svs.api.util.XmlUtil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Test helper: checks the server's answers. */
final class Responses {

    /** Asserts ErrorCode 0 and gives the named field. */
    static String ok(String response, String field) {
        assertEquals("0", XmlUtil.getNodeText(response, "ErrorCode"), response);
        return XmlUtil.getNodeText(response, field);
    }

    static void ok(String response) {
        ok(response, "ErrorCode");
    }

    /** Asserts a non-zero ErrorCode whose ErrorDesc holds the given text. */
    static void fails(String response, String desc) {
        assertTrue(!"0".equals(XmlUtil.getNodeText(response, "ErrorCode"))
                && XmlUtil.getNodeText(response, "ErrorDesc").contains(desc), response);
    }
}
