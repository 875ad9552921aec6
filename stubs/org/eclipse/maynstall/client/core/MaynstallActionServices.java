package org.eclipse.maynstall.client.core;

/**
 * Stand-in for the client library that talks to the Pulse server (see README): hands out the
 * client.
 */
public class MaynstallActionServices {

	private static final MaynstallActionServices INSTANCE = new MaynstallActionServices();

	private final MaynstallClient client = new MaynstallClient();

	public static MaynstallActionServices getInstance() {
		return INSTANCE;
	}

	public MaynstallClient getMaynstallClient() {
		return client;
	}
}
