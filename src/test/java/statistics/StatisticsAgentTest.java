/*
 * Exercises StatisticsAgent against a local StatServer under Robolectric. setUp gives each test
 * fresh meta-data with serverUrl.oldevent pointing at the server's port, a versionName of 1.0, a
 * Volley queue and direct access to the statistics database. tearDown stops the agent's poll and
 * resets its statics by reflection, so the next test can call init on a clean slate. Each test
 * drives the agent through init, event calls and onAppStart or onAppBackground. It then polls with
 * await until the database or the server shows the expected state. Connectivity is switched by
 * replacing the active network info, and online parameters are written into their preferences
 * before init.
 */
package statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.common.common.AppConfigHelper;
import com.common.common.statistic.StatisticsBean;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import statserver.StatServer;

@RunWith(RobolectricTestRunner.class)
public class StatisticsAgentTest {
    private Application context;
    private StatServer server;
    private RequestQueue queue;
    private StatisticsDbHelper db;
    private NetworkInfo network;
    /**
     * The application info holds this Bundle itself, so the agent sees a key that a test adds
     * later, as the error-reply test does with serverUrl.oldevent.
     */
    private final Bundle metaData = new Bundle();
    /**
     * The executor handed to init. It has one thread, so waiting on an empty task submitted to it
     * means every task queued earlier has run.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Port 0 lets the server pick a free port, which getPort reads back.
        server = new StatServer(0);
        metaData.putString("appId", "app-1");
        metaData.putString("serverUrl.oldevent", "http://127.0.0.1:" + server.getPort());
        context.getApplicationInfo().metaData = metaData;
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionName = "1.0";
        // Saves the default network so that setOnline(true) can restore it after a test goes
        // offline.
        network = connectivity().getActiveNetworkInfo();
        queue = Volley.newRequestQueue(context);
        // Opens the same statistics.db file the agent writes, so tests can read its rows directly.
        db = new StatisticsDbHelper(context, null);
    }

    /**
     * The agent is a singleton that outlives the test in Robolectric's sandbox: stop its poll and
     * forget it.
     */
    @After
    public void tearDown() throws Exception {
        Field scheduler = StatisticsAgent.class.getDeclaredField("scheduler");
        scheduler.setAccessible(true);
        ScheduledExecutorService polls = (ScheduledExecutorService) scheduler.get(StatisticsAgent.getInstance());
        if (polls != null) {
            polls.shutdownNow();
        }
        // Sets instance to null and initialized to false, so init in the next test meets neither
        // the old agent nor the old flag.
        for (String name : new String[]{"instance", "initialized"}) {
            Field field = StatisticsAgent.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.equals("initialized") ? false : null);
        }
        // Stopped after the poll is shut down, so no scheduled upload runs against a stopped
        // server or queue.
        server.stop();
        queue.stop();
        executor.shutdownNow();
    }

    @Test
    public void repeatsOfAnEventOnOneDayAreOneRowAndNothingIsSentOffline() {
        // Offline from the start, so nothing reaches the server and every row stays pending.
        setOnline(false);
        StatisticsAgent.init(context, queue, executor);
        // A count of 2, then a 300 ms duration for the same event and label, merge into one row
        // with times 3 and du 300; open with menu becomes a second row.
        StatisticsAgent.onEventCount("open", "home", 2);
        StatisticsAgent.onEventDuration("open", "home", 300);
        StatisticsAgent.onEvent("open", "menu");
        StatisticsAgent.getInstance().onAppStart(context);

        // The rows are written on the executor, not on the test thread, so the test polls until
        // both exist.
        await(() -> db.queryPending(1, 100).size() == 2);
        StatisticsBean home = db.queryPending(1, 100).stream().filter(row -> "home".equals(row.getLabel())).findFirst().get();
        assertEquals(3, (int) home.getTimes());
        assertEquals(300L, (long) home.getDu());
        assertTrue(server.getBatches().isEmpty());
    }

    @Test
    public void outsideAccumulatedModeEachEventIsARowAndIsSentWithItsTstamp() {
        // Both sources are set to 0, so accumulated mode is off whichever one the agent consults.
        metaData.putInt("isAccumulatedDuration", 0);
        setOnlineParam("isAccumulatedDuration", "0");
        setOnline(false);
        StatisticsAgent.init(context, queue, executor);
        // With merging off, the two taps become two rows, each keeping its own tstamp; the merged
        // row in the one-batch test is sent without one.
        StatisticsAgent.onEventById("tap");
        StatisticsAgent.onEventById("tap");
        StatisticsAgent.getInstance().onAppStart(context);
        await(() -> db.queryPending(1, 100).size() == 2);

        // Going online lets the agent's poll send the waiting rows; awaitBatches also waits until
        // they are deleted.
        setOnline(true);
        JsonArray data = awaitBatches(1).get(0).getAsJsonArray("data");
        assertEquals(2, data.size());
        assertTrue(data.get(0).getAsJsonObject().has("tstamp"));
        assertTrue(data.get(1).getAsJsonObject().has("tstamp"));
    }

    @Test
    public void eventsBeforeInitAreDroppedAndBackgroundDoesNothing() {
        // Both calls come before init: getInstance already returns an agent, the event is dropped,
        // and onAppBackground must not throw.
        StatisticsAgent.onEvent("early", null);
        StatisticsAgent.getInstance().onAppBackground();
        setOnline(false);
        StatisticsAgent.init(context, queue, executor);
        StatisticsAgent.onEvent("late", null);
        StatisticsAgent.getInstance().onAppStart(context);

        // Only late is stored, which shows that early was not kept for later.
        await(() -> db.queryPending(1, 100).size() == 1);
        assertEquals("late", db.queryPending(1, 100).get(0).getEvent());
    }

    @Test
    public void aTableThatLacksAColumnIsMendedAtInit() {
        // The databases directory may not exist yet in a fresh sandbox, and openOrCreateDatabase
        // needs it.
        context.getDatabasePath("statistics.db").getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("statistics.db"), null);
        // This table lacks du, the last of StatisticsDbHelper.COLUMNS.
        old.execSQL("CREATE TABLE statistics (uuid TEXT PRIMARY KEY, upid TEXT, event TEXT, label TEXT, tstamp INTEGER,"
                + " date TEXT, status INTEGER, ver TEXT, times INTEGER)");
        // Version 1 matches StatisticsDbHelper's, so neither onCreate nor onUpgrade runs, and only
        // checkSchema can add du.
        old.setVersion(1);
        old.close();
        setOnline(false);
        StatisticsAgent.init(context, queue, executor);
        StatisticsAgent.onEventDuration("play", null, 500);
        StatisticsAgent.getInstance().onAppStart(context);

        await(() -> db.queryPending(1, 100).size() == 1);
        // Reading back du 500 shows the column was added before the row was saved.
        assertEquals(500L, (long) db.queryPending(1, 100).get(0).getDu());
    }

    @Test
    public void mergedEventsAreSentInOneBatchAndTheSentRowsDeleted() {
        StatisticsAgent.init(context, queue, executor);
        // onEvent, then trackEvent with 1 time and 40 ms for the same event and label, merge into
        // times 2 and du 40.
        StatisticsAgent.onEvent("open", "home");
        StatisticsAgent.trackEvent("open", "home", 1, 40);
        StatisticsAgent.getInstance().onAppStart(context);

        JsonObject batch = awaitBatches(1).get(0);
        // 1.0 is the versionName set in setUp, and app-1 is its appId meta-data.
        assertEquals("1.0", batch.get("appVer").getAsString());
        assertEquals("app-1", batch.get("appId").getAsString());
        assertEquals(context.getPackageName(), batch.get("pkg").getAsString());
        JsonArray data = batch.getAsJsonArray("data");
        assertEquals(1, data.size());
        JsonObject open = data.get(0).getAsJsonObject();
        assertEquals(2, open.get("times").getAsInt());
        assertEquals(40, open.get("du").getAsLong());
        // Every bean sent in a batch carries the batch's uuid as its upid.
        assertEquals(batch.get("uuid").getAsString(), open.get("upid").getAsString());
        assertFalse(open.has("tstamp"));
    }

    @Test
    public void aBatchTheServerDidNotTakeIsSentAgainWithTheSameUuid() throws Exception {
        // Keeps the port and stops the server, so the first upload fails and its row keeps the
        // batch uuid as its upid.
        int port = server.getPort();
        server.stop();
        StatisticsAgent.init(context, queue, executor);
        StatisticsAgent.onEvent("open", null);
        StatisticsAgent.getInstance().onAppStart(context);
        // queryFailed matches status 1 with a non-null upid, which is the state a batch that was
        // not accepted leaves behind.
        await(() -> db.queryFailed(1).size() == 1);
        String upid = db.queryFailed(1).get(0).getUpid();
        assertNotNull(upid);

        // A new server on the same port receives the retry, which sends the stored upid back as
        // the batch uuid.
        server = new StatServer(port);
        assertEquals(upid, awaitBatches(1).get(0).get("uuid").getAsString());
    }

    @Test
    public void anErrorReplyThatHoldsAZeroKeepsTheBatchForTheNextTry() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers every request with HTTP 200 and a body whose code is 500, and counts the
        // requests.
        refusing.createContext("/", exchange -> {
            asked.incrementAndGet();
            byte[] body = "{\"code\":500}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        refusing.start();
        // Set after setUp, in the same Bundle the agent reads, so the uploads go to the refusing
        // server.
        metaData.putString("serverUrl.oldevent", "http://127.0.0.1:" + refusing.getAddress().getPort());
        try {
            StatisticsAgent.init(context, queue, executor);
            StatisticsAgent.onEvent("open", null);
            StatisticsAgent.getInstance().onAppStart(context);
            // Two requests show that a retry happened; the row still has its upid, so the reply
            // counted as not accepted.
            await(() -> asked.get() >= 2);
            assertEquals(1, db.queryFailed(1).size());
        } finally {
            // Stopped in finally so its port is released even when an assertion fails.
            refusing.stop(0);
        }
    }

    @Test
    public void rowsOfAnOlderVersionGoFirstWithTheirVersionAndARebuiltDate() {
        // A row written straight into the table, as if recorded under version 0.9 and never sent.
        StatisticsBean old = new StatisticsBean();
        old.setUuid("old");
        old.setEvent("open");
        old.setStatus(1);
        old.setVer("0.9");
        // The stored date is not in yyyyMMdd form; the test expects the sent date to be rebuilt
        // from tstamp instead.
        old.setDate("2023-11-15");
        old.setTstamp(1700000000L); // 2023-11-15 06:13 in GMT+8
        db.saveAll(List.of(old));
        // A short eventfreq_s, so the second batch arrives within the wait; other tests set 3600
        // to keep the poll from sending.
        setOnlineParam("eventfreq_s", "1");
        StatisticsAgent.init(context, queue, executor);
        StatisticsAgent.onEvent("open", "home");
        StatisticsAgent.getInstance().onAppStart(context);

        List<JsonObject> batches = awaitBatches(2);
        // The older version's rows go first, in a batch whose appVer is their ver rather than the
        // installed 1.0.
        assertEquals("0.9", batches.get(0).get("appVer").getAsString());
        assertEquals("20231115", batches.get(0).getAsJsonArray("data").get(0).getAsJsonObject().get("date").getAsString());
        assertEquals("1.0", batches.get(1).get("appVer").getAsString());
        assertEquals("home", batches.get(1).getAsJsonArray("data").get(0).getAsJsonObject().get("label").getAsString());
    }

    @Test
    public void goingToTheBackgroundSendsNewEventsAtOnce() {
        // 3600 keeps the poll quiet for the rest of the test, so only onAppBackground can send the
        // second batch.
        setOnlineParam("eventfreq_s", "3600");
        StatisticsAgent.init(context, queue, executor);
        StatisticsAgent.onEvent("open", null);
        StatisticsAgent.getInstance().onAppStart(context);
        // Waits for the start upload, so the only thing that can send the close event is the move
        // to the background.
        awaitBatches(1);

        StatisticsAgent.onEventCountById("close", 1);
        StatisticsAgent.getInstance().onAppBackground();
        JsonObject close = awaitBatches(2).get(1).getAsJsonArray("data").get(0).getAsJsonObject();
        assertEquals("close", close.get("event").getAsString());
    }

    @Test
    public void theEleventhEventWhilePollingFlushesTheCacheOnTheGivenExecutor() throws Exception {
        setOnlineParam("eventfreq_s", "3600");
        StatisticsAgent.init(context, queue, executor);
        StatisticsAgent.onEvent("open", null);
        StatisticsAgent.getInstance().onAppStart(context);
        awaitBatches(1);

        // The first ten taps stay in the agent's memory: once the executor has drained, the table
        // still has no pending row.
        for (int i = 0; i < 10; i++) {
            StatisticsAgent.onEvent("tap", null);
        }
        // An empty task on the single-thread executor finishes only after every earlier task, so
        // the check that follows sees their writes.
        executor.submit(() -> { }).get();
        assertTrue(db.queryPending(1, 100).isEmpty());
        // The eleventh tap writes the cache out as one merged row with times 11.
        StatisticsAgent.onEvent("tap", null);
        executor.submit(() -> { }).get();
        assertEquals(11, (int) db.queryPending(1, 100).get(0).getTimes());
    }

    private ConnectivityManager connectivity() {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private void setOnline(boolean online) {
        // null makes NetUtil.isNetworkAvailable false; the saved network makes it true again.
        shadowOf(connectivity()).setActiveNetworkInfo(online ? network : null);
    }

    private void setOnlineParam(String key, String value) {
        // commit writes synchronously, so the value is in place before init reads the online
        // parameters.
        context.getSharedPreferences(AppConfigHelper.ONLINE_CONFIG, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    /**
     * Waits until the server has taken that many batches and the agent has deleted what it sent.
     */
    private List<JsonObject> awaitBatches(int count) {
        // Pending and failed rows must both be gone, so the agent has deleted what the server
        // took; the assert below rejects extra batches.
        await(() -> server.getBatches().size() >= count && db.queryPending(1, 100).isEmpty() && db.queryFailed(1).isEmpty());
        assertEquals(count, server.getBatches().size());
        // Parses each batch the server stored into a JsonObject.
        return server.getBatches().stream().map(json -> JsonParser.parseString(json).getAsJsonObject()).toList();
    }

    /**
     * Volley answers on the main looper, which runs only while the test idles it.
     */
    private static void await(BooleanSupplier condition) {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            // Gives up after 400 rounds of 50 ms, which is about 20 seconds.
            assertTrue("timed out", i < 400);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
