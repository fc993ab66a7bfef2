/*
 * Drives the Papercraft client end to end: each test launches a fresh JVM running
 * net.minecraft.client.main.Main on the test class path, types scripted commands into its standard
 * input and checks the text it prints. A loopback HTTP server, started once for the class, serves
 * the built Paper JAR after a half-second delay. Its URL reaches the child through the
 * papercraft.paperServerUrl system property. Each test gets its own temporary game directory as
 * the child's working directory, so worlds under papersaves never carry over between tests, and
 * some tests seed that directory before launching.
 */
package com.alradex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the stand-in client with the mod on its class path, as a person would, one process per test. */
class PapercraftTest {
    /**
     * Resolved against the working directory of the test run. Both the HTTP handler and the
     * byte-for-byte comparison of the downloaded copy read this file, so it has to exist before
     * the tests start.
     */
    private static final Path PAPER_JAR = Path.of("../stubs/paper/target/paper-server.jar");
    /**
     * Set once by serveThePaperJar and shared by every test; url is built from the port the server
     * actually bound.
     */
    private static HttpServer http;
    private static String url;

    /**
     * JUnit creates a new empty directory for each test. client() runs the game with it as the
     * working directory, and world() resolves saves inside it.
     */
    @TempDir
    File game;

    @BeforeAll
    static void serveThePaperJar() throws Exception {
        // Port 0 lets the system pick a free port, bound on the loopback address only; backlog 0
        // means the system default.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Only this path has a handler, so any other path, such as /missing.jar, is answered with
        // 404 by the HttpServer itself.
        http.createContext("/paper.jar", exchange -> {
            // The JAR is read again on every request, so each download returns the bytes currently
            // on disk.
            byte[] jar = Files.readAllBytes(PAPER_JAR);
            // The delay keeps the download running long enough for the "Creating World..." button
            // to be drawn before the "Downloaded" log line, which one test checks by position.
            LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(500)); // a download takes a while
            // Sending the exact length first gives the client a fixed-size response body.
            exchange.sendResponseHeaders(200, jar.length);
            exchange.getResponseBody().write(jar);
            exchange.close();
        });
        http.start();
        url = "http://127.0.0.1:" + http.getAddress().getPort() + "/paper.jar";
    }

    @AfterAll
    static void stopServing() {
        // Delay 0 stops at once without waiting for open exchanges to finish.
        http.stop(0);
    }

    /** Types the lines into the client ("sleep N" waits N ms), closes its input so that it quits, and returns its output. */
    private String client(String download, String... lines) throws Exception {
        // Uses the same Java installation as the test JVM.
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // The child inherits the whole test class path, which carries the mod and the game
        // classes. Merging stderr into stdout lets the one read below capture log lines and screen
        // dumps in the order they were written.
        Process p = new ProcessBuilder(java, "-Dpapercraft.paperServerUrl=" + download,
                "-cp", System.getProperty("java.class.path"), "net.minecraft.client.main.Main")
                .directory(game).redirectErrorStream(true).start();
        try (Writer in = new OutputStreamWriter(p.getOutputStream(), StandardCharsets.UTF_8)) {
            // Each line is flushed at once so the child acts on it before a following sleep,
            // letting background work such as the download run while the test waits.
            for (String line : lines) {
                // For "sleep 4000", substring(6) drops the "sleep " prefix and the test pauses
                // 4000 ms without sending anything.
                if (line.startsWith("sleep ")) Thread.sleep(Long.parseLong(line.substring(6)));
                else {
                    in.write(line + "\n");
                    in.flush();
                }
            }
        }
        // Output is read in full before waitFor. readAllBytes returns only when the child closes
        // its output, and reading first keeps the child from blocking on a full pipe.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Fails if the child has not exited within 60 seconds after its output ended.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        return out;
    }

    private static void says(String out, String... expected) {
        for (String e : expected) assertTrue(out.contains(e), () -> "expected \"" + e + "\" in:\n" + out);
    }

    private File world(String name) {
        return new File(game, "papersaves/" + name);
    }

    @Test
    void initializeLogsHello() throws Exception {
        says(client(url), "Loading mod papercraft 1.0.0", "INFO papercraft - Hello Fabric world!");
    }

    @Test
    void titleScreenButtonOpensPaperWorlds() throws Exception {
        says(client(url, "click Paper Worlds"), "== Minecraft ==\n  button \"Paper Worlds\" at 5,5 size 80x18",
                "== Paper Worlds ==\n  draws \"Paper Worlds\" centred at 213,40");
    }

    @Test
    void paperWorldsLeadsToCreateOrBackToANewTitleScreen() throws Exception {
        // Searching from the first "Create Paper World" makes sure the title screen found comes
        // from the Back clicks, not the one shown at start-up.
        String out = client(url, "click Paper Worlds", "click My Worlds", "click Back to Paper Worlds", "click Back");
        says(out, "== Create Paper World ==\n  draws \"Create Paper World\" centred at 213,40",
                "text field \"World Name\" at 113,90 size 200x20 text \"\" (focused)",
                "== Minecraft ==\n  button \"Paper Worlds\" at 5,5 size 80x18\n");
        assertTrue(out.indexOf("== Minecraft ==", out.indexOf("Create Paper World")) > 0);
    }

    @Test
    void newWorldDownloadsAcceptsTheEulaAndStartsTheServer() throws Exception {
        // The second run types "survival" and expects that directory to exist already, so this
        // first run (typing "survivall" and then key 259) must have created the same world.
        String out = client(url, "click Paper Worlds", "click My Worlds", "type survivall", "key 259", "click New World",
                "sleep 4000", "show");
        assertTrue(out.indexOf("button \"Creating World...\" at 113,140") < out.indexOf("Downloaded Paper server JAR"), out);
        // out accumulates both runs so the checks below can match messages from either. The game
        // directory persists across both launches within one test.
        out += client(url, "click Paper Worlds", "click My Worlds", "type survival", "click New World", "sleep 4000");
        File jar = new File(world("survival"), "paper-1.21.4-230.jar");
        assertArrayEquals(Files.readAllBytes(PAPER_JAR), Files.readAllBytes(jar.toPath()));
        // endsWith leaves room for any lines written before the EULA setting.
        assertTrue(Files.readString(world("survival").toPath().resolve("eula.txt")).endsWith("eula=true"));
        says(out, "Created the Paper World save directory at: " + world("survival").getAbsolutePath(),
                "Downloaded Paper server JAR to: " + jar.getAbsolutePath(),
                "Paper server started in directory: " + world("survival").getAbsolutePath(),
                "button \"Creating World...\" at 113,140 size 200x20\n  button \"New World\" at 9000,9000",
                "button \"Creating World...\" at 9000,9000 size 200x20\n  button \"New World\" at 113,140",
                "The Paper World save directory already exists at: " + world("survival").getAbsolutePath(),
                "Steve joined the game", "Done!");
    }

    @Test
    void aNameLeavingPapersavesIsRefusedAndAFailedDownloadIsReported() throws Exception {
        // "../escape" would resolve outside papersaves. Nothing may appear beside it in the game
        // directory, and New World must be back at its normal position in the last screen dump.
        String out = client(url, "click Paper Worlds", "click My Worlds", "type ../escape", "click New World", "sleep 1000", "show");
        says(out, "Invalid Paper World name: ../escape");
        says(out.substring(out.lastIndexOf("== Create Paper World ==")), "button \"New World\" at 113,140");
        assertFalse(new File(game, "escape").exists());
        // An empty name is refused too; the newline right after the colon proves the name printed
        // was empty, and papersaves itself is never created.
        says(client(url, "click Paper Worlds", "click My Worlds", "click New World", "sleep 1000", "show"), "Invalid Paper World name: \n");
        assertFalse(new File(game, "papersaves").exists());
        // A path the HTTP server has no handler for, so the client receives 404.
        String failed = client("http://127.0.0.1:" + http.getAddress().getPort() + "/missing.jar",
                "click Paper Worlds", "click My Worlds", "type lost", "click New World", "sleep 1000", "show");
        says(failed, "Failed to download Paper server JAR. Response Code: 404");
        says(failed.substring(failed.lastIndexOf("== Create Paper World ==")), "button \"New World\" at 113,140");
        assertFalse(failed.contains("Paper server started"), failed);
    }

    @Test
    void loadWorldListsTheWorldsAndStartsTheOneClicked() throws Exception {
        // Only beta gets a JAR, so clicking beta starts a server without any download.
        world("alpha").mkdirs();
        world("beta").mkdirs();
        Files.copy(PAPER_JAR, world("beta").toPath().resolve("paper-1.21.4-230.jar"));
        String out = client(url, "click Paper Worlds", "click My Worlds", "click Load World", "click beta", "sleep 4000", "click beta");
        says(out, "  button \"Back\" at 113,10 size 200x20\n", "button \"alpha\"", "button \"beta\"",
                "Paper server started in directory: " + world("beta").getAbsolutePath(), "Done!",
                "A Paper server is already running; quit the game to stop it.");
        // split with limit -1 keeps trailing empty parts, so the part count minus one is the
        // number of occurrences. Beta is clicked twice but must start only once.
        assertEquals(1, out.split("Paper server started", -1).length - 1);
    }

    @Test
    void backToPaperWorldsReturns() throws Exception {
        String out = client(url, "click Paper Worlds", "click My Worlds", "click Back to Paper Worlds");
        assertTrue(out.lastIndexOf("== Paper Worlds ==") > out.indexOf("== Create Paper World =="));
    }

    @Test
    void quittingStopsAStartedServer() throws Exception {
        // Seeding the JAR skips the download. After quit, the stop messages must follow "Done!" in
        // order.
        world("alpha").mkdirs();
        Files.copy(PAPER_JAR, world("alpha").toPath().resolve("paper-1.21.4-230.jar"));
        String out = client(url, "click Paper Worlds", "click My Worlds", "click Load World", "click alpha", "sleep 4000", "quit");
        int stopping = out.indexOf("Stopping Paper server...");
        assertTrue(stopping > out.indexOf("Done!") && out.indexOf("Paper server stopped.") > stopping, out);
    }
}
