package tw.com.valreto.valreto;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.karumi.dexter.Dexter;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.LocalHosts;
import stubserver.StubServer;
import tw.com.valreto.valreto.models.AppInfo;

/**
 * Shared start for the job tests: the server replacement on 127.0.0.1 (one per JVM), the app's
 * hosts pointed at it, and Main launched as Android would, with the main looper run until the
 * background requests have answered.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        if (server == null) {
            server = StubServer.start(0);
        }
        LocalHosts.install(server.port());
    }

    /** Launches Main and runs its looper until the start page shows and the spinner is gone. */
    protected Main launch() {
        try {
            // A new process has no Dexter request open; here no DexterActivity ever answers one.
            Field dexter = Dexter.class.getDeclaredField("instance");
            dexter.setAccessible(true);
            dexter.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // A new process asks for the caps again.
        AppInfo.renewAppCaps = true;
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        waitFor(() -> "ChooseProduct".equals(Main.curPage) && !Main.mSpinner.shown);
        return main;
    }

    /**
     * Runs the main looper with its clock moving (delayed posts too), letting background tasks
     * answer, until the condition holds (20 s at most).
     */
    protected static boolean waitFor(BooleanSupplier condition) {
        return waitFor(condition, 200);
    }

    /** As waitFor, for at most steps ticks of 100 ms. */
    protected static boolean waitFor(BooleanSupplier condition, int steps) {
        return waitFor(condition, steps, 100);
    }

    /** As waitFor, for at most steps ticks, each moving the clock on by stepMillis (100 ms of real time). */
    protected static boolean waitFor(BooleanSupplier condition, int steps, long stepMillis) {
        for (int i = 0; i < steps; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMillis));
            if (i > 2 && condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return condition.getAsBoolean();
    }
}
