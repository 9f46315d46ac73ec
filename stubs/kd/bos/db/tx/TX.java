// Stand-in for the host platform's transactions over the stand-in data store.
package kd.bos.db.tx;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class TX {
    public static TXHandle required(String name) {
        return new TXHandle(HRBaseServiceHelper.snapshot());
    }
}
