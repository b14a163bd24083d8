/*
 * Drives the real MIDlet through its main-form commands in a headless host and checks the totals,
 * gauge labels, text fields and screens that result. Each test begins with start, which builds a
 * fresh host, so no test sees another's record stores. restart reopens the MIDlet in the same host
 * to check what was saved. enter and invoke go through onEventThread, so commands run on the
 * thread the screens use. waitFor polls the display, because screen changes may land after the
 * command returns.
 */
package hello;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import unnamed.StringUtils;

/**
 * The main form's jobs, run through the real MIDlet in MicroEmulator's headless host.
 */
public class HelloMIDletTest {

    /** Starts the MIDlet in a new host whose record stores are empty and in memory. */
    static HelloMIDlet start() {
        // Set before the host starts, so the AWT classes it loads run without a screen.
        System.setProperty("java.awt.headless", "true");
        // The system class loader is asked for so that the MIDlet is loaded as the same
        // HelloMIDlet class that the cast below uses.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "hello.HelloMIDlet"});
        return (HelloMIDlet) MIDletBridge.getCurrentMIDlet();
    }

    /** Starts the MIDlet again in the same host, which keeps its record stores. */
    static HelloMIDlet restart() {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        // A new instance of the MIDlet, so tests read its fields rather than the old one's.
        return (HelloMIDlet) MIDletBridge.getCurrentMIDlet();
    }

    /** Types the amount into the Amount field and invokes the command on the main form. */
    static void enter(HelloMIDlet m, String amount, Command command) throws Exception {
        // Both steps run in one event-thread task, so the command reads the amount just typed,
        // with the main form as its screen.
        onEventThread(m, () -> {
            m.getAmountField().setString(amount);
            m.commandAction(command, m.getMoneyTracker());
        });
    }

    /** Invokes the command of the screen. */
    static void invoke(HelloMIDlet m, Command command, Displayable screen) throws Exception {
        onEventThread(m, () -> m.commandAction(command, screen));
    }

    /** Runs the action on the host's event thread, where the screens call the MIDlet, and waits. */
    static void onEventThread(HelloMIDlet m, Runnable action) throws Exception {
        // The latch and the one-slot array carry completion and any throwable from the event
        // thread back to the test thread.
        CountDownLatch done = new CountDownLatch(1);
        Throwable[] thrown = new Throwable[1];
        m.getDisplay().callSerially(() -> {
            try {
                action.run();
            } catch (Throwable t) {
                thrown[0] = t;
            }
            done.countDown();
        });
        // Fails the test if the task has not run within 5 seconds.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        if (thrown[0] != null) {
            // Rethrown on the test thread, so a failure inside a command fails the test instead of
            // being lost on the event thread.
            throw new AssertionError(thrown[0]);
        }
    }

    /** Waits for the display to show a screen with this title. */
    static Displayable waitFor(HelloMIDlet m, String title) throws InterruptedException {
        Displayable d = null;
        // Up to 200 polls 25 ms apart, about 5 seconds in all.
        for (int i = 0; i < 200; i++) {
            d = m.getDisplay().getCurrent();
            if (d != null && title.equals(d.getTitle())) {
                return d;
            }
            Thread.sleep(25);
        }
        fail("expected " + title + " on the display, found " + (d == null ? null : d.getTitle()));
        // fail always throws, so this return is only there for the compiler.
        return null;
    }

    @Test
    public void startShowsMainFormAndExitSavesTotalsForTheNextStart() throws Exception {
        HelloMIDlet m = start();
        // With no target saved, the title reads "Target Amount missing" instead of the app name.
        waitFor(m, "Target Amount missing");
        Form form = m.getMoneyTracker();
        assertEquals(6, form.size());
        assertEquals("Amount", form.get(0).getLabel());
        assertEquals("Optimum Expense per Day:", form.get(5).getLabel());
        enter(m, "2000", m.getSetTargetCommand());
        enter(m, "1500", m.getDepositCommand());
        enter(m, "300", m.getExpenseCommand());
        enter(m, "200", m.getSavedCommand());
        invoke(m, m.getMainExitCommand(), form);
        // Exit ends the MIDlet, so the host no longer reports it as current.
        assertNotSame(m, MIDletBridge.getCurrentMIDlet());

        HelloMIDlet next = restart();
        // The saved target of 2000 brings back the app name as the title.
        waitFor(next, StringUtils.appName);
        assertEquals(1500, next.totalIncome);
        assertEquals(300, next.totalExpense);
        assertEquals(200, next.totalSaved);
        assertEquals(2000, next.targetAmount);
        // 1500 of the 2000 target is 75%.
        assertEquals("Income - 1500 - 75%", next.getIncomeGauge().getLabel());
        // Cash in hand is 1500 - 300 - 200 = 1000.
        assertEquals("1000", next.getRemaining().getText());
    }

    @Test
    public void setTargetRecomputesGaugesAsPercentOfTarget() throws Exception {
        HelloMIDlet m = start();
        enter(m, "1500", m.getDepositCommand());
        // no target yet: the totals grow but the gauges keep their labels
        assertEquals("Income", m.getIncomeGauge().getLabel());
        enter(m, "2000", m.getSetTargetCommand());
        // 1500 * 100 / 2000 = 75, which is also the gauge's value.
        assertEquals("Income - 1500 - 75%", m.getIncomeGauge().getLabel());
        assertEquals(75, m.getIncomeGauge().getValue());
        enter(m, "3000", m.getSetTargetCommand());
        // Setting a new target recomputes at once: 1500 of 3000 is 50%.
        assertEquals("Income - 1500 - 50%", m.getIncomeGauge().getLabel());
    }

    @Test
    public void depositAddsToIncome() throws Exception {
        HelloMIDlet m = start();
        enter(m, "2000", m.getSetTargetCommand());
        enter(m, "1000", m.getDepositCommand());
        enter(m, "500", m.getDepositCommand());
        // an empty Amount field is no number: the totals stay
        enter(m, "", m.getDepositCommand());
        // 1000 + 500 = 1500, which is 75% of 2000, and with nothing spent all of it remains.
        assertEquals("Income - 1500 - 75%", m.getIncomeGauge().getLabel());
        assertEquals("1500", m.getRemaining().getText());
    }

    @Test
    public void expenseAddsToExpenseAndTakesFromCashInHand() throws Exception {
        HelloMIDlet m = start();
        enter(m, "2000", m.getSetTargetCommand());
        enter(m, "1500", m.getDepositCommand());
        enter(m, "300", m.getExpenseCommand());
        // A negative expense subtracts: 300 - 100 = 200.
        enter(m, "-100", m.getExpenseCommand());
        // 200 of 2000 is 10%.
        assertEquals("Expense - 200 - 10%", m.getExpenseGauge().getLabel());
        assertEquals(10, m.getExpenseGauge().getValue());
        // 1500 - 200 = 1300.
        assertEquals("1300", m.getRemaining().getText());
    }

    @Test
    public void savedAddsToSavedAndTakesFromCashInHand() throws Exception {
        HelloMIDlet m = start();
        enter(m, "2000", m.getSetTargetCommand());
        enter(m, "1500", m.getDepositCommand());
        enter(m, "500", m.getSavedCommand());
        // 500 of 2000 is 25%; cash in hand is 1500 - 500 = 1000.
        assertEquals("Saved - 500 - 25%", m.getSavedGauge().getLabel());
        assertEquals("1000", m.getRemaining().getText());
    }

    @Test
    public void dayRemainingSpreadsCashInHandOverTheDays() throws Exception {
        HelloMIDlet m = start();
        enter(m, "2000", m.getSetTargetCommand());
        enter(m, "1000", m.getDepositCommand());
        // With no day count entered, the whole cash in hand is the optimum for the day.
        assertEquals("1000", m.getOptimumExpense().getText());
        enter(m, "3", m.getDayRemainingCommand());
        // 1000 / 3 = 333, with the remainder dropped.
        assertEquals("333", m.getOptimumExpense().getText());
        // 0 days keeps the 3 days, and a later deposit is spread over them
        enter(m, "0", m.getDayRemainingCommand());
        enter(m, "500", m.getDepositCommand());
        // (1000 + 500) / 3 = 500.
        assertEquals("500", m.getOptimumExpense().getText());
    }

    @Test
    public void clearDataZeroesTotalsAndSavesAtOnce() throws Exception {
        HelloMIDlet m = start();
        enter(m, "2000", m.getSetTargetCommand());
        enter(m, "1500", m.getDepositCommand());
        invoke(m, m.getClearDataCommand(), m.getMoneyTracker());
        assertEquals(0, m.getIncomeGauge().getValue());
        // The label falls back to the bare name once the totals are zero.
        assertEquals("Income", m.getIncomeGauge().getLabel());

        // no Exit: the cleared totals are in the store already
        HelloMIDlet next = restart();
        // The cleared target of 0 shows up again as the missing-target title.
        waitFor(next, "Target Amount missing");
        assertEquals(0, next.totalIncome);
        assertEquals(0, next.targetAmount);
    }

    @Test
    public void aboutShowsNameVersionAndVendorAndBackReturns() throws Exception {
        HelloMIDlet m = start();
        invoke(m, m.getAboutCommand(), m.getMoneyTracker());
        Form about = (Form) waitFor(m, "About");
        assertEquals(StringUtils.appName, ((StringItem) about.get(0)).getText());
        // The version and vendor strings are checked exactly as the MIDlet reports them.
        assertEquals("1.1", ((StringItem) about.get(1)).getText());
        assertEquals("Sample Vendor", ((StringItem) about.get(2)).getText());
        invoke(m, m.getBackCommand(), about);
        waitFor(m, StringUtils.appName);
    }

    @Test
    public void helpShowsTheFiveTextsAndBackReturns() throws Exception {
        HelloMIDlet m = start();
        invoke(m, m.getHelpCommand(), m.getMoneyTracker());
        Form help = (Form) waitFor(m, "Help");
        assertEquals(5, help.size());
        assertEquals("What is day remaining?", help.get(4).getLabel());
        invoke(m, m.getHelpBackCommand(), help);
        waitFor(m, StringUtils.appName);
    }

    @Test
    public void pauseAndResumeComeBackWhereTheAppWas() throws Exception {
        HelloMIDlet m = start();
        enter(m, "2000", m.getSetTargetCommand());
        invoke(m, m.getAboutCommand(), m.getMoneyTracker());
        Displayable about = waitFor(m, "About");
        // Pausing and starting through the host calls the MIDlet's own pauseApp and startApp on
        // this instance.
        MIDletBridge.getMIDletAccess(m).pauseApp();
        MIDletBridge.getMIDletAccess(m).startApp();
        Thread.sleep(200);
        // The About screen stays current after resume; the main form is not shown again.
        assertSame(about, m.getDisplay().getCurrent());
        assertEquals(2000, m.targetAmount);
        assertSame(m, MIDletBridge.getCurrentMIDlet());
    }
}
