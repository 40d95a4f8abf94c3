/*
 * The icon download's rules, with an in-memory HTTP client and file store: skipping files already
 * present, a failed answer (also one with no body, through the app's HTTP client), pausing and
 * resuming between files, and removing unused files.
 */
package com.alnoria.rokplayer.util.filegrabber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alnoria.rokplayer.android.util.HTTPUtil;
import com.alnoria.rokplayer.util.http.HTTPClient;
import com.alnoria.rokplayer.util.http.HTTPResponse;
import com.alnoria.rokplayer.util.log.Logger;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class FileGrabberThreadTest {

    /**
     * A TreeMap keeps the names sorted, so keySet().toString() has a stable order for the
     * assertions, e.g. "[a.png, b.png]".
     */
    private final Map<String, byte[]> local = new TreeMap<String, byte[]>();
    /**
     * Each URL the grabber asked for, in call order, to prove which files were skipped or fetched.
     */
    private final List<String> requested = new ArrayList<String>();
    /**
     * Status overrides by URL; a URL not listed here answers 200.
     */
    private final Map<String, Integer> statuses = new HashMap<String, Integer>();
    /**
     * Listener callbacks run on the worker thread, so a blocking queue hands their events to the
     * test thread in order.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
    /**
     * Set by grab, and read by the listeners below so they can pause or resume from inside a
     * callback.
     */
    private FileGrabberThread grabber;

    /**
     * Every answer carries the URL's bytes as its body, so it is never empty; only the status
     * decides failure.
     */
    private final HTTPClient http = new HTTPClient() {
        public HTTPResponse doHTTPGet(String url) {
            requested.add(url);
            HTTPResponse response = new HTTPResponse();
            response.setStatusCode(statuses.containsKey(url) ? statuses.get(url) : 200);
            response.setContent(url.getBytes());
            return response;
        }

        public HTTPResponse doHTTPPost(String url, Hashtable parameters) {
            throw new UnsupportedOperationException();
        }
    };

    /**
     * An in-memory file store over local; deleteFile reports true only when the name was present.
     */
    private final FileHandler files = new FileHandler() {
        public boolean fileExists(String filename) {
            return local.containsKey(filename);
        }

        public void writeFile(String filename, byte[] bytes) {
            local.put(filename, bytes);
        }

        public boolean deleteFile(String filename) {
            return local.remove(filename) != null;
        }

        public String[] listFiles() {
            return local.keySet().toArray(new String[0]);
        }
    };

    /**
     * Every logger call returns null and logs nothing; this holds only for void or reference
     * returns, since a primitive return would fail on unboxing.
     */
    private final Logger logger = (Logger) Proxy.newProxyInstance(Logger.class.getClassLoader(),
            new Class<?>[] {Logger.class}, (proxy, method, args) -> null);

    /**
     * Turns each callback into a string event; a pause event also carries the index of the file it
     * stopped before.
     */
    private class Listener implements FileGrabberListener {
        public void onFileGrabbingStarted() {
            events.add("started");
        }

        public void onFileGrabbingStopped(int fileIndex, String filename) {
            events.add("stopped " + filename);
        }

        public void onFileGrabbingPaused(int fileIndex, String filename) {
            events.add("paused " + fileIndex + " " + filename);
        }

        public void onFileAvailable(int fileIndex, String filename) {
            events.add("available " + filename);
        }

        public void onFileGrabbingComplete() {
            events.add("complete");
        }

        public void onFileGrabbingCompleteWithErrors() {
            events.add("complete with errors");
        }
    }

    private void grab(boolean onlyMissingFiles, FileGrabberListener listener, String... names) {
        grabber = new FileGrabberThread("http://icons/tv", names, http, files, listener, logger, onlyMissingFiles);
        grabber.start();
    }

    /**
     * Reads the private field "thread" by reflection, so a rename of that field breaks these
     * tests; it is used to join the worker and to see it waiting.
     */
    private Thread worker() throws Exception {
        java.lang.reflect.Field field = FileGrabberThread.class.getDeclaredField("thread");
        field.setAccessible(true);
        return (Thread) field.get(grabber);
    }

    /**
     * Collects events until last arrives; if 5 seconds pass with none, a null is added and the
     * loop ends, so a missing event fails the assertion instead of hanging.
     */
    private List<String> eventsUntil(String last) throws InterruptedException {
        List<String> seen = new ArrayList<String>();
        String event;
        do {
            event = events.poll(5, TimeUnit.SECONDS);
            seen.add(event);
        } while (event != null && !event.equals(last));
        return seen;
    }

    @Test
    public void skipsFilesPresentAndRemovesFilesNotInTheGrab() throws Exception {
        // With onlyMissingFiles true, a.png is neither requested nor announced, and old.png, not
        // named in the grab, is deleted.
        local.put("a.png", new byte[1]);
        local.put("old.png", new byte[1]);
        grab(true, new Listener(), "a.png", "b.png");
        assertEquals("[started, available b.png, complete]", eventsUntil("complete").toString());
        // Lets the worker finish before its requests and files are checked.
        worker().join(5000);
        assertEquals("[http://icons/tv/b.png]", requested.toString());
        assertEquals("[a.png, b.png]", local.keySet().toString());
    }

    @Test
    public void aFailedAnswerGoesOnAndKeepsUnusedFiles() throws Exception {
        local.put("old.png", new byte[1]);
        // a.png fails with 404, so it is not written or announced, the grab goes on to b.png, and
        // it ends with errors; old.png stays.
        statuses.put("http://icons/tv/a.png", 404);
        grab(false, new Listener(), "a.png", "b.png");
        assertEquals("[started, available b.png, complete with errors]", eventsUntil("complete with errors").toString());
        assertEquals("[b.png, old.png]", local.keySet().toString());

        // An answer with no body, through the app's own HTTP client, is a failed answer too.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A length of -1 sends 204 with no body at all.
        server.createContext("/", exchange -> exchange.sendResponseHeaders(204, -1));
        server.start();
        try {
            // Port 0 lets the server pick a free port, which is read back here.
            grabber = new FileGrabberThread("http://127.0.0.1:" + server.getAddress().getPort() + "/tv",
                    new String[] {"c.png"}, new HTTPUtil(), files, new Listener(), logger, false);
            grabber.start();
            assertEquals("[started, complete with errors]", eventsUntil("complete with errors").toString());
        } finally {
            // Stopping in finally frees the port even when the assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void pausesBetweenFilesAndResumesWhereItStopped() throws Exception {
        grab(false, new Listener() {
            @Override
            public void onFileAvailable(int fileIndex, String filename) {
                super.onFileAvailable(fileIndex, filename);
                if (fileIndex == 0) {
                    // Pausing after file 0 takes effect before file 1, giving "paused 1 b.png".
                    grabber.pause();
                }
            }
        }, "a.png", "b.png");
        assertEquals("[started, available a.png, paused 1 b.png]", eventsUntil("paused 1 b.png").toString());
        assertTrue(!grabber.isFinished());
        // the worker waits, and resume wakes it
        while (worker().getState() != Thread.State.WAITING) {
            Thread.sleep(10);
        }
        // Events now go to the new listener, which sees "started" again and then only b.png; the
        // requests show a.png fetched once.
        grabber.resume(new Listener());
        assertEquals("[started, available b.png, complete]", eventsUntil("complete").toString());
        assertEquals("[http://icons/tv/a.png, http://icons/tv/b.png]", requested.toString());

        // A resume that comes before the worker has reached its wait is not lost.
        grab(false, new Listener() {
            @Override
            public void onFileAvailable(int fileIndex, String filename) {
                super.onFileAvailable(fileIndex, filename);
                if (fileIndex == 0) {
                    // Pause and resume both run on the worker before it can wait; the run must go
                    // on to d.png with no paused event.
                    grabber.pause();
                    grabber.resume(this);
                }
            }
        }, "c.png", "d.png");
        assertEquals("[started, available c.png, available d.png, complete]", eventsUntil("complete").toString());
    }
}
