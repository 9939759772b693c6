import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/** More Games: a page per product from the JAD, with its links handed to the phone. */
public class StoreTest {
    @Test
    public void theStorePagesShowTheirLinksAndHandThemToThePhone() throws Exception {
        // xyz has no link attributes, so only TET and MON become products, upper-cased.
        MenuScreen menu = Host.startToMainMenu("MG_Impl: wap", "MG_PRODUCTS: tet,mon,xyz",
                "MG_BUYURI_TET: http://localhost/buy", "MG_CATURI_TET: http://localhost/more",
                "MG_CATURI_MON: http://localhost/board");
        // Row 11 is More Games; the JAD product attributes make it show.
        assertFalse(menu.mainMenu.hidden[11]);
        assertArrayEquals(new String[] {"TET", "MON"}, GameScreen.productIds);
        Host.choose(11);
        MenuPanel page = menu.currentMenu;
        assertEquals(4, page.style);
        assertNotNull(menu.moreGamesImage);
        assertEquals(GameScreen.texts[56], page.items[1]);
        assertFalse(page.hidden[0]);

        // The second product has no buy link: its row is hidden.
        Host.press(Host.RIGHT);
        assertEquals(GameScreen.texts[57], page.items[1]);
        assertTrue(page.hidden[0]);
        // Fire leads to a message panel; it is compared word by word, and the left soft key
        // returns to the same page object.
        Host.press(Host.FIRE);
        assertEquals(Host.words(GameScreen.texts[61]), Host.words(menu.currentMenu.items[0]));
        Host.press(Host.SOFT_LEFT);
        assertSame(page, menu.currentMenu);

        // The phone takes the buy link and must close the game to open it.
        List<String> links = new ArrayList<>();
        // The real emulator is kept, so every call but platformRequest still reaches it.
        MicroEmulator phone = (MicroEmulator) Host.get(MIDletBridge.class, "emulator");
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {MicroEmulator.class}, (proxy, method, arguments) -> {
                    if (method.getName().equals("platformRequest")) {
                        // platformRequest answers whether the game must close; List.add returns
                        // true, so the game is told to close, as the wait below checks.
                        return links.add((String) arguments[0]);
                    }
                    return method.invoke(phone, arguments);
                }));
        // Back from a link, the page opens on the first product again.
        assertEquals(GameScreen.texts[56], page.items[1]);
        // Row 0 is the buy row, and the right soft key hands its link to the phone.
        Host.choose(0);
        Host.press(Host.SOFT_RIGHT);
        assertEquals(List.of("http://localhost/buy"), links);
        Host.waitUntil("the game to end", () -> !GameScreen.running, 5000);
    }
}
