// Stand-in for the Minecraft client: the client (MinecraftClient): its game folder, the screen it shows and the tasks
// other threads hand to its render thread.
package net.minecraft;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class class_310 {
    public static final int WIDTH = 427;
    public static final int HEIGHT = 240;
    private static class_310 instance;

    public final File field_1697;
    public final class_327 field_1772 = new class_327();
    public class_437 field_1755;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public class_310(File gameDir) {
        this.field_1697 = gameDir;
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    /** Shows a screen, setting it up at the scaled window size. */
    public void method_1507(class_437 screen) {
        field_1755 = screen;
        if (screen != null) screen.method_25423(this, WIDTH, HEIGHT);
    }

    /** Hands a task to the render thread, which runs it before the next console line. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Runs the tasks handed over so far, on the render thread. */
    public void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }
}
