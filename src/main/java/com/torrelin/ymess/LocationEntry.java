package com.torrelin.ymess;

public final class LocationEntry extends BaseEntry {
	public String location = null;

	public LocationEntry(Object source, String to, String from, String message,
			String extra, String location) {
		super(source, to, from, message, extra);
		// Stores what ServerConfig.parseLocation returns for location, not the raw value.
		this.location = ServerConfig.parseLocation(location);
	}
	
	public final String toString() {
		return super.toString() + " location:" + location;
	}
}
