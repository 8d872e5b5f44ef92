// Stand-in for the instream ad SDK's ad placement (SDK not available here): keeps the ids and the
// targeting it is given.
package com.smartadserver.android.instreamsdk.model.adplacement;

public class SVSAdPlacement {

    private final int mSiteId;
    private final int mPageId;
    private final int mFormatId;
    private String mPrerollTargetingString;

    public SVSAdPlacement(int siteId, int pageId, int formatId) {
        this.mSiteId = siteId;
        this.mPageId = pageId;
        this.mFormatId = formatId;
    }

    public void setPrerollTargetingString(String prerollTargetingString) {
        this.mPrerollTargetingString = prerollTargetingString;
    }

    @Override
    public String toString() {
        return "SVSAdPlacement{site=" + mSiteId + ", page=" + mPageId + ", format=" + mFormatId
                + ", prerollTargeting=" + mPrerollTargetingString + "}";
    }
}
