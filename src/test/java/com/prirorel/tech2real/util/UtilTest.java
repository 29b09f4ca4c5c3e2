/*
 * Checks the app's util classes under Robolectric. It covers DateUtil's date texts and
 * activity-status labels, with inputs and expected values built from the current clock, and
 * CacheUtil writing files and reading them back as JSON arrays. It also covers the schemes
 * registered by HttpsUtil's connection manager and BitmapUtil's cache files, downloads and scaled
 * decoding. The bitmap tests first write real PNG files into BitmapUtil's cache paths with png().
 * One test stops the server from the base class before decoding, so only cached images can come
 * back.
 */
package com.prirorel.tech2real.util;

import android.content.Context;
import android.graphics.Bitmap;

import com.prirorel.tech2real.AppTestBase;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Native graphics makes Bitmap creation, PNG compression and decoding work on real pixels, so the
 * files written here decode back to their true sizes.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UtilTest extends AppTestBase {

    /**
     * One minute in milliseconds; 1440 * MINUTE is one day, used for the yesterday, two-days-back
     * and later dates.
     */
    private static final long MINUTE = 60 * 1000L;

    /**
     * Formats now plus offset milliseconds, a negative offset meaning the past, in the default
     * locale and time zone. This gives inputs and expected values relative to the moment the test
     * runs.
     */
    private static String at(String pattern, long offset) {
        return new SimpleDateFormat(pattern).format(new Date(System.currentTimeMillis() + offset));
    }

    @Test
    public void dateFormatsAndActivityStatus() {
        assertEquals(at("yyyy-MM-dd", 0), DateUtil.formatDate(new Date()));
        String full = "yyyy-MM-dd HH:mm:ss";
        // Ten seconds ago gives the under-a-minute text, and 90 minutes ago gives the one-hour
        // text, so partial hours are dropped: 90 / 60 = 1.
        assertEquals("1分钟内", DateUtil.formatRelativeTimeString(at(full, -10 * 1000)));
        assertEquals("1小时前", DateUtil.formatRelativeTimeString(at(full, -90 * MINUTE)));
        assertEquals("", DateUtil.formatRelativeTimeString("2024-01-01")); // needs the time too
        // 10 minutes 5 seconds ago must read as 10 minutes, so the extra seconds are dropped; they
        // also keep the age above the 10-minute mark while the call runs.
        assertEquals("10分钟前", DateUtil.formatSmartTime(new Date(System.currentTimeMillis() - 10 * MINUTE - 5000)));
        // Two days back is outside the relative texts, so the month-day and time form is expected,
        // built with the same offset.
        assertEquals(at("MM-dd HH:mm", -2 * 1440 * MINUTE), DateUtil.formatSmartTime(new Date(System.currentTimeMillis() - 2 * 1440 * MINUTE)));

        // Date-only strings for one day back and three days ahead, used as activity start and end.
        String yesterday = at("yyyy-MM-dd", -1440 * MINUTE), later = at("yyyy-MM-dd", 3 * 1440 * MINUTE);
        // When both dates are long past, the ended status is expected; the counts play no part
        // here.
        assertEquals("活动结束", DateUtil.getActivityStatus("2024-01-01 09:00:00", "2024-01-02 18:00:00", 10, 0));
        // A start yesterday and an end in three days give the running status even with the count
        // at the limit of 10, so running wins over full.
        assertEquals("进行中", DateUtil.getActivityStatus(yesterday, later, 10, 10));
        // Before the start, 9 of 10 gives the signup-open status and 10 of 10 the signup-closed
        // one, so reaching the limit closes signup.
        assertEquals("报名中", DateUtil.getActivityStatus(later, later, 10, 9));
        assertEquals("报名结束", DateUtil.getActivityStatus(later, later, 10, 10));
        assertEquals("报名中", DateUtil.getActivityStatus(later, later, 0, 500)); // 0 = no limit
    }

    @Test
    public void cacheWritesAndReadsJson() {
        CacheUtil cache = new CacheUtil();
        String path = cache.getCachePath(RuntimeEnvironment.getApplication()) + "list";
        // With nothing written yet, the read gives an empty array rather than null or an
        // exception.
        assertEquals("[]", cache.readJsonArray(path).toString());
        assertTrue(cache.writeFile("[1,2]".getBytes(), path, false));
        assertTrue(cache.writeFile("[{\"name\":\"硬件\"}]".getBytes(), path, false)); // replaces
        // Only the second write remains, so element 0 is the object and its name reads back.
        assertEquals("硬件", cache.readJsonArray(path).optJSONObject(0).optString("name"));
        cache.writeFile("[1".getBytes(), path, false);
        cache.writeFile(",2]".getBytes(), path, true); // appends
        // The two halves are valid JSON only together, "[1" + ",2]" = "[1,2]", which proves that
        // the true flag appended.
        assertEquals("[1,2]", cache.readJsonArray(path).toString());
        // Overwrites the file with a lone brace, which the following read must turn into an empty
        // array instead of throwing.
        cache.writeFile("{".getBytes(), path, false);
        assertEquals("[]", cache.readJsonArray(path).toString()); // not JSON
    }

    @Test
    public void httpsConnectionManagerServesBothSchemes() {
        // Default BasicHttpParams are enough, because the test only looks at the registered
        // schemes: http on port 80 and https on 443.
        ClientConnectionManager manager = HttpsUtil.createClientConnectionManager(new BasicHttpParams());
        assertTrue(manager.getSchemeRegistry().getSchemeNames().containsAll(Arrays.asList("http", "https")));
        assertEquals(443, manager.getSchemeRegistry().getScheme("https").getDefaultPort());
        assertEquals(80, manager.getSchemeRegistry().getScheme("http").getDefaultPort());
    }

    /**
     * Writes a blank w by h ARGB_8888 bitmap to the file as PNG and returns the file, so calls can
     * be nested. PNG is lossless, so quality 100 has no effect. The stream is closed so the
     * decoders read a complete file.
     */
    private static File png(File file, int w, int h) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    @Test
    public void anActivityRunsThroughItsLastDayAndSquareImagesScale() throws Exception {
        String yesterday = at("yyyy-MM-dd", -1440 * MINUTE), today = at("yyyy-MM-dd", 0);
        // An activity whose start and end are both today still counts as running, so the end date
        // includes its whole day; the same dates yesterday give the ended status.
        assertEquals("进行中", DateUtil.getActivityStatus(today, today, 10, 0));
        assertEquals("活动结束", DateUtil.getActivityStatus(yesterday, yesterday, 10, 0));
        String square = server.baseUrl() + "/img/square.png";
        // The 400 by 400 image is written at the cache file for the URL, where decodeScaledBitmap
        // can find it; scaling to 200 keeps the square shape, 200 by 200.
        png(BitmapUtil.getCacheFile(square), 400, 400);
        Bitmap scaled = BitmapUtil.decodeScaledBitmap(square, 200);
        assertEquals(Arrays.asList(200, 200), Arrays.asList(scaled.getWidth(), scaled.getHeight()));
    }

    @Test
    public void cachedImagesLeaveNoFileOpen() throws Exception {
        File cache = png(BitmapUtil.getCacheFile(server.baseUrl() + "/img/open.png"), 10, 10);
        // Counts this process's open file descriptors through the Linux /proc file system before
        // the loop.
        int before = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 20; i++) {
            // Each round decodes the cached file and saves the bitmap back over it. If every round
            // left a stream open, 20 rounds would add 20 or more descriptors, past the allowed 10.
            BitmapUtil.saveBitmap(BitmapUtil.decodeBitmapFile(cache), cache);
        }
        assertTrue(new File("/proc/self/fd").list().length - before < 10);
    }

    @Test
    public void bitmapsComeFromCacheOrDownloadAndAreScaled() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // download: the body is kept in this week's cache file and decoded from there
        String local = png(new File(context.getCacheDir(), "wide.png"), 400, 200).toURI().toString();
        Bitmap downloaded = BitmapUtil.downloadBitmap(local);
        // The width of 400 and the cache file that now exists show that the body was both decoded
        // and stored.
        assertEquals(400, downloaded.getWidth());
        assertTrue(BitmapUtil.getCacheFile(local).exists());
        // the replacement server's pages are no image
        assertNull(BitmapUtil.decodeScaledBitmap(server.baseUrl() + "/html/treaty/treaty.html", 0));

        // cached images are used without a download (the server is down) and scaled to the target
        String wide = server.baseUrl() + "/img/wide.png", tall = server.baseUrl() + "/img/tall.png";
        // Both cache files are written while the server still runs, and it is stopped right after,
        // so every later success must come from the cache.
        png(BitmapUtil.getCacheFile(wide), 400, 200);
        png(BitmapUtil.getCacheFile(tall), 100, 300);
        server.stop();
        // The longer side is scaled to the target and the other kept in proportion: 400 by 200 at
        // a target of 100 gives 100 by 200 * 100 / 400 = 50.
        Bitmap scaled = BitmapUtil.decodeScaledBitmap(wide, 100);
        assertEquals(Arrays.asList(100, 50), Arrays.asList(scaled.getWidth(), scaled.getHeight()));
        // For the tall image the height is the longer side: 300 to 150 halves it, and the width of
        // 100 becomes 50.
        scaled = BitmapUtil.decodeScaledBitmap(tall, 150);
        assertEquals(Arrays.asList(50, 150), Arrays.asList(scaled.getWidth(), scaled.getHeight()));
        // A target of 0 decodes without scaling, keeping the full width of 400.
        assertEquals(400, BitmapUtil.decodeScaledBitmap(wide, 0).getWidth());
        // An uncached URL with the server stopped and a missing asset both give null rather than
        // an exception.
        assertNull(BitmapUtil.decodeScaledBitmap(server.baseUrl() + "/img/none.png", 100));
        assertNull(BitmapUtil.decodeScaledBitmap("assets://none.png", 100));
    }
}
