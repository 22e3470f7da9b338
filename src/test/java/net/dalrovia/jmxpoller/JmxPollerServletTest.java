/*
 * Tests a servlet that keeps writing a formatted line to a file, built from date and JMX fields.
 * Each test creates servlets through start(), which mocks the ServletConfig and records every
 * ServletContext.log message in logged. Tests read the output with lines() and use await() to
 * re-check a condition until POLL_WAIT passes. JMX tests open a target with startTarget(), which
 * exposes this JVM's platform MBean server over RMI on loopback. tearDown() destroys every servlet
 * that start() initialised, then stops the target, so no polling thread or registry carries over
 * to the next test.
 */
package net.dalrovia.jmxpoller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the servlet as the container does: init() with a ServletConfig, then its polling thread,
 * or evaluate() where waiting adds nothing. The JMX target is a connector server over this JVM's
 * platform MBean server, behind an RMI registry on a free loopback port.
 */
public class JmxPollerServletTest {

	// A poll comes every ten seconds; one wait covers one poll with room to spare.
	private static final long POLL_WAIT = 15000;
	/**
	 * Binds each server socket to the loopback address, with the default backlog. Both the
	 * registry and the connector's own RMI export use it.
	 */
	private static final RMIServerSocketFactory LOOPBACK = port -> new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
	/**
	 * The target serves this same JVM's MBeans, so the VmName read over JMX must equal this
	 * locally read value.
	 */
	private static final String VM_NAME = ManagementFactory.getRuntimeMXBean().getVmName();

	/**
	 * Each test gets a fresh directory, so an output file is absent until the servlet first writes
	 * it; the output.exists() checks rely on that.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Messages can come from the polling thread while the test thread streams over them in
	 * loggedContains(), so the list must allow concurrent add and iteration.
	 */
	private final List<String> logged = new CopyOnWriteArrayList<>();
	/**
	 * Holds only servlets whose init() returned, so a start that throws leaves nothing for
	 * tearDown to destroy.
	 */
	private final List<JmxPollerServlet> servlets = new ArrayList<>();
	private Registry registry;
	/**
	 * A null server means no target is running; stopTarget() checks this field.
	 */
	private JMXConnectorServer server;


	@BeforeClass
	public static void setUpRmi() {
		// Stubs then name the loopback address that the target listens on.
		System.setProperty("java.rmi.server.hostname", "localhost");
	}


	@After
	public void tearDown() throws IOException {
		for (JmxPollerServlet servlet : this.servlets)
			servlet.destroy();
		// Does nothing when no target was started or the test already stopped it.
		this.stopTarget();
	}


	@Test
	public void startLogsTheOutputFileAndPollsOrRefusesWithoutAMandatoryParameter() throws Exception {
		File output = this.output("out.log");
		this.start(output, "polled", null);
		assertTrue(this.loggedContains("JMX Poller : Logging to " + output.getAbsolutePath()));
		// A format with no fields is written literally. Waiting for exactly one line succeeds
		// before the next poll, ten seconds later, can add a second.
		await(() -> lines(output).equals(Arrays.asList("polled")));

		// Both failing starts throw from init(), before the servlet is added to servlets.
		ServletException e = assertThrows(ServletException.class, () -> this.start(null, "polled", null));
		assertEquals("Missing mandatory parameter : OUTPUT_FILENAME", e.getMessage());
		e = assertThrows(ServletException.class, () -> this.start(output, null, null));
		assertEquals("Missing mandatory parameter : OUTPUT_FORMAT", e.getMessage());
	}


	@Test
	public void eachPollWritesOneTimedLineAppendedOrOverwritten() throws Exception {
		File appended = this.output("appended.log");
		File overwritten = this.output("overwritten.log");
		// The literal "%" and "." must come through unchanged beside the two date fields.
		String format = "${date:yyyy} at ${date:HH:mm:ss}, 100%.";
		this.start(overwritten, format, "TRUE");
		this.start(appended, format, null);
		await(() -> lines(overwritten).size() == 1);
		String first = lines(overwritten).get(0);
		// Polls are ten seconds apart, so the HH:mm:ss text differs once a later poll has replaced
		// the line.
		await(() -> {
			List<String> lines = lines(overwritten);
			return !lines.isEmpty() && !lines.get(lines.size() - 1).equals(first);
		});
		// Only one line remains after a second poll, which shows the file was rewritten rather
		// than appended.
		assertEquals(1, lines(overwritten).size());

		await(() -> lines(appended).size() == 2);
		String year = new SimpleDateFormat("yyyy").format(new Date());
		List<String> lines = lines(appended);
		assertTrue(lines.get(0), lines.get(0).matches(year + " at \\d\\d:\\d\\d:\\d\\d, 100%\\."));
		assertNotEquals(lines.get(0), lines.get(1));
	}


	@Test
	public void jmxFieldWritesTheAttributeOrTheCompositeItemOrTheWholeComposite() throws Exception {
		String url = this.startTarget(freePort());
		// The format is never exercised here; evaluate(String) reads single field expressions
		// directly.
		JmxPollerServlet servlet = this.start(this.output("out.log"), "unused", null);
		String heap = "jmx:-U " + url + " -O java.lang:type=Memory -A HeapMemoryUsage";

		// -U gives the service URL, -O the object name and -A the attribute.
		assertEquals(VM_NAME, servlet.evaluate("jmx:-U " + url + " -O java.lang:type=Runtime -A VmName"));
		long init = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getInit();
		// -K picks one item of a composite attribute. The initial heap size stays fixed while the
		// JVM runs, so the remote and local values can be compared; "used" changes, so it is only
		// checked for presence.
		assertEquals(String.valueOf(init), servlet.evaluate(heap + " -K init"));
		String whole = servlet.evaluate(heap);
		assertTrue(whole, whole.contains("init=" + init + ",") && whole.contains("used="));

		// An item without a value leaves the field without one.
		ObjectName name = new ObjectName("net.dalrovia.jmxpoller:type=ItemHolder");
		// Through MXBean mapping, Item becomes a composite with one item, "name", and this holder
		// returns null for it.
		ItemHolderMXBean holder = () -> () -> null;
		ManagementFactory.getPlatformMBeanServer().registerMBean(holder, name);
		try {
			assertNull(servlet.evaluate("jmx:-U " + url + " -O " + name + " -A Item -K name"));
		} finally {
			ManagementFactory.getPlatformMBeanServer().unregisterMBean(name);
		}
	}


	@Test
	public void unreachableTargetWritesNoLineUntilItIsBack() throws Exception {
		int port = freePort();
		File output = this.output("out.log");
		// Nothing listens on the port yet. The date field alone has a value, but it is not written
		// without the JMX field.
		this.start(output, "${date:yyyy} ${jmx:-U " + url(port) + " -O java.lang:type=Runtime -A VmName}", null);
		await(() -> this.loggedContains("Data incomplete."));
		assertTrue(this.loggedContains("Failed to poll JMX for " + url(port)));
		assertFalse(output.exists());

		// Starting the target on the same port lets a later poll connect and write the full line.
		this.startTarget(port);
		await(() -> lines(output).size() == 1);
		assertEquals(new SimpleDateFormat("yyyy").format(new Date()) + " " + VM_NAME, lines(output).get(0));
	}


	@Test
	public void destroyEndsThePollingThread() throws Exception {
		// The snapshot excludes any older "JMX Poller" thread, so the thread found is the one this
		// servlet started.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		File output = this.output("out.log");
		JmxPollerServlet servlet = this.start(output, "polled", null);
		Thread poller = Thread.getAllStackTraces().keySet().stream()
				.filter(t -> !before.contains(t) && "JMX Poller".equals(t.getName())).findFirst().get();

		servlet.destroy();
		// The join is bounded, so a thread that never ends fails the assertion rather than hanging
		// the test.
		poller.join(POLL_WAIT);
		assertFalse(poller.isAlive());
		assertFalse(output.exists());
	}


	@Test
	public void fieldsOtherThanDateOrJmxAndUnknownOptionsAreRejected() throws Exception {
		JmxPollerServlet servlet = this.start(this.output("out.log"), "unused", null);
		// evaluate takes an expression without the surrounding "${}".
		RuntimeException e = assertThrows(RuntimeException.class, () -> servlet.evaluate("time:HH"));
		assertEquals("Unparsable field expression 'time:HH'.", e.getMessage());
		e = assertThrows(RuntimeException.class, () -> servlet.evaluate("jmx:-U url -X x"));
		assertEquals("Invalid argument specifier '-X'", e.getMessage());
	}


	@Test
	public void unknownMBeanOrAttributeGiveNoLineAndALostTargetIsConnectedAgain() throws Exception {
		int port = freePort();
		String url = this.startTarget(port);
		String runtime = "jmx:-U " + url + " -O java.lang:type=Runtime -A ";
		JmxPollerServlet servlet = this.start(this.output("out.log"),
				"${date:yyyy} ${" + runtime + "VmName} ${" + runtime + "NoSuchAttribute}", null);

		// Not even the fields that have a value are written.
		assertNull(servlet.evaluate());
		// The failure message names the URL, object name and attribute, joined by colons.
		assertTrue(this.loggedContains("Failed to poll JMX for " + url + ":java.lang:type=Runtime:NoSuchAttribute"));
		assertNull(servlet.evaluate("jmx:-U " + url + " -O java.lang:type=NoSuchBean -A VmName"));
		assertTrue(this.loggedContains("Failed to poll JMX for " + url + ":java.lang:type=NoSuchBean:VmName"));

		// Each reset() stands for the next poll.
		this.stopTarget();
		// Resetting the request context stands for the start of a poll. After the target stops,
		// the read fails. After it restarts on the same port, a reset lets the read reach it
		// again.
		servlet.jmxRequestContext.reset();
		assertNull(servlet.evaluate(runtime + "VmName"));
		this.startTarget(port);
		servlet.jmxRequestContext.reset();
		assertEquals(VM_NAME, servlet.evaluate(runtime + "VmName"));
	}


	@Test
	public void fieldsSharingAnAttributeReadItOncePerPollAndAFailedReadEndsNoPolling() throws Exception {
		String url = this.startTarget(freePort());
		ObjectName name = new ObjectName("net.dalrovia.jmxpoller:type=ReadCounter");
		ManagementFactory.getPlatformMBeanServer().registerMBean(new ReadCounter(), name);
		try {
			File output = this.output("out.log");
			String usage = "jmx:-U " + url + " -O " + name + " -A Usage -K ";
			// Both fields use the same Usage attribute, so equal numbers on a line show that they
			// came from one read.
			this.start(output, "${" + usage + "used} ${" + usage + "committed}", null);
			// The failed first read costs that poll alone.
			await(() -> this.loggedContains("Data incomplete."));
			await(() -> lines(output).size() == 1);
			await(() -> lines(output).size() == 2);
			// Read 1 threw, so polls two and three write the counts 2 and 3, and polling went on
			// after the failure.
			assertEquals(Arrays.asList("2 2", "3 3"), lines(output));
		} finally {
			ManagementFactory.getPlatformMBeanServer().unregisterMBean(name);
		}
	}


	/**
	 * Counts the reads of its one attribute, a composite whose used and committed items both hold
	 * the count. The first read throws, as a remote getter may.
	 */
	public interface ReadCounterMXBean {
		/**
		 * MXBean mapping exposes this getter as the composite attribute Usage, with items init,
		 * used, committed and max.
		 */
		MemoryUsage getUsage();
	}

	public static class ReadCounter implements ReadCounterMXBean {
		private long reads;

		@Override
		public synchronized MemoryUsage getUsage() {
			// Every call is counted, the throwing first one included. The lock keeps the count
			// exact when remote calls reach the getter on different threads.
			if (++this.reads == 1)
				throw new IllegalStateException("First read");
			// -1 marks init and max as undefined, which MemoryUsage allows. used and committed
			// both hold the read count.
			return new MemoryUsage(-1, this.reads, this.reads, -1);
		}
	}


	/**
	 * Holds a composite attribute whose one item is null.
	 */
	public interface ItemHolderMXBean {
		Item getItem();
	}

	public interface Item {
		String getName();
	}


	/**
	 * Initialises a servlet as the container does, with a context that records what it logs. A
	 * null parameter is one that web.xml leaves out.
	 */
	private JmxPollerServlet start(File output, String format, String overwrite) throws ServletException {
		ServletContext context = mock(ServletContext.class);
		// Each log(String) call appends its message to logged, which loggedContains() then
		// searches.
		doAnswer(call -> this.logged.add(call.getArgument(0))).when(context).log(anyString());
		ServletConfig config = mock(ServletConfig.class);
		when(config.getServletContext()).thenReturn(context);
		when(config.getInitParameter("OUTPUT_FILENAME")).thenReturn(output == null ? null : output.getPath());
		when(config.getInitParameter("OUTPUT_FORMAT")).thenReturn(format);
		// start() passes "TRUE" to replace the file on each poll; null leaves the parameter unset,
		// and those servlets append.
		when(config.getInitParameter("OUTPUT_OVERWRITE")).thenReturn(overwrite);
		JmxPollerServlet servlet = new JmxPollerServlet();
		// init(ServletConfig) keeps the config for getServletContext() and getInitParameter() and
		// starts polling. The servlet is recorded only after this returns.
		servlet.init(config);
		this.servlets.add(servlet);
		return servlet;
	}


	private String startTarget(int port) throws IOException {
		// The null client factory keeps RMI's default. The loopback factory limits the registry to
		// this host.
		this.registry = LocateRegistry.createRegistry(port, null, LOOPBACK);
		this.server = JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL(url(port)),
				Collections.singletonMap(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, LOOPBACK),
				ManagementFactory.getPlatformMBeanServer());
		// Starting the server binds its stub under "jmxrmi" in the registry created above, which
		// the URL's JNDI path names.
		this.server.start();
		return url(port);
	}


	private static String url(int port) {
		return "service:jmx:rmi:///jndi/rmi://localhost:" + port + "/jmxrmi";
	}


	private void stopTarget() throws IOException {
		if (this.server != null) {
			this.server.stop();
			// Forced unexport closes the registry's socket even with calls in progress, so a later
			// startTarget() can reuse the same port.
			UnicastRemoteObject.unexportObject(this.registry, true);
			// Clearing the field makes a second stopTarget(), such as the one in tearDown(), do
			// nothing.
			this.server = null;
		}
	}


	private File output(String name) {
		return new File(this.folder.getRoot(), name);
	}


	private boolean loggedContains(String part) {
		return this.logged.stream().anyMatch(message -> message.contains(part));
	}


	private static int freePort() throws IOException {
		// Port 0 makes the system choose an unused port. Closing the socket frees that port for a
		// target, or for a URL that nothing answers yet.
		try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}


	private static List<String> lines(File file) {
		try {
			// A missing file counts as no lines, so await() can check output that the servlet has
			// not created yet.
			return file.exists() ? Files.readAllLines(file.toPath()) : Collections.emptyList();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}


	/**
	 * Each call has its own POLL_WAIT deadline, so consecutive awaits in one test each allow for
	 * one further poll.
	 */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + POLL_WAIT;
		while (!condition.getAsBoolean()) {
			// Checked only while the condition is false, so a condition already met passes at
			// once, with no sleep.
			assertTrue("Timed out waiting for a poll", System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
	}
}
