// Stand-in for Play In-App Review (com.google.android.play.core, served only by Google Maven): the token of one granted review flow.
package com.google.android.play.core.review;

public final class ReviewInfo {
    ReviewInfo() {
    }
}
