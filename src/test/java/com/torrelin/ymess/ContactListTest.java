/*
 * Checks two things in ContactList. The first is how applyPresence turns a friend's online flag,
 * status code and custom message into a Buddy's online, away, idle and statusMessage. The second
 * is how successive updateGroups calls keep groups and their buddies sorted by name and merge
 * repeated groups. Buddies come from one BuddyRegistry, so each id maps to one object across
 * groups and updates.
 */
package com.torrelin.ymess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The presence rules and the ordering and merging of groups and contacts. */
public class ContactListTest {

    /**
     * The Buddy starts away, idle and with message "old". Each assertion therefore shows that
     * applyPresence overwrote those values rather than leaving them.
     */
    private static Buddy presence(boolean online, long code, String message, boolean away) {
        FriendEntry friend = new FriendEntry("bob");
        friend.online = online;
        friend.statusCode = code;
        friend.customMessage = message;
        friend.customAway = away;
        Buddy buddy = new Buddy();
        buddy.away = true;
        buddy.idle = true;
        buddy.statusMessage = "old";
        ContactList.applyPresence(friend, buddy);
        return buddy;
    }

    @Test
    public void everyStatusCodeGivesItsTextAndBadge() {
        // Entries are indexed by status code. Code 0 has no text and is not away, while codes 1 to
        // 9 each have a fixed text and are away.
        String[] texts = {null, "Be right back", "Busy", "Not at home", "Not at desk", "Not in office",
            "On the phone", "On vacation", "Out to lunch", "Stepped out"};
        for (int code = 0; code < texts.length; code++) {
            Buddy buddy = presence(true, code, null, false);
            assertTrue(buddy.online);
            assertEquals(texts[code], buddy.statusMessage);
            assertEquals("away for " + code, code != 0, buddy.away);
            assertFalse(buddy.idle);
        }
        // Code 999 is neither a listed code nor a custom one. It is expected to give idle, not
        // away, with the text "Idle".
        Buddy idle = presence(true, 999, null, false);
        assertTrue(idle.idle && !idle.away);
        assertEquals("Idle", idle.statusMessage);
        // With code 99 the custom message becomes the text and away follows customAway, so "In a
        // meeting" is away and "Around" is not.
        Buddy busy = presence(true, 99, "In a meeting", true);
        assertTrue(busy.away);
        assertEquals("In a meeting", busy.statusMessage);
        assertFalse(presence(true, 99, "Around", false).away);
        // An offline friend clears everything, even though it carries a status code, a message and
        // an away flag.
        Buddy offline = presence(false, 2, "x", true);
        assertFalse(offline.online || offline.away || offline.idle);
        assertNull(offline.statusMessage);
    }

    /**
     * Uses getOrCreate so that the same id in two groups, or in two updates, yields one Buddy
     * object; the assertSame below depends on this.
     */
    private static BuddyUpdate group(String name, BuddyRegistry registry, String[] ids) {
        BuddyUpdate update = new BuddyUpdate(name);
        for (int i = 0; i < ids.length; i++) {
            update.friends.addElement(registry.getOrCreate(ids[i]));
        }
        return update;
    }

    /**
     * Renders a group as "Name: a b", with each buddy's name after a space.
     */
    private static String names(BuddyGroup group) {
        StringBuffer names = new StringBuffer(group.name).append(':');
        for (int i = 0; i < group.buddies.size(); i++) {
            names.append(' ').append(((Buddy) group.buddies.elementAt(i)).name);
        }
        return names.toString();
    }

    @Test
    public void groupsAndContactsStayInNameOrderAndMerge() {
        BuddyRegistry registry = new BuddyRegistry();
        ContactList contacts = new ContactList();
        // The first update gives Work {dave, bob} and Friends {carol, bob}. The second gives
        // Family {erin} and Friends {alice, bob}. The expected result is three groups ordered
        // Family, Friends, Work. Friends gains alice, keeps carol and holds bob once, and Work is
        // left unchanged although absent from the second update.
        contacts.updateGroups(new BuddyUpdate[] {
            group("Work", registry, new String[] {"dave", "bob"}),
            group("Friends", registry, new String[] {"carol", "bob"})});
        // This sets online on the registry's object, so the later check proves the contact list
        // holds that same object.
        registry.find("bob").online = true;
        contacts.updateGroups(new BuddyUpdate[] {
            group("Family", registry, new String[] {"erin"}),
            group("Friends", registry, new String[] {"alice", "bob"})});
        assertEquals(3, contacts.groups.size());
        assertEquals("Family: erin", names((BuddyGroup) contacts.groups.elementAt(0)));
        assertEquals("Friends: alice bob carol", names((BuddyGroup) contacts.groups.elementAt(1)));
        assertEquals("Work: bob dave", names((BuddyGroup) contacts.groups.elementAt(2)));
        // The upper-case lookup must find "bob", so getBuddy ignores case and returns the very
        // object stored in Work.
        assertSame(contacts.getBuddy("BOB"), ((BuddyGroup) contacts.groups.elementAt(2)).buddies.elementAt(0));
        assertTrue(contacts.getBuddy("bob").online);
    }
}
