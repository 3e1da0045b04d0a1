/*
 * Holds the user's contacts as a map of Buddy objects keyed by lowercased identity, plus a
 * name-sorted vector of groups that each hold a name-sorted list of buddies. For each BuddyUpdate,
 * updateGroups finds or creates the group. mergeBuddies then resolves each FriendEntry to its
 * Buddy through getBuddy, copies presence with applyPresence and inserts the buddy if it is
 * absent. Because one Buddy object is shared through the map, it can sit in several groups and a
 * presence change shows in all of them.
 */
package com.torrelin.ymess;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class ContactList {
  public Hashtable buddies;
  public Vector groups;
  public String userName;
    
  public ContactList() {
    reset();
  }
  
  public final void reset() {
    buddies = new Hashtable();
    groups = new Vector();
    userName = null;
  }
  
  /**
   * Clears all flags and the message first, so nothing from an earlier status survives. Codes 1 to
   * 9 and 999 map to fixed texts, and 999 sets idle instead of away. Code 99 uses the friend's
   * custom message and sets away only when customAway is true. Any other code leaves the buddy
   * online with no message. Being static synchronized, this method locks the class, not a
   * ContactList instance.
   */
  public synchronized static void applyPresence(FriendEntry friend, 
      Buddy buddy) {
    if (!friend.isAvailable()) {
      // offline: clear all status flags
      buddy.online = false;
      buddy.idle = false;
      buddy.away = false;
      buddy.statusMessage = null;
    } else {
      // online
      buddy.online = true;
      buddy.away = false;
      buddy.idle = false;
      buddy.statusMessage = null;
  
      // now apply YM status message matching
      if (friend.statusCode == 1) {
        buddy.away = true;
        buddy.statusMessage = "Be right back";
      } else if (friend.statusCode == 2) {
        buddy.away = true;
        buddy.statusMessage = "Busy";
      } else if (friend.statusCode == 99) {
        if (friend.customAway) {
          buddy.away = true;
        }
        buddy.statusMessage = friend.customMessage;
      } else if (friend.statusCode == 999) {
        buddy.idle = true;
        buddy.statusMessage = "Idle";
      } else if (friend.statusCode == 4) {
        buddy.away = true;
        buddy.statusMessage = "Not at desk";
      } else if (friend.statusCode == 3) {
        buddy.away = true;
        buddy.statusMessage = "Not at home";
      } else if (friend.statusCode == 5) {
        buddy.away = true;
        buddy.statusMessage = "Not in office";
      } else if (friend.statusCode == 6) {
        buddy.away = true;
        buddy.statusMessage = "On the phone";
      } else if (friend.statusCode == 7) {
        buddy.away = true;
        buddy.statusMessage = "On vacation";
      } else if (friend.statusCode == 8) {
        buddy.away = true;
        buddy.statusMessage = "Out to lunch";
      } else if (friend.statusCode == 9) {
        buddy.away = true;
        buddy.statusMessage = "Stepped out";
      }
    }
  }
  
  /**
   * Inserts before the first buddy whose name compares greater or equal, so with [amy, cal] the
   * buddy bob lands at index 1. compareTo is case-sensitive, so uppercase names sort before
   * lowercase ones. A buddy already in the group only gets its presence refreshed.
   */
  private synchronized void mergeBuddies(
      BuddyGroup group, Vector source) {
    Enumeration friends = source.elements();
    FriendEntry friend;
    Buddy buddy;
    Vector destination = group.buddies;
    while(friends.hasMoreElements()) {
      friend = (FriendEntry)friends.nextElement();
      buddy = getBuddy(friend.identity);
      applyPresence(friend, buddy);
    
      if (destination.indexOf(buddy) != -1) {
        continue;
      }
      boolean buddyInserted = false;
      for(int i = 0; i < destination.size(); ++i) {
        if (((Buddy)destination.elementAt(i)).name.
          compareTo(buddy.name) >= 0) {
      
          destination.insertElementAt(buddy, i);
          buddyInserted = true;
          break;
        }
      }
      if (!buddyInserted) destination.addElement(buddy);
    }
  }

  public final synchronized void updateGroups(BuddyUpdate[] buddyUpdates) {
    for(int i = 0; i < buddyUpdates.length; ++i) {
      BuddyGroup group = null;
      Enumeration groupsEnum = groups.elements();
      while(groupsEnum.hasMoreElements()) {
        BuddyGroup candidateGroup = (BuddyGroup)groupsEnum.nextElement();
        // Group names match exactly and case-sensitively; a new group is inserted in sorted order,
        // the same way mergeBuddies inserts buddies.
        if (candidateGroup.name.compareTo(buddyUpdates[i].groupName) == 0) {
          group = candidateGroup;
          break;
        }
      }
      if (group == null) {
        group = new BuddyGroup();
        group.name = buddyUpdates[i].groupName;
        boolean groupInserted = false;
        for(int j = 0; j < groups.size(); ++j) {
          if (((BuddyGroup)groups.elementAt(j)).name.
            compareTo(group.name) >= 0) {

            groups.insertElementAt(group, j);
            groupInserted = true;
            break;
          }
        }
        if (!groupInserted) groups.addElement(group);
      }
      mergeBuddies(group, buddyUpdates[i].friends);
    }
  }

  public final synchronized Buddy getBuddy(String identity) {
    // The key is lowercased but name keeps the case of the first identity seen, so "Bob" followed
    // by "bob" shares one Buddy named "Bob".
    Buddy buddy = (Buddy)buddies.get(identity.toLowerCase());
    if (buddy == null) {
      buddy = new Buddy();
      buddy.name = identity;
      buddies.put(identity.toLowerCase(), buddy);
    }
    return buddy;
  }

  public final void setUserName(String userName) {
    // A null argument throws NullPointerException. reset() is what returns userName to null.
    this.userName = userName.toLowerCase();
  }
 
}
