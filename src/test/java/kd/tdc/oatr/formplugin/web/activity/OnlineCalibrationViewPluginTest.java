/*
 * Tests the list page plugin of an online calibration activity, with seeded records and a freshly
 * opened list page before each test. The first bind is expected to pick card view: it hides the
 * list, caches "cardview" and the init flag, and caches the activity info. Later binds keep
 * whatever view the cache holds. The "updateMenu" custom event switches views: "list" asks the
 * client for a "refresh" callback and refreshes the list when it comes back, while any other menu
 * hides the list and refreshes it at once.
 */
package kd.tdc.oatr.formplugin.web.activity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormView;
import kd.bos.list.BillList;
import kd.tdc.oatr.example.OnlineCalibrationExample;

class OnlineCalibrationViewPluginTest {

    /**
     * Opened anew in every test, so state changed by one test never reaches the next.
     */
    private FormView listPage;

    @BeforeEach
    void openListPage() {
        OnlineCalibrationExample.seed();
        listPage = OnlineCalibrationExample.openListPage();
    }

    @Test
    void firstBindShowsCardViewAndLaterBindsChangeNothing() {
        // Right after opening, the list control is hidden, which shows the first bind chose card
        // view; "isInitView" = "1" marks that this first bind already ran.
        assertFalse(listPage.isVisible("billlistap"));
        assertEquals("cardview", listPage.getPageCache().get("currentView"));
        assertEquals("1", listPage.getPageCache().get("isInitView"));
        assertTrue(listPage.getPageCache().get("reviewActivityInfo").contains("2026年度人才盘点"));

        // Acts as if the user had switched to list view; since the init flag is set, the next bind
        // should keep this view rather than reset to card view.
        listPage.getPageCache().put("currentView", "listview");
        listPage.setVisible(Boolean.TRUE, "billlistap");
        listPage.bindData();
        assertEquals("listview", listPage.getPageCache().get("currentView"));
        assertTrue(listPage.isVisible("billlistap"));
    }

    @Test
    void listMenuShowsListAndRefreshesItWhenTheClientCallsBack() {
        BillList billList = listPage.getControl("billlistap");
        listPage.customEvent("updateMenu", "{\"menu\":\"list\"}");
        assertTrue(listPage.isVisible("billlistap"));
        assertEquals("listview", listPage.getPageCache().get("currentView"));
        // The list menu does not refresh the list directly: it sends one "refresh" callback, and a
        // refresh count of 1 shows the refresh ran when that callback came back.
        assertEquals(Collections.singletonList("refresh"), listPage.getSentCallBacks());
        assertEquals(1, billList.getRefreshCount());
    }

    @Test
    void otherMenuHidesListAndRefreshesItAtOnce() {
        BillList billList = listPage.getControl("billlistap");
        listPage.customEvent("updateMenu", "{\"menu\":\"list\"}");
        // Still only the one "refresh" callback from the list step, yet the count rises to 2, so
        // the card menu refreshed the list directly without a round trip.
        listPage.customEvent("updateMenu", "{\"menu\":\"card\"}");
        assertFalse(listPage.isVisible("billlistap"));
        assertEquals("cardview", listPage.getPageCache().get("currentView"));
        assertEquals(Collections.singletonList("refresh"), listPage.getSentCallBacks());
        assertEquals(2, billList.getRefreshCount());
    }
}
