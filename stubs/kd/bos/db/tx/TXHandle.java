// Stand-in for the host platform's transaction handle: a rolled back one puts the store back.
package kd.bos.db.tx;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class TXHandle {
    private final String snapshot;
    private boolean rollback;

    TXHandle(String snapshot) {
        this.snapshot = snapshot;
    }

    public void markRollback() {
        rollback = true;
    }

    public void close() {
        if (rollback) {
            HRBaseServiceHelper.restore(snapshot);
        }
    }
}
