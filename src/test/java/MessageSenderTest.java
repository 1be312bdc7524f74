import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** Rules of sending: MessageSender splits long texts into numbered parts, reports per recipient, fails when the radio fails. */
public class MessageSenderTest {
    /**
     * Runs before each test: it makes the emulator home and deletes the old outbox, so
     * Emulator.outbox() lists only this test's lines.
     */
    @Before
    public void emptyOutbox() {
        Emulator.HOME.mkdirs();
        Emulator.OUTBOX.delete();
        System.setProperty("sms.outbox", Emulator.OUTBOX.getPath());
    }

    @Test
    public void splitsLongTextsIntoNumberedParts() throws Exception {
        StringBuilder text = new StringBuilder();
        // The text is built from distinct "partN " tokens until it reaches at least 2000
        // characters, so parts that are lost, repeated or reordered change the joined text.
        for (int i = 0; text.length() < 2000; i++) {
            text.append("part").append(i).append(' ');
        }
        // 197 chars per message (454 in translit): a text that fits goes whole, a longer one in parts
        for (int length : new int[] {197, 198, 400, 1000, 2000}) {
            // Each length is tried in both modes, so 400 tests the mode: it splits under the plain
            // limit of 197 but goes whole under translit's 454, while 1000 and 2000 split in both.
            for (boolean translit : new boolean[] {false, true}) {
                // The outbox is cleared for each case, so lines holds only this send's parts.
                Emulator.OUTBOX.delete();
                String message = text.substring(0, length);
                MessageSender.sendSms(message, "+15550100123", translit);
                assertTrue(MessageSender.sent);
                List<String> lines = Emulator.outbox();
                int max = translit ? 454 : 197;
                if (length <= max) {
                    assertEquals(Arrays.asList("sms://+15550100123\t" + message), lines);
                    continue;
                }
                StringBuilder joined = new StringBuilder();
                for (int part = 1; part <= lines.size(); part++) {
                    // Each part begins with "k/n>", where n is the number of lines written; the
                    // third of five parts begins "3/5>".
                    String prefix = "sms://+15550100123\t" + part + "/" + lines.size() + ">";
                    String line = lines.get(part - 1);
                    assertTrue(line, line.startsWith(prefix));
                    assertTrue(line, line.length() - "sms://+15550100123\t".length() <= max);
                    // Every part must carry some text after its header, so no part is empty.
                    assertTrue(line, line.length() > prefix.length());
                    joined.append(line.substring(prefix.length()));
                }
                // A text over the limit must really be split, not written as one long line.
                assertTrue(lines.size() > 1);
                // The bodies joined in order must give the message back exactly.
                assertEquals(message, joined.toString());
            }
        }
    }

    @Test
    public void reportsEachRecipientAndFailsWhenTheRadioFails() throws Exception {
        // results holds one flag for each recipient, in the order the numbers were given.
        String[] numbers = {"+15550100123", "+15550100456", "+15550100789"};
        MessageSender.sendSmsBatch("Hello", numbers, false);
        assertTrue(Arrays.equals(new boolean[] {true, true, true}, MessageSender.results));
        assertEquals(Arrays.asList("sms://" + numbers[0] + "\tHello", "sms://" + numbers[1] + "\tHello",
                "sms://" + numbers[2] + "\tHello"), Emulator.outbox());
        // The outbox now lies in a directory that doesn't exist, so writing it fails and every
        // send reports failure.
        System.setProperty("sms.outbox", new File(Emulator.HOME, "missing/outbox.txt").getPath());
        try {
            MessageSender.sendSmsBatch("Hello", numbers, false);
            assertTrue(Arrays.equals(new boolean[] {false, false, false}, MessageSender.results));
            MessageSender.sendSms("Hello", numbers[0], false);
            assertFalse(MessageSender.sent);
        } finally {
            // The path is restored in finally, so later tests can write the outbox even if an
            // assertion here fails.
            System.setProperty("sms.outbox", Emulator.OUTBOX.getPath());
        }
        // The failed sends added no lines: only the first batch's three remain.
        assertEquals(3, Emulator.outbox().size());
    }

    /** A single send (the service send) after a batch must report its own result, as sendMessage reads it. */
    @Test
    public void singleSendAfterBatchReportsItsOwnResult() throws Exception {
        // The batch leaves results with two true entries before the single send runs.
        MessageSender.sendSmsBatch("Hello", new String[] {"+15550100123", "+15550100456"}, false);
        System.setProperty("sms.outbox", new File(Emulator.HOME, "missing/outbox.txt").getPath());
        try {
            MessageSender.sendSms("Hello", "+15550100789", false);
        } finally {
            System.setProperty("sms.outbox", Emulator.OUTBOX.getPath());
        }
        // The single send must replace results with its own one-element false, not keep the
        // batch's two entries.
        assertFalse(MessageSender.sent);
        assertTrue(Arrays.toString(MessageSender.results), Arrays.equals(new boolean[] {false}, MessageSender.results));
    }
}
