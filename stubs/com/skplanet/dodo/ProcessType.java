// Stand-in for the ONE store v1 IAP SDK (com.skplanet.dodo), which no registry serves.
package com.skplanet.dodo;

public enum ProcessType {
    FOREGROUND_IF_NEEDED,
    BACKGROUND_ONLY
}
