/*
 * Tests the recommend-to-pool popup opened from the card page: edit or view status by permission,
 * refusals for missing permission, data rule, stopped review object or missing calibration,
 * binding of the person and existing pools, adding from the filtered pool list, deleting,
 * confirming back to the card plugin, and the guard run on each operation. Each test starts from
 * seed and a fresh card page, then changes rows or permissions to reach its case. Refusals are
 * checked through the last notification on the card page.
 */
package kd.tdc.oatr.formplugin.web.activity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;
import kd.bos.form.control.Label;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.oatr.common.bo.onlinecalibration.TalentPoolInfo;
import kd.tdc.oatr.example.OnlineCalibrationExample;
import kd.tdc.oatr.example.OnlineCalibrationExample.CalibrationCardPlugin;
import kd.tdc.oatr.formplugin.web.helper.OnlineCalibrationHelper;

class OnlineCalibrationRecTalentPoolPluginTest {

    /**
     * Rebuilt before each test so return data and notifications from one test do not carry into
     * the next.
     */
    private CalibrationCardPlugin cardPlugin;
    private FormView cardPage;

    @BeforeEach
    void openCardPage() {
        // seed runs first because openCardPage loads session 11's calibrations from the seeded
        // rows.
        OnlineCalibrationExample.seed();
        cardPlugin = OnlineCalibrationExample.openCardPage();
        cardPage = (FormView) cardPlugin.getView();
    }

    private FormView openPopup(String onlineCalibrationId) {
        // Returns the popup, or null when the helper refused to open it.
        OnlineCalibrationHelper.openRecommendTalentPoolPage(cardPlugin, onlineCalibrationId);
        return cardPage.getChildView();
    }

    private String lastNotification() {
        // Reads the newest notification; with none sent, get fails on index -1, so call it only
        // after a step that should notify.
        return cardPage.getNotifications().get(cardPage.getNotifications().size() - 1);
    }

    private static List<String> entryRows(FormView popup) {
        // Entry rows as poolId:reason in entry order, for example 201:null for a pool added
        // without a reason.
        return popup.getModel().getEntryEntity("entryentity_rectalentpool").stream()
                .map(row -> row.getString("talentpool.id") + ":" + row.getString("reason")).collect(Collectors.toList());
    }

    private static void update(String entityName, long id, String property, Object value) {
        // Loads one row by id, changes one property and saves it, for example turning review
        // object 301 to C.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        DynamicObject row = serviceHelper.loadDynamicObject(new QFilter[]{new QFilter("id", "=", id)});
        row.set(property, value);
        serviceHelper.saveOne(row);
    }

    private static void deleteCalibration(long id) {
        new HRBaseServiceHelper("oatr_onlinecalibration").deleteByFilter(new QFilter[]{new QFilter("id", "=", id)});
    }

    @Test
    void opensEditableForAGoingReviewObject() {
        // Review object 301 is B and both items are granted, so the popup opens in EDIT.
        assertEquals(OperationStatus.EDIT, openPopup("101").getFormShowParameter().getStatus());
    }

    @Test
    void opensReadOnlyWithoutEditPermission() {
        // Only the first item is granted: the popup still opens, but in VIEW.
        PermissionServiceHelper.clear();
        PermissionServiceHelper.grant(OnlineCalibrationExample.USER_ID, "oatr", "oatr_onlinecalibration", "4ETAB2JV1G2V");
        assertEquals(OperationStatus.VIEW, openPopup("101").getFormShowParameter().getStatus());
    }

    @Test
    void refusedOpeningsShowTheirMessageOnTheParent() {
        // With no grants the opening is refused and the message names the view permission.
        PermissionServiceHelper.clear();
        assertNull(openPopup("101"));
        assertTrue(lastNotification().contains("推荐至储备池（查看）"));

        // Each case reseeds first so that only one cause of refusal applies at a time.
        OnlineCalibrationExample.seed();
        // A data rule limited to calibration 102 hides calibration 101 from this user.
        PermissionServiceHelper.setDataRule(OnlineCalibrationExample.USER_ID, "oatr", "oatr_onlinecalibration", null,
                "4ETAB2JV1G2V", new QFilter("id", "=", 102L));
        assertNull(openPopup("101"));
        assertTrue(lastNotification().contains("数据规则权限"));

        OnlineCalibrationExample.seed();
        // Review object 301, person 1001's, is set to C (STOP_REVIEW) before opening.
        update("oatr_reviewobject", 301L, "reviewstatus", "C");
        assertNull(openPopup("101"));
        assertTrue(lastNotification().contains("盘点对象已终止盘点"));

        OnlineCalibrationExample.seed();
        // Calibration 101 is removed before opening.
        deleteCalibration(101L);
        assertNull(openPopup("101"));
        assertTrue(lastNotification().contains("校准人员不存在"));
    }

    @Test
    void bindShowsThePersonAndThePassedRecommendations() {
        // Binding puts person 1001's name in recommendedperson and copies calibration 101's pool
        // entry; getDataChanged stays false, so filling the entry on open does not mark the model
        // changed.
        FormView popup = openPopup("101");
        assertEquals("张三", ((Label) popup.getControl("recommendedperson")).getText());
        assertEquals(Arrays.asList("201:业绩连续两年优秀"), entryRows(popup));
        assertEquals("高潜人才池", popup.getModel().getEntryEntity("entryentity_rectalentpool").get(0).getString("talentpool.name"));
        assertFalse(popup.getModel().getDataChanged());
    }

    @Test
    void addListsEnabledPoolsInTheDataRuleAndAddsTheSelection() {
        // The data rule on the talentpool property allows 201 and 203, and 203 is disabled, so the
        // list below shows only 201.
        PermissionServiceHelper.setDataRule(OnlineCalibrationExample.USER_ID, "oatr", "oatr_onlinecalibration", "talentpool",
                "47150e89000000ac", new QFilter("id", "in", Arrays.asList(201L, 203L)));
        // Calibration 102 has no pools, so nothing is preselected in the list.
        FormView popup = openPopup("102");
        popup.invokeOperation("rectalentpool_add", null);
        FormView talentPoolList = popup.getChildView();
        assertEquals(1, talentPoolList.getListRows().length);
        assertEquals(201L, talentPoolList.getListRows()[0].getLong("id"));
        assertEquals(0, ((ListShowParameter) talentPoolList.getFormShowParameter()).getSelectedRows().length);

        // 202 was not listed yet is still added, because the entry is built from the returned ids;
        // new rows have no reason.
        OnlineCalibrationExample.selectTalentPools(talentPoolList, 201L, 202L);
        assertEquals(Arrays.asList("201:null", "202:null"), entryRows(popup));
    }

    @Test
    void selectionMergesIntoTheEntryKeepingReasons() {
        FormView popup = openPopup("101");
        popup.invokeOperation("rectalentpool_add", null);
        // After this pick the entry holds 201, 202 and 203, with 201 keeping its seeded reason.
        OnlineCalibrationExample.selectTalentPools(popup.getChildView(), 201L, 202L, 203L);
        // Reason r2 is set on row 1, which is pool 202.
        popup.getModel().setValue("reason", "r2", 1);
        // Pool 204 is saved with only an id so it can be picked in the second round.
        DynamicObject pool = new DynamicObject("tdcs_talentpool");
        pool.set("id", 204L);
        new HRBaseServiceHelper("tdcs_talentpool").saveOne(pool);
        popup.invokeOperation("rectalentpool_add", null);
        // The second list preselects the three pools already in the entry.
        assertEquals(3, ((ListShowParameter) popup.getChildView().getFormShowParameter()).getSelectedRows().length);

        // Picking 202 and 204 replaces the entry: 201 and 203 are dropped, 202 keeps r2 and 204
        // arrives without a reason.
        OnlineCalibrationExample.selectTalentPools(popup.getChildView(), 202L, 204L);
        assertEquals(Arrays.asList("202:r2", "204:null"), entryRows(popup));
    }

    @Test
    void deleteRemovesTheSelectedEntryRows() {
        FormView popup = openPopup("101");
        // Row 0 must be selected first; delete removes the selected rows and leaves none here.
        popup.selectEntryRows("entryentity_rectalentpool", 0);
        assertTrue(popup.invokeOperation("rectalentpool_del", null).isSuccess());
        assertTrue(entryRows(popup).isEmpty());
    }

    @Test
    void confirmReturnsThePoolsToTheParentAndCloses() {
        FormView popup = openPopup("101");
        // The returned map holds person.id and, under entryentity_rectalentpool, the pools with
        // id, name and reason.
        popup.invokeOperation("rectalentpool_confirm", null);
        assertTrue(popup.isClosed());
        Map<String, Object> returnData = (Map<String, Object>) cardPlugin.getReturnData();
        assertEquals("1001", returnData.get("person.id"));
        TalentPoolInfo talentPool = ((List<TalentPoolInfo>) returnData.get("entryentity_rectalentpool")).get(0);
        assertEquals("201/高潜人才池/业绩连续两年优秀", talentPool.getId() + "/" + talentPool.getName() + "/" + talentPool.getReason());

        // Calibration 102 has no pools, so its returned map has nothing under that key.
        openPopup("102").invokeOperation("rectalentpool_confirm", null);
        assertNull(((Map<String, Object>) cardPlugin.getReturnData()).get("entryentity_rectalentpool"));
    }

    @Test
    void guardCancelsOperationsOnAStoppedReviewObject() {
        FormView popup = openPopup("101");
        // The status changes after opening, so this case shows the check runs on each operation,
        // not only at open.
        update("oatr_reviewobject", 301L, "reviewstatus", "C");
        // Add is cancelled: no pool list opens, a notification is sent, and the card page's only
        // client callback is refreshData.
        assertFalse(popup.invokeOperation("rectalentpool_add", null).isSuccess());
        assertNull(popup.getChildView());
        assertTrue(lastNotification().contains("盘点对象已终止盘点"));
        assertEquals(Arrays.asList("refreshData"), cardPage.getSentCallBacks());
    }

    @Test
    void guardCancelsOnAStoppedActivityOrADeletedCalibration() {
        FormView popup = openPopup("101");
        // D (ACTIVITY_STOP) cancels confirm and keeps the popup open.
        update("oatr_reviewobject", 301L, "reviewstatus", "D");
        assertFalse(popup.invokeOperation("rectalentpool_confirm", null).isSuccess());
        assertFalse(popup.isClosed());
        assertTrue(lastNotification().contains("盘点活动已终止"));

        // The status goes back to B so that only the deleted calibration blocks the delete, and
        // the entry row stays.
        update("oatr_reviewobject", 301L, "reviewstatus", "B");
        deleteCalibration(101L);
        popup.selectEntryRows("entryentity_rectalentpool", 0);
        assertFalse(popup.invokeOperation("rectalentpool_del", null).isSuccess());
        assertEquals(1, entryRows(popup).size());
        assertTrue(lastNotification().contains("校准人员不存在"));
    }
}
