/*
 * Tests the EliteHolographics plugin on an in-process Server, by default with the PlaceholderAPI
 * JAR added as a plugin and with every elite.holo permission granted to Steve. Each hologram is a
 * TextDisplay, plus an Interaction box when it is clickable, and carries its hologram name in
 * persistent data. entity() finds these by that tag across all worlds, and text() reads their
 * plain text. Some tests stop the server, write holos.yml or animation files under
 * plugins/EliteHolographics, and start again on the same data directory to test loading and
 * saving.
 */
package com.alradex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.Color;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HolographicsTest {
    /**
     * The plugin's entities store their hologram name under this key; entity() finds nothing
     * unless it matches exactly.
     */
    private static final NamespacedKey HOLO_NAME = new NamespacedKey("eliteholographics", "holo_name");

    @TempDir
    File dir;
    Server server;
    Player steve;

    private static File papi() throws Exception {
        // Finds where PlaceholderAPI was loaded from on the test class path so it can be installed
        // in the server as a plugin.
        return new File(PlaceholderAPI.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    }

    private void start(boolean withPapi) throws Exception {
        // Reusing dir keeps holos.yml and animations across a stop and start within one test.
        // steve is looked up again and given the permissions on each start.
        server = withPapi ? Server.start(dir, new File("target/classes"), papi()) : Server.start(dir, new File("target/classes"));
        steve = server.getPlayerExact("Steve");
        for (String p : List.of("use", "create", "delete", "edit", "move", "reload", "console")) steve.addPermission("elite.holo." + p);
    }

    @BeforeEach
    void startWithPlaceholderApi() throws Exception {
        start(true);
    }

    private static void says(String out, String... expected) {
        for (String e : expected) assertTrue(out.contains(e), () -> "expected \"" + e + "\" in:\n" + out);
    }

    private <T extends Entity> T entity(Class<T> type, String holo) {
        // Returns the first entity of the type whose tag equals the name, or null. Names must
        // match exactly, so a hologram created as "Welcome" is looked up as "welcome".
        for (var w : server.getWorlds())
            for (Entity e : w.getEntities())
                if (type.isInstance(e) && holo.equals(e.getPersistentDataContainer().get(HOLO_NAME, PersistentDataType.STRING)))
                    return type.cast(e);
        return null;
    }

    private String text(String holo) {
        // Multiple lines come back joined by newlines.
        return Server.plain(entity(TextDisplay.class, holo).text());
    }

    private void write(String path, String yaml) throws IOException {
        File f = new File(dir, "plugins/EliteHolographics/" + path);
        // Parent folders are created so animation files can be written before the plugin has made
        // them.
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), yaml);
    }

    /**
     * Covers the stored options: a fixed, rotated sign without background; a tinted hologram; an
     * interactive one with one valid and two malformed actions; an animated one; and one in a
     * world that is not loaded at start.
     */
    private static final String HOLOS = """
            holos:
              Sign: {world: world, x: 1.5, y: 6.0, z: 1.5, lines: ['<gold>Shop'], isStatic: true, yaw: 90.0, showBackground: false}
              tinted: {world: world, x: 3.0, y: 6.0, z: 0.0, lines: [one, two], bgColor: '#FF6600'}
              door: {world: world, x: 5.0, y: 6.0, z: 0.0, interactive: true, actions: ['MESSAGE:welcome {player}', 'nocolon', 'BAD:x']}
              blink: {world: world, x: 7.0, y: 6.0, z: 0.0, animation: blink}
              far: {world: nether, x: 0.0, y: 70.0, z: 0.0, lines: [away]}
            """;

    @Test
    void enableSpawnsEveryHologramAsStored() throws Exception {
        // The running server is stopped first so the files are in place before a new enable reads
        // them.
        server.run("stop");
        write("holos.yml", HOLOS);
        write("animations/blink.yml", "interval: 5\nframes:\n  - [lit]\n  - [dim]\n");
        start(true);
        says(server.transcript(), "Loaded animation 'blink' — 2 frame(s) @ 5 ticks.",
                "World 'nether' not loaded — 'far' will spawn when the world loads.",
                "EliteHolographics enabled — 5 hologram(s), 1 animation(s).");
        TextDisplay sign = entity(TextDisplay.class, "Sign");
        // isStatic gives a fixed billboard with the stored yaw.
        assertEquals(Display.Billboard.FIXED, sign.getBillboard());
        assertEquals(90f, sign.getLocation().getYaw());
        // showBackground false becomes a fully transparent background, and the hex bgColor gains
        // full alpha, printed as #FFFF6600.
        assertEquals(0, sign.getBackgroundColor().getAlpha());
        assertEquals("Shop", text("Sign"));
        // Without isStatic, the display faces the viewer.
        assertEquals(Display.Billboard.CENTER, entity(TextDisplay.class, "tinted").getBillboard());
        assertEquals("#FFFF6600", entity(TextDisplay.class, "tinted").getBackgroundColor().toString());
        assertEquals("one\ntwo", text("tinted"));
        // A hologram without lines shows its own name.
        assertEquals("door", text("door"));
        assertNotNull(entity(Interaction.class, "door"));
        assertEquals("lit", text("blink"));
        // Frames change every 5 ticks, so after 6 ticks the second frame shows.
        server.run("tick 6");
        assertEquals("dim", text("blink"));
        // The nether hologram spawns only once that world loads.
        assertNull(entity(TextDisplay.class, "far"));
        server.run("world nether");
        assertEquals("away", text("far"));
    }

    @Test
    void helpForNoOrAnUnknownSubcommand() {
        says(server.run("/holo"), "━━━ EliteHolographics ━━━", "/holo create <name> [text] — Create a hologram at your position");
        says(server.run("/holo spin"), "/holo papi <name> <on|off> — Toggle PlaceholderAPI live refresh");
    }

    @Test
    void createPlacesANewHologramAboveThePlayer() {
        // Names are lower-cased, the display spawns at y 6.5, and with no text the name becomes
        // the only line.
        says(server.run("/holo create Welcome <aqua>Hello there"), "Created 'welcome'.");
        TextDisplay d = entity(TextDisplay.class, "welcome");
        assertEquals("Hello there", text("welcome"));
        assertEquals(6.5, d.getLocation().getY());
        server.run("/holo create plain");
        assertEquals("plain", text("plain"));
        // The duplicate check matches the lower-cased name.
        says(server.run("/holo create welcome again"), "A hologram named 'welcome' already exists.");
        says(server.run("console holo create other"), "This command is in-game only.");
    }

    @Test
    void deleteRemovesTheHologram() {
        server.run("/holo create a");
        server.run("/holo create b");
        // "remove" does the same as delete. Afterwards the world holds no entities, so the display
        // is gone and no other entity remains.
        says(server.run("/holo delete a"), "Deleted hologram 'a'.");
        server.run("/holo remove b");
        assertNull(entity(TextDisplay.class, "a"));
        assertTrue(steve.getWorld().getEntities().isEmpty());
        says(server.run("/holo delete a"), "No hologram named 'a'. Use /holo list.");
    }

    @Test
    void editReplacesAnExistingLine() {
        server.run("/holo create h one");
        server.run("/holo addline h two");
        // edit and setline do the same thing, with 1-based line numbers.
        says(server.run("/holo edit h 2 <red>second"), "Updated line 2 of 'h'.");
        server.run("/holo setline h 1 first");
        assertEquals("first\nsecond", text("h"));
        says(server.run("/holo edit h 3 x"), "Line 3 doesn't exist — 'h' has 2 line(s).");
        says(server.run("/holo edit h x y"), "Line number must be an integer.");
    }

    @Test
    void addLineAppends() {
        server.run("/holo create h one");
        // Every word after the name becomes the one new line.
        says(server.run("/holo addline h two words"), "Added line 2 to 'h'.");
        assertEquals("one\ntwo words", text("h"));
    }

    @Test
    void removeLineKeepsTheLastOne() {
        server.run("/holo create h one");
        server.run("/holo addline h two");
        says(server.run("/holo removeline h 1"), "Removed line 1 from 'h'.");
        assertEquals("two", text("h"));
        // delline does the same as removeline, and the last remaining line cannot be removed.
        says(server.run("/holo delline h 1"), "Cannot remove the last line. Use /holo delete h instead.");
    }

    @Test
    void insertLineClampsThePosition() {
        server.run("/holo create h middle");
        // Positions are clamped. With one line, 10 becomes 2, which appends, and -5 becomes 1,
        // which goes first.
        says(server.run("/holo insertline h 10 last"), "Inserted line at position 2 in 'h'.");
        server.run("/holo insertline h -5 first");
        assertEquals("first\nmiddle\nlast", text("h"));
        says(server.run("/holo insertline h x y"), "Line must be a number.");
    }

    @Test
    void placeAtMeMovesTheHologramToThePlayer() {
        server.run("/holo create h");
        server.run("tp 10 5 -3");
        // The hologram goes to the player's x and z and 1.5 above the player's y, as 10, 5, -3
        // gives 10.0, 6.5, -3.0; placeatme is another name for the same move.
        says(server.run("/holo tp h"), "Moved 'h' to your location.");
        var at = entity(TextDisplay.class, "h").getLocation();
        assertEquals(List.of(10.0, 6.5, -3.0), List.of(at.getX(), at.getY(), at.getZ()));
        server.run("/holo placeatme h");
    }

    @Test
    void moveTakesAbsoluteOrRelativeCoordinates() {
        server.run("/holo create h");
        // From a player, ~ offsets from the player's position, so y becomes 5.0 and not the
        // hologram's 6.5. From the console, offsets apply to the hologram itself: 2.5 + 1 gives
        // 3.5 and 5.0 - 1 gives 4.0.
        says(server.run("/holo move h ~2 ~ 7"), "Moved 'h' to 2.500, 5.000, 7.000.");
        says(server.run("console holo move h ~1 ~-1 ~"), "Moved 'h' to 3.500, 4.000, 7.000.");
        // Coordinates that fail to parse leave the hologram where it was, x still 3.5.
        says(server.run("/holo move h 1 up 2"), "Invalid coordinates.");
        assertEquals(3.5, entity(TextDisplay.class, "h").getLocation().getX());
    }

    @Test
    void listInfoAndNearDescribeTheHolograms() {
        server.run("/holo create far");
        server.run("/holo move far 30 6 0");
        server.run("/holo create close");
        server.run("/holo move close 3 90 4");
        server.run("/holo create mid");
        server.run("/holo move mid 0 6 10");
        says(server.run("/holo list"), "Holograms (3)", " • far │ 1 line(s) @ world 30.0, 6.0, 0.0");
        // info prints the position to three decimals, the display mode, and the numbered lines.
        says(server.run("/holo info close"), "━━━ close ━━━", "Position:     3.000, 90.000, 4.000", "Mode:         billboard", "[1] close");
        // Distance ignores height. From Steve at x 0.5, z 0.5, close is √(2.5² + 3.5²) ≈ 4.3 even
        // though it is 85 blocks higher, and mid is √(0.5² + 9.5²) ≈ 9.5. Results are sorted
        // nearest first, and far, 29.5 away, is not listed.
        String near = server.run("/holo near");
        says(near, "Nearby (2)", " • close │ 4.3m", " • mid │ 9.5m");
        assertTrue(near.indexOf("close") < near.indexOf("mid"));
        // A radius of 2 finds nothing.
        says(server.run("/holo near 2"), "No holograms within 2 blocks.");
    }

    @Test
    void reloadReadsHologramsAndAnimationsFromDisk() throws IOException {
        server.run("/holo create h");
        // Overwriting holos.yml drops h from disk, so reload despawns it and spawns fresh. An
        // animation file with no interval still loads.
        write("holos.yml", "holos:\n  fresh: {world: world, x: 0, y: 6, z: 0, lines: [new]}\n");
        write("animations/pulse.yml", "frames:\n  - [a]\n");
        says(server.run("/holo reload"), "Reloaded 1 hologram(s) and 1 animation(s).");
        assertNull(entity(TextDisplay.class, "h"));
        assertEquals("new", text("fresh"));
    }

    @Test
    void staticTurnsTheHologramIntoAPanel() {
        server.run("/holo create h");
        // Facing east sets a fixed billboard with yaw 270, which info reports too.
        says(server.run("/holo static east h"), "Converted h to a static panel facing east.");
        TextDisplay d = entity(TextDisplay.class, "h");
        assertEquals(Display.Billboard.FIXED, d.getBillboard());
        assertEquals(270f, d.getLocation().getYaw());
        says(server.run("/holo info h"), "static (yaw=270°)");
    }

    @Test
    void backgroundCanBeHiddenColouredAndReset() {
        server.run("/holo create h");
        // off makes the background transparent, a hex colour gains full alpha, reset restores the
        // default, and a colour name is rejected.
        server.run("/holo bg h off");
        assertEquals(0, entity(TextDisplay.class, "h").getBackgroundColor().getAlpha());
        says(server.run("/holo bgc h #00FF00"), "Background color of 'h' set to #00FF00.");
        assertEquals("#FF00FF00", entity(TextDisplay.class, "h").getBackgroundColor().toString());
        server.run("/holo bg h reset");
        assertTrue(entity(TextDisplay.class, "h").isDefaultBackground());
        says(server.run("/holo bgc h green"), "Invalid hex color.");
    }

    @Test
    void actionsSwitchInteractivityOnAndOff() {
        server.run("/holo create h");
        // Turning interactivity on without actions spawns no box. The second toggle turns it off
        // again, and adding the first action switches it back on and spawns the box.
        says(server.run("/holo interactive h"), "Interactivity for 'h' is now ON.", "No actions yet");
        assertNull(entity(Interaction.class, "h"));
        server.run("/holo interactive h");
        says(server.run("/holo addaction h MESSAGE hello {player}"), "Interactivity auto-enabled.", "Action #1 added to 'h': MESSAGE → hello {player}");
        assertNotNull(entity(Interaction.class, "h"));
        // Action types are matched without regard to case, so "console" is stored as CONSOLE.
        server.run("/holo addaction h console say hi");
        says(server.run("/holo addaction h SHOUT x"), "Unknown type.");
        // After join, commands run as Alex, who holds elite.holo.edit but is still refused a
        // CONSOLE action. The action list read as Steve then shows that the action was never
        // stored.
        server.run("join Alex");
        server.run("perm elite.holo.edit");
        says(server.run("/holo addaction h CONSOLE op Alex"), "[Alex] [EliteHolo] You don't have permission.");
        server.run("player Steve");
        assertFalse(server.run("/holo actions h").contains("op Alex"));
        says(server.run("/holo actions h"), "Interactive: ON", "[1] MESSAGE → hello {player}", "[2] CONSOLE → say hi");
        server.run("/holo removeaction h 1");
        // Removing action 1 renumbers the rest, so index 2 no longer exists. Removing the last
        // action turns interactivity off and removes the box.
        says(server.run("/holo removeaction h 2"), "Invalid index. 'h' has 1 action(s).");
        says(server.run("/holo removeaction h 1"), "No actions remain — interactivity disabled automatically.");
        assertNull(entity(Interaction.class, "h"));
        server.run("/holo addaction h BROADCAST x");
        says(server.run("/holo clearactions h"), "Cleared all actions from 'h' and disabled interactivity.");
        says(server.run("/holo actions h"), "Interactive: OFF", "No actions configured yet.");
    }

    @Test
    void clickingTheBoxRunsTheActionsInOrderOncePerHalfSecond() throws Exception {
        // Alex joins so the broadcast can be seen reaching another player, and "player Steve"
        // makes Steve the one who clicks.
        server.join("Alex");
        server.run("player Steve");
        server.run("/holo create h");
        server.run("/holo addaction h MESSAGE hi {player}");
        server.run("/holo addaction h COMMAND holo list");
        server.run("/holo addaction h CONSOLE holo info h");
        server.run("/holo addaction h BROADCAST <gold>{player} clicked");
        int id = entity(Interaction.class, "h").getEntityId();
        // One click runs the four actions in order: a message to the clicker, a command run as the
        // clicker, a command run as the console, and a broadcast to every player and the console.
        String out = server.run("interact " + id);
        says(out, "[Steve] hi Steve", "[Steve] ━━━ Holograms (1) ━━━", "[console] ━━━ h ━━━", "[Alex] Steve clicked", "[console] Steve clicked");
        assertEquals(1, out.split("hi Steve", -1).length - 1);
        assertTrue(out.indexOf("hi Steve") < out.indexOf("Holograms (1)") && out.indexOf("Holograms (1)") < out.indexOf("━━━ h ━━━"));
        // A second click right away does nothing. The cooldown is measured in real time, so after
        // a 550 ms wait, just past half a second, a click works again.
        assertFalse(server.run("interact " + id).contains("hi Steve"));
        Thread.sleep(550);
        says(server.run("interact " + id), "hi Steve");
    }

    @Test
    void animationsAreWrittenListedAssignedAndRemoved() {
        // Names are lower-cased into a .yml file. A name with a path separator is refused and
        // nothing is written outside animations. The new file holds a two-frame template at 20
        // ticks per frame, and it is listed once the animations are reloaded.
        says(server.run("/holo newanim Wave"), "Created animations/wave.yml.");
        says(server.run("/holo newanim wave"), "Animation 'wave.yml' already exists.");
        says(server.run("/holo newanim ../x"), "Failed to create file: Invalid animation name: ../x");
        assertFalse(new File(dir, "plugins/EliteHolographics/x.yml").exists());
        server.run("/holo reload");
        says(server.run("/holo listanim"), "Animations (1)", " • wave │ 2 frame(s) @ 20 ticks");
        says(server.run("/holo createanim w wave"), "Created animated hologram 'w' using animation 'wave'.");
        assertEquals("✦ wave ✦\nEdit me in animations/wave.yml", text("w"));
        // After 21 ticks, the second frame shows.
        server.run("tick 21");
        assertEquals("✦ wave ✦\nThen reload with /holo reload", text("w"));
        server.run("/holo create s still");
        says(server.run("/holo setanim s wave"), "Animation for 's' set to 'wave'.");
        // "none" is looked up as an animation name, not taken as a way to clear one.
        says(server.run("/holo setanim s none"), "Animation 'none' not found.");
        // Without the animation, the hologram shows its static lines, which createanim set to the
        // first frame's text, and further ticks no longer change them.
        says(server.run("/holo removeanim w"), "Animation removed from 'w'. Now showing static lines.");
        server.run("tick 40");
        assertEquals("✦ wave ✦\nEdit me in animations/wave.yml", text("w"));
        says(server.run("/holo removeanim w"), "'w' is not animated.");
    }

    @Test
    void papiRefreshRereadsPlaceholdersEverySecond() {
        // The placeholder is expanded once at creation. With refresh on, it is expanded again
        // after 20 ticks, which picks up the second player.
        server.run("/holo create h Online: %server_online%");
        assertEquals("Online: 1", text("h"));
        says(server.run("/holo papi h on"), "PAPI refresh for 'h' is now ON.");
        server.join("Alex");
        server.run("tick 20");
        assertEquals("Online: 2", text("h"));
    }

    @Test
    void withoutPlaceholderApiPlaceholdersStayAsTyped() throws Exception {
        // Restarts without PlaceholderAPI: text keeps the placeholder as typed, and turning
        // refresh on is refused.
        server.run("stop");
        start(false);
        says(server.transcript(), "PlaceholderAPI not found — placeholders disabled.");
        server.run("/holo create h Online: %server_online%");
        assertEquals("Online: %server_online%", text("h"));
        says(server.run("/holo papi h on"), "PlaceholderAPI is not installed on this server.");
    }

    @Test
    void aChunkLoadedFromDiskRespawnsAMissingDisplay() {
        server.run("/holo create h");
        // 40, -20 lies in chunk 2, -2 (40/16 and -20/16 rounded down). Unloading that chunk
        // removes the display, and loading it spawns the display again.
        server.run("/holo move h 40 6 -20");
        server.run("unload 2 -2");
        assertNull(entity(TextDisplay.class, "h"));
        server.run("load 2 -2");
        assertEquals("h", text("h"));
        // The world's load event may come after its chunks have spawned the display again.
        server.getPluginManager().callEvent(new WorldLoadEvent(steve.getWorld()));
        // Exactly one entity may remain, so the later load event must not add a second display.
        assertEquals(1, steve.getWorld().getEntities().size());
    }

    @Test
    void holosYmlKeepsEveryFieldAcrossARestart() throws Exception {
        // Each optional field is set before the info is captured. stop removes both entities, so
        // everything that returns after the restart is rebuilt from holos.yml and must produce
        // identical info.
        server.run("/holo create h <red>one");
        server.run("/holo static west h");
        server.run("/holo bgc h #123456");
        server.run("/holo addaction h CONSOLE say {player}");
        server.run("/holo papi h on");
        String before = server.run("/holo info h");
        says(server.run("stop"), "- TEXT_DISPLAY", "- INTERACTION");
        assertTrue(steve.getWorld().getEntities().isEmpty());
        start(true);
        assertEquals(before, server.run("/holo info h"));
        assertEquals("#FF123456", entity(TextDisplay.class, "h").getBackgroundColor().toString());
        says(server.run("/holo actions h"), "[1] CONSOLE → say {player}");
    }

    @Test
    void tabCompletionOffersSubcommandsNamesAndValues() {
        server.run("/holo create h one");
        server.run("/holo addline h two");
        server.run("/holo newanim wave");
        server.run("/holo reload");
        // Completions depend on the argument position. They offer hologram names, existing line
        // numbers, the current text of a chosen line, animation names once reloaded, action types
        // by prefix and background values. newanim takes a new name, so nothing is offered for it.
        assertEquals(List.of("static"), server.tabComplete(steve, "holo st"));
        assertEquals(List.of("h"), server.tabComplete(steve, "holo edit "));
        assertEquals(List.of("north", "south", "east", "west"), server.tabComplete(steve, "holo static "));
        assertEquals(List.of("h"), server.tabComplete(steve, "holo static east "));
        assertEquals(List.of("1", "2"), server.tabComplete(steve, "holo removeline h "));
        assertEquals(List.of("two"), server.tabComplete(steve, "holo edit h 2 "));
        assertEquals(List.of("wave"), server.tabComplete(steve, "holo setanim h "));
        assertEquals(List.of("COMMAND", "CONSOLE"), server.tabComplete(steve, "holo addaction h co"));
        assertEquals(List.of("on", "off", "reset"), server.tabComplete(steve, "holo bg h "));
        assertEquals(List.of(), server.tabComplete(steve, "holo newanim "));
    }
}
