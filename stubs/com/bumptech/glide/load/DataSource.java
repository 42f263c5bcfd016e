// Stand-in for com.bumptech.glide.load.DataSource (Glide, not served): where a loaded image came from.
package com.bumptech.glide.load;

public enum DataSource {
    LOCAL,
    REMOTE,
    MEMORY_CACHE
}
