package tw.com.valreto.valreto;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.LocalHosts;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MainStartTest {
    static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start(0);
        LocalHosts.install(server.port());
    }

    @Test
    public void startShowsChooseProduct() throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertEquals("ChooseProduct", Main.curPage);
    }
}
