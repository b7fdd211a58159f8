package org.xjy.android.image.listener;

import android.graphics.Bitmap;
import android.graphics.drawable.Animatable;

import com.facebook.drawee.controller.ControllerListener;
import com.facebook.imagepipeline.bitmaps.PlatformBitmapFactory;
import com.facebook.imagepipeline.core.ExecutorSupplier;
import com.facebook.imagepipeline.image.ImageInfo;

/**
 * Stand-in for the image listener of the app maker's image library: a Fresco controller listener that also hears
 * of the decoded bitmap and of the download progress. Every callback does nothing unless a subclass overrides it;
 * the untyped Fresco callbacks hand on to their ImageInfo forms.
 */
public class CommentListener implements ControllerListener<Object> {

    @Override
    public void onSubmit(String id, Object callerContext) {
    }

    @Override
    public void onFinalImageSet(String id, Object imageInfo, Animatable animatable) {
        onFinalImageInfoSet(id, imageInfo instanceof ImageInfo ? (ImageInfo) imageInfo : null, animatable);
    }

    public void onFinalImageInfoSet(String id, ImageInfo imageInfo, Animatable animatable) {
    }

    @Override
    public void onIntermediateImageSet(String id, Object imageInfo) {
        onIntermediateImageInfoSet(id, imageInfo instanceof ImageInfo ? (ImageInfo) imageInfo : null);
    }

    public void onIntermediateImageInfoSet(String id, ImageInfo imageInfo) {
    }

    @Override
    public void onIntermediateImageFailed(String id, Throwable throwable) {
    }

    @Override
    public void onFailure(String id, Throwable throwable) {
    }

    @Override
    public void onRelease(String id) {
    }

    /** The decoded bitmap of a fetched image, with the factory and executors to work on it. */
    public void onBitmapLoaded(Bitmap bitmap, PlatformBitmapFactory bitmapFactory, ExecutorSupplier executorSupplier) {
    }

    /** A bitmap that a screen rendered for sharing is ready. */
    public void onBitmapReady(Bitmap bitmap, PlatformBitmapFactory bitmapFactory, ExecutorSupplier executorSupplier) {
    }

    /** Download progress, 0 to 100. */
    public void onLoadProgress(int progress) {
    }
}
