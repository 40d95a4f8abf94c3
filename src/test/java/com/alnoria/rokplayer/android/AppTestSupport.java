/*
 * What the tests share: a clean app state (the singletons and caches that live across
 * Robolectric tests in one class loader), a wait that runs the main looper while background work
 * goes on, a stored channel configuration written as the server's reply would be, and the
 * backend stand-in with billing answering paid when a test asks for it, and the preferred APN
 * of the phone's APN table, which the host reads too.
 */
package com.alnoria.rokplayer.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.alnoria.rokplayer.android.channels.ChannelConfigManager;
import com.alnoria.rokplayer.android.config.ApplicationConfig;
import com.alnoria.rokplayer.android.subscribe.SubscribeManager;
import com.alnoria.rokplayer.android.util.FileUtil;
import com.alnoria.rokplayer.util.filegrabber.AsyncHTTPFileGrabber;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import server.BackendServer;

public final class AppTestSupport {

    public static final String CONFIG = "<MediaConfig login_status=\"success\" expires=\"%s\">"
            + "<UpdateAvailable>%s</UpdateAvailable>"
            + "<IconConfig><ServerLocation>tv</ServerLocation><Image>news.png</Image><Image>sport.png</Image></IconConfig>"
            + "<TreeConfig>"
            + "<Node><Name>News</Name>"
            + "<Media><Name>World News</Name><URL>http://localhost:8765/media/news</URL><StreamType>http</StreamType><IconIndex>1</IconIndex></Media>"
            + "</Node>"
            + "<Node><Name>Sport</Name>"
            + "<Media><Name>Sport Live</Name><URL>rtsp://localhost:8765/media/sport</URL><StreamType>VLC</StreamType><IconIndex>2</IconIndex></Media>"
            + "</Node>"
            + "<Media><Name>Music</Name><URL>http://localhost:8765/media/music</URL><StreamType>http</StreamType></Media>"
            + "</TreeConfig></MediaConfig>";

    private AppTestSupport() {
    }

    public static void resetApp() throws Exception {
        AsyncHTTPFileGrabber.stop();
        setStatic(AsyncHTTPFileGrabber.class, "fileGrabberThread", null);
        setStatic(ChannelConfigManager.class, "_instance", null);
        setStatic(SubscribeManager.class, "_instance", null);
        setStatic(FileUtil.class, "filePath", null);
        setStatic(ApplicationConfig.class, "allowWifi", null);
        setStatic(ApplicationConfig.class, "channelUpdateAPN", null);
        setStatic(ApplicationConfig.class, "delayInactivity", null);
    }

    /**
     * Sets a static field, such as a setting ApplicationConfig has cached from the resources.
     */
    public static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Runs the main looper until the condition holds; fails after ten seconds.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in 10 s");
            }
            Thread.sleep(20);
        }
    }

    /**
     * Stores the configuration as updateChannels does (decoded, still encrypted) and loads it.
     */
    public static void storeConfig(Context context, String expires, String updateAvailable) throws Exception {
        byte[] data = BackendServer.encrypt(String.format(CONFIG, expires, updateAvailable).getBytes(StandardCharsets.UTF_8));
        FileOutputStream out = context.openFileOutput(ChannelConfigManager.CHANNEL_CONFIG_FILENAME, Context.MODE_PRIVATE);
        out.write(data);
        out.close();
        ChannelConfigManager.getInstance().init(context);
    }

    /**
     * The name of the phone's preferred APN, read from the APN table as the app's APNUtil reads it.
     */
    public static String preferredApn(Context context) {
        Cursor cursor = context.getContentResolver().query(Uri.parse("content://telephony/carriers/preferapn"), null, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow("apn")) : "none";
        } finally {
            cursor.close();
        }
    }

    public static BackendServer startServer(final boolean paid) throws Exception {
        BackendServer server = new BackendServer(new File("stubs/server"), BackendServer.DEFAULT_PORT) {
            @Override
            protected boolean paid() {
                return paid;
            }
        };
        server.start();
        return server;
    }
}
