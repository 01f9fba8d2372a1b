/*
 * Stand-in for the game framework's pay order, filled in by the game.
 */
package com.bzsuper.sdk;

/**
 * Holds the game's order data; each getter returns its constructor value.
 */
public class PayParams {

	private final String orderID;
	private final String productName;
	private final int price;
	private final String roleName;
	private final String serverId;
	private final String serverName;

	public PayParams(String orderID, String productName, int price, String roleName, String serverId, String serverName) {
		this.orderID = orderID;
		this.productName = productName;
		this.price = price;
		this.roleName = roleName;
		this.serverId = serverId;
		this.serverName = serverName;
	}

	public String getOrderID() {
		return orderID;
	}

	public String getProductName() {
		return productName;
	}

	public int getPrice() {
		return price;
	}

	public String getRoleName() {
		return roleName;
	}

	public String getServerId() {
		return serverId;
	}

	public String getServerName() {
		return serverName;
	}
}
