package tw.com.valreto.valreto;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainStartTest extends AppTestBase {
    @Test
    public void startShowsChooseProduct() {
        launch();
        assertEquals("ChooseProduct", Main.curPage);
    }
}
