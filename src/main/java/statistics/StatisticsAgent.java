/*
 * Collects event counts and durations in memory, persists them through StatisticsDbHelper and
 * uploads them in batches of at most 100 from one scheduler thread. The static onEvent and
 * duration entry points all pass through recordEvent, which merges into or creates StatisticsBean
 * objects held in cache and pendingBeans. init must run before events or background calls, or they
 * are dropped with a warning. A PollTask, started by onAppStart or reportNowOnBackground, flushes
 * memory to the database, picks a batch, posts it and deletes it on code "0", then reschedules
 * itself after success or after 15 failures.
 */
package statistics;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.common.common.AppConfigHelper;
import com.common.common.AppType;
import com.common.common.CommonUtil;
import com.common.common.LocalConfig;
import com.common.common.net.NetConfig;
import com.common.common.net.NetUtil;
import com.common.common.statistic.RqStatisBean;
import com.common.common.statistic.StatisticsBean;
import com.common.common.utils.AppIdUtil;
import com.common.common.utils.DevicesUtils;
import com.common.common.utils.EncodeUtil;
import com.common.common.utils.NamedThreadFactory;
import com.common.common.utils.NumberUtil;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * 离线事件统计
 *
 */
public class StatisticsAgent {

    private final static String TAG = "COM-StatisticsAgent";
    // 轮询已开始标识
    private boolean polling = false;
    /**
     * Beans created since the last flush, in creation order; outside accumulated mode exactly
     * these are persisted.
     */
    private CopyOnWriteArrayList<StatisticsBean> pendingBeans;
    /**
     * Maps an event key to its bean so repeated events add to the same totals; in accumulated mode
     * the key is event id, label and GMT+8 day.
     */
    private ConcurrentHashMap<String, StatisticsBean> cache;
    /**
     * Events recorded while polling since the last save; going past 10 triggers a background save.
     */
    private int clickCount;
    private static volatile StatisticsAgent instance;
    /**
     * Caller-supplied executor that runs CacheFlushTask; null until init.
     */
    private ExecutorService executor;
    private StatisticsDbHelper dbHelper;
    private RequestQueue requestQueue;
    private Context context;
    private static boolean useTestServer;// 是否是测试地址

    /**
     * Created once and reused for every threshold-triggered save.
     */
    private CacheFlushTask flushTask;
    // 失败缓存区数据
    private HashMap<String, ArrayList<StatisticsBean>> failedCache;
    /**
     * First non-empty app id, kept so it is looked up only once.
     */
    private String appIdCache;
    // 累加模式
    private Gson gson;
    /**
     * Serializer used outside accumulated mode; unlike gson it keeps the tstamp field.
     */
    private Gson plainGson;

    /**
     * Single-thread scheduler shared by every PollTask, created on the first scheduleUpload.
     */
    private ScheduledExecutorService scheduler;
    /**
     * Handle of the current polling schedule, cancelled before a new one starts.
     */
    private ScheduledFuture<?> pollFuture;
    /**
     * Set by init; the static event methods and onAppBackground do nothing until it is true.
     */
    private static boolean initialized = false;

    private StatisticsAgent() {
    }

    /**
     * Double-checked locking; the volatile instance field keeps another thread from seeing a
     * partly built object.
     */
    public static StatisticsAgent getInstance() {
        if (instance == null) {
            synchronized (StatisticsAgent.class) {
                if (instance == null) {
                    instance = new StatisticsAgent();
                }
            }
        }
        return instance;
    }

    /**
     * Starts polling at once without cancelling an earlier schedule; scheduleUpload schedules
     * nothing while the app id is empty.
     */
    public void onAppStart(Context context) {
        UploadStateStore.UploadStage.onStart(UploadStateStore.UploadStage.EVENT_STAT);
        this.log("开始启动上报");
        this.scheduleUpload(0L, 2000L);
    }

    public void onAppBackground() {
        if (!isInitialized()) {
            return;
        } else {
            this.reportNowOnBackground();
        }
    }

    private static boolean isNetworkAvailable() {
        return NetUtil.isNetworkAvailable(CommonUtil.getAppContext());
    }

    /**
     * Accumulated mode is off only when the local isAccumulatedDuration is 0 and the online value
     * also parses to 0; an absent or unparsable online value counts as 0, so local 0 with online
     * "1" gives true and local 0 with no online value gives false.
     */
    public static boolean isAccumulatedMode() {
        if (LocalConfig.getInt("isAccumulatedDuration", 1) == 0) {
            String remote = AppConfigHelper.getOnlineConfigParams("isAccumulatedDuration");
            int v = NumberUtil.parseInt(remote, 0);
            if (v == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Must run before events are recorded: it stores the context, queue and executor, opens the
     * database, and sets initialized last.
     */
    public static StatisticsAgent init(Context context, RequestQueue queue, ExecutorService service) {
        instance = getInstance();
        CommonUtil.setAppContext(context);
        instance.context = context;
        instance.requestQueue = queue;
        instance.executor = service;
        instance.initDb(context);
        instance.log("初始化完成");
        initialized = true;
        return instance;
    }

    public static void onEvent(String event_id, String label) {
        onEventCount(event_id, label, 1);
    }

    public static void onEventById(String event_id) {
        onEvent(event_id, null);
    }

    /**
     * Counts times occurrences with a zero duration.
     */
    public static void onEventCount(String event_id, String label, int times) {
        if (!isInitialized()) {
            CommonUtil.logW(TAG, "警告：旧事件未初始化！" + "event_id = " + event_id + ",label = " + label + ", n = " + times);
            return;
        }

        getInstance().log("触发事件统计onEvent  event_id(事件ID)/label(事件名称)/n(事件次数)：" + event_id + "/" + label + "/" + times);
        recordEvent(event_id, label, times, 0L);
    }

    public static void onEventCountById(String event_id, int times) {
        onEventCount(event_id, null, times);
    }

    /**
     * Records one occurrence carrying ms of duration; durations add up when beans merge.
     */
    public static void onEventDuration(String event_id, String label, long ms) {
        trackEvent(event_id, label, 1, ms);
    }

    public static void onEventDurationById(String event_id, long ms) {
        onEventDuration(event_id, null, ms);
    }

    /**
     * In accumulated mode the key joins event id, label and day, so a null label contributes the
     * text "null" and totals start over each GMT+8 day; otherwise the key comes from
     * CommonUtil.getEventKey().
     */
    private static void recordEvent(String event_id, String label, int times, long ms) {
        String today = getInstance().getTodayDate();
        String eventKey;
        if (isAccumulatedMode()) {
            eventKey = event_id + label + today;
        } else {
            eventKey = CommonUtil.getEventKey();
        }
        // A hit adds times and ms to the stored totals, treating null totals as zero, so 3 stored
        // times plus 2 gives 5; a miss creates a bean, which cacheBean adds to both cache and
        // pendingBeans.
        StatisticsBean bean = getInstance().findCachedBean(eventKey);
        if (bean != null) {
            bean.setTimes(bean.getTimes() != null ? times + bean.getTimes() : times);
            bean.setDu(bean.getDu() != null ? ms + bean.getDu() : ms);
        } else {
            bean = getInstance().createBean(event_id, label, today);
            bean.setTimes(times);
            bean.setDu(ms);
            getInstance().cacheBean(eventKey, bean);
        }

        // Threshold counting only starts once a PollTask has found the database ready and set
        // polling; the database is opened here if no helper exists yet.
        if (getInstance().polling) {
            getInstance().initDbIfNeeded(CommonUtil.getAppContext());
            getInstance().onClickCount();
        }

    }

    /**
     * Same path as onEventCount but also logs the duration; both end in recordEvent.
     */
    public static void trackEvent(String event_id, String label, int times, long ms) {
        if (!isInitialized()) {
            CommonUtil.logW(TAG, "警告：旧事件未初始化！" + "event_id = " + event_id + ",label = " + label + ", times = " + times + ", ms = " + ms);
            return;
        }

        getInstance().log("触发时长统计onEventDuration  event_id(事件ID)/label(事件名称)/times(次数)/ms(时长)：" + event_id + "/" + label + "/" + times + "/" + ms);
        recordEvent(event_id, label, times, ms);
    }

    /**
     * Each bean gets a fresh dash-free UUID, a timestamp in seconds, status 1 and the current
     * version name.
     */
    private StatisticsBean createBean(String event, String label, String date) {
        StatisticsBean statisticsBean = new StatisticsBean();
        statisticsBean.setUuid(this.generateUpid());
        statisticsBean.setEvent(event);
        statisticsBean.setLabel(label);
        statisticsBean.setTstamp(System.currentTimeMillis() / 1000L);
        statisticsBean.setDate(date);
        statisticsBean.setStatus(1);
        statisticsBean.setVer(this.getAppVersion(CommonUtil.getAppContext()));
        return statisticsBean;
    }

    public String getAppVersion(Context context) {
        return CommonUtil.getVersionName(context);
    }

    /**
     * SDK-type apps read the id through AppIdUtil, others through CommonUtil; an empty result is
     * looked up again on the next call.
     */
    private String getAppId() {
        if (TextUtils.isEmpty(this.appIdCache)) {
            if (AppType.SDK.equals(CommonUtil.getAppType())) {
                this.appIdCache = AppIdUtil.getSdkAppId(CommonUtil.getAppContext());
            } else {
                this.appIdCache = CommonUtil.getAppId();
            }
        }

        return this.appIdCache;
    }

    /**
     * Creates the cache lazily and reports a miss in that case.
     */
    private StatisticsBean findCachedBean(String key) {
        if (this.cache == null) {
            this.cache = new ConcurrentHashMap<>();
            return null;
        } else {
            return this.cache.get(key);
        }
    }

    /**
     * Today's date in GMT+8, as yyyyMMdd.
     */
    private String getTodayDate() {
        // The day is taken in GMT+8 whatever the device time zone.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"), Locale.CHINA);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // year*10000 + month*100 + day yields eight digits for any four-digit year; another length
        // is only reported to CrashReporter, and the formatted value below is still returned.
        String date = year * 10000 + month * 100 + day + "";
        if (date.length() != 8) {
            try {
                CrashReporter.report(new Throwable("事件统计的日期格式转换有误超过了8位：" + date));
                this.log("上报日期格式异常给BUGLY");
            } catch (Exception e) {
            }
        }

        // Zero-pads month and day, so month 3 day 7 gives the year followed by 0307.
        return String.format(Locale.CHINA, "%d%02d%02d", year, month, day);
    }

    /**
     * Callers reach this only on a cache miss, so each bean enters pendingBeans once.
     */
    private void cacheBean(String key, StatisticsBean bean) {
        if (this.cache == null) {
            this.cache = new ConcurrentHashMap<>();
        }

        if (this.pendingBeans == null) {
            this.pendingBeans = new CopyOnWriteArrayList<>();
        }

        this.cache.put(key, bean);
        this.pendingBeans.add(bean);
    }

    private void initDbIfNeeded(Context context) {
        if (!this.isDbReady()) {
            this.initDb(context);
        }

    }

    /**
     * Builds a new helper on each call; a failing schema check is swallowed and dbHelper stays
     * set, so isDbReady then reports true.
     */
    private void initDb(Context context) {
        this.dbHelper = new StatisticsDbHelper(context, null);

        try {
            SQLiteDatabase db = this.dbHelper.getWritableDatabase();
            this.dbHelper.checkSchema(db, new DbSchemaCallback());
        } catch (Exception e) {
        }

    }

    /**
     * Also clears polling when the helper is missing, so recordEvent stops counting clicks.
     */
    private boolean isDbReady() {
        if (this.dbHelper == null) {
            this.polling = false;
            return false;
        } else {
            return true;
        }
    }

    /**
     * The eleventh counted event runs CacheFlushTask on the executor and resets the count to 0, so
     * saves come every 11 events unless a flush resets the count sooner.
     */
    private void onClickCount() {
        ++this.clickCount;
        if (this.clickCount > 10) {
            this.log("点击次数超过阈值10");
            if (this.flushTask == null) {
                this.flushTask = new CacheFlushTask();
            }

            this.executor.execute(this.flushTask);
            this.clickCount = 0;
        }

    }

    /**
     * Returns 1 when there is nothing to send, when no request bean was built, or when the server
     * answers code "0"; returns -1 when offline or when the post or its answer fails, and PollTask
     * treats 1 as done.
     */
    private int uploadPending() {
        boolean isNetwork = isNetworkAvailable();
        // Flushing before the network check lets memory reach the database even offline.
        this.flushCacheToDb(isNetwork);
        int failure = -1;
        if (isNetwork) {
            ArrayList<StatisticsBean> statisticRequestBeans = this.collectPendingBeans();
            if (statisticRequestBeans != null && !statisticRequestBeans.isEmpty()) {
                int result = 1;
                RqStatisBean rqBean = this.buildRequestBean();
                if (rqBean == null) {
                    return result;
                }

                // The batch id sent is the upid stamped on its beans, and the version comes from
                // the first bean, so a batch from an older version is reported under that version.
                rqBean.setUuid(statisticRequestBeans.get(0).getUpid());
                if (TextUtils.isEmpty(statisticRequestBeans.get(0).getVer())) {
                    rqBean.setAppVer(this.getAppVersion(CommonUtil.getAppContext()));
                } else {
                    rqBean.setAppVer(statisticRequestBeans.get(0).getVer());
                }

                rqBean.setData(statisticRequestBeans);

                try {
                    String response = this.postToServer(rqBean);
                    String code = this.parseResponse(response);
                    if ("0".equals(code)) {
                        this.log("上传服务器成功");
                        UploadStateStore.UploadStage.onSuccess(UploadStateStore.UploadStage.EVENT_STAT);
                        // Only a code "0" answer deletes the rows; after any failure they stay in
                        // the database.
                        this.deleteUploaded(statisticRequestBeans);
                        this.log("删除已同步的本地数据");
                    } else {
                        result = -1;
                        this.log("同步失败");
                    }
                } catch (InterruptedException e) {
                    result = failure;
                    this.log("同步失败，InterruptedException:" + e.getMessage());
                    // Restores the interrupt flag so the scheduler thread can still see it.
                    Thread.currentThread().interrupt();
                } catch (ExecutionException e) {
                    result = failure;
                    this.log("同步失败，ExecutionException:" + e.getMessage());
                } catch (TimeoutException e) {
                    result = failure;
                    this.log("同步失败 TimeoutException:" + e.getMessage());
                } catch (Exception e) {
                    result = failure;
                    this.log("同步程序异常，err:" + e);
                }

                return result;
            } else {
                this.log("没有要同步的数据");
                return 1;
            }
        } else {
            this.log("没有网络");
            return failure;
        }
    }

    /**
     * Picks one batch by priority: a group left in failedCache, then rows from queryFailed grouped
     * by upid, then up to 100 rows of other versions, then up to 100 pending rows. Only the last
     * two sources get a new upid and are saved back.
     */
    private ArrayList<StatisticsBean> collectPendingBeans() {
        List<StatisticsBean> beans = new ArrayList<>();
        String uuid = "";
        if (this.failedCache != null && !this.failedCache.isEmpty()) {
            // HashMap key order is unspecified, so any remaining group may come first; removing it
            // hands each group out once.
            uuid = (String) this.failedCache.keySet().toArray()[0];
            this.log("发现有上传不成功的缓存数据key：" + uuid);
            beans = this.failedCache.get(uuid);
            this.failedCache.remove(uuid);
            this.log("发现有上传不成功的缓存数据条数：" + beans.size());
            return (ArrayList<StatisticsBean>) beans;
        } else {
            List<StatisticsBean> failed = this.dbHelper.queryFailed(1);
            if (failed != null && !failed.isEmpty()) {
                this.log("查询本地DB上传不成功的数据条数：" + failed.size());
                if (this.failedCache == null) {
                    this.failedCache = new HashMap<>();
                }

                Iterator<StatisticsBean> iter = failed.iterator();

                while (iter.hasNext()) {
                    StatisticsBean bean = iter.next();
                    if (TextUtils.isEmpty(uuid)) {
                        uuid = bean.getUpid();
                    }

                    // Grouping by upid resends the same rows under the same id; the first row's
                    // group is returned and the others wait in failedCache for later calls.
                    if (this.failedCache.containsKey(bean.getUpid())) {
                        this.failedCache.get(bean.getUpid()).add(bean);
                    } else {
                        ArrayList<StatisticsBean> group = new ArrayList<>();
                        group.add(bean);
                        this.failedCache.put(bean.getUpid(), group);
                    }
                }

                beans = this.failedCache.remove(uuid);

            } else {
                String version = this.getAppVersion(CommonUtil.getAppContext());
                // Rows from versions other than the current one are sent before current ones.
                List<StatisticsBean> pending = this.dbHelper.queryOtherVersions(1, 100, version);
                if (pending != null && !pending.isEmpty()) {
                    this.log("发现上一版本有没有上传的数据(最大条数100)条数:" + pending.size());
                    Iterator<StatisticsBean> iter = pending.iterator();
                    String lastVersion = "";

                    while (iter.hasNext()) {
                        StatisticsBean bean = iter.next();
                        // Only rows with the first row's version are kept, so a batch never mixes
                        // versions: rows of versions A, A, B yield the two A rows.
                        if (TextUtils.isEmpty(lastVersion)) {
                            lastVersion = bean.getVer();
                            this.log("上一版本的版本号:" + lastVersion);
                        }

                        if (bean.getVer().equals(lastVersion)) {
                            beans.add(bean);
                        }
                    }
                } else {
                    beans = this.dbHelper.queryPending(1, 100);
                    this.log("查询本地DB未上传的数据条数(最大条数100)：" + beans.size());
                }

                if (!beans.isEmpty()) {
                    this.log("最终准备上报的数据条数(最大条数100)：" + beans.size());
                    // One new upid marks the whole batch.
                    uuid = this.generateUpid();
                    Iterator<StatisticsBean> iter = beans.iterator();

                    while (iter.hasNext()) {
                        StatisticsBean bean = iter.next();
                        bean.setUpid(uuid);
                        if (!TextUtils.isEmpty(bean.getDate())) {
                            // A date that is not eight digits is rebuilt in GMT+8 from tstamp
                            // times 1000, or from the current time when tstamp is null, and the
                            // repair is reported.
                            if (!bean.getDate().matches("[0-9]{8}")) {
                                try {
                                    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"), Locale.CHINA);
                                    long time = bean.getTstamp() == null ? System.currentTimeMillis() : bean.getTstamp() * 1000L;
                                    calendar.setTimeInMillis(time);
                                    int fixedDate = calendar.get(Calendar.YEAR) * 10000 + (calendar.get(Calendar.MONTH) + 1) * 100 + calendar.get(Calendar.DAY_OF_MONTH);
                                    Throwable throwable = new Throwable("处理-事件统计的日期格式从DB取出有误：" + bean.getDate() + ",处理后" + fixedDate);
                                    CrashReporter.report(throwable);
                                    this.log("上报日期格式异常给BUGLY");
                                    bean.setDate(fixedDate + "");
                                } catch (Exception e) {
                                }
                            }
                        }
                    }

                    // Saving here stores the new upid and any repaired dates before the upload is
                    // tried.
                    this.dbHelper.saveAll(beans);
                }

            }

            this.log("准备上传的数据条数：" + beans.size());
            // Copies only when the helper returned some other List type.
            if (beans instanceof ArrayList) {
                return (ArrayList<StatisticsBean>) beans;
            }
            ArrayList<StatisticsBean> result = new ArrayList<>();
            result.addAll(beans);
            return result;
        }
    }

    private void deleteUploaded(List<StatisticsBean> beans) {
        this.dbHelper.deleteAll(beans);
    }

    /**
     * Returns null only if CommonUtil.getChannel throws before the bean exists; a later exception
     * leaves a partly filled bean, which is still sent.
     */
    private RqStatisBean buildRequestBean() {
        RqStatisBean rqBean = null;

        try {
            String channel = CommonUtil.getChannel();
            rqBean = new RqStatisBean();
            rqBean.setAdId(AppConfigHelper.getAdzConfigAppId());
            rqBean.setOriChnl(CommonUtil.getOriginalChannel());
            rqBean.setAppId(this.getAppId());
            rqBean.setPkg(CommonUtil.getAppContext().getPackageName());
            rqBean.setChnl(channel);
            rqBean.setDevType("1");
            rqBean.setOsVer(String.valueOf(Build.VERSION.SDK_INT));
            rqBean.setDeviceId(DevicesUtils.getDeviceId(false));
            rqBean.setAdrid(DevicesUtils.getAndroidId());
            rqBean.setImei(DevicesUtils.getImei());
            rqBean.setImsi(DevicesUtils.getImsi());
            rqBean.setDevsn(DevicesUtils.getSerialNumber());
            rqBean.setMac(DevicesUtils.getMacAddress(null));
            String oaid = DevicesUtils.getOaid();
            // A missing OAID is sent as an empty string.
            if (oaid == null) {
                oaid = "";
            }

            rqBean.setOaid(oaid);
            rqBean.setAfid(AppIdUtil.getAfid(CommonUtil.getAppContext()));
            rqBean.setFstTime(AppConfigHelper.getFirstPlayTime(this.context));
            rqBean.setInstallVer(AppConfigHelper.getInstallVersion(this.context));
            // proxy is "1" for SDK-type apps and "0" otherwise.
            if (AppType.SDK.equals(CommonUtil.getAppType())) {
                rqBean.setProxy("1");
            } else {
                rqBean.setProxy("0");
            }
        } catch (Exception e) {
            this.log("构建requestBean出错，" + e.getMessage());
        }

        return rqBean;
    }

    /**
     * Lazily builds a Gson that omits every field named tstamp at any depth, including inside the
     * bean list.
     */
    private Gson getGson() {
        if (this.gson == null) {
            ExclusionStrategy strategy = new ExclusionStrategy() {
                public boolean shouldSkipField(FieldAttributes f) {
                    return f.getName().equals("tstamp");
                }

                public boolean shouldSkipClass(Class<?> clazz) {
                    return false;
                }
            };
            this.gson = (new GsonBuilder()).setExclusionStrategies(strategy).create();
        }

        return this.gson;
    }

    private Gson getPlainGson() {
        if (this.plainGson == null) {
            this.plainGson = new Gson();
        }

        return this.plainGson;
    }

    /**
     * Accumulated mode serializes without tstamp fields, the other mode keeps them; the JSON is
     * then encoded and signed into form fields.
     */
    private HashMap<String, String> buildRequestParams(RqStatisBean rqBean) throws Exception {
        String json;
        if (isAccumulatedMode()) {
            json = this.getGson().toJson(rqBean, RqStatisBean.class);
        } else {
            json = this.getPlainGson().toJson(rqBean, RqStatisBean.class);
        }
        this.log("入参json：" + json);
        return this.buildFormParams(json, "3.2", "statVer");
    }

    /**
     * The call blocks the caller for up to 10000 ms and runs on the scheduler thread started by
     * scheduleUpload.
     */
    private String postToServer(RqStatisBean rqBean) throws Exception {
        this.log("开始上传到服务器");
        RequestFuture<String> future = RequestFuture.newFuture();
        // The future serves as both success and error listener, so a Volley error comes out of get
        // as ExecutionException and no answer within the wait as TimeoutException.
        ReportRequest request = new ReportRequest(this, Request.Method.POST, this.buildUrl("/EventStatServ/report.do"), this.buildRequestParams(rqBean), future, future);
        request.setTag("StatisticsThread");
        this.getRequestQueue().add(request);
        String response = future.get(10000L, TimeUnit.MILLISECONDS);
        this.log("服务器返回：" + response);
        return response;
    }

    /**
     * The form carries the version under versionKey, the encoded JSON under ENCODE_DATA and a
     * signature of the same plain JSON under sign.
     */
    private HashMap<String, String> buildFormParams(String json, String version, String versionKey) throws Exception {
        HashMap<String, String> map = new HashMap<>();
        map.put(versionKey, version);
        map.put("ENCODE_DATA", EncodeUtil.encode(json));
        map.put("sign", EncodeUtil.sign(json));
        return map;
    }

    /**
     * Returns the reply's JSON field code as text; "0" means success. A null, non-JSON or code-less
     * response throws inside the try and yields -1.
     */
    private String parseResponse(String response) {
        String code = "-1";

        try {
            code = JsonParser.parseString(response).getAsJsonObject().get("code").getAsString();
        } catch (Exception e) {
            this.log("同步程序异常，返回数据解析异常:" + e);
        }

        return code;
    }

    /**
     * 32 hex characters: a random UUID with its dashes removed.
     */
    private String generateUpid() {
        return UUID.randomUUID().toString().replaceAll("-", "");
    }

    private void log(String message) {
        CommonUtil.logD(TAG, message);
    }

    private String buildUrl(String path) {
        if (useTestServer) {
            String testHost = "http://192.168.10.9:8080";
            this.log("地址：" + testHost);
            return NetConfig.getInstance().getServerUrl("oldevent") + path;
        } else {
            return NetConfig.getInstance().getServerUrl("oldevent") + path;
        }
    }

    /**
     * Inner class, so each instance needs an enclosing StatisticsAgent; it sends form fields
     * rather than a raw body.
     */
    class FormRequest extends StringRequest {
        private HashMap<String, String> form;

        public FormRequest(int method, String url, HashMap<String, String> formParams, Response.Listener<String> listener, Response.ErrorListener errorListener) {
            super(method, url, listener, errorListener);
            this.form = formParams;
            // 10000 ms timeout with zero retries gives a single attempt, matching the 10000 ms
            // wait in postToServer.
            DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(10000, 0, 1.0F);
            this.setRetryPolicy(retryPolicy);
        }

        @Override
        protected Map<String, String> getParams() throws AuthFailureError {
            // Falls back to StringRequest's own params when no form was given.
            return this.form != null ? this.form : super.getParams();
        }

        /**
         * Subclasses override this to declare framework encryption; ReportRequest returns true.
         */
        protected boolean useFrameworkEncryption() {
            return false;
        }
    }

    /**
     * Falls back to a new Volley queue when init received none.
     */
    private RequestQueue getRequestQueue() {
        if (this.requestQueue == null) {
            return Volley.newRequestQueue(this.context);
        }

        return this.requestQueue;
    }

    /**
     * Both stores are copied before anything is removed, and only the copied beans are removed, so
     * beans recorded meanwhile wait for the next flush. The cache is emptied only when online, so
     * offline events keep merging into the same bean objects.
     */
    private void flushCacheToDb(boolean networkAvailable) {
        if (this.cache != null && !this.cache.isEmpty()) {
            this.log("将缓存写入到本地DB cache size:" + this.cache.size());
            Map<String, StatisticsBean> map = new HashMap<>();
            map.putAll(this.cache);
            ArrayList<StatisticsBean> pendingCopy = new ArrayList<>(this.pendingBeans);
            if (networkAvailable) {
                // Removing through the values view drops each entry whose bean was copied, leaving
                // beans cached after the copy in place.
                this.cache.values().removeAll(map.values());
                this.log("网络可连接，清理缓存");
            }

            this.pendingBeans.removeAll(pendingCopy);
            // Accumulated mode saves every cached bean with its running totals; the other mode
            // saves only beans created since the last flush.
            if (isAccumulatedMode()) {
                this.dbHelper.saveAll(map.values());
            } else {
                this.dbHelper.saveAll(pendingCopy);
            }

            this.clickCount = 0;
        }

    }

    /**
     * Saves the current cache or pendingBeans on the executor without removing anything, so the
     * next flushCacheToDb writes the same beans again.
     */
    private class CacheFlushTask implements Runnable {
        private CacheFlushTask() {
        }

        public void run() {
            if (StatisticsAgent.this.isDbReady()) {
                StatisticsAgent.this.log("将缓存写入本地DB size: " + StatisticsAgent.this.cache.size());
                if (StatisticsAgent.isAccumulatedMode()) {
                    if (StatisticsAgent.this.cache != null && !StatisticsAgent.this.cache.isEmpty()) {
                        StatisticsAgent.this.dbHelper.saveAll(StatisticsAgent.this.cache.values());
                    }
                } else if (StatisticsAgent.this.pendingBeans != null && !StatisticsAgent.this.pendingBeans.isEmpty()) {
                    ArrayList<StatisticsBean> pendingCopy = new ArrayList<>(StatisticsAgent.this.pendingBeans);
                    StatisticsAgent.this.dbHelper.saveAll(pendingCopy);
                }
            }

        }
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Each call starts a fresh PollTask with a zero failure count; the 2000 ms delay runs from the
     * end of one run to the start of the next, so this schedule's runs never overlap.
     */
    private void scheduleUpload(long initialDelay, long period) {
        if (TextUtils.isEmpty(this.getAppId())) {
            return;
        }

        if (this.scheduler == null) {
            this.scheduler = Executors.newScheduledThreadPool(1,
                    new NamedThreadFactory("StatisticsThreadPool"));
        }

        PollTask task = new PollTask();
        this.pollFuture = this.scheduler.scheduleWithFixedDelay(task, initialDelay, period, TimeUnit.MILLISECONDS);
    }

    /**
     * Runs on the scheduler as a plain Runnable; failCount and finished belong to this one
     * schedule.
     */
    private class PollTask extends TimerTask {
        int failCount = 0;
        boolean finished = false;

        public PollTask() {
        }

        @Override
        public void run() {
            StatisticsAgent.this.log("子线程轮询开始");
            // Once this task has handed over to a new schedule, any further run returns at once.
            if (this.finished) {
                StatisticsAgent.this.log("子线程已结束");

                return;
            }

            if (!StatisticsAgent.this.isDbReady()) {
                StatisticsAgent.this.log("没有初始化");
                return;
            }

            // Marks polling so recordEvent begins threshold counting.
            StatisticsAgent.this.polling = true;

            try {
                int uploadSuccess = StatisticsAgent.this.uploadPending();
                if (uploadSuccess == 1) {
                    StatisticsAgent.this.log("数据上报成功");
                    this.finished = true;
                    // One successful batch, or a check that found nothing, ends this schedule; the
                    // next one starts after the online interval.
                    StatisticsAgent.getInstance().scheduleNextPoll();
                } else {
                    this.failCount++;
                    StatisticsAgent.this.log("上报失败，重试次数：" + this.failCount);
                    // After 15 failed rounds, about 30 s of 2000 ms waits plus upload time,
                    // polling pauses for 60000 ms.
                    if (this.failCount >= 15) {
                        StatisticsAgent.this.log("上报失败，重试大于了要求次数：15");

                        this.finished = true;
                        StatisticsAgent.getInstance().scheduleSlowPoll();
                    }
                }

            } catch (Exception e) {
                // Catching here keeps the scheduled executor from suppressing later runs, which it
                // does once a task throws; such an exception does not add to failCount.
                StatisticsAgent.this.log("轮询程序异常：" + e.getMessage());
            }
            StatisticsAgent.this.log("等待下一次轮询");
        }
    }

    /**
     * cancel(false) lets the current run, usually the caller itself, finish instead of being
     * interrupted.
     */
    void scheduleSlowPoll() {
        this.log("失败了15次后，延迟：" + 60000 + "再次轮询");
        if (this.pollFuture != null) {
            this.pollFuture.cancel(false);
        }

        this.scheduleUpload(60000L, 2000L);

    }

    void scheduleNextPoll() {
        long delay = this.getPollIntervalMs();
        this.log("成功后延迟：" + delay + "再次轮询");
        if (this.pollFuture != null) {
            this.pollFuture.cancel(false);
        }

        this.scheduleUpload(delay, 2000L);
    }

    /**
     * Replaces the current schedule with one starting at once, which also resets the failure
     * count.
     */
    void reportNowOnBackground() {
        this.log("应用切到后台立即上报一次");
        if (this.pollFuture != null) {
            this.pollFuture.cancel(false);
        }

        this.scheduleUpload(0L, 2000L);
    }


    /**
     * eventfreq_s is in seconds, so "30" gives 30000 ms; an empty or unparsable value gives 60000
     * ms directly.
     */
    private long getPollIntervalMs() {
        String onlineValue = OnlineConfig.OnlineParams.getString("eventfreq_s");

        int interval;
        if (TextUtils.isEmpty(onlineValue)) {
            interval = 60000;
            return interval;
        } else {
            this.log("获取在线参数的轮询时间(秒)：" + onlineValue);

            try {
                interval = Integer.valueOf(onlineValue);
            } catch (Exception e) {
                this.log("在线参数转换失败：" + onlineValue);
                interval = 60000;
                return interval;
            }

            return interval * 1000L;
        }
    }

}
