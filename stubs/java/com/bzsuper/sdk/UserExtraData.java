/*
 * Stand-in for the game framework's role data, filled in by the game.
 */
package com.bzsuper.sdk;

public class UserExtraData {

	private final String serverName;

	public UserExtraData(String serverName) {
		this.serverName = serverName;
	}

	public String getServerName() {
		return serverName;
	}
}
