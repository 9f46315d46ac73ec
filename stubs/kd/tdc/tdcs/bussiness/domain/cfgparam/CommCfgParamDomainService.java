// Replacement of the sibling talent app's config param service, over the stand-in data store.
package kd.tdc.tdcs.bussiness.domain.cfgparam;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class CommCfgParamDomainService {
    /** The value of the config param with that number, or null. */
    public String getConfigParamByNumber(String number) {
        DynamicObject param = new HRBaseServiceHelper("tdcs_cfgparam").queryOne("value",
                new QFilter[]{new QFilter("number", "=", number)});
        return param == null ? null : param.getString("value");
    }
}
