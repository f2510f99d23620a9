// Stand-in for Play's ReviewInfo: the ticket a review request grants to launch the review flow.
package com.google.android.play.core.review;

public final class ReviewInfo {
    ReviewInfo() {}
}
