package com.jalvenia.transportation.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalvenia.transportation.network.parse.NextBusParser;
import com.jalvenia.transportation.network.parse.RouteConfigParser;
import com.jalvenia.transportation.network.parse.RouteDirectionParser;
import com.jalvenia.transportation.network.parse.RouteListParser;
import com.jalvenia.transportation.network.parse.RoutePredictionParser;
import com.jalvenia.transportation.network.parse.ScheduleParser;
import com.jalvenia.transportation.network.parse.VehicleLocationParser;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;

/** The error paths of the feed: NextBus Error and cut-off answers, and WebServiceModule's failure status. */
@RunWith(RobolectricTestRunner.class)
public class ParsersTest {

	/**
	 * Every answer starts with the prolog and an open body element. The error body closes it and
	 * the cut body never does, so only the body text decides the outcome.
	 */
	private static final String HEAD = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n<body copyright=\"c\">\n";

	private static InputStream xml(String body) {
		// The bodies are ASCII, so getBytes() gives the same bytes under any default charset.
		return new ByteArrayInputStream((HEAD + body).getBytes());
	}

	/**
	 * An Error answer: the route list, route config and schedule parsers report ERROR_NEXTBUS_SERVER
	 * (the prediction parser's is tested in NextBusFeedTest); the vehicle and direction parsers look
	 * for no Error and hand back nothing, which their callers show as no vehicles, no direction.
	 */
	@Test
	public void errorAnswer() throws Exception {
		// The Error element is well formed and closed, so any failure status comes from the Error
		// element and not from a parse error.
		String error = "<Error shouldRetry=\"false\">Could not get route \"X\" for agency bronx.</Error>\n</body>\n";
		RouteListParser list = new RouteListParser(xml(error));
		list.parse();
		assertEquals(NextBusParser.ERROR_NEXTBUS_SERVER, list.getStatus());
		assertTrue(list.getRoutes().isEmpty());
		RouteConfigParser config = new RouteConfigParser(xml(error));
		config.parse();
		assertEquals(NextBusParser.ERROR_NEXTBUS_SERVER, config.getStatus());

		ScheduleParser schedule = new ScheduleParser(xml(error));
		schedule.parse();
		assertEquals(NextBusParser.ERROR_NEXTBUS_SERVER, schedule.getStatus());
		assertTrue(schedule.mRouteSchedule.isEmpty());
		VehicleLocationParser vehicles = new VehicleLocationParser(xml(error));
		vehicles.parse();
		// SUCCESS here is the expected result: these parsers skip the Error element and return
		// empty lists.
		assertEquals(NextBusParser.SUCCESS, vehicles.getStatus());
		assertTrue(vehicles.getVehicleLocations().isEmpty());
		RouteDirectionParser directions = new RouteDirectionParser(xml(error));
		directions.parse();
		assertEquals(NextBusParser.SUCCESS, directions.getStatus());
		assertTrue(directions.getDirections().isEmpty());
	}

	/** An answer cut off mid-element: every parser reports ERROR_PARSE, so no caller takes a half list. */
	@Test
	public void cutOffAnswer() throws Exception {
		// The answer ends inside an attribute value, before any element is closed, so every parser
		// reaches an unexpected end of input.
		String cut = "<route tag=\"Bx1\" title=\"Bx1\">\n<stop tag=\"gc1";
		// Each parser gets its own stream, because one parser reading a stream consumes it.
		NextBusParser[] parsers = { new RouteListParser(xml(cut)), new RouteConfigParser(xml(cut)), new RoutePredictionParser(xml(cut)),
				new ScheduleParser(xml(cut)), new VehicleLocationParser(xml(cut)), new RouteDirectionParser(xml(cut)) };
		for (NextBusParser parser : parsers) {
			parser.parse();
			// The class name is the assertion message, so a failure names the parser.
			assertEquals(parser.getClass().getSimpleName(), NextBusParser.ERROR_PARSE, parser.getStatus());
		}
	}

	/**
	 * WebServiceModule: a plain answer to a gzip request (execute(true)) is ERROR_GENERAL while
	 * execute() takes it; a port where nothing listens is ERROR_GENERAL with no stream.
	 */
	@Test
	public void webServiceModuleFailures() throws Exception {
		// Port 0 lets the system choose a free port; the test reads it back from getAddress().
		HttpServer plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		plain.createContext("/", ex -> {
			// The declared length 5 matches "plain", so the answer is complete and plain, with no
			// Content-Encoding.
			ex.sendResponseHeaders(200, 5);
			ex.getResponseBody().write("plain".getBytes());
			ex.close();
		});
		plain.start();
		URI uri = URI.create("http://localhost:" + plain.getAddress().getPort() + "/");
		WebServiceModule gzip = new WebServiceModule(uri);
		// The request asks for gzip but gets plain bytes, which gzip decoding cannot read.
		gzip.execute(true);
		assertEquals(WebServiceModule.ERROR_GENERAL, gzip.getStatus());
		WebServiceModule module = new WebServiceModule(uri);
		assertNotNull(module.execute());
		assertEquals(WebServiceModule.SUCCESS, module.getStatus());
		plain.stop(0);

		// The server stopped at once (stop(0)), so the same port now refuses the connection.
		WebServiceModule refused = new WebServiceModule(uri);
		assertNull(refused.execute());
		assertEquals(WebServiceModule.ERROR_GENERAL, refused.getStatus());
	}
}
