/*
 * Starts a MopsDevice, GETs /mibs.xml over loopback, and checks for success status and expected
 * content.
 */
package stubs.mops;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hmi.network.http.HttpMessage;

import java.net.InetAddress;
import java.net.Socket;

import org.junit.jupiter.api.Test;

class MopsDeviceTest {

    @Test
    void startsWithSampleDeviceAndServesMibsXml() throws Exception {
        MopsDevice device = MopsDevice.start("--port", "0");
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), device.getPort())) {
            socket.setSoTimeout(10000);
            socket.getOutputStream().write(HttpMessage.buildRequestMessage(HttpMessage.Method.GET, "/mibs.xml").getCompleteMsg());
            HttpMessage reply = new HttpMessage(socket.getInputStream());
            assertEquals(HttpMessage.StatusCode.ST_SUCCESS_OK, reply.getStatusCode());
            assertTrue(new String(reply.getContentData(), UTF_8).contains("hm2DevMgmtSwSecureBootAdminStatus"));
        } finally {
            device.stop();
        }
    }
}
