/*
 * Tests the online calibration helper against a card page opened over seeded records before each
 * test, reading and writing the page cache that the card page fills. The card map is JSON keyed by
 * person id, the grid map lists person ids per grid number, a person-to-record map links the two,
 * "tempCalibrationInfo" holds a Base64 Java-serialized map of unsaved cards, and "isAutoSaveParam"
 * switches between keeping changes there and saving them to the store. The tests cover reading
 * these caches, moving a card between grids, parsing grid numbers, the recommend talent pool
 * popup, building recommend infos, the enable switch, and temporary and auto saving, including an
 * auto save that fails and must leave the cache and the store unchanged.
 */
package kd.tdc.oatr.formplugin.web.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormView;
import kd.bos.form.IPageCache;
import kd.bos.form.PageCache;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.oatr.common.bo.onlinecalibration.CalibratePathInfo;
import kd.tdc.oatr.common.bo.onlinecalibration.GridPersonInfo;
import kd.tdc.oatr.common.bo.onlinecalibration.PersonCardInfo;
import kd.tdc.oatr.common.bo.onlinecalibration.PersonInfo;
import kd.tdc.oatr.common.bo.onlinecalibration.RecommendTalentPoolInfo;
import kd.tdc.oatr.common.bo.onlinecalibration.TalentMapInfo;
import kd.tdc.oatr.example.OnlineCalibrationExample;
import kd.tdc.oatr.example.OnlineCalibrationExample.CalibrationCardPlugin;

class OnlineCalibrationHelperTest {

    private CalibrationCardPlugin cardPlugin;
    /**
     * The card page's own cache, so helper writes here are the same ones the page reads.
     */
    private IPageCache pageCache;

    @BeforeEach
    void openCardPage() {
        OnlineCalibrationExample.seed();
        cardPlugin = OnlineCalibrationExample.openCardPage();
        pageCache = cardPlugin.getPageCache();
    }

    /**
     * Loads the calibration record straight from the store by id, so assertions see what was saved
     * rather than what is cached on the card.
     */
    private static DynamicObject calibration(long id) {
        return new HRBaseServiceHelper("oatr_onlinecalibration").loadDynamicObject(new QFilter[]{new QFilter("id", "=", id)});
    }

    /**
     * Takes the cached card of record 101, which belongs to person 1001, and gives it a fresh path
     * whose after card is the given text, as a drag to another grid would.
     */
    private PersonCardInfo movedCard(String afterCard) {
        PersonCardInfo personCardInfo = OnlineCalibrationHelper.getPersonCardInfoMapFormCacheById(pageCache, "101");
        personCardInfo.setCalibratePath(new CalibratePathInfo());
        personCardInfo.getCalibratePath().setAfterCard(afterCard);
        return personCardInfo;
    }

    @Test
    void readsBackWhatThePageCached() {
        // The by-id lookup takes a record id ("102") and returns person 1002's card, while the
        // full map and the person-to-record map are keyed by person id.
        assertEquals("1002", OnlineCalibrationHelper.getPersonCardInfoMapFormCacheById(pageCache, "102").getPersonId());
        assertEquals(2, OnlineCalibrationHelper.getPersonCardInfoMapFormCache(pageCache).size());
        assertEquals(Collections.singletonList("1001"), OnlineCalibrationHelper.getGridPersonIdMapFormCache(pageCache).get("3"));
        assertEquals("102", OnlineCalibrationHelper.getPersonIdToOnlineCalIdMapFormCache(pageCache).get("1002"));

        // On a cache with nothing stored, each reader is expected to give an empty map, or null
        // for a single card, instead of throwing.
        IPageCache emptyCache = new PageCache();
        assertTrue(OnlineCalibrationHelper.getPersonCardInfoMapFormCache(emptyCache).isEmpty());
        assertNull(OnlineCalibrationHelper.getPersonCardInfoMapFormCacheById(emptyCache, "101"));
        assertTrue(OnlineCalibrationHelper.getGridPersonIdMapFormCache(emptyCache).isEmpty());
        assertTrue(OnlineCalibrationHelper.getPersonIdToOnlineCalIdMapFormCache(emptyCache).isEmpty());
    }

    @Test
    void movingACardPutsThePersonFirstInTheAfterGrid() {
        // Moving person 1001 from grid 3 to grid 5 puts him ahead of 1002, who was already there.
        // Grid 3 stays in the map as an empty list, and the cached card keeps the new path.
        OnlineCalibrationHelper.updateCachePersonInfo(pageCache, movedCard("A(3)->B(5)"));
        assertEquals(Arrays.asList("1001", "1002"), OnlineCalibrationHelper.getGridPersonIdMapFormCache(pageCache).get("5"));
        assertTrue(OnlineCalibrationHelper.getGridPersonIdMapFormCache(pageCache).get("3").isEmpty());
        assertEquals("A(3)->B(5)", OnlineCalibrationHelper.getPersonCardInfoMapFormCache(pageCache).get("1001")
                .getCalibratePath().getAfterCard());

        // With only a grid map cached and no cards, the update is expected to leave the grid map
        // text exactly as it was.
        IPageCache gridsOnly = new PageCache();
        gridsOnly.put("gridPersonIdMap", "{\"3\":[\"1001\"]}");
        OnlineCalibrationHelper.updateCachePersonInfo(gridsOnly, movedCard("B(7)"));
        assertEquals("{\"3\":[\"1001\"]}", gridsOnly.get("gridPersonIdMap"));
    }

    @Test
    void gridNumberIsTheLastBracketedValue() {
        // "A(3)->B(7)" gives "7", the value in the last brackets; text without brackets and null
        // both give an empty string rather than an error.
        assertEquals("7", OnlineCalibrationHelper.getGridNumberFormCalibratePath("A(3)->B(7)"));
        assertEquals("", OnlineCalibrationHelper.getGridNumberFormCalibratePath("A"));
        assertEquals("", OnlineCalibrationHelper.getGridNumberFormCalibratePath(null));
    }

    @Test
    void opensTheRecommendPageForACachedCardOnly() {
        FormView cardPage = (FormView) cardPlugin.getView();
        // "999" is not a cached record id, so no popup opens.
        OnlineCalibrationHelper.openRecommendTalentPoolPage(cardPlugin, "999");
        assertNull(cardPage.getChildView());

        // For a cached record the popup opens modally with a close callback, and it gets the
        // person id 1002, not the record id 102.
        OnlineCalibrationHelper.openRecommendTalentPoolPage(cardPlugin, "102");
        FormView popup = cardPage.getChildView();
        assertEquals("oatr_recommendtalentpool", popup.getFormShowParameter().getFormId());
        assertEquals(ShowType.Modal, popup.getFormShowParameter().getOpenStyle().getShowType());
        assertEquals("recTalentPoolCloseCallback", popup.getFormShowParameter().getCloseCallBack().getActionId());
        assertEquals("1002", popup.getFormShowParameter().getCustomParam("person.id"));
    }

    @Test
    void confirmedRecommendationGoesIntoTheCardAndTheTemporaryStore() {
        FormView cardPage = (FormView) cardPlugin.getView();
        // Follows the user's steps: open the popup for record 101, add a row to open the selector,
        // pick pools 201 and 202, then confirm.
        OnlineCalibrationHelper.openRecommendTalentPoolPage(cardPlugin, "101");
        FormView popup = cardPage.getChildView();
        popup.invokeOperation("rectalentpool_add", null);
        OnlineCalibrationExample.selectTalentPools(popup.getChildView(), 201L, 202L);
        popup.invokeOperation("rectalentpool_confirm", null);

        List<String> cardPools = OnlineCalibrationHelper.getPersonCardInfoMapFormCache(pageCache).get("1001").getTalentPools()
                .stream().map(talentPool -> talentPool.getId() + ":" + talentPool.getReason()).collect(Collectors.toList());
        // Pool 201 was already on the record, so picking it again does not add a second one and
        // keeps its stored reason; the new pool 202 follows it with no reason.
        assertEquals(Arrays.asList("201:业绩连续两年优秀", "202:null"), cardPools);
        // The confirmed card is also written into the temporary store, keyed by person id, and the
        // card page is sent a single "refreshData" callback.
        Map<String, PersonCardInfo> temp = (Map<String, PersonCardInfo>) SerializationUtils.deSerializeFromBase64(pageCache.get("tempCalibrationInfo"));
        assertEquals(2, temp.get("1001").getTalentPools().size());
        assertEquals(Collections.singletonList("refreshData"), cardPage.getSentCallBacks());
    }

    @Test
    void talentPoolsComeFromTheStoreOnceThenFromTheCards() {
        // With nothing cached, pools are read from the store: record 101 yields one key, while
        // record 102 has no pools and gets no key at all.
        assertEquals(Collections.singletonList("101"), OnlineCalibrationHelper.getTalentPoolInfoMap(new PageCache(),
                Arrays.asList(101L, 102L)).keySet().stream().collect(Collectors.toList()));
        // Once record 101 is deleted from the store, the second call can still return pool 201
        // only by reading it from the cached card.
        new HRBaseServiceHelper("oatr_onlinecalibration").deleteByFilter(new QFilter[]{new QFilter("id", "=", 101L)});
        assertEquals("201", OnlineCalibrationHelper.getTalentPoolInfoMap(pageCache, Arrays.asList(101L)).get("101").get(0).getId());
    }

    @Test
    void recommendInfosListOnePersonEachInGridOrder() {
        TalentMapInfo talentMapInfo = new TalentMapInfo();
        // The grids are given as "10" before "2", yet the infos come out 2 then 10, so they are
        // ordered by grid number as a number, not as text. Each info is record id/person id/grid
        // number/pool count, with null when a person has no pools.
        talentMapInfo.setGridPersonInfo(new GridPersonInfo[]{grid("10", "1002"), grid("2", "1001")});
        List<RecommendTalentPoolInfo> infos = OnlineCalibrationHelper.getRecommendTalentPoolInfos(pageCache, talentMapInfo,
                OnlineCalibrationHelper.getTalentPoolInfoMap(pageCache, null));
        assertEquals(Arrays.asList("101/1001/2/1", "102/1002/10/null"), infos.stream().map(info -> info.getId() + "/"
                + info.getPersonId() + "/" + info.getCustomNumber() + "/" + (info.getTalentPools() == null ? null : info.getTalentPools().size()))
                .collect(Collectors.toList()));
    }

    /**
     * Builds a grid holding a single person, enough for the recommend info test.
     */
    private static GridPersonInfo grid(String gridNumber, String personId) {
        PersonInfo personInfo = new PersonInfo();
        personInfo.setPersonId(personId);
        GridPersonInfo gridPersonInfo = new GridPersonInfo();
        gridPersonInfo.setGridNumber(gridNumber);
        gridPersonInfo.setPersonInfo(new PersonInfo[]{personInfo});
        return gridPersonInfo;
    }

    @Test
    void recommendTalentPoolIsEnabledOnlyWhenTheBlackParamIsFalse() {
        // Enabled with the seeded parameter; once parameter 401 is saved with the value "true",
        // the helper is expected to report it disabled.
        assertTrue(OnlineCalibrationHelper.isEnableRecommendTalentPool());
        DynamicObject param = new HRBaseServiceHelper("tdcs_cfgparam").loadDynamicObject(new QFilter[]{new QFilter("id", "=", 401L)});
        param.set("value", "true");
        new HRBaseServiceHelper("tdcs_cfgparam").saveOne(param);
        assertFalse(OnlineCalibrationHelper.isEnableRecommendTalentPool());
    }

    @Test
    void temporaryStorageKeepsOneCardAPerson() {
        // Two updates for the same person leave a single entry in the temporary store, holding the
        // later path. Without auto save, the stored record keeps its after card "A(3)".
        OnlineCalibrationHelper.updateTempCalibrationInfo(pageCache, movedCard("A(3)->B(5)"), 11L, 1L);
        OnlineCalibrationHelper.updateTempCalibrationInfo(pageCache, movedCard("A(3)->B(7)"), 11L, 1L);
        Map<String, PersonCardInfo> temp = (Map<String, PersonCardInfo>) SerializationUtils.deSerializeFromBase64(pageCache.get("tempCalibrationInfo"));
        assertEquals(1, temp.size());
        assertEquals("A(3)->B(7)", temp.get("1001").getCalibratePath().getAfterCard());
        assertEquals("A(3)", calibration(101L).getString("aftercard"));
    }

    @Test
    void autoSaveWritesTheStoreRecordsAndMovesTheCard() {
        // With auto save on, one update writes the after card and the recommended pools to the
        // record, adds a collaboration record for activity 1, moves 1001 to the head of grid 5,
        // and clears the temporary store.
        pageCache.put("isAutoSaveParam", "true");
        OnlineCalibrationHelper.updateTempCalibrationInfo(pageCache, movedCard("A(3)->B(5)"), 11L, 1L);
        assertEquals("A(3)->B(5)", calibration(101L).getString("aftercard"));
        assertEquals("201", calibration(101L).getDynamicObjectCollection("entryentity_rectalentpool").get(0).getString("talentpool.id"));
        assertTrue(new HRBaseServiceHelper("oatr_collaborationrecord").isExists(new QFilter[]{new QFilter("activity", "=", 1L)}));
        assertEquals("1001", OnlineCalibrationHelper.getGridPersonIdMapFormCache(pageCache).get("5").get(0));
        assertNull(pageCache.get("tempCalibrationInfo"));
    }

    @Test
    void failingAutoSaveLeavesTheCacheAndTheStoreAsTheyWere() {
        // Caches card 1001 with no path and removes its only pool row in the popup, so the confirm
        // is expected to throw. The card cache text, the sent callbacks, the after card and the
        // single pool row must all stay as they were before the confirm.
        pageCache.put("isAutoSaveParam", "true");
        Map<String, PersonCardInfo> cardMap = OnlineCalibrationHelper.getPersonCardInfoMapFormCache(pageCache);
        cardMap.get("1001").setCalibratePath(null);
        pageCache.put("personCardInfoMap", SerializationUtils.toJsonString(cardMap));
        // Read back after the write, so the later comparison is against the exact cached text.
        String cards = pageCache.get("personCardInfoMap");
        FormView cardPage = (FormView) cardPlugin.getView();
        OnlineCalibrationHelper.openRecommendTalentPoolPage(cardPlugin, "101");
        FormView popup = cardPage.getChildView();
        popup.selectEntryRows("entryentity_rectalentpool", 0);
        popup.invokeOperation("rectalentpool_del", null);
        assertThrows(NullPointerException.class, () -> popup.invokeOperation("rectalentpool_confirm", null));
        assertEquals(cards, pageCache.get("personCardInfoMap"));
        assertTrue(cardPage.getSentCallBacks().isEmpty());
        assertEquals("A(3)", calibration(101L).getString("aftercard"));
        assertEquals(1, calibration(101L).getDynamicObjectCollection("entryentity_rectalentpool").size());
    }
}
