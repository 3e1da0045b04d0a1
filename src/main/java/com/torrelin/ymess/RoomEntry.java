/*
 * Adds a room and an optional user array to the base entry; the longer constructor chains through
 * the shorter one, and toString appends the room and any user count.
 */
package com.torrelin.ymess;

/**
 * Represents a chat room as a member room list
 */
public final class RoomEntry extends BaseEntry {
	
	private Room room;
	private FriendEntry[] users;

	public RoomEntry(Object source, String to, String from, String message,
			Room room ) {
		
		super(source, to, from, message);
		this.room = room;
	}

	public RoomEntry(Object source, String to, String from, String message,
			Room room, FriendEntry[] users) {

		this(source, to, from, message, room);
		this.users = users;
	}
	
	public final String toString() {
		// users stays null when the five-argument constructor is used, so the count is left out
		// then.
		if (users != null) {
			return super.toString() +  " room:" + room + " users(size):" + users.length;
		}
		return super.toString() +  " room:" + room;
	}
}
