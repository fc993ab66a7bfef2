// Stand-in for the Minecraft client with the Fabric loader: loads the mods (mods/*.jar and, as in a development
// run, any fabric.mod.json on the class path), calls their main then client entrypoints, opens the title screen and
// reads console lines from standard input, printing the screen after each.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_442;

public final class Main {
    private static final String WORDS = "click <label> | type <text> | key <code> | show | quit";

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        class_310 client = start(new File("").getAbsoluteFile());
        System.out.println(screen(client));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.strip();
            if (line.equals("quit") || line.equals("exit")) break;
            client.runTasks();
            String said = handle(client, line);
            System.out.println(said != null ? said : screen(client));
        }
        System.exit(0);
    }

    /** Loads the mods of the game folder and opens the title screen. */
    public static class_310 start(File gameDir) throws IOException, ReflectiveOperationException {
        List<URL> jars = new ArrayList<>();
        File[] files = new File(gameDir, "mods").listFiles(f -> f.getName().endsWith(".jar"));
        if (files != null) for (File f : files) jars.add(f.toURI().toURL());
        ClassLoader loader = new URLClassLoader(jars.toArray(URL[]::new), Main.class.getClassLoader());
        Thread.currentThread().setContextClassLoader(loader);
        List<JsonObject> mods = new ArrayList<>();
        for (URL url : Collections.list(loader.getResources("fabric.mod.json"))) {
            try (Reader r = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                JsonObject mod = JsonParser.parseReader(r).getAsJsonObject();
                mods.add(mod);
                // Mods are taken as found: Fabric Loader would also check each mod's depends
                // entries and reject two mods with the same id, neither of which happens here.
                System.out.println("Loading mod " + mod.get("id").getAsString() + " " + mod.get("version").getAsString());
            }
        }
        class_310 client = new class_310(gameDir);
        for (String side : List.of("main", "client")) {
            for (JsonObject mod : mods) {
                JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
                if (entrypoints == null || !entrypoints.has(side)) continue;
                for (JsonElement e : entrypoints.getAsJsonArray(side)) {
                    // The adapter key of an object entry is ignored and the value must name a
                    // class built by its no-argument constructor; Fabric's default adapter also
                    // accepts a static field or method written as Class::member.
                    String name = e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString();
                    Object entry = Class.forName(name, true, loader).getDeclaredConstructor().newInstance();
                    if (side.equals("main")) ((ModInitializer) entry).onInitialize();
                    else ((ClientModInitializer) entry).onInitializeClient();
                }
            }
        }
        client.method_1507(new class_442());
        return client;
    }

    /** Runs one console line; returns what to print instead of the screen, or null to print the screen. */
    public static String handle(class_310 client, String line) {
        class_437 screen = client.field_1755;
        String[] w = line.split(" ", 2);
        String arg = w.length > 1 ? w[1] : "";
        switch (w[0]) {
            case "click" -> {
                class_4185 button = (class_4185) screen.method_25396().stream()
                        .filter(c -> c instanceof class_4185 && c.method_25369().getString().equals(arg))
                        .findFirst().orElse(null);
                if (button == null) return "No button \"" + arg + "\" on this screen";
                if (!button.field_22763) return "\"" + arg + "\" is inactive";
                button.method_25306();
            }
            case "type" -> arg.chars().forEach(c -> screen.method_25400((char) c, 0));
            case "key" -> screen.method_25404(Integer.parseInt(arg.strip()), 0, 0);
            case "show", "" -> {
            }
            default -> {
                return "The console knows: " + WORDS;
            }
        }
        return null;
    }

    /** The current screen: its title, the text its render draws and each widget. */
    public static String screen(class_310 client) {
        class_437 screen = client.field_1755;
        if (screen == null) return "== no screen ==";
        class_332 context = new class_332();
        screen.method_25394(context, 0, 0, 0f);
        StringBuilder sb = new StringBuilder("== " + screen.method_25440().getString() + " ==");
        context.drawn().forEach(d -> sb.append("\n  draws ").append(d));
        for (class_339 widget : screen.method_25396()) sb.append("\n  ").append(widget.describe());
        return sb.toString();
    }
}
