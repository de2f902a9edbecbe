// Stand-in for the TwinklingRefreshLayout library's com.lcodecore.tkrefreshlayout.RefreshListenerAdapter (not served
// here): the listener a TwinklingRefreshLayout calls when the user pulls it down far enough to refresh.
package com.lcodecore.tkrefreshlayout;

public abstract class RefreshListenerAdapter {
    public void onRefresh(TwinklingRefreshLayout refreshLayout) {
    }
}
