/*
 * Runs the statistics library end to end as a host app would, inside Robolectric. It fills in the
 * meta-data and the versionName that the library reads, starts the agent with a Volley queue and a
 * single-thread executor, and then records events. The agent is started first, since events
 * recorded before that are dropped. Each idle call lets Volley deliver the replies, once after the
 * app starts and once after it goes to the background.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.android.volley.toolbox.Volley;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.Executors;

import statistics.StatisticsAgent;

/**
 * A host app's part, run under Robolectric: it sets the {@code <meta-data>} that the library reads,
 * inits the agent, records events and reports them to the statistics server given by
 * -Dstatserver.url. The agent's log goes to standard output.
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppExample {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putString("appId", "example-app");
        // Without -Dstatserver.url the server is taken to be on the local machine at port 8090.
        metaData.putString("serverUrl.oldevent", System.getProperty("statserver.url", "http://127.0.0.1:8090"));
        app.getApplicationInfo().metaData = metaData;
        // CommonUtil.getVersionName reads this value, so the batches carry appVer 1.0.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0";

        StatisticsAgent.init(app, Volley.newRequestQueue(app), Executors.newSingleThreadExecutor());
        StatisticsAgent.onEvent("open", "home");
        // A repeat of the same event and label; the default accumulated mode merges it into the
        // row of the first one.
        StatisticsAgent.onEvent("open", "home");
        StatisticsAgent.onEventById("share");
        StatisticsAgent.onEventCount("scroll", "feed", 3);
        StatisticsAgent.onEventCountById("scroll", 2);
        StatisticsAgent.onEventDuration("play", "intro", 1500);
        StatisticsAgent.onEventDurationById("play", 700);
        StatisticsAgent.trackEvent("play", "intro", 2, 900);
        StatisticsAgent.getInstance().onAppStart(app);
        idle();

        StatisticsAgent.onEvent("open", "settings");
        StatisticsAgent.onEventById("share");
        StatisticsAgent.getInstance().onAppBackground();
        idle();
    }

    /**
     * Runs the main looper, where Volley delivers the server's answers, for three seconds.
     */
    private static void idle() throws InterruptedException {
        // 60 rounds of 50 ms make up the three seconds.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
