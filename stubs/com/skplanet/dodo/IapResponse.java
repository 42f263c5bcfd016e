// Stand-in for the ONE store v1 IAP SDK (com.skplanet.dodo), which no registry serves.
package com.skplanet.dodo;

/** The text the store answers a request with. */
public class IapResponse {
    private final String content;

    public IapResponse(String content) {
        this.content = content;
    }

    public int getContentLength() {
        return content == null ? 0 : content.length();
    }

    public String getContentToString() {
        return content;
    }
}
