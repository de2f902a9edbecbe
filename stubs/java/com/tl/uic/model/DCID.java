// Stand-in for the Tealeaf capture SDK's com.tl.uic.model.DCID (not served here): a web page's DOM-capture id for
// one web view of a layout, as TLFCache.setDCID records it.
package com.tl.uic.model;

public class DCID {
    private final String dcid;
    private final String webviewId;

    public DCID(String dcid, String webviewId, String parentLayoutId) {
        this.dcid = dcid;
        this.webviewId = webviewId;
    }

    public final String getDcid() {
        return dcid;
    }

    public final String getWebviewId() {
        return webviewId;
    }
}
