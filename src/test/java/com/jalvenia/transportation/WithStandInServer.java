package com.jalvenia.transportation;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;

import standin.StandInServer;

/**
 * Base of the tests that need the stand-in server: starts it before the class, lets each test's
 * background work settle after it, and stops the server after the class.
 */
public abstract class WithStandInServer {

	@BeforeClass
	public static void server() {
		StandInServer.start();
	}

	/**
	 * Settling runs after every test, so the last test's work also ends before stopServer.
	 */
	@After
	public void settle() {
		TestSupport.settle();
	}

	@AfterClass
	public static void stopServer() {
		StandInServer.stop();
	}
}
