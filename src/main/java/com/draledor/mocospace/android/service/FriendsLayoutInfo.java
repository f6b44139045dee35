/*
 * An immutable holder for the three resource ids that make up one friend slot, grouped so code can
 * address each slot's views together.
 */
package com.draledor.mocospace.android.service;

/**
 * The view ids of one friend slot in the online friends widget: the photo, the name text and the
 * layout holding both.
 */
class FriendsLayoutInfo {
    final int imageId;
    final int textId;
    final int linearLayoutId;

    FriendsLayoutInfo(int imageId, int textId, int linearLayoutId) {
        this.imageId = imageId;
        this.textId = textId;
        this.linearLayoutId = linearLayoutId;
    }
}
