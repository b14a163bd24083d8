/*
 * Runs the MIDlet's network features against a LoopbackServer, then checks both the requests the
 * server recorded and what the app shows. Each test gets a fresh server whose /ads path answers
 * "no ads" unless the test registers another reply before start(). Two static lists are shared by
 * all tests and cleared before each one. The first holds host messages, which visitPage reads to
 * see the URL the app asked the platform to open. The second holds throwables from threads that
 * died, and it must be empty after every test. waitForAd and visitPage poll with a time limit and
 * reach into Item by reflection for the ad paths.
 */
package hello;

import static hello.HelloMIDletTest.enter;
import static hello.HelloMIDletTest.invoke;
import static hello.HelloMIDletTest.onEventThread;
import static hello.HelloMIDletTest.start;
import static hello.HelloMIDletTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;

import unnamed.AdItem;

/**
 * Contact Us, Email Report, the ads and Visit Page, against a loopback server reached as the
 * MIDlet's HTTP proxy, so the app's URLs stay as the code writes them.
 */
public class NetworkJobsTest {

    /**
     * Relay path that both Contact Us and Email Report hit; the tests wait for one request there
     * and read its parameters.
     */
    private static final String MAIL = "/blackberry/ebook/askauthor2.php";
    /** The URLs the host was asked to open. */
    private static final List<String> opened = new CopyOnWriteArrayList<>();
    /**
     * Throwables from threads that died without catching them; static because the handler that
     * fills it is installed once for the whole class.
     */
    private static final List<Throwable> uncaught = new CopyOnWriteArrayList<>();
    private LoopbackServer server;

    @BeforeClass
    public static void watchHost() {
        // Records the text of every host message, whatever its level, so opened can hold more than
        // URL requests.
        Message.addListener((level, title, text, throwable) -> opened.add(text));
        // Replaces the JVM-wide default handler so that a death on an app thread, which would
        // otherwise only be printed, fails the test in noThreadDied.
        Thread.setDefaultUncaughtExceptionHandler((thread, t) -> uncaught.add(t));
    }

    @Before
    public void startServer() throws Exception {
        // Both lists are static and would otherwise carry one test's entries into the next.
        opened.clear();
        uncaught.clear();
        server = new LoopbackServer();
        // The MIDlet requests /ads as it starts (noAdsLeavesTheFormAsItIs waits for that request),
        // so every test needs a reply there; "no ads" leaves the form unchanged.
        server.answer("/ads", 200, "no ads".getBytes());
    }

    @After
    public void noThreadDied() {
        // Runs even when the test's own assertions passed, so a background thread that threw after
        // the checks still fails the test.
        assertEquals("uncaught in the app's threads", 0, uncaught.size());
    }

    @Test
    public void contactUsSendsTheMailThroughTheRelay() throws Exception {
        HelloMIDlet m = start();
        // Contact Us is reached from the About form, which is opened from the main form.
        invoke(m, m.getAboutCommand(), m.getMoneyTracker());
        invoke(m, m.getContactUsCommand(), m.getAboutForm());
        // Field edits run on the event thread, as typed input would.
        onEventThread(m, () -> {
            m.getFromEmail().setString("me@home.example");
            // The &, = and % only come back whole if the app encodes the message; an unencoded &
            // would cut it into a second parameter.
            m.getCommentField().setString("Nice app & more = 100%");
        });
        invoke(m, m.getSendCommand(), m.getContactForm());
        Map<String, String> mail = server.await(MAIL, 1).parameters();
        assertEquals("me@home.example", mail.get("from"));
        assertEquals("support@vendor.example", mail.get("to"));
        assertEquals("Comments on ExpenseTrackerLite, v1.1", mail.get("subject"));
        assertEquals("Nice app & more = 100%", mail.get("message"));
        assertEquals("Mail Successfully sent", ((Alert) waitFor(m, "Success")).getString());
    }

    @Test
    public void emailReportSendsTheCommentAndThePreview() throws Exception {
        HelloMIDlet m = start();
        // A target of 2000 and a deposit of 1500 give the totals the report lists below; expense
        // stays 0 because nothing was spent.
        enter(m, "2000", m.getSetTargetCommand());
        enter(m, "1500", m.getDepositCommand());
        invoke(m, m.getEmailReportCommand(), m.getMoneyTracker());
        onEventThread(m, () -> {
            m.getReportSendMail().setString("boss@work.example");
            m.getReportComment().setString("My month");
        });
        invoke(m, m.getSendReportCommand(), m.getEmailReportForm());
        Map<String, String> mail = server.await(MAIL, 1).parameters();
        // Here the sender is the fixed support address and the recipient is the one typed in, the
        // reverse of Contact Us.
        assertEquals("support@vendor.example", mail.get("from"));
        assertEquals("boss@work.example", mail.get("to"));
        assertEquals("Report from ExpenseTrackerLite", mail.get("subject"));
        // Only the start is checked: the comment, then one line per total, with the rest of the
        // preview after it.
        assertTrue(mail.get("message"), mail.get("message").startsWith(
                "My month\nTargetted amount: 2000\nTotal Income: 1500\nTotal Expense: 0\nTotal Savings: 0\n"));
        waitFor(m, "Success");
    }

    @Test
    public void aRelayRefusalShowsTheNetworkError() throws Exception {
        // The relay answers 400 with no body, and the app must turn that into the Network Error
        // alert.
        server.answer(MAIL, 400, new byte[0]);
        HelloMIDlet m = start();
        invoke(m, m.getEmailReportCommand(), m.getMoneyTracker());
        invoke(m, m.getSendReportCommand(), m.getEmailReportForm());
        // No recipient was typed, so the report still goes out, with an empty to.
        assertEquals("", server.await(MAIL, 1).parameters().get("to"));
        assertEquals("Network Error", ((Alert) waitFor(m, "Error")).getString());
    }

    @Test
    public void anImageAdShowsAtIndexOneAndVisitPageOpensItsTarget() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 20 by 10 image, so the width read from the item proves the banner came from this
        // reply.
        ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "png", png);
        server.answer("/banner.png", 200, png.toByteArray());
        server.answer("/ads", 200, Files.readAllBytes(Paths.get("stubs/ads.xml")));
        HelloMIDlet m = start();
        Item ad = waitForAd(m);
        assertTrue(ad instanceof ImageItem);
        assertEquals(20, ((ImageItem) ad).getImage().getWidth());
        // Showing the ad makes the app call the beacon named in the reply, and the user id comes
        // from the same reply.
        server.await("/beacon/2", 1);
        assertEquals("user-1001", m.adController.userId);
        visitPage(m, ad);
    }

    @Test
    public void aTextAdShowsItsTargetAsText() throws Exception {
        String ads = new String(Files.readAllBytes(Paths.get("stubs/ads.xml")), StandardCharsets.UTF_8);
        // The same document with the type switched to text, so the ad becomes a StringItem showing
        // its target.
        server.answer("/ads", 200, ads.replace("type=\"IMG\"", "type=\"TXT\"").getBytes(StandardCharsets.UTF_8));
        HelloMIDlet m = start();
        Item ad = waitForAd(m);
        assertEquals("http://shop.example/offer", ((StringItem) ad).getText());
        visitPage(m, ad);
    }

    @Test
    public void eachAdOfTheReplyKeepsItsOwnTargetAndBeacons() throws Exception {
        // Template filled with an id and the ad's inner elements. The two ads list beacons and
        // action in opposite orders, so each ad's target and beacon must be parsed regardless of
        // that order and must not leak into the other ad.
        String ad = "<ad id=\"%d\" type=\"TXT\" refresh=\"60\" caching=\"false\" priority=\"1\">"
                + "<valid start=\"0\" end=\"86400\" max=\"1\">valid</valid>%s</ad>";
        String reply = "<response><ads>"
                + String.format(ad, 1, "<beacons><beacon>http://ads.example/beacon/1</beacon></beacons>"
                        + "<action target=\"http://shop.example/one\">open</action>")
                + String.format(ad, 2, "<action target=\"http://shop.example/two\">open</action>"
                        + "<beacons><beacon>http://ads.example/beacon/2</beacon></beacons>")
                + "</ads></response>";
        server.answer("/ads", 200, reply.getBytes(StandardCharsets.UTF_8));
        HelloMIDlet m = start();
        Item shown = waitForAd(m);
        // Both ads stay in the controller in reply order, each with its own target as its label.
        Vector<?> ads = m.adController.ads;
        assertEquals(2, ads.size());
        AdItem first = (AdItem) ads.elementAt(0);
        assertEquals("http://shop.example/one", first.label);
        assertEquals("[http://ads.example/beacon/1]", first.beacons.toString());
        AdItem second = (AdItem) ads.elementAt(1);
        assertEquals("http://shop.example/two", second.label);
        assertEquals("[http://ads.example/beacon/2]", second.beacons.toString());
        // of two ads alike, the later one is shown
        assertEquals("http://shop.example/two", ((StringItem) shown).getText());
    }

    @Test
    public void noAdsLeavesTheFormAsItIs() throws Exception {
        HelloMIDlet m = start();
        server.await("/ads", 1);
        // A fixed wait gives the app time to handle the reply before checking that nothing was
        // added.
        Thread.sleep(300);
        // The main form keeps its 6 items, and the ad index stays unset at -1.
        assertEquals(6, m.getMoneyTracker().size());
        assertEquals(-1, m.adItemIndex);
    }

    private static Item waitForAd(HelloMIDlet m) throws InterruptedException {
        Form form = m.getMoneyTracker();
        // Polls every 25 ms for at most 200 rounds, about 5 seconds, and stops as soon as the ad
        // makes the form 7 items long.
        for (int i = 0; i < 200 && form.size() < 7; i++) {
            Thread.sleep(25);
        }
        assertEquals(7, form.size());
        // The ad is inserted at index 1, and adItemIndex records that position.
        assertEquals(1, m.adItemIndex);
        return form.get(1);
    }

    /** Invokes the ad item's own command through its listener, as the focused item's menu does. */
    private static void visitPage(HelloMIDlet m, Item ad) throws Exception {
        // The item's commands and its listener are private in Item, so reflection reads them; the
        // ad's first command must be Visit Page.
        Field commands = Item.class.getDeclaredField("commands");
        commands.setAccessible(true);
        Command visit = (Command) ((Vector<?>) commands.get(ad)).elementAt(0);
        assertEquals("Visit Page", visit.getLabel());
        Method listener = Item.class.getDeclaredMethod("getItemCommandListener");
        listener.setAccessible(true);
        // The listener fires on the event thread, as a menu choice would, and must set adUrl to
        // the ad's target.
        onEventThread(m, () -> ((ItemCommandListener) call(listener, ad)).commandAction(visit, ad));
        assertEquals("http://shop.example/offer", m.adUrl);
        // The request to open the URL reaches the message listener on its own schedule, so this
        // polls for the same 5 seconds as waitForAd.
        for (int i = 0; i < 200 && opened.isEmpty(); i++) {
            Thread.sleep(25);
        }
        assertEquals("MIDlet requests that the device handle the following URL: http://shop.example/offer",
                opened.get(0));
    }

    /**
     * Turns the checked reflective exceptions into an AssertionError, which fails the test and
     * lets the event-thread lambda call this without a throws clause.
     */
    private static Object call(Method method, Object target) {
        try {
            return method.invoke(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
