/*
 * Checks ActMain's left drawer and more menu and the navbar JavaScript calls they send to the
 * actionBar WebView. These are the show and hide callbacks of both menus, the curtain view that
 * closes them, and navigation from a left menu item into the content page. Each test starts from
 * ActMain launched with ACTION_MAIN.
 */
package de.lanvivo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The left drawer menu, the more menu and the navbar calls.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    private AppDriver app;
    private ActMain act;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
        act = app.start(new Intent(Intent.ACTION_MAIN));
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void moreMenuOpensAndTheCurtainClosesIt() {
        // The pushed page fills the more menu, so it holds a share entry before the menu is
        // opened.
        app.tap("content", "push");
        assertTrue(app.html(app.web("moreMenu")).contains("id=\"x-share\""));

        app.tap("actionBar", "more");
        assertEquals(View.VISIBLE, act.findViewById(R.id.aroundMoreMenu).getVisibility());
        assertEquals(View.VISIBLE, act.findViewById(R.id.menuCurtain).getVisibility());
        assertEquals("navbar.onAfterMoreShow()", app.lastJs("actionBar"));

        // A tap on the curtain closes the more menu and reports the hide to the navbar.
        act.findViewById(R.id.menuCurtain).performClick();
        assertEquals(View.GONE, act.findViewById(R.id.aroundMoreMenu).getVisibility());
        assertEquals("navbar.onAfterMoreHide()", app.lastJs("actionBar"));
    }

    @Test
    public void drawerMenuCallsTheNavbarAndGoesFromTheMenu() {
        DrawerLayout drawer = act.findViewById(R.id.drawer);
        app.tap("actionBar", "menu");
        assertEquals("navbar.onAfterMenuShow()", app.lastJs("actionBar"));

        // the finished swipe
        drawer.openDrawer(Gravity.LEFT, false);
        app.settle();
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
        // The curtain click is followed by closing the drawer without animation; once settled, the
        // close is reported as onAfterMenuHide.
        act.findViewById(R.id.menuCurtain).performClick();
        drawer.closeDrawer(Gravity.LEFT, false);
        app.settle();
        assertEquals("navbar.onAfterMenuHide()", app.lastJs("actionBar"));

        app.tap("leftMenu", "m-form");
        assertTrue(app.html(app.web("content")).contains("Formular"));
        // The item runs menu.go with the route in JSON, where the slash is escaped as \/, so the
        // check looks for that form.
        assertTrue(app.lastJs("leftMenu").startsWith("menu.go({"));
        assertTrue(app.lastJs("leftMenu").contains("\\/form"));
        // After the form page loads, the navbar's loading state is switched off.
        assertEquals("navbar.loading(false)", app.lastJs("actionBar"));
    }
}
