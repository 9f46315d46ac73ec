// Stand-in for the host platform's bill list control: counts its refreshes.
package kd.bos.list;

public class BillList {
    private int refreshCount;

    public void refresh() {
        refreshCount++;
    }

    public int getRefreshCount() {
        return refreshCount;
    }
}
