/*
 * Singleton permission helper: hasPerm checks one permission item for the current user in app
 * oatr, and getNoPermTip builds the localized refusal message from a page name and a permission
 * name.
 */
package kd.tdc.oatr.common.utils;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 盘点功能权限工具
 */
public class ReviewPermUtils {

    /**
     * Created eagerly and returned by getInstance; it holds no state, so sharing it is harmless.
     */
    private static final ReviewPermUtils INSTANCE = new ReviewPermUtils();

    private static final String APP_ID = "oatr";

    /**
     * 获取实例
     */
    public static ReviewPermUtils getInstance() {
        return INSTANCE;
    }

    /**
     * 当前用户是否拥有实体上的权限项
     *
     * @param entityNumber 实体编码
     * @param permItemId   权限项id
     * @return 是否有权限
     */
    public boolean hasPerm(String entityNumber, String permItemId) {
        // The user comes from RequestContext, so the answer depends on who is current, which seed
        // sets to USER_ID.
        return PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), APP_ID, entityNumber, permItemId);
    }

    /**
     * 无权限提示
     *
     * @param formName 页面名称
     * @param permName 权限名称
     * @return 提示信息
     */
    public String getNoPermTip(String formName, String permName) {
        // %1$s takes formName and %2$s takes permName; the refusal test looks for the permission
        // name in the last notification.
        return ResManager.loadKDString("无法打开页面，您不具备“%1$s”的“%2$s”权限。", "ReviewPermUtils_0",
                "tdc-oatr-common", formName, permName);
    }
}
