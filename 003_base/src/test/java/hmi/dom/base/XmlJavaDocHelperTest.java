/*
 * Tests the XML helper through XmlDocHelper: parsing, validation against a classpath schema, a
 * serialise-and-parse round trip on the synchronized helper, and SyncCallback with an early result
 * and a deferred failure.
 */
package hmi.dom.base;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import hmi.common.concurrent.Scheduler;
import hmi.network.base.callback.SyncCallback;
import java.io.IOException;
import org.junit.jupiter.api.Test;

class XmlJavaDocHelperTest {

    private static final String XSD = "/xsd/testItem.xsd";

    private final XmlDocHelper helper = new XmlJavaDocHelper();

    @Test
    void malformedXmlFailsToParse() {
        // The root element is never closed, so parsing must fail.
        assertThrows(ParseException.class, () -> helper.parseDocument("<item count='1'>"));
    }

    @Test
    void validateChecksAgainstClasspathSchema() {
        assertDoesNotThrow(() -> helper.validate("<item count='3'/>", XSD));
        // count='x' is expected to break the schema while '3' passes; a wrong root via the array
        // overload and a schema path that does not exist must both end in ValidateException.
        assertThrows(ValidateException.class, () -> helper.validate("<item count='x'/>", XSD));
        assertThrows(ValidateException.class, () -> helper.validate("<other/>", new String[] {XSD}));
        assertThrows(ValidateException.class, () -> helper.validate("<item/>", "/xsd/missing.xsd"));
    }

    @Test
    void serialisedDocumentValidatesAndParsesBack() throws Exception {
        XmlDocHelper sync = new SynchronizedXmlJavaDocHelper();
        String xml = sync.transformToString(sync.parseDocument("<item count='7'/>"));
        sync.validate(xml, XSD);
        assertEquals("7", sync.parseDocument(xml).getDocumentElement().getAttribute("count"));
    }

    @Test
    void syncCallbackDeliversResultOrFailure() throws Exception {
        SyncCallback<String> early = new SyncCallback<>();
        // onSuccess comes before run, so the latch is already counted down and run returns at
        // once.
        early.onSuccess("done");
        early.run();
        assertEquals("done", early.getResult());

        IOException failure = new IOException("boom");
        SyncCallback<String> late = new SyncCallback<>();
        // The failure arrives from the Scheduler thread while the test thread blocks in run, which
        // must rethrow that same exception object.
        Scheduler.get().scheduleDeferred(() -> late.onFailure(failure));
        assertSame(failure, assertThrows(IOException.class, late::run));
    }
}
