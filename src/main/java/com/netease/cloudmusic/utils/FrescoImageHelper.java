/*
 * Sets up the Fresco image pipeline and wraps it in static helpers for showing, fetching, caching
 * and saving images. initialize() must run first: it sets the disk cache directory, cache keys
 * that understand thumbnail URLs, an HTTP fetcher gated by the mobile-data setting and a memory
 * cache sized from device memory, and it stores the pipeline's executors and memory trimmer in
 * static fields that later calls read. The setImage* helpers go through setImageRequests, and the
 * fetch* helpers go through fetchDataSourceWithFallback; both build each request with
 * buildImageRequest. The file writers each write to a temporary file, sync it, then rename it over
 * the target. LifecycleImageListener only passes callbacks on while its owning screen is still
 * alive.
 */
package com.netease.cloudmusic.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.facebook.cache.disk.DiskCacheConfig;
import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.common.internal.Supplier;
import com.facebook.common.memory.MemoryTrimType;
import com.facebook.common.memory.MemoryTrimmable;
import com.facebook.common.memory.MemoryTrimmableRegistry;
import com.facebook.common.references.CloseableReference;
import com.facebook.common.util.ByteConstants;
import com.facebook.common.util.UriUtil;
import com.facebook.datasource.BaseDataSubscriber;
import com.facebook.datasource.DataSource;
import com.facebook.datasource.DataSources;
import com.facebook.datasource.IncreasingQualityFairDataSourceSupplier;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.view.DraweeView;
import com.facebook.imagepipeline.bitmaps.PlatformBitmapFactory;
import com.facebook.imagepipeline.cache.MemoryCacheParams;
import com.facebook.imagepipeline.common.ImageDecodeOptionsBuilder;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.core.ExecutorSupplier;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImagePipelineFactory;
import com.facebook.imagepipeline.image.CloseableAnimatedImage;
import com.facebook.imagepipeline.image.CloseableBitmap;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.image.CloseableStaticBitmap;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.postprocessors.IterativeBoxBlurPostProcessor;
import com.facebook.imageutils.BitmapUtil;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.netease.cloudmusic.AppConstants;
import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.api.HttpClientFactory;
import com.netease.cloudmusic.coolpad.R;
import com.netease.mam.org.apache.http.Header;
import com.netease.mam.org.apache.http.HttpResponse;
import com.netease.mam.org.apache.http.client.methods.HttpGet;
import org.xjy.android.image.listener.CommentListener;
import org.xjy.android.image.pipeline.cache.ThumbnailCacheKeyFactory;
import org.xjy.android.image.pipeline.network.HttpClientNetworkFetcher;
import org.xjy.android.image.request.DownloadFileSupplier;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Fresco 辅助类
 */
public class FrescoImageHelper {

	/**
	 * Set by the registry given to the pipeline in initialize(). It holds only the most recently
	 * registered trimmable, and any unregister call clears it. It stays null until the pipeline
	 * registers one, and trimMemory() then does nothing.
	 */
	private static MemoryTrimmable memoryTrimmable;
	/**
	 * Taken from the built pipeline config in initialize(). It stays null before that, so the
	 * fetch callbacks, saveImage and LifecycleImageListener.onFinalImage depend on initialize()
	 * having run.
	 */
	private static ExecutorSupplier executorSupplier;

	/**
	 * Must be called once before any other helper here, because every other path reads Fresco's
	 * pipeline or the stored executorSupplier.
	 */
	public static void initialize(final Context context) {

		ImagePipelineConfig.Builder builder = ImagePipelineConfig.newBuilder(context)
				.setMainDiskCacheConfig(DiskCacheConfig.newBuilder(context)
						.setBaseDirectoryPathSupplier(new Supplier<File>() {
							@Override
							public File get() {
								// The supplier is only asked when the disk cache needs its
								// directory, so the base path is read from the constant at that
								// moment; images go into its "ImageCache" subfolder.
								return new File(AppConstants.CACHE_DIR);
							}
						})
						.setBaseDirectoryName("ImageCache")
						.build())
				.setDownsampleEnabled(true)
				.setCacheKeyFactory(new ThumbnailCacheKeyFactory(new HashSet<String>(ImageUrlUtils.cdnHosts), "media.example", "thumbnail", "z"))
				.setNetworkFetcher(new HttpClientNetworkFetcher(HttpClientFactory.getClient(), new Supplier<Boolean>() {
					@Override
					public Boolean get() {
						// This is checked on each fetch rather than once, so a change to whether
						// mobile data is allowed takes effect without rebuilding the pipeline.
						return ConnectionUtils.isMobileAllowed();
					}
				}))
				.setMemoryTrimmableRegistry(new MemoryTrimmableRegistry() {
					@Override
					public void registerMemoryTrimmable(MemoryTrimmable trimmable) {
						memoryTrimmable = trimmable;
					}

					@Override
					public void unregisterMemoryTrimmable(MemoryTrimmable trimmable) {
						memoryTrimmable = null;
					}
				});

		builder.setBitmapMemoryCacheParamsSupplier(new Supplier<MemoryCacheParams>() {
			@Override
			public MemoryCacheParams get() {
				// In order, the arguments are the total cache size in bytes, at most 256 entries,
				// and no limit on eviction queue size, eviction queue entries or single entry
				// size.
				return new MemoryCacheParams(computeMaxCacheSize(), 256, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);
			}

			private int computeMaxCacheSize() {
				ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
				// getMemoryClass() is in megabytes, so a class of 192 gives 192 * 1048576 =
				// 201326592 bytes.
				int memoryClassBytes = am.getMemoryClass() * ByteConstants.MB;
				int upperBound = Math.min(memoryClassBytes, Integer.MAX_VALUE);

				// Under 32 MB the cache gets 2 MB, and from 32 MB to under 64 MB it gets 4 MB.
				// Above that it gets a sixth of the memory class, or an eighth when the process
				// type is 3. For example, 192 MB gives 32 MB, or 24 MB in process type 3.
				return upperBound < 32 * ByteConstants.MB ? 2 * ByteConstants.MB :
						(upperBound < 64 * ByteConstants.MB ? 4 * ByteConstants.MB :
								upperBound / (NeteaseMusicApplication.getInstance().getProcessType() == 3 ? 8 : 6));
			}
		});

		ImagePipelineConfig config = builder.build();
		// Captured from the config before Fresco.initialize so the static helpers can reach the
		// same background executors the pipeline uses.
		executorSupplier = config.getExecutorSupplier();
		Fresco.initialize(context, config);
	}

	public static void setImage(DraweeView view, String url) {
		setImage(view, url, null);
	}

	public static void setImage(DraweeView view, String url, CommentListener commentListener) {
		// Downsamples to the view's size, capped at the largest bitmap size. It does not save to
		// disk, does not blur, and decodes animated images as a still frame.
		setImageInternal(view, url, true, (int) BitmapUtil.MAX_BITMAP_SIZE, false, 0, true, commentListener);
	}

	public static void setImageCached(DraweeView view, String url) {
		setImageCached(view, url, null);
	}

	/**
	 * image object is static bitmap
	 */
	public static void setImageCached(DraweeView view, String url, CommentListener commentListener) {
		// Same as setImage, but a network image is also written to a file through
		// DownloadFileSupplier, because saveDisk is true.
		setImageInternal(view, url, true, (int) BitmapUtil.MAX_BITMAP_SIZE, true, 0, true, commentListener);
	}

	public static void setBlurredImage(DraweeView view, String url, int blurRadius) {
		setBlurredImage(view, url, blurRadius, null);
	}

	public static void setBlurredImage(DraweeView view, String url, int blurRadius, CommentListener commentListener) {
		// The blur radius reaches buildImageRequest, which adds a box blur postprocessor only when
		// the radius is positive; the image is also saved to disk like setImageCached.
		setImageInternal(view, url, true, (int) BitmapUtil.MAX_BITMAP_SIZE, true, blurRadius, true, commentListener);
	}

	public static void setRawImage(DraweeView view, String url, CommentListener commentListener) {
		// Passes false for downsampleFollowSize, so the URL is not rewritten to a size-specific
		// form. It also leaves animated images animated.
		setImageInternal(view, url, false, (int) BitmapUtil.MAX_BITMAP_SIZE, false, 0, false, commentListener);
	}

	public static void setImageNoDownsample(DraweeView view, String url, CommentListener commentListener) {
		// A maxBitmapSize of 0 is passed into ResizeOptions when the view size is known, and
		// animated images are not forced static.
		setImageInternal(view, url, true, 0, false, 0, false, commentListener);
	}

	private static void setImageInternal(DraweeView view, String url, boolean downsampleFollowSize, int maxBitmapSize, boolean saveDisk, int blurRadius, boolean forceStaticImage, CommentListener commentListener) {
		// The single URL goes in the second URL slot, so setImageRequests ends up with it as the
		// only request and no low-res request.
		setImageRequests(view, null, url, downsampleFollowSize, maxBitmapSize, saveDisk, blurRadius, forceStaticImage, false, false, false, commentListener);
	}

	public static void setLowResImage(DraweeView view, String lowResUrl, String highResUrl) {
		setLowResImage(view, lowResUrl, highResUrl, null);
	}

	/**
	 * image object is static bitmap, increasing quality fair enabled
	 */
	public static void setLowResImage(DraweeView view, String lowResUrl, String highResUrl, CommentListener commentListener) {
		// The low-res URL goes in the first slot, so setImageRequests shows it first while the
		// high-res image loads.
		setImageRequests(view, lowResUrl, highResUrl, true, (int) BitmapUtil.MAX_BITMAP_SIZE, true, 0, true, false, false, true, commentListener);
	}

	public static void setImagePairNoProgressive(DraweeView view, String url, String urlPre, CommentListener commentListener) {
		setImagePair(view, url, urlPre, false, commentListener);
	}

	public static void setImagePair(DraweeView view, String url, String urlPre, boolean downsampleFollowSize, CommentListener commentListener) {
		// url is shown as the low-res stage and urlPre as the final image. The max bitmap size is
		// 0, and the image is neither saved to disk nor forced static.
		setImageRequests(view, url, urlPre, downsampleFollowSize, 0, false, 0, false, false, false, false, commentListener);
	}

	@SuppressWarnings("unchecked")
	private static void setImageRequests(@NonNull DraweeView imageView, @Nullable String url, @Nullable String urlPreResize, boolean downsampleFollowSize, int maxBitmapSize, boolean saveDisk, int blurRadius, boolean forceStaticImage, boolean progressiveRenderingEnabled, boolean tapToRetryEnabled, boolean isIncreasingQualityFair, @Nullable CommentListener commentListener) {

		ImageRequest request = null;
		ImageRequest lowResRequest = null;
		ImageRequest preResizedRequest = null;

		// buildImageRequest returns null for an empty URL, so either request may stay null here.
		ImageRequestBuilder requestBuilder = buildImageRequest(imageView, url, downsampleFollowSize, maxBitmapSize, saveDisk, blurRadius, forceStaticImage);
		if (requestBuilder != null) {
			requestBuilder.setProgressiveRenderingEnabled(progressiveRenderingEnabled);
			request = requestBuilder.build();
		}

		requestBuilder = buildImageRequest(imageView, urlPreResize, downsampleFollowSize, maxBitmapSize, saveDisk, blurRadius, forceStaticImage);
		if (requestBuilder != null) {
			requestBuilder.setProgressiveRenderingEnabled(progressiveRenderingEnabled);
			preResizedRequest = requestBuilder.build();
		}

		// with a second request, the first one is shown as the low-res image
		if (preResizedRequest != null) {
			// With both requests present, the first URL becomes the low-res stage and the second
			// becomes the final image.
			lowResRequest = request;
			request = preResizedRequest;
		}

		PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder();
		// A null low-res request means the controller has no intermediate stage.
		controllerBuilder.setLowResImageRequest(lowResRequest);
		controllerBuilder.setImageRequest(request);

		controllerBuilder.setTapToRetryEnabled(tapToRetryEnabled);
		// The listener may be null, in which case no callbacks are delivered.
		controllerBuilder.setControllerListener(commentListener);

		// Setting a new controller replaces whatever request the view was showing before.
		imageView.setController(controllerBuilder.build());

	}

	public static DataSource fetchDataSource(String url, CommentListener commentListener) {
		// The false here reaches buildImageRequest's saveDisk position, so a plain fetch does not
		// write the image to a file.
		return fetchDataSource(url, false, 0, commentListener);
	}

	public static DataSource fetchThumbnailDataSource(String url, CommentListener commentListener) {
		// The true here reaches buildImageRequest's saveDisk position, so a network image is also
		// written to a file.
		return fetchDataSource(url, true, 0, commentListener);
	}

	private static DataSource fetchDataSource(String url, boolean useThumbnail, int blurRadius, CommentListener commentListener) {
		return fetchDataSourceWithFallback(null, url, useThumbnail, blurRadius, commentListener, null);
	}

	/**
	 * Callbacks run on uiExecutor when it is given; otherwise they run on the UI thread executor.
	 */
	public static DataSource fetchFirstAvailableDataSource(String url, String fallbackUrl, CommentListener commentListener, Executor uiExecutor) {
		return fetchDataSourceWithFallback(url, fallbackUrl, true, 0, commentListener, uiExecutor);
	}

	public static DataSource fetchBlurredDataSource(String url, String fallbackUrl, int blurRadius, CommentListener commentListener) {
		return fetchDataSourceWithFallback(url, fallbackUrl, true, blurRadius, commentListener, null);
	}

	/**
	 * useThumbnail is passed into buildImageRequest's saveDisk position, so it decides whether
	 * network images are saved to files. Requests are always downsampled, capped at the largest
	 * bitmap size, and forced static. The result is delivered as a mutable bitmap copy made off
	 * the main thread.
	 */
	private static DataSource fetchDataSourceWithFallback(String url, String fallbackUrl, boolean useThumbnail, int blurRadius, final CommentListener commentListener, final Executor uiExecutor) {
		ImageRequest request = null;
		ImageRequest fallbackRequest = null;
		ImageRequest lowResRequest = null;

		ImageRequestBuilder requestBuilder = buildImageRequest(null, url, true, (int) BitmapUtil.MAX_BITMAP_SIZE, useThumbnail, blurRadius, true);
		if (requestBuilder != null) {
			request = requestBuilder.build();
		}

		requestBuilder = buildImageRequest(null, fallbackUrl, true, (int) BitmapUtil.MAX_BITMAP_SIZE, useThumbnail, blurRadius, true);
		if (requestBuilder != null) {
			fallbackRequest = requestBuilder.build();
		}

		// with a second request, the first one is fetched as the low-res image
		if (fallbackRequest != null) {
			lowResRequest = request;
			request = fallbackRequest;
		}

		final ImagePipeline imagePipeline = Fresco.getImagePipeline();

		Supplier<DataSource<CloseableReference<CloseableImage>>> firstAvailableDataSourceSupplier = null;
		if (request != null) {
			// FULL_FETCH lets the pipeline go to the network when neither cache has the image.
			firstAvailableDataSourceSupplier = imagePipeline.getDataSourceSupplier(request, null, ImageRequest.RequestLevel.FULL_FETCH);
		}

		if (firstAvailableDataSourceSupplier != null && lowResRequest != null) {
			List<Supplier<DataSource<CloseableReference<CloseableImage>>>> dataSourceSuppliers = new ArrayList<>(2);
			dataSourceSuppliers.add(firstAvailableDataSourceSupplier);
			dataSourceSuppliers.add(imagePipeline.getDataSourceSupplier(lowResRequest, null, ImageRequest.RequestLevel.FULL_FETCH));
			// The list runs from highest to lowest quality, so the fallback request ranks above
			// the first URL's request.
			firstAvailableDataSourceSupplier = IncreasingQualityFairDataSourceSupplier.create(dataSourceSuppliers);
		}

		if (firstAvailableDataSourceSupplier == null) {
			// Both URLs were empty. This supplier's data source fails with this exception, so the
			// listener still receives onFailure.
			firstAvailableDataSourceSupplier = DataSources.getFailedDataSourceSupplier(new NullPointerException("No image request was specified!"));
		}

		if (commentListener != null) {
			// "no_id" stands in for the controller id, which a bare fetch has none of; onFailure
			// below uses the same value.
			commentListener.onSubmit("no_id", null);
		}

		// Calling get() starts the fetch.
		DataSource<CloseableReference<CloseableImage>> dataSource = firstAvailableDataSourceSupplier.get();

		Executor executor = uiExecutor;
		if (executor == null) {
			// UiThreadImmediateExecutorService runs a callback at once when already on the UI
			// thread, and otherwise posts it there.
			executor = UiThreadImmediateExecutorService.getInstance();
		}
		final Executor callbackExecutor = executor;

		dataSource.subscribe(new BaseDataSubscriber<CloseableReference<CloseableImage>>() {
			@Override
			protected void onNewResultImpl(final DataSource<CloseableReference<CloseableImage>> dataSource) {
				if (commentListener != null) {
					boolean didFinish = dataSource.isFinished();
					// getResult() returns a reference owned by this method, which the finally
					// block closes.
					CloseableReference<CloseableImage> imageReference = dataSource.getResult();
					if (imageReference != null) {
						try {
							final CloseableImage image = imageReference.get();
							Bitmap bitmap = null;
							if (image instanceof CloseableBitmap) {
								bitmap = ((CloseableBitmap) image).getUnderlyingBitmap();
							} else if (image instanceof CloseableAnimatedImage) {
								// For animated images only the preview bitmap is used, and only
								// when one was decoded.
								CloseableReference<Bitmap> bitmapReference = ((CloseableAnimatedImage) image).getImageResult().getPreviewBitmap();
								if (bitmapReference != null) {
									bitmap = bitmapReference.get();
									bitmapReference.close();
								}
							}
							if (bitmap != null) {
								final ImagePipelineFactory imagePipelineFactory = Fresco.getImagePipelineFactory();
								final PlatformBitmapFactory bitmapFactory = imagePipelineFactory.getPlatformBitmapFactory();
								final ExecutorSupplier executorSupplier = FrescoImageHelper.executorSupplier;
								final Bitmap sourceBitmap = bitmap;
								// The outer reference is closed in the finally block right after
								// this, so this clone keeps the decoded bitmap alive until the
								// background copy finishes. If cloneOrNull returns null, nothing
								// is delivered for this result.
								final CloseableReference imageRef = imageReference.cloneOrNull();
								if (imageRef != null) {
									executorSupplier.forBackgroundTasks().execute(new Runnable() {
										@Override
										public void run() {
											Bitmap bitmap = null;
											try {
												// The listener receives a mutable ARGB_8888 copy
												// that belongs to it, not the pipeline's cached
												// bitmap. A failed copy, for example from running
												// out of memory, leaves newBitmap null.
												bitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
											} catch (Throwable t) {
												t.printStackTrace();
											} finally {
												// Released as soon as the copy is made or fails,
												// whether or not the copy succeeded.
												imageRef.close();
											}
											final Bitmap newBitmap = bitmap;
											callbackExecutor.execute(new Runnable() {
												@Override
												public void run() {
													if (newBitmap != null) {
														commentListener.onBitmapLoaded(newBitmap, bitmapFactory, executorSupplier);
													} else {
														// A failed copy is reported through the same failure
														// path as a failed fetch, on the callback executor.
														onFailureImpl(dataSource);
													}
												}
											});
										}
									});
								}

							} else {
								onFailureImpl(dataSource);
							}
						} finally {
							imageReference.close();
						}
					} else if (didFinish) {
						onFailureImpl(dataSource);
					}
				}
			}

			@Override
			public void onProgressUpdate(DataSource<CloseableReference<CloseableImage>> dataSource) {
				if (commentListener != null && !dataSource.isFinished()) {
					// Progress from 0 to 1 is turned into a truncated percentage, so 0.456 becomes
					// 45. Nothing is reported once the source has finished.
					commentListener.onLoadProgress((int) (dataSource.getProgress() * 100));
				}
			}

			@Override
			protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
				if (commentListener != null) {
					commentListener.onFailure("no_id", dataSource.getFailureCause());
				}
			}
		}, executor);

		// The caller gets the live data source. Closing it cancels the fetch and releases its
		// result.
		return dataSource;
	}

	/**
	 * Returns true without downloading when the target already exists, and false for an empty URL
	 * or any failure. This is a blocking network call, so it belongs off the main thread.
	 */
	public static boolean downloadImage(String url, File file) {
		FileOutputStream fileOutputStream = null;
		HttpGet getRequest = null;
		File tempFile = null;
		if (!file.exists()) {
			if (!TextUtils.isEmpty(url)) {
				try {
					// The temporary file sits in the target's own directory, so the final rename
					// stays within one directory.
					tempFile = File.createTempFile(file.getName() + "_tmp", ".tmp", file.getParentFile());
					fileOutputStream = new FileOutputStream(tempFile);
					FileDescriptor fileDescriptor = fileOutputStream.getFD();
					getRequest = new HttpGet(url);
					HttpResponse response = HttpClientFactory.getClient().execute(getRequest);
					InputStream inputStream = response.getEntity().getContent();
					Header contentTypeHeader = response.getFirstHeader("Content-Type");
					if (contentTypeHeader != null) {
						String contentTypeValue = contentTypeHeader.getValue();
						// The check ignores case, so a value such as "TEXT/HTML; charset=utf-8"
						// also counts as text. The thrown exception is caught below, and the
						// method then returns false after removing the temporary file.
						if (contentTypeValue != null && contentTypeValue.toLowerCase().startsWith("text")) {
							throw new RuntimeException("Invalid content-type for image request");
						}
					}
					byte[] buffer = new byte[8192];
					int len;
					while ((len = inputStream.read(buffer)) != -1) {
						fileOutputStream.write(buffer, 0, len);
					}
					fileOutputStream.flush();
					// Forces the written bytes to storage before the rename, so the target name
					// only ever points at a fully written file.
					fileDescriptor.sync();
					fileOutputStream.close();
					tempFile.renameTo(file);
					return true;
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (getRequest != null) {
						// Runs on both success and failure, releasing the HTTP connection once the
						// body has been read or given up.
						getRequest.abort();
					}
					if (fileOutputStream != null) {
						try {
							fileOutputStream.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// If the rename succeeded, the temporary file no longer exists under its old
					// name and nothing is deleted. Otherwise this removes the partial download.
					if (tempFile != null && tempFile.exists()) {
						tempFile.delete();
					}
				}
				return false;
			} else {
				return false;
			}
		}
		return true;
	}

	/**
	 * The start toast always shows first. Then an existing file only gets a notice, and a blocked
	 * network skips the download.
	 */
	public static void saveImage(final Context context, final String url, final File file) {
		PlaybackDialogs.showToastResId(R.string.startDownloadImage);
		if (file.exists()) {
			PlaybackDialogs.showToastResId(R.string.imageIsExist);
		} else if (!PlaybackDialogs.checkNetworkBlocked(context)) {
			ImagePipelineFactory imagePipelineFactory = Fresco.getImagePipelineFactory();
			ExecutorSupplier executorSupplier = FrescoImageHelper.executorSupplier;
			// Relies on the executorSupplier stored by initialize().
			executorSupplier.forBackgroundTasks().execute(new Runnable() {
				@Override
				public void run() {
					final boolean saveSuc = downloadImage(url, file);
					if (saveSuc) {
						// The media scan broadcast is sent only after a successful save, so the
						// new file is added to the device's media index.
						context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
					}
					// The download runs on a background thread, so the result toast is sent back
					// to the UI thread.
					UiThreadImmediateExecutorService.getInstance().execute(new Runnable() {
						@Override
						public void run() {
							PlaybackDialogs.showToastText(context, saveSuc ? context.getString(R.string.imageSaveSucToast, AppConstants.SAVE_DIR_NAME) : context.getString(R.string.imageSaveFailToast));
						}
					});
				}
			});
		}
	}

	/**
	 * Uses the same temporary-file, sync and rename steps as downloadImage. Returns true when the
	 * target already exists, and false for null or empty bytes or any failure.
	 */
	public static boolean writeBytesToFile(byte[] bytes, File file) {
		FileOutputStream fileOutputStream = null;
		File tempFile = null;
		if (!file.exists()) {
			if (bytes != null && bytes.length != 0) {
				try {
					tempFile = File.createTempFile(file.getName() + "_tmp", ".tmp", file.getParentFile());
					fileOutputStream = new FileOutputStream(tempFile);
					FileDescriptor fileDescriptor = fileOutputStream.getFD();
					fileOutputStream.write(bytes);
					fileOutputStream.flush();
					fileDescriptor.sync();
					fileOutputStream.close();
					tempFile.renameTo(file);
					return true;
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (fileOutputStream != null) {
						try {
							fileOutputStream.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					if (tempFile != null && tempFile.exists()) {
						tempFile.delete();
					}
				}
				return false;
			} else {
				return false;
			}
		}

		return true;
	}


	/**
	 * Returns true when the target already exists, and false for a null bitmap, a failed
	 * compression or any exception. A failed compression still reaches the finally block, which
	 * deletes the temporary file.
	 */
	public static boolean saveBitmapToFile(Context context, Bitmap bitmap, File file) {
		FileOutputStream fileOutputStream = null;
		File tempFile = null;
		if (!file.exists()) {
			if (bitmap != null) {
				try {
					tempFile = File.createTempFile(file.getName() + "_tmp", ".tmp", file.getParentFile());
					fileOutputStream = new FileOutputStream(tempFile);
					FileDescriptor fileDescriptor = fileOutputStream.getFD();
					// Saved as JPEG at quality 100, whatever format the file name suggests.
					if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream)) {
						fileOutputStream.flush();
						fileDescriptor.sync();
						fileOutputStream.close();
						tempFile.renameTo(file);
						// Unlike writeBytesToFile, this also asks the media scanner to index the
						// saved file.
						context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
						return true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (fileOutputStream != null) {
						try {
							fileOutputStream.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					if (tempFile != null && tempFile.exists()) {
						tempFile.delete();
					}
				}
				return false;
			} else {
				return false;
			}
		}

		return true;
	}


	/**
	 * The memory cache is checked synchronously. A miss falls through to an asynchronous disk
	 * check whose answer comes on the UI thread. For an empty URL no request is built and the
	 * callback is never called.
	 */
	public static void checkImageCached(String url, final CacheCheckCallback callback) {

		// The URL is used as given, with no size rewriting, no disk saving and no forced static
		// decoding.
		ImageRequestBuilder requestBuilder = buildImageRequest(null, url, false, 0, false, 0, false);
		if (requestBuilder != null) {
			ImageRequest imageRequest = requestBuilder.build();
			ImagePipeline imagePipeline = Fresco.getImagePipeline();
			if (imagePipeline.isInBitmapMemoryCache(imageRequest)) {
				callback.onCacheChecked(true);
			} else {
				DataSource<Boolean> dataSource = imagePipeline.isInDiskCache(imageRequest);
				dataSource.subscribe(new BaseDataSubscriber<Boolean>() {
					@Override
					protected void onNewResultImpl(DataSource<Boolean> dataSource) {
						// The Boolean result is unboxed when passed to the callback.
						callback.onCacheChecked(dataSource.getResult());
					}

					@Override
					protected void onFailureImpl(DataSource<Boolean> dataSource) {
						callback.onCacheChecked(false);
					}
				}, UiThreadImmediateExecutorService.getInstance());
			}
		}

	}

	public static void loadImage(DraweeView view, String url) {
		setImage(view, url);
	}

	/** Local images show at their own size, not scaled down */
	public static void loadLocalImage(DraweeView view, String uri) {
		setImageNoDownsample(view, uri, null);
	}

	public static void setImageWithCallback(DraweeView view, String url, CommentListener listener) {
		setImage(view, url, listener);
	}

	/** Only fetches the image, handing the result to the listener */
	public static DataSource loadImage(String url, CommentListener listener) {
		// Same as fetchDataSource: the image is not saved to a file, and the listener gets a
		// bitmap copy.
		return fetchDataSource(url, listener);
	}

	public static DataSource loadBitmap(String url, CommentListener listener) {
		// Same as fetchDataSource: the image is not saved to a file, and the listener gets a
		// bitmap copy.
		return fetchDataSource(url, listener);
	}

	/** Fetches the image into the caches, handing the result to the listener */
	public static DataSource checkImageCached(String url, CommentListener listener) {
		// Despite sharing a name with the callback overload, this overload starts a full fetch and
		// returns its data source instead of only checking the caches.
		return loadBitmap(url, listener);
	}

	/** Lets go of images in memory when the main screen closes */
	public static void release() {
		// Only the memory caches are cleared; disk caches are left alone.
		clearMemoryCaches2();
	}

	public static void trimMemory() {
		if (memoryTrimmable != null) {
			// Trims with the foreground low-memory type, which lets the pipeline drop what it can
			// spare while the app is still visible.
			memoryTrimmable.trim(MemoryTrimType.OnSystemLowMemoryWhileAppInForeground);
		}
	}

	public static void clearMemoryCaches2() {
		Fresco.getImagePipeline().clearMemoryCaches();
	}

	public static void clearDiskCaches2() {
		ImagePipeline imagePipeline = Fresco.getImagePipeline();
		imagePipeline.clearDiskCaches();
	}

	public static long getDiskCacheSize() {
		ImagePipelineFactory factory = Fresco.getImagePipelineFactory();
		// Reports the size of the main disk cache set up in initialize().
		return factory.getMainFileCache().getSize();
	}

	/**
	 * Returns null for an empty URL. Otherwise it works out a target size from the view, rewrites
	 * or parses the URL's thumbnail size, and sets resize, auto-rotate, disk save, blur and static
	 * decoding on a new builder. imageView may be null, and the size then stays 0 unless the URL
	 * carries one.
	 */
	private static ImageRequestBuilder buildImageRequest(DraweeView imageView, String url, boolean downsampleFollowSize, int maxBitmapSize, boolean saveDisk, int blurRadius, boolean forceStaticImage) {
		if (TextUtils.isEmpty(url)) {
			return null;
		} else {
			Uri uri = Uri.parse(url);

			int width = 0;
			int height = 0;
			if (imageView != null) {
				ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
				// The layout size is used only when both dimensions are fixed and positive. Wrap
				// or match values are negative and fall through to the view's max size.
				if (layoutParams != null && layoutParams.width > 0 && layoutParams.height > 0) {
					width = layoutParams.width;
					height = layoutParams.height;
				}
				if (width == 0) {
					// On API levels below 16, getMaxWidth() is not available, so the field is read
					// by reflection. An unbounded maximum is Integer.MAX_VALUE, which the range
					// check below rejects.
					int maxWidth = Build.VERSION.SDK_INT < 16 ? (Integer) ReflectUtils.getField(ImageView.class, imageView, "mMaxWidth") : imageView.getMaxWidth();
					if (maxWidth >= 0 && maxWidth < Integer.MAX_VALUE) {
						width = maxWidth;
					}
				}
				if (height == 0) {
					int maxHeight = Build.VERSION.SDK_INT < 16 ? (Integer) ReflectUtils.getField(ImageView.class, imageView, "mMaxHeight") : imageView.getMaxHeight();
					if (maxHeight >= 0 && maxHeight < Integer.MAX_VALUE) {
						height = maxHeight;
					}
				}
			}

			String thumbnailParas = uri.getQueryParameter("thumbnail");
			boolean hasThumbnail = !TextUtils.isEmpty(thumbnailParas);
			if (downsampleFollowSize && !hasThumbnail) {
				// Without a thumbnail parameter, the URL is rebuilt by ImageUrlUtils from the
				// measured size, which may still be 0 by 0.
				uri = ImageUrlUtils.getImageUri(uri.toString(), width, height, 0, "z");
			} else if (hasThumbnail && thumbnailParas.contains("z")) {
				// thumbnail parameter has the form <width>z<height>
				String [] paras = thumbnailParas.split("z");
				width = Integer.parseInt(paras[0]);
				height = Integer.parseInt(paras[1]);
			}

			// Disk saving is kept only for network URIs, so local files and resources are never
			// copied to the image directory.
			saveDisk &= UriUtil.isNetworkUri(uri);
			ImageRequestBuilder requestBuilder = ImageRequestBuilder.newBuilderWithSource(uri);
			if (width > 0 && height > 0) {
				// Resizing is set only when both sides are known. Otherwise the image decodes at
				// its own size, within what the pipeline allows.
				requestBuilder.setResizeOptions(new ResizeOptions(width, height, maxBitmapSize));
			}
			requestBuilder.setAutoRotateEnabled(true);
			if (saveDisk) {
				// This registers a per-URI supplier so the downloaded image is also written to a
				// file in the image directory, named by the cache file name of the URL.
				DownloadFileSupplier.save(uri, new DownloadFileSupplier() {
					@Override
					@SuppressWarnings("ConstantConditions")
					public File getFile(Uri uri) {
						String timeStampUrl = uri.toString();
						String host = uri.getHost();
						if ("media.example".equals(host)) {
							int urlBeginIndex = timeStampUrl.indexOf(host) + host.length();
							int urlEndIndex = timeStampUrl.indexOf("?");
							timeStampUrl = timeStampUrl.substring(urlBeginIndex, urlEndIndex);
						}
						return new File(AppConstants.IMAGE_DIR, NeteaseMusicUtils.toCacheFileName(timeStampUrl));
					}
				});
			}
			if (blurRadius > 0) {
				// Only a positive radius adds the blur; 0 from the plain helpers skips it.
				requestBuilder.setPostprocessor(new IterativeBoxBlurPostProcessor(blurRadius));
			}
			if (forceStaticImage) {
				ImageDecodeOptionsBuilder imageDecodeOptionsBuilder = new ImageDecodeOptionsBuilder();
				// Forcing a static image makes animated formats decode as a single frame.
				imageDecodeOptionsBuilder.setForceStaticImage(true);
				requestBuilder.setImageDecodeOptions(imageDecodeOptionsBuilder.build());
			}

			return requestBuilder;
		}

	}

	/**
	 * Each Fresco or fetch callback is checked against the owner's liveness and then forwarded to
	 * an overridable hook. Subclasses override the hooks rather than the callbacks themselves.
	 */
	public static class LifecycleImageListener extends CommentListener {

		/**
		 * Held weakly, so a pending image load does not keep a closed Activity or Fragment in
		 * memory.
		 */
		private WeakReference<Object> ownerRef;

		public LifecycleImageListener(Object owner) {
			ownerRef = new WeakReference<Object>(owner);
		}

		@Override
		public void onSubmit(String id, Object callerContext) {
			if (isOwnerAlive()) {
				onSubmitUnchecked(id, callerContext);
			}
		}

		@Override
		public void onFinalImageSet(String id, @Nullable Object imageInfo, @Nullable Animatable anim) {
			// Routed through the ImageInfo overload, so the liveness check happens once on that
			// path.
			onFinalImageInfoSet(id, (ImageInfo) imageInfo, anim);
		}

		@Override
		public void onFinalImageInfoSet(String id, @Nullable ImageInfo imageInfo, @Nullable Animatable anim) {
			if (isOwnerAlive()) {
				onFinalImage(id, imageInfo, anim);
			}
		}

		@Override
		public void onIntermediateImageSet(String id, @Nullable Object imageInfo) {
			// Routed through the ImageInfo overload, so the liveness check happens once on that
			// path.
			onIntermediateImageInfoSet(id, (ImageInfo) imageInfo);
		}

		@Override
		public void onIntermediateImageInfoSet(String id, @Nullable ImageInfo imageInfo) {
			if (isOwnerAlive()) {
				onIntermediateImage(id, imageInfo);
			}
		}

		@Override
		public void onIntermediateImageFailed(String id, Throwable throwable) {
			if (isOwnerAlive()) {
				onIntermediateImageFailure(id, throwable);
			}
		}

		@Override
		public void onFailure(String id, Throwable throwable) {
			if (isOwnerAlive()) {
				onFailureUnchecked(id, throwable);
			}
		}

		@Override
		public void onRelease(String id) {
			if (isOwnerAlive()) {
				onReleaseUnchecked(id);
			}
		}

		@Override
		public void onBitmapLoaded(Bitmap bitmap, PlatformBitmapFactory bitmapFactory, ExecutorSupplier executorSupplier) {
			if (isOwnerAlive()) {
				onBitmapReady(bitmap, bitmapFactory, executorSupplier);
			}
		}

		@Override
		public void onLoadProgress(int value) {
			if (isOwnerAlive()) {
				onProgress(value);
			}
		}

		// the owner is an Activity or Fragment that must still be showing
		private boolean isOwnerAlive() {
			// A collected owner is dead, and an Activity counts as alive until it starts
			// finishing. A Fragment also needs a host Activity that is not finishing and must
			// still be added. Any other owner type counts as alive as long as it has not been
			// collected.
			Object owner = ownerRef.get();
			boolean alive = true;
			if (owner == null) {
				alive = false;
			} else if (owner instanceof Activity) {
				alive = !((Activity) owner).isFinishing();
			} else if (owner instanceof Fragment) {
				Activity activity = ((Fragment) owner).getActivity();
				alive = activity != null && !activity.isFinishing() && ((Fragment) owner).isAdded();
			}
			return alive;
		}

		public void onSubmitUnchecked(String id, Object callerContext) {

		}

		/**
		 * By default, a final image that is a CloseableStaticBitmap is passed to onBitmapReady as
		 * the pipeline's own bitmap, not a copy. Subclasses that override this lose that
		 * forwarding unless they call super.
		 */
		public void onFinalImage(String id, @Nullable ImageInfo imageInfo, @Nullable Animatable anim) {
			if (imageInfo instanceof CloseableStaticBitmap) {
				ImagePipelineFactory imagePipelineFactory = Fresco.getImagePipelineFactory();
				onBitmapReady(((CloseableStaticBitmap) imageInfo).getUnderlyingBitmap(), imagePipelineFactory.getPlatformBitmapFactory(), executorSupplier);
			}
		}

		public void onIntermediateImage(String id, @Nullable ImageInfo imageInfo) {

		}

		public void onIntermediateImageFailure(String id, Throwable throwable) {

		}

		public void onFailureUnchecked(String id, Throwable throwable) {

		}

		public void onReleaseUnchecked(String id) {

		}

		/**
		 * Reached both from the fetch path, with a private bitmap copy, and from onFinalImage,
		 * with the pipeline's bitmap.
		 */
		public void onBitmapReady(Bitmap bitmap, PlatformBitmapFactory bitmapFactory, ExecutorSupplier executorSupplier) {

		}

		public void onProgress(int value) {

		}

	}

	/**
	 * Receives the result of checkImageCached: true for a memory cache hit or when the disk cache
	 * reports the image, and false when the disk check fails.
	 */
	public interface CacheCheckCallback {
		void onCacheChecked(boolean cached);
	}

}
