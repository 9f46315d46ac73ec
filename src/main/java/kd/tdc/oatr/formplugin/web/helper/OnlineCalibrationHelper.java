/*
 * Keeps the online calibration page's state in the page cache and offers helpers to read, change
 * and combine it. Person cards, the grid-to-person lists and the person-to-calibration map are
 * stored as JSON strings, while unsaved results are stored as a Base64 serialized map. Moving a
 * card updates both the grid lists and the card map. Talent pool data is read from the database
 * once per page and then rebuilt from cached cards. The recommend-talent-pool flow opens a modal
 * with the person's pools; its confirm callback writes the returned pools into the card, stores
 * the result, then asks the client to refresh.
 */
package kd.tdc.oatr.formplugin.web.helper;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.oatr.bussiness.application.OnlineCalibrationApplicationService;
import kd.tdc.oatr.bussiness.queryservice.OnlineCalibrationQueryService;
import kd.tdc.oatr.common.bo.onlinecalibration.GridPersonInfo;
import kd.tdc.oatr.common.bo.onlinecalibration.PersonCardInfo;
import kd.tdc.oatr.common.bo.onlinecalibration.PersonInfo;
import kd.tdc.oatr.common.bo.onlinecalibration.RecommendTalentPoolInfo;
import kd.tdc.oatr.common.bo.onlinecalibration.TalentMapInfo;
import kd.tdc.oatr.common.bo.onlinecalibration.TalentPoolInfo;
import kd.tdc.oatr.common.constants.activity.calibration.OnlineCalibrationConstants;
import kd.tdc.tdcs.bussiness.domain.cfgparam.CommCfgParamDomainService;

/**
 * 线上校准帮助类
 */
public class OnlineCalibrationHelper implements OnlineCalibrationConstants {
    private static final Log LOGGER = LogFactory.getLog(OnlineCalibrationHelper.class);

    /**
     * 从缓存中获取线上校准界面缓存信息
     *
     * @param pageCache
     * @return
     */
    public static Map<String, PersonCardInfo> getPersonCardInfoMapFormCache(IPageCache pageCache) {
        // A missing key yields an immutable empty map, so callers that go on to mutate the result
        // must check isEmpty first, as updateCachePersonInfo does.
        String personCardInfoMapCacheStr = pageCache.get("personCardInfoMap");
        if (HRStringUtils.isEmpty(personCardInfoMapCacheStr)) {
            return Collections.emptyMap();
        }
        // The JSON parse only knows the outer Map type, so each value comes back as a generic
        // structure rather than a PersonCardInfo.
        Map<String, Object> personCardObjMap =
                SerializationUtils.fromJsonString(personCardInfoMapCacheStr, Map.class);
        // 将每个值重新序列化后转换为PersonCardInfo
        Map<String, PersonCardInfo> personCardInfoMap = Maps.newHashMapWithExpectedSize(personCardObjMap.size());
        for (Map.Entry<String, Object> perEntry : personCardObjMap.entrySet()) {
            String value = SerializationUtils.toJsonString(perEntry.getValue());
            personCardInfoMap.put(perEntry.getKey(), SerializationUtils.fromJsonString(value, PersonCardInfo.class));
        }
        return personCardInfoMap;
    }

    /**
     * 从缓存中根据在线校准id获取人员信息
     *
     * @param pageCache
     * @param onlineCalibrationId
     * @return
     */
    public static PersonCardInfo getPersonCardInfoMapFormCacheById(IPageCache pageCache, String onlineCalibrationId) {
        Map<String, PersonCardInfo> personCardInfoMapFormCache = getPersonCardInfoMapFormCache(pageCache);
        if (personCardInfoMapFormCache.isEmpty() || HRStringUtils.isEmpty(onlineCalibrationId)) {
            return null;
        }
        // The map is keyed by person id, not calibration id, so this is a linear scan that returns
        // the first card whose calibration id matches, or null if none does.
        for (PersonCardInfo personCardInfo : personCardInfoMapFormCache.values()) {
            if (HRStringUtils.equals(onlineCalibrationId, personCardInfo.getOnlineCalibrationId())) {
                return personCardInfo;
            }
        }
        return null;
    }

    /**
     * 从缓存中获取排九宫格id和人员id的集合map
     *
     * @param pageCache
     * @return
     */
    public static Map<String, List<String>> getGridPersonIdMapFormCache(IPageCache pageCache) {
        String gridPersonIdMapCacheStr = pageCache.get("gridPersonIdMap");
        if (HRStringUtils.isEmpty(gridPersonIdMapCacheStr)) {
            return Collections.emptyMap();
        }
        // The lists are whatever the JSON parser builds; the conversion is unchecked, and the
        // element types are not verified here.
        return SerializationUtils.fromJsonString(gridPersonIdMapCacheStr, Map.class);
    }

    /**
     * 更新前端缓存中的人员信息
     *
     * @param pageCache
     * @param personCardInfo
     */
    public static void updateCachePersonInfo(IPageCache pageCache, PersonCardInfo personCardInfo) {
        String personId = personCardInfo.getPersonId();
        if (HRStringUtils.isEmpty(personId)) {
            return;
        }
        Map<String, List<String>> gridPersonIdMap = getGridPersonIdMapFormCache(pageCache);
        if (gridPersonIdMap.isEmpty()) {
            return;
        }

        // The loop stops after the first grid containing the person, on the assumption that a
        // person sits in at most one grid at a time.
        for (Map.Entry<String, List<String>> personIdEntry : gridPersonIdMap.entrySet()) {
            if (personIdEntry.getValue().contains(personId)) {
                personIdEntry.getValue().remove(personId);
                break;
            }
        }
        // The calibrate path must be non-null here. Its after-card text decides the target grid,
        // for example "A(3)" gives grid "3".
        String afterCalibratePath = personCardInfo.getCalibratePath().getAfterCard();
        String gridNumberAft = getGridNumberFormCalibratePath(afterCalibratePath);
        // If the after path has no parenthesised part, the grid number is "" and the person is
        // filed under an empty-string key.
        List<String> personIdsAft = gridPersonIdMap.get(gridNumberAft);
        if (CollectionUtils.isEmpty(personIdsAft)) {
            personIdsAft = new ArrayList<>(10);
            gridPersonIdMap.put(gridNumberAft, personIdsAft);
        }
        // Inserting at index 0 puts the moved person first in the target grid's list.
        personIdsAft.add(0, personId);

        // If there are no cached cards, the method returns before anything is written, so the grid
        // move made above is discarded too.
        Map<String, PersonCardInfo> personCardInfoMap = getPersonCardInfoMapFormCache(pageCache);
        if (personCardInfoMap.isEmpty()) {
            return;
        }
        personCardInfoMap.put(personId, personCardInfo);
        // Both caches are written only at the end, so the grid lists and the card map change
        // together.
        pageCache.put("gridPersonIdMap", SerializationUtils.toJsonString(gridPersonIdMap));
        pageCache.put("personCardInfoMap", SerializationUtils.toJsonString(personCardInfoMap));
    }

    /**
     * 根据校准过程获取校准后的九宫格编号
     *
     * @param calibratePath
     * @return
     */
    public static String getGridNumberFormCalibratePath(String calibratePath) {
        if (HRStringUtils.isEmpty(calibratePath)) {
            return "";
        }
        // Splitting on either parenthesis and taking the last piece gives the last bracketed
        // value: "A(3)->B(7)" splits into ["A","3","->B","7"] and yields "7". Trailing empty
        // pieces are dropped by split, so "(7)" gives ["", "7"] and still yields "7".
        String[] split = calibratePath.trim().split("[()]");
        // Text without parentheses, such as "A", gives one piece and so returns "".
        if (split.length < 2) {
            return "";
        }
        return split[split.length - 1];
    }

    /**
     * 打开推荐人才池页面
     *
     * @param formPlugin
     * @param onlineCalibrationId
     */
    public static void openRecommendTalentPoolPage(AbstractFormPlugin formPlugin, String onlineCalibrationId) {
        if (HRStringUtils.isEmpty(onlineCalibrationId)) {
            return;
        }
        BaseShowParameter formShowParameter = new BaseShowParameter();
        formShowParameter.setFormId("oatr_recommendtalentpool");
        PersonCardInfo personCardInfo =
                getPersonCardInfoMapFormCacheById(formPlugin.getPageCache(), onlineCalibrationId);
        // The calibration id must be numeric, or Long.valueOf throws before the page is shown.
        formShowParameter.setPkId(Long.valueOf(onlineCalibrationId));
        // 放入打开当前页面的参数
        Map<String, Object> customParams = new HashMap<>(16);
        // The current view's custom parameters are copied into a new map, so the modal receives
        // them without sharing the parent's map.
        customParams.putAll(formPlugin.getView().getFormShowParameter().getCustomParams());
        formShowParameter.setCustomParams(customParams);
        // Without a cached card for this calibration id, the error is only logged and no page is
        // opened.
        if (personCardInfo == null) {
            LOGGER.error("personCardInfo is empty");
            return;
        }
        formShowParameter.setCustomParam("person.id", personCardInfo.getPersonId());
        formShowParameter.setCustomParam("entryentity_rectalentpool", personCardInfo.getTalentPools());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The callback id must match the name the plugin checks for when the modal closes.
        formShowParameter.setCloseCallBack(new CloseCallBack(formPlugin, "recTalentPoolCloseCallback"));
        // 弹出新页面;
        formPlugin.getView().showForm(formShowParameter);
    }

    /**
     * 初始化人才池信息,已有在线校准id的不参与计算，上次计算结果从缓存中取
     *
     * @param pageCache              前端缓存
     * @param onlineCalibrationIds 在线校准ids
     * @return 人才池map 在线校准id映人才池集合
     */
    public static Map<String, List<TalentPoolInfo>> getTalentPoolInfoMap(IPageCache pageCache,
                                                                         List<Long> onlineCalibrationIds) {
        // The flag set below makes the database query run only on the first call. Later calls
        // rebuild the map from cached cards and ignore onlineCalibrationIds.
        String isInitRecTalentPoolStr = pageCache.get("isInitRecTalentPoolMap");
        Map<String, List<TalentPoolInfo>> recTalentPoolMap = new HashMap<>(16);
        // 如果并未初始化人才池集合,需要数据库查询
        if (HRStringUtils.isEmpty(isInitRecTalentPoolStr)) {
            // 线上校准查询服务
            OnlineCalibrationQueryService onlineCalibrationQueryService = new OnlineCalibrationQueryService();
            // 查询线上校准并且获取人才池信息
            DynamicObject[] onlineCalibrations =
                    onlineCalibrationQueryService.listOnlineCalibrationRecTalentPool(onlineCalibrationIds);
            // Calibrations with an empty recommended pool entry get no map key, so lookups for
            // them return null.
            Arrays.stream(onlineCalibrations).forEach(onlineCalibration -> {
                DynamicObjectCollection recTalentPoolEntry =
                        onlineCalibration.getDynamicObjectCollection("entryentity_rectalentpool");
                if (!recTalentPoolEntry.isEmpty()) {
                    List<TalentPoolInfo> recTalentPools = recTalentPoolEntry.stream()
                            .map(recTalentPool -> new TalentPoolInfo(recTalentPool.getString("talentpool.id"),
                                    recTalentPool.getString("talentpool.name"),
                                    recTalentPool.getString("reason")))
                            .collect(Collectors.toList());
                    // Keys are calibration ids as strings, matching the ids held in PersonCardInfo
                    // and in the person-to-calibration map.
                    recTalentPoolMap.put(onlineCalibration.getString("id"), recTalentPools);
                }
            });
            // 放入初始化人才池集合标识
            pageCache.put("isInitRecTalentPoolMap", "1");
        } else {
            // 如果已经初始化了人才池集合,直接从缓存中取
            Map<String, PersonCardInfo> personCardInfoMapFormCache = getPersonCardInfoMapFormCache(pageCache);
            // Cards with no pools are skipped. If two cards share a calibration id, the merge
            // function keeps the later one.
            recTalentPoolMap
                    .putAll(personCardInfoMapFormCache.values().stream()
                            .filter(
                                    personCardInfo -> !CollectionUtils.isEmpty(personCardInfo.getTalentPools()))
                            .collect(Collectors.toMap(PersonCardInfo::getOnlineCalibrationId,
                                    PersonCardInfo::getTalentPools,(v1,v2)->v2)));
        }
        return recTalentPoolMap;
    }

    /**
     * 从缓存中获取personId映射onlineCalibId的map
     *
     * @param pageCache
     * @return
     */
    public static Map<String, String> getPersonIdToOnlineCalIdMapFormCache(IPageCache pageCache) {
        String personIdToOnlineCalIdMapStr = pageCache.get("personIdToOnlineCalId");
        if (HRStringUtils.isEmpty(personIdToOnlineCalIdMapStr)) {
            return Collections.emptyMap();
        }
        return SerializationUtils.fromJsonString(personIdToOnlineCalIdMapStr, Map.class);
    }

    /**
     * 获取页面显示人才池信息的bo集合
     *
     * @param pageCache 前端缓存
     * @param talentMapInfo 排图返回信息
     * @param recTalentPoolMap 人才池集合 在线校准id映人才池集合
     * @return
     */
    public static List<RecommendTalentPoolInfo> getRecommendTalentPoolInfos(IPageCache pageCache,
                                                                            TalentMapInfo talentMapInfo,
                                                                            Map<String, List<TalentPoolInfo>> recTalentPoolMap) {
        // The result holds one entry per person across all grids.
        GridPersonInfo[] gridPersonInfo = talentMapInfo.getGridPersonInfo();
        if (gridPersonInfo == null || gridPersonInfo.length == 0) {
            return Collections.emptyList();
        }
        List<RecommendTalentPoolInfo> recommendTalentPoolInfos = new ArrayList<>(gridPersonInfo.length);
        // personId映射onlineCalibrationId的map
        Map<String, String> personIdToOnlineCalIdMap = getPersonIdToOnlineCalIdMapFormCache(pageCache);
        // Grids are visited in numeric order, so "2" comes before "10". A grid number that is not
        // an integer makes Integer.valueOf throw.
        Arrays.stream(gridPersonInfo)
                // 按九宫格编号从小到大排序后遍历
                .sorted(Comparator.comparing(gridPersonInfo1 -> Integer.valueOf(gridPersonInfo1.getGridNumber())))
                .forEach(gridInfo -> {
                    String gridNumber = gridInfo.getGridNumber();
                    PersonInfo[] personInfo = gridInfo.getPersonInfo();
                    // A grid with no people contributes nothing; the return only ends this grid's
                    // lambda.
                    if (personInfo == null || personInfo.length <= 0) {
                        return;
                    }
                    Arrays.stream(personInfo).forEach(person -> {
                        RecommendTalentPoolInfo recommendTalentPoolInfo = new RecommendTalentPoolInfo();
                        // The object is added before it is filled; the setters below act on the
                        // same reference that is already in the list.
                        recommendTalentPoolInfos.add(recommendTalentPoolInfo);
                        String personId = person.getPersonId();
                        // A person missing from the cached map gets a null calibration id. The
                        // lookup then gives null pools, and the entry is still added.
                        String onlineCalibrationId = personIdToOnlineCalIdMap.get(personId);
                        List<TalentPoolInfo> talentPoolInfos = recTalentPoolMap.get(onlineCalibrationId);
                        recommendTalentPoolInfo.setId(onlineCalibrationId);
                        recommendTalentPoolInfo.setPersonId(personId);
                        recommendTalentPoolInfo.setHeadSculpture(person.getHeadSculpture());
                        recommendTalentPoolInfo.setPersonName(person.getPersonName());
                        recommendTalentPoolInfo.setPersonNumber(person.getPersonNumber());
                        // The grid number is carried in customNumber so each entry keeps the grid
                        // it was listed under.
                        recommendTalentPoolInfo.setCustomNumber(gridNumber);
                        recommendTalentPoolInfo.setTalentPools(talentPoolInfos);
                    });
                });
        return recommendTalentPoolInfos;
    }

    /**
     * 功能是否开启
     *
     * @return 是否开放
     */
    public static boolean isEnableRecommendTalentPool() {
        CommCfgParamDomainService commCfgParamDomainService = new CommCfgParamDomainService();
        String recommendTalentPoolBlack =
                commCfgParamDomainService.getConfigParamByNumber("onlinecalibration_recommendtalentpool_black");
        // The feature is on only when the parameter is exactly "false"; a null or any other value
        // leaves it off.
        return HRStringUtils.equals(recommendTalentPoolBlack, "false");
    }

    /**
     * 更新暂存结果
     *
     * @param pageCache       前端缓存
     * @param personCardInfo  更新人个人信息
     * @param calibrateSessionId 校准会话id
     * @param activityId        活动id
     */
    public static void updateTempCalibrationInfo(IPageCache pageCache, PersonCardInfo personCardInfo,
                                                  Long calibrateSessionId, Long activityId) {
        String autoSaveString = pageCache.get("isAutoSaveParam");
        // Auto-save applies only when the cached value parses as true; an absent value means
        // temp-storage mode.
        boolean autoSaveParam = !HRStringUtils.isEmpty(autoSaveString) && Boolean.parseBoolean(autoSaveString);
        // 如果是自动保存,直接调用后台接口修改暂存数据
        if (autoSaveParam) {
            // The update, the collaboration record and the cache refresh all run inside this
            // transaction handle.
            TXHandle txhandle = TX.required("updateTempCalibrationInfo");
            try {
                Map<String, PersonCardInfo> personCardInfoMap = Maps.newHashMapWithExpectedSize(1);
                personCardInfoMap.put(personCardInfo.getPersonId(), personCardInfo);
                OnlineCalibrationApplicationService calibrationApplicationService =
                        new OnlineCalibrationApplicationService();
                String updateResult = calibrationApplicationService.updateOnlineCalibrateResult(calibrateSessionId,
                        personCardInfoMap);
                // A non-empty result is taken as success. Only then are the log record and the
                // cache update done.
                if (HRStringUtils.isNotEmpty(updateResult)) {
                    // 自动保存,需要记录log
                    calibrationApplicationService.recordCollaborationBusinessData(activityId);
                    // 需要更新人员信息缓存
                    updateCachePersonInfo(pageCache, personCardInfo);
                }
            } catch (Exception exception) {
                // Failures are logged, the transaction is marked for rollback and the exception is
                // rethrown, so the caller does not take the unsaved result as saved.
                LOGGER.error("updateTempCalibrationInfo error", exception);
                txhandle.markRollback();
                throw exception;
            } finally {
                txhandle.close();
            }
            // The return keeps auto-save mode from also writing into the temporary cache below.
            return;
        }
        // 暂存线上校准参数缓存key
        String tempCalInfoStr = pageCache.get("tempCalibrationInfo");
        // Unlike the JSON caches, this entry uses Java Base64 serialization. It is keyed by person
        // id, so a repeat update for the same person replaces the earlier one.
        Map<String, PersonCardInfo> tempCalInfoMap = HRStringUtils.isNotEmpty(tempCalInfoStr)
                ? (Map<String, PersonCardInfo>) SerializationUtils.deSerializeFromBase64(tempCalInfoStr)
                : Maps.newHashMapWithExpectedSize(16);
        tempCalInfoMap.put(personCardInfo.getPersonId(), personCardInfo);
        pageCache.put("tempCalibrationInfo", SerializationUtils.serializeToBase64(tempCalInfoMap));
    }

    /**
     * 推荐人才池确认按钮回调
     *
     * @param returnDataMap
     * @param formView
     */
    public static void recommendTalentPoolConfirmCallBack(Map<String, Object> returnDataMap, IFormView formView) {
        // 获取前端打开页面参数
        Map<String, Object> customParams = formView.getFormShowParameter().getCustomParams();
        // The opening parameters must contain calSessionId and activityId, or toString on a
        // missing value throws.
        Long calibrateSessionId = Long.valueOf(customParams.get("calSessionId").toString());
        Long activityId = Long.parseLong(customParams.get("activityId").toString());
        // These keys mirror the custom parameters set when the recommend page was opened.
        String personId = (String) returnDataMap.get("person.id");
        List<TalentPoolInfo> talentPoolInfos =
                (List<TalentPoolInfo>) returnDataMap.get("entryentity_rectalentpool");
        // 更新缓存
        IPageCache pageCache = formView.getPageCache();
        Map<String, PersonCardInfo> personCardInfoMapFormCache = getPersonCardInfoMapFormCache(pageCache);
        // The returned person id must be present in the cached card map for the setter below to
        // work.
        PersonCardInfo personCardInfo = personCardInfoMapFormCache.get(personId);
        // 设置人才池集合
        personCardInfo.setTalentPools(talentPoolInfos);
        // The card map is written before the temp update because, in auto-save mode,
        // updateCachePersonInfo reads this cache again and would otherwise overwrite the new
        // pools. If the auto-save fails, the earlier card map is put back.
        String personCardInfoMapCacheStr = pageCache.get("personCardInfoMap");
        pageCache.put("personCardInfoMap",
                SerializationUtils.toJsonString(personCardInfoMapFormCache));
        // 更新暂存结果
        try {
            updateTempCalibrationInfo(pageCache, personCardInfo, calibrateSessionId,activityId);
        } catch (RuntimeException exception) {
            pageCache.put("personCardInfoMap", personCardInfoMapCacheStr);
            throw exception;
        }
        // 刷新页面数据
        formView.addClientCallBack("refreshData");
    }

}
