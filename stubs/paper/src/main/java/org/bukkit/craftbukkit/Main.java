// Stand-in for the Paper server: the runnable server. It loads plugins/*.jar from the folder it starts in,
// lets one player join, ticks 20 times a second and reads console lines from standard input.
package org.bukkit.craftbukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bukkit.Server;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws InterruptedException {
        File dir = new File("").getAbsoluteFile();
        File[] jars = new File(dir, "plugins").listFiles(f -> f.getName().endsWith(".jar"));
        if (jars == null) jars = new File[0];
        Arrays.sort(jars);
        Server server = Server.start(dir, jars);
        server.print("Done! Type help for the console's words; a line starting with / runs as the current player.");

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String l; (l = in.readLine()) != null; ) lines.add(l);
            } catch (java.io.IOException ignored) {
                // no console: the server keeps running
            }
        }, "console reader");
        reader.setDaemon(true);
        reader.start();

        long next = System.nanoTime();
        while (true) {
            String line = lines.poll(Math.max(0, next - System.nanoTime()), TimeUnit.NANOSECONDS);
            if (line != null) {
                server.run(line);
                if (server.isStopped()) System.exit(0);
            }
            if (System.nanoTime() >= next) {
                server.tick(1);
                next += TimeUnit.MILLISECONDS.toNanos(50);
            }
        }
    }
}
