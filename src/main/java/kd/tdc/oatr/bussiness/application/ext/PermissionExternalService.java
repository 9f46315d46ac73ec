package kd.tdc.oatr.bussiness.application.ext;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 权限外部服务
 */
public class PermissionExternalService {

    /**
     * 当前用户在实体基础资料属性上的数据规则
     *
     * @param entityNumber 实体编码
     * @param propKey      基础资料属性
     * @param permItemId   权限项id
     * @return 数据规则，没有时为null
     */
    public QFilter getDataRuleForBdProp(String entityNumber, String propKey, String permItemId) {
        return PermissionServiceHelper.getDataRuleForBdProp(RequestContext.get().getCurrUserId(), "oatr",
                entityNumber, propKey, permItemId);
    }
}
