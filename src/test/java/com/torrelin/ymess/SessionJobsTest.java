/*
 * Runs whole user jobs end to end: the emulator signs alice in through MainCanvas while Peer
 * objects connect bob and carol as further clients of the server that Emulator runs, and the tests
 * check both alice's screens and the packets the peers receive. Before each test Emulator.start()
 * is called, a Peer is opened for bob and alice signs in, waiting until the canvas reports
 * CONNECTED and the contact list shows five rows; afterwards alice is signed out if still
 * connected and bob's connection is closed. Service numbers and keys are those the server uses:
 * 0x06 carries a message with its text under 14, 0xC6 a status update with the code under 10, and
 * 0x01 and 0x02 a sign-in and a sign-out with the account under 7.
 */
package com.torrelin.ymess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.torrelin.ymess.stub.StandInServer;

/**
 * The jobs of a signed-in user, in the emulator against the stand-in server: alice uses YMess,
 * bob and carol are other accounts signed in beside it.
 */
public class SessionJobsTest {
    /**
     * The canvas.state value that these tests treat as signed in.
     */
    private static final int CONNECTED = 3;
    private static MainCanvas canvas;
    private Peer bob;

    @Before
    public void signInBobThenAlice() throws Exception {
        canvas = Emulator.start();
        bob = new Peer("bob", "bob123", 0);
        signInAlice();
    }

    private static void signInAlice() throws InterruptedException {
        Emulator.signIn("alice", "alice123");
        waitForContactList();
    }

    private static void waitForContactList() throws InterruptedException {
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                // The groups are compared by reference, so the view must show the very vector the
                // session loaded; the five rows are Friends, bob, carol, Work and dave.
                return canvas.state == CONNECTED && canvas.contactList.groups == YMess.getBuddyList().groups
                    && canvas.contactList.items.size() == 5;
            }
        }));
    }

    @After
    public void signOutBoth() throws Exception {
        // Tests that end signed out, or with the server gone, skip this step.
        if (canvas.state == CONNECTED) {
            Emulator.choose("Sign Out");
        }
        bob.close();
    }

    private static Buddy buddy(String id) {
        return YMess.getBuddyList().getBuddy(id);
    }

    private static MainCanvas.ChatPanel chat(String id) {
        return (MainCanvas.ChatPanel) canvas.chatPanels.get(buddy(id));
    }

    /** Selects a row of the contact list with UP and DOWN, as the user does. */
    private static void select(Object item) {
        ItemListView list = canvas.contactList;
        // At most 20 presses, moving UP while the selection is below the target and DOWN
        // otherwise; the assert catches a row that was never reached.
        for (int i = 0; i < 20 && list.getSelectedItem() != item; i++) {
            Emulator.game(list.selectedIndex > list.items.indexOf(item) ? Canvas.UP : Canvas.DOWN);
        }
        assertSame(item, list.getSelectedItem());
    }

    /**
     * Sets the canvas text box and sends its OK command directly, as the user would after typing;
     * Emulator.settle() runs first.
     */
    private static void type(String text) {
        Emulator.settle();
        canvas.textBox.setString(text);
        canvas.commandAction(Emulator.command(Command.OK), canvas.textBox);
    }

    @Test
    public void signInListsGroupsInOrderEachFollowedByItsContacts() throws Exception {
        ItemListView list = canvas.contactList;
        assertSame(list, canvas.currentScreen);
        assertEquals(CONNECTED, canvas.state);
        String[] names = {"Friends", "bob", "carol", "Work", "dave"};
        for (int i = 0; i < names.length; i++) {
            Object item = list.items.elementAt(i);
            assertEquals(names[i], item instanceof Buddy ? ((Buddy) item).name : ((BuddyGroup) item).name);
        }
        // bob has a connected Peer and carol has none.
        assertTrue(buddy("bob").online);
        assertFalse(buddy("carol").online);
        // Hiding offline contacts leaves three rows, and showing them brings back all five.
        Emulator.choose("Hide Offline Contacts");
        assertEquals(3, list.items.size());
        Emulator.choose("Show Offline Contacts");
        assertEquals(5, list.items.size());
    }

    @Test
    public void aboutThenLogReturnToTheContactList() {
        Emulator.choose("About");
        // The star key opens the log from the about panel, and the right softkey then returns
        // straight to the contact list, not to the about panel.
        Emulator.key(Canvas.KEY_STAR);
        assertSame(canvas.logPanel, canvas.currentScreen);
        Emulator.key(Emulator.RIGHT_SOFTKEY);
        assertSame(canvas.contactList, canvas.currentScreen);
    }

    @Test
    public void wrongPasswordAndMissingServerAreExplained() throws Exception {
        Emulator.choose("Sign Out");
        Emulator.signIn("alice", "wrong");
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return canvas.state == 2;
            }
        }));
        // A refused password ends on a message panel, and the right softkey returns to the form.
        assertTrue(Emulator.text((TextPanel) canvas.currentScreen).startsWith("Incorrect username or password."));
        Emulator.key(Emulator.RIGHT_SOFTKEY);
        assertSame(canvas.loginPanel, canvas.currentScreen);

        // Binding port 0 and closing the socket at once gives a loopback port on which nothing
        // listens.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        // ServerConfig.SETTING points at that port for this one sign-in and is restored in
        // finally, so later tests reach Emulator's server again.
        String saved = System.getProperty(ServerConfig.SETTING);
        System.setProperty(ServerConfig.SETTING, "localhost:" + closed.getLocalPort());
        try {
            Emulator.signIn("alice", "alice123");
            assertTrue(Emulator.waitFor(new Emulator.Condition() {
                public boolean holds() {
                    return canvas.state == 2;
                }
            }));
        } finally {
            System.setProperty(ServerConfig.SETTING, saved);
        }
        assertTrue(Emulator.text((TextPanel) canvas.currentScreen).startsWith("Connection error."));
        Emulator.key(Emulator.RIGHT_SOFTKEY);
    }

    @Test
    public void presenceChangesReachTheContactRow() throws Exception {
        final Buddy carol = buddy("carol");
        // carol signs in as a Peer, and her Buddy in alice's list turns online.
        Peer carolPeer = new Peer("carol", "carol123", 0);
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return carol.online;
            }
        }));
        // Service 0x03 is the server's away status: code 99 with the text "At lunch" and busy "1"
        // reaches alice as a custom status, stored as statusMessage and away.
        carolPeer.send(0x03, new Packet().add("10", "99").add("19", "At lunch").add("47", "1"));
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return "At lunch".equals(carol.statusMessage) && carol.away;
            }
        }));
        // With offline contacts hidden, closing carol's connection must both mark her offline and
        // remove her row.
        Emulator.choose("Hide Offline Contacts");
        carolPeer.close();
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return !carol.online && canvas.contactList.items.indexOf(carol) < 0;
            }
        }));
        Emulator.choose("Show Offline Contacts");
    }

    @Test
    public void chatSendsAndReceivesAndTheWindowMenuShowsUnreadChats() throws Exception {
        // FIRE on bob's row opens his chat panel, whose text begins with his presence.
        select(buddy("bob"));
        Emulator.game(Canvas.FIRE);
        final MainCanvas.ChatPanel panel = chat("bob");
        assertSame(panel, canvas.currentScreen);
        assertTrue(Emulator.text(panel).startsWith("bob is online."));
        // FIRE in the chat opens the text box; the typed text reaches bob as service 0x06 with the
        // text under key 14 and is echoed as "alice: hello bob".
        Emulator.game(Canvas.FIRE);
        type("hello bob");
        assertEquals("hello bob", bob.expect(0x06).getValue("14"));
        assertTrue(Emulator.text(panel).contains("alice: hello bob"));

        // The chat is left for the contact list, so the next message arrives while the chat is not
        // shown and is marked unread.
        Emulator.key(Emulator.RIGHT_SOFTKEY);
        Emulator.choose("Contact List");
        bob.message("alice", "hi alice");
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Emulator.text(panel).contains("bob: hi alice");
            }
        }));
        assertTrue(panel.unread && canvas.hasUnread);
        Emulator.key(Emulator.RIGHT_SOFTKEY);
        // The right softkey menu highlights its item 1 while a chat has unread text, and choosing
        // "Chat bob" clears hasUnread.
        assertTrue(((MenuItem) canvas.popupMenu.items.elementAt(1)).highlighted);
        Emulator.choose("Chat bob");
        assertSame(panel, canvas.currentScreen);
        assertFalse(canvas.hasUnread);

        // Closing the chat removes the panel, so opening bob again starts a new panel without the
        // earlier lines.
        Emulator.choose("Close Chat Window");
        assertNull(chat("bob"));
        select(buddy("bob"));
        Emulator.game(Canvas.FIRE);
        assertFalse(Emulator.text(chat("bob")).contains("hello"));
    }

    @Test
    public void groupMessagesReachOnlineContactsAndOthersAtTheirNextSignIn() throws Exception {
        // Row 0 is the Friends group, and FIRE there opens the text box for a message to the whole
        // group: bob, online, gets it at once, and the log shows it was also sent to carol, who is
        // offline.
        select(canvas.contactList.items.elementAt(0));
        Emulator.game(Canvas.FIRE);
        type("to my friends");
        assertEquals("to my friends", bob.expect(0x06).getValue("14"));
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Emulator.text(canvas.logPanel).contains("Sent message to \"carol\"");
            }
        }));
        // When carol signs in, the server delivers the kept message with status 5, where a live
        // message goes with status 1.
        Peer carol = new Peer("carol", "carol123", 0);
        KeyValueList kept = carol.expect(0x06);
        assertEquals(5, kept.status);
        assertEquals("to my friends", kept.getValue("14"));
        carol.close();

        Emulator.choose("Sign Out");
        while (!"alice".equals(bob.expect(0x02).getValue("7"))) {
            // carol's sign-out comes first
        }
        // bob messages alice while she is signed out; the message is kept and arrives at her next
        // sign-in, opening a chat for bob.
        bob.message("alice", "while you were away");
        signInAlice();
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return chat("bob") != null && Emulator.text(chat("bob")).contains("bob: while you were away");
            }
        }));
    }

    @Test
    public void statusChangesAndInvisibleSignInAreSeenByOthers() throws Exception {
        String[][] choices = {{"Busy", "2"}, {"Out to lunch", "8"}};
        for (int i = 0; i < choices.length; i++) {
            Emulator.choose("Change Status");
            Emulator.choose(choices[i][0]);
            // Each status chosen from the menu must reach bob as a 0xC6 update with its code under
            // key 10.
            assertEquals(choices[i][1], bob.expect(0xC6).getValue("10"));
        }
        // setStatus is given a new String rather than the literal, so the status has to be matched
        // by equals and not by reference.
        YMess.getSessionListener().setStatus(new String("Busy"));
        assertEquals("2", bob.expect(0xC6).getValue("10"));
        // A custom busy status sends code 99, the typed text under 19 and busy "1" under 47.
        Emulator.choose("Change Status");
        Emulator.choose("Custom busy");
        type("in a meeting");
        KeyValueList custom = bob.expect(0xC6);
        assertEquals("99", custom.getValue("10"));
        assertEquals("in a meeting", custom.getValue("19"));
        assertEquals("1", custom.getValue("47"));
        // Going invisible reaches bob as a sign-out, 0x02, and becoming available again as a
        // sign-in, 0x01.
        Emulator.choose("Change Status");
        Emulator.choose("Invisible");
        assertEquals("alice", bob.expect(0x02).getValue("7"));
        Emulator.choose("Change Status");
        Emulator.choose("Available");
        assertEquals("alice", bob.expect(0x01).getValue("7"));

        Emulator.choose("Sign Out");
        assertEquals("alice", bob.expect(0x02).getValue("7"));
        // A sign-in with signInInvisible set must send bob no sign-in notice; the flag is cleared
        // straight after.
        canvas.loginPanel.signInInvisible = true;
        signInAlice();
        canvas.loginPanel.signInInvisible = false;
        assertFalse(bob.hears(0x01));
    }

    @Test
    public void aRememberedAccountSignsInByItselfAtTheNextStart() throws Exception {
        Emulator.choose("Sign Out");
        // With remember and automatic sign-in set, a restart signs alice in again without any
        // input, which waitForContactList checks.
        canvas.loginPanel.rememberAccount = true;
        canvas.loginPanel.signInAutomatically = true;
        signInAlice();
        Emulator.choose("Sign Out");
        canvas = Emulator.restart();
        waitForContactList();
        assertEquals("alice", YMess.getBuddyList().userName);

        Emulator.choose("Sign Out");
        // After a sign-in with remember off, a restart leaves the form with no username and
        // automatic sign-in off.
        canvas.loginPanel.rememberAccount = false;
        signInAlice();
        Emulator.choose("Sign Out");
        canvas = Emulator.restart();
        assertNull(canvas.loginPanel.username);
        assertFalse(canvas.loginPanel.signInAutomatically);
    }

    @Test
    public void theServerGoingAwayReturnsToTheForm() throws Exception {
        select(buddy("bob"));
        Emulator.game(Canvas.FIRE);
        assertSame(chat("bob"), canvas.currentScreen);
        // The port is kept so a new server can listen on it again at the end of the test.
        int port = Emulator.server.getPort();
        Emulator.server.stop();
        // Losing the server while a chat is open must bring back the form, log the closed
        // connection and drop every chat panel and the contact list.
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return canvas.currentScreen == canvas.loginPanel;
            }
        }));
        assertTrue(Emulator.text(canvas.logPanel).contains("Listener: connectionClosed"));
        assertTrue(canvas.chatPanels.isEmpty());
        assertNull(canvas.contactList);
        // The left softkey menu is back to its single pre-sign-in item; the second press is sent
        // before the server is replaced.
        Emulator.key(Emulator.LEFT_SOFTKEY);
        assertEquals(1, canvas.popupMenu.items.size());
        Emulator.key(Emulator.LEFT_SOFTKEY);
        // A new server on the same port with the accounts from stubs/accounts.txt, and a new Peer
        // for bob, so signOutBoth has a live connection to close.
        Emulator.server = new StandInServer(port, "stubs/accounts.txt");
        Emulator.server.start();
        bob = new Peer("bob", "bob123", 0);
    }
}
