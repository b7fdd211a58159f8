/*
 * Sends a stream as a fixed-length, non-chunked HTTP body through InputStreamEntity, and lets it
 * be sent again by calling reset on the stream before every write after the first. It counts as
 * repeatable when the stream supports mark or when InputStreamEntity reports itself repeatable.
 */
package com.netease.cloudmusic.module.download.stream;

import com.netease.mam.org.apache.http.entity.BasicHttpEntity;
import com.netease.mam.org.apache.http.entity.InputStreamEntity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class RepeatableHttpEntity extends BasicHttpEntity {
    private InputStreamEntity streamEntity;
    private InputStream content;
    private boolean firstWrite = true;

    public RepeatableHttpEntity(InputStream instream, long length) {
        super();
        setChunked(false);
        this.streamEntity = new InputStreamEntity(instream, length);
        this.content = instream;
        setContent(content);
        setContentLength(length);
    }

    @Override
    public boolean isChunked() {
        return false;
    }

    @Override
    public boolean isRepeatable() {
        return content.markSupported() || streamEntity.isRepeatable();
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        // The first write sends the stream from its current position; later writes call reset
        // first, so the body starts again from the stream's reset point.
        if (!firstWrite && isRepeatable()) {
            content.reset();
        }
        firstWrite = false;
        streamEntity.writeTo(outstream);
    }
}
