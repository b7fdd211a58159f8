package org.xjy.android.image.callback;

import org.xjy.android.image.listener.CommentListener;

/** Stand-in for the image library's bitmap load callback: the CommentListener stand-in under the name the widget uses. */
public class BitmapLoadCallback extends CommentListener {
}
