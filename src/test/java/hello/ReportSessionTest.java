package hello;

import static hello.HelloMIDletTest.invoke;
import static hello.HelloMIDletTest.restart;
import static hello.HelloMIDletTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The usage reports that the agent posts to the collector, run through the MIDlet's start, pause
 * and Exit.
 */
public class ReportSessionTest {

    /** The parts of an upload that the tests read. */
    static class Upload {
        String apiKey;
        String appVersion;
        long sessionStart;
        /** Start times of the session reports it carries. */
        List<Long> sessions = new ArrayList<>();

        Upload(byte[] body) throws IOException {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
            in.skipBytes(6 + 8);
            apiKey = in.readUTF();
            appVersion = in.readUTF();
            in.readUTF();
            in.readLong();
            sessionStart = in.readLong();
            for (int pairs = in.readShort() * 2; pairs > 0; pairs--) {
                in.readUTF();
            }
            for (int count = in.readShort(); count > 0; count--) {
                in.readUTF();
                sessions.add(in.readLong());
                // duration, last event, flag, no events or records, first-session flag, count, no errors
                in.skipBytes(8 + 2 + 1 + 2 + 2 + 1 + 4 + 2);
            }
        }
    }

    @Test
    public void uploadsCarryTheQueuedSessionsUntilTheCollectorTakesThem() throws Exception {
        LoopbackServer collector = new LoopbackServer();
        HelloMIDlet m = start();
        LoopbackServer.Request report = collector.await("/aar.do", 1);
        assertTrue("the device's ids and the key go over HTTPS", report.secure);
        Upload first = new Upload(report.body);
        assertEquals("YOUR_API_KEY", first.apiKey);
        assertEquals("1.1", first.appVersion);
        assertEquals(0, first.sessions.size());

        // a start within five minutes of a pause resumes the session and posts nothing
        MIDletBridge.getMIDletAccess(m).pauseApp();
        MIDletBridge.getMIDletAccess(m).startApp();
        invoke(m, m.getMainExitCommand(), m.getMoneyTracker());
        HelloMIDlet next = restart();
        Upload second = new Upload(collector.await("/aar.do", 2).body);
        assertEquals(1, second.sessions.size());
        assertEquals(first.sessionStart, (long) second.sessions.get(0));

        // the collector took that one with a 200, so the next upload carries only the newer session
        invoke(next, next.getMainExitCommand(), next.getMoneyTracker());
        restart();
        Upload third = new Upload(collector.await("/aar.do", 3).body);
        assertEquals(1, third.sessions.size());
        assertEquals(second.sessionStart, (long) third.sessions.get(0));
        Thread.sleep(300);
        assertEquals(3, collector.count("/aar.do"));
    }
}
