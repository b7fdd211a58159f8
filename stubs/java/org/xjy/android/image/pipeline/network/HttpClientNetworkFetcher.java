package org.xjy.android.image.pipeline.network;

import com.facebook.common.internal.Supplier;
import com.facebook.imagepipeline.image.EncodedImage;
import com.facebook.imagepipeline.producers.BaseNetworkFetcher;
import com.facebook.imagepipeline.producers.BaseProducerContextCallbacks;
import com.facebook.imagepipeline.producers.Consumer;
import com.facebook.imagepipeline.producers.FetchState;
import com.facebook.imagepipeline.producers.ProducerContext;
import com.netease.mam.org.apache.http.HttpEntity;
import com.netease.mam.org.apache.http.HttpResponse;
import com.netease.mam.org.apache.http.client.HttpClient;
import com.netease.mam.org.apache.http.client.methods.HttpGet;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the image library's network fetcher: fetches images with the app's Apache HTTP client on a small
 * thread pool, while the supplier allows network loading; a request that the pipeline cancels is aborted.
 */
public class HttpClientNetworkFetcher extends BaseNetworkFetcher<FetchState> {
    private static final int THREADS = 3;

    private final HttpClient client;
    private final Supplier<Boolean> networkAllowed;
    private final ExecutorService executor = Executors.newFixedThreadPool(THREADS);

    public HttpClientNetworkFetcher(HttpClient client, Supplier<Boolean> networkAllowed) {
        this.client = client;
        this.networkAllowed = networkAllowed;
    }

    @Override
    public FetchState createFetchState(Consumer<EncodedImage> consumer, ProducerContext context) {
        return new FetchState(consumer, context);
    }

    @Override
    public void fetch(final FetchState fetchState, final Callback callback) {
        final HttpGet request = new HttpGet(fetchState.getUri().toString());
        fetchState.getContext().addCallbacks(new BaseProducerContextCallbacks() {
            @Override
            public void onCancellationRequested() {
                request.abort();
                callback.onCancellation();
            }
        });
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (request.isAborted()) {
                    return;
                }
                if (!Boolean.TRUE.equals(networkAllowed.get())) {
                    callback.onFailure(new IOException("network loading is not allowed now: " + fetchState.getUri()));
                    return;
                }
                try {
                    HttpResponse response = client.execute(request);
                    int status = response.getStatusLine().getStatusCode();
                    HttpEntity entity = response.getEntity();
                    if (status < 200 || status >= 300 || entity == null) {
                        if (entity != null) {
                            entity.consumeContent();
                        }
                        callback.onFailure(new IOException("HTTP " + status + " for " + fetchState.getUri()));
                        return;
                    }
                    long length = entity.getContentLength();
                    try {
                        callback.onResponse(entity.getContent(), length > 0 && length <= Integer.MAX_VALUE ? (int) length : -1);
                    } finally {
                        entity.consumeContent();
                    }
                } catch (IOException e) {
                    if (!request.isAborted()) {
                        callback.onFailure(e);
                    }
                }
            }
        });
    }
}
