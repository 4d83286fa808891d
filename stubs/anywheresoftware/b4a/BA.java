// Stand-in for the B4J runtime's BA, which no registry serves: only the members this library calls.
// A B4J program that loads the library brings the real one.
package anywheresoftware.b4a;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class BA {
    /** The name a class has in B4X code. */
    public @interface ShortName {
        String value();
    }

    public @interface Version {
        float value();
    }

    /** Keeps a member out of the B4X surface. */
    public @interface Hide {
    }

    /** The program's package, where its handler classes live. */
    public static String packageName;
    public static BA firstInstance;

    private final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
    private final Thread ownerThread = new Thread(() -> {
        try {
            while (true) {
                queue.take().run();
            }
        } catch (InterruptedException e) {
            // the program is ending
        }
    }, "B4J owner thread");

    /** Starts the owner thread, which runs posted runnables one at a time, in posting order. */
    public BA() {
        ownerThread.setDaemon(true);
        ownerThread.start();
        if (firstInstance == null) {
            firstInstance = this;
        }
    }

    public Thread getOwnerThread() {
        return ownerThread;
    }

    public void postRunnable(Runnable runnable) {
        queue.add(runnable);
    }
}
