package com.torrelin.ymess;

public final class LocationEntry extends BaseEntry {
	public String location = null;

	public LocationEntry(Object sender, String user, String pSubServ, String pService,
			String flag, String oldLocation) {
		super(sender, user, pSubServ, pService, flag);
		// Stores what ServerConfig.parseLocation returns for oldLocation, not the raw value.
		this.location = ServerConfig.parseLocation(oldLocation);
	}
	
	public final String toString() {
		return super.toString() + " location:" + location;
	}
}
