/*
 * Runs the test server as a child process for one test class through JUnit's ExternalResource.
 * before() launches it with sh, a daemon reader echoes every output line into lines() and takes
 * the port from the ready line, and after() stops the process. Tests call useIn(context) so the
 * app talks to url(). The static await helpers poll a condition while idling Robolectric's main
 * looper, which is how callbacks posted from background threads get delivered.
 */
package cc.dorledex.major.testsupport;

import android.content.Context;
import android.os.Looper;

import cc.dorledex.major.common.util.UserSession;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The replacement server (stubs/server) as its own process for a test class, a class rule
 * ({@code @ClassRule public static final TestServer server = new TestServer();}); useIn(context)
 * before each test. The Maven
 * build writes its launcher next to the native library dir (java.library.path), target/stub-server.
 * The server's output is echoed and kept in lines().
 */
public class TestServer extends ExternalResource {

    private final String[] command;
    private Process process;
    /**
     * The reader thread writes this list and the test threads read it, so it uses a copy-on-write
     * list.
     */
    private final List<String> lines = new CopyOnWriteArrayList<>();
    /**
     * Set by the reader thread. The latch count-down happens after it is set, so url() sees it
     * once before() returns.
     */
    private volatile int port;

    /** the API on a free port */
    public TestServer() {
        this("0");
    }

    /** with the fixed https ClientConf host too, on this port (the JVM maps its name to 127.0.0.1) */
    public TestServer(int httpsPort) {
        this("0", String.valueOf(httpsPort));
    }

    private TestServer(String... ports) {
        // Takes the parent of the first java.library.path entry, where the launcher sits. For
        // example an entry a/b gives a/stub-server.
        File target = new File(System.getProperty("java.library.path").split(File.pathSeparator)[0]).getParentFile();
        // The command is sh, the launcher path, then each port argument, so two ports give four
        // entries.
        command = new String[ports.length + 2];
        command[0] = "sh";
        command[1] = new File(target, "stub-server").getPath();
        System.arraycopy(ports, 0, command, 2, ports.length);
    }

    @Override
    protected void before() throws IOException, InterruptedException {
        // Merging stderr into stdout lets the one reader see all output.
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        final CountDownLatch ready = new CountDownLatch(1);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                // Reading goes on after the ready line, so later request logs keep arriving in
                // lines().
                while ((line = in.readLine()) != null) {
                    System.out.println(line);
                    lines.add(line);
                    if (line.startsWith("stub-server ready ")) {
                        // The prefix "stub-server ready " is 18 characters. For "stub-server ready
                        // 51234", substring(18) gives "51234".
                        port = Integer.parseInt(line.substring(18).trim());
                        ready.countDown();
                    }
                }
            } catch (IOException ignored) {
            }
        });
        // A daemon thread, so the reader never keeps the JVM alive.
        reader.setDaemon(true);
        reader.start();
        // The hook stops the process at JVM exit even if after() never runs.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        // Gives up after 30 seconds, kills the process and puts all output so far into the
        // exception message.
        if (!ready.await(30, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new IOException("stub server did not start: " + lines);
        }
    }

    @Override
    protected void after() {
        process.destroy();
        try {
            // Waits up to 10 seconds for the process to exit; an interrupt just ends the wait.
            process.waitFor(10, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
        }
    }

    /** "http://127.0.0.1:PORT/" */
    public String url() {
        return "http://127.0.0.1:" + port + "/";
    }

    /** points the app at this server (preference server_dynamic_host and the session's copy) */
    public void useIn(Context context) {
        UserSession.getInstance().setServerHost(context, url());
    }

    /** the server's output so far (request log, mailed codes) */
    public List<String> lines() {
        return lines;
    }

    /** the next reply on this API path goes out as plain JSON, which the app's codec cannot decode */
    public void garbleNextReply(String path) throws IOException {
        // The API path is URL-encoded into the query string.
        HttpURLConnection c = (HttpURLConnection) new URL(url() + "_stub/garble?path="
                + URLEncoder.encode(path, "UTF-8")).openConnection();
        // A non-200 status fails the test.
        assertTrue(c.getResponseCode() == 200);
        c.disconnect();
    }

    /** runs the main looper until the condition holds (work on other threads posts back to it) */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // A 30-second deadline. Each round checks the condition, then idles the looper and sleeps
        // 20 ms so other threads can post their work.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // idle() runs only messages that are already due; delayed messages need
            // awaitWithClock.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** as await, letting the main looper's clock run (for screens that post delayed messages) */
    public static void awaitWithClock(BooleanSupplier condition) throws InterruptedException {
        await(() -> {
            // Each check first moves the looper clock on by 50 ms, so delayed messages eventually
            // come due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.getAsBoolean();
        });
    }
}
