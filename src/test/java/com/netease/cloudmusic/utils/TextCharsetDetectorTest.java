package com.netease.cloudmusic.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;

/**
 * A local lyric file is read in the charset its bytes show: Chinese lyrics saved as GBK or as UTF-8 both come out
 * as written.
 */
public class TextCharsetDetectorTest {

    private static final String LYRIC = "[00:01.00]\u6625\u5929\u5728\u54ea\u91cc\n[00:05.00]\u6211\u7231\u4f60\u4e2d\u56fd\u7684\u6b4c\u8bcd";

    private static String readBack(String charsetName) throws Exception {
        byte[] bytes = LYRIC.getBytes(charsetName);
        Charset detected = new TextCharsetDetector().detectCharset(new ByteArrayInputStream(bytes), Charset.forName("ISO-8859-1"));
        return new String(bytes, detected);
    }

    @Test
    public void chineseLyricsComeBackAsWrittenInGbkAndUtf8() throws Exception {
        assertEquals(LYRIC, readBack("GBK"));
        assertEquals(LYRIC, readBack("UTF-8"));
    }
}
