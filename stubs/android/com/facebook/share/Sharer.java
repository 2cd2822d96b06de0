/*
 * Stand-in for the Facebook SDK's Sharer: holds the Result that a finished share reports.
 */
package com.facebook.share;

/**
 * Something that shares content.
 */
public interface Sharer {

	/**
	 * The result of a share: the id of the new post.
	 */
	final class Result {
		private final String mPostId;

		public Result(String postId) {
			mPostId = postId;
		}

		public String getPostId() {
			return mPostId;
		}
	}
}
