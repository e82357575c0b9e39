package com.lanvenor.analytics;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The tests' host: the app's signature, ANDROID_ID and network, a loopback collector that records
 * what is posted to it, and the worker threads' loopers.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {
    protected Application app;
    protected HttpServer collector;
    /** One entry a request: path, AppId header, body (gzip bodies uncompressed). */
    protected final List<String[]> requests = new ArrayList<String[]>();
    protected volatile int answer = 200;
    protected volatile String servedPolicy = "<Policy></Policy>";

    @Before
    public void startHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Field preferences = StoredPreferencesUtils.class.getDeclaredField("preferences");
        preferences.setAccessible(true);
        preferences.set(null, null);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("0102")};
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        network(ConnectivityManager.TYPE_WIFI);
        collector = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        collector.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            if ("application/gzip".equals(exchange.getRequestHeaders().getFirst("Content-Type"))) {
                body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
            }
            synchronized (requests) {
                requests.add(new String[]{exchange.getRequestURI().getPath(),
                        exchange.getRequestHeaders().getFirst("AppId"), new String(body, StandardCharsets.UTF_8)});
            }
            byte[] reply = answer == 204 ? new byte[0] : exchange.getRequestURI().getPath().endsWith("policy")
                    ? servedPolicy.getBytes(StandardCharsets.UTF_8) : "ok".getBytes(StandardCharsets.UTF_8);
            // A 204 carries no body at all.
            exchange.sendResponseHeaders(answer, answer == 204 ? -1 : reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        collector.start();
    }

    @After
    public void stopHost() {
        collector.stop(0);
    }

    /** The active network: a ConnectivityManager type, or -1 for none. */
    protected void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The policy that the device already holds: the endpoints at the collector, then the tags. */
    protected void policy(String tags) throws IOException {
        String url = "http://127.0.0.1:" + collector.getAddress().getPort();
        write(new File(app.getFilesDir(), "policy.xml"), "<Policy><FixedDataEndpoint>" + url + "/putDataHttp</FixedDataEndpoint>"
                + "<VariableDataEndpoint>" + url + "/putDataHttp</VariableDataEndpoint>"
                + "<PolicyEndpoint>" + url + "/config/policy</PolicyEndpoint>" + tags + "</Policy>");
    }

    protected static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Starts the tracker as an app does and waits for its first passes. */
    protected EventTracker start() throws InterruptedException {
        EventTracker tracker = EventTracker.createTracker(app);
        idle();
        return tracker;
    }

    /** Runs every worker thread's due messages until none is left. */
    protected static void idle() throws InterruptedException {
        for (int round = 0; round < 50; round++) {
            boolean busy = false;
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper.getThread().isAlive() && !shadowOf(looper).isIdle()) {
                    busy = true;
                    try {
                        shadowOf(looper).idle();
                    } catch (IllegalStateException quitting) {
                        // A worker's KILL_WORKER may quit its looper while it is idled: then its thread ends.
                        looper.getThread().join(5000);
                        if (looper.getThread().isAlive()) {
                            throw quitting;
                        }
                    }
                }
            }
            if (!busy) {
                return;
            }
        }
    }

    protected File logDir() {
        return new File(app.getFilesDir(), "analytics-logs");
    }

    /** The lines of every "p<priority>.gz" log, oldest first. */
    protected String logs(int priority) throws IOException {
        StringBuilder text = new StringBuilder();
        File[] files = logDir().listFiles();
        if (files == null) {
            return "";
        }
        Arrays.sort(files);
        for (File f : files) {
            if (f.getName().endsWith("p" + priority + ".gz")) {
                try (InputStream in = new GZIPInputStream(new FileInputStream(f))) {
                    text.append(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
        }
        return text.toString();
    }

    protected JSONObject stored(String key) {
        return StoredPreferencesUtils.getAppInfo(app, key);
    }

    protected List<String[]> requests(String path) {
        List<String[]> matching = new ArrayList<String[]>();
        synchronized (requests) {
            for (String[] r : requests) {
                if (r[0].equals(path)) {
                    matching.add(r);
                }
            }
        }
        return matching;
    }
}
