/*
 * Gathers app, device and subscriber ids, keeps them as JSON in app preferences and, below API 23,
 * mirrors them into Settings.System so the identity can be restored later. It also turns tracked
 * events into tab-separated log lines. createTracker keeps one tracker per application context,
 * and its constructor starts a low-priority HandlerThread. It then queues a policy load and an
 * identification pass, both with zero delay, so they run in that order. Track calls build the
 * event body on the caller's thread and post it as a LOG_EVENT message; the handler thread adds
 * the log and event headers, which update per-event counts and may rerun identification, and
 * writes the line through LogBack. Uploads, policy refresh and alive ticks go to the shared
 * EventPoster.
 */
package com.lanvenor.analytics;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import ch.qos.logback.core.rolling.LogBack;

import com.lanvenor.analytics.deviceinfo.APhoneInfo;
import com.lanvenor.analytics.deviceinfo.PhoneInfo;
import com.lanvenor.analytics.packageinfo.APackageInfo;
import com.lanvenor.analytics.packageinfo.PackageInfo;
import com.lanvenor.analytics.userinfo.AppId;
import com.lanvenor.analytics.userinfo.DefaultId;
import com.lanvenor.analytics.userinfo.DeviceId;
import com.lanvenor.analytics.userinfo.SubscriberId;
import com.lanvenor.analytics.userinfo.UserType;
import com.lanvenor.analytics.utils.DateUtils;
import com.lanvenor.analytics.utils.JSONUtils;
import com.lanvenor.analytics.utils.Tokener;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventTracker {
    private static final String LOGTAG = "DotAnalytics.Tracker";
    private final Context mContext;
    /**
     * Bound to the tracker's own HandlerThread looper, so queued messages are handled one at a
     * time on that thread and identify, header building and LogBack writes from the queue never
     * overlap each other.
     */
    private final Handler mHandler;
    /**
     * Held around each obtain-and-send so posting from several caller threads is serialized; it
     * does not guard the work done on the handler thread.
     */
    private final Object mHandlerLock = new Object();

    /**
     * Message codes read by handleMessage; LOAD_POLICY has to be handled before any LOG_EVENT
     * because header building reads mPolicyParser.
     */
    private static final int LOAD_POLICY = 0;
    private static final int IDENTIFY = 1;
    private static final int LOG_EVENT = 2;

    /**
     * Values of the purpose field in user JSON: CREATE marks the first record of a new user stored
     * under userInfoNewly, UPDATE marks the record kept under userInfo.
     */
    private static final int PURPOSE_CREATE = 0;
    private static final int PURPOSE_UPDATE = 1;

    private AppId mAppId;
    private DeviceId mDeviceId;
    private SubscriberId mSubscriberId;
    /**
     * Start times from timeEvent keyed by event name; each entry is consumed by the next event of
     * that name on the handler thread, so access is synchronized on the map.
     */
    private final Map<String, Long> mEventTimings;
    private PackageInfo mPackageInfo;
    private PhoneInfo mPhoneInfo;
    private PolicyParser mPolicyParser;

    private DefaultId mDefaultId;

    /**
     * The three Ok flags are set by identify when an id passes its check or its stored marker
     * reads TRUE; while any is false and the policy enables idSuperCorrection, each logged event
     * reruns identify.
     */
    private boolean enabledUncaughtException = false;
    private boolean mAppIdOk = false;
    private boolean mDeviceIdOk = false;
    private boolean mDefaultIdOk = false;

    /**
     * One tracker per application context, guarded by its own monitor inside createTracker.
     */
    private static final Map<Context, EventTracker> sInstances = new HashMap<Context, EventTracker>();

    EventTracker(Context context) {
        mContext = context;

        // The thread is started before the handler is built so getLooper returns a running looper
        // for MessageHandler.
        final HandlerThread loggerThread = new HandlerThread("com.lanvenor.analytics.AnalyticsTracker", Thread.MIN_PRIORITY);
        loggerThread.start();
        mHandler = new MessageHandler(loggerThread.getLooper());

        mAppId = new AppId(mContext);
        mDeviceId = new DeviceId(mContext);
        mSubscriberId = new SubscriberId(mContext);
        mDefaultId = new DefaultId(mContext);
        mEventTimings = new HashMap<String, Long>();
        mPackageInfo = new APackageInfo(mContext);
        mPhoneInfo = new APhoneInfo(mContext);

        // Both are posted with zero delay from this thread, so the looper runs the policy load
        // before the identification pass.
        loadPolicy(0);
        identify(0);
    }

    /**
     * Returns null for a null context. Keying by getApplicationContext means every activity or
     * service of one app gets the same tracker, so only one HandlerThread is started per
     * application.
     */
    public static synchronized EventTracker createTracker(Context context){
        if (context == null) {
            Log.e(LOGTAG, "EventTracker.createTracker got a null context object!");
            return null;
        }

        synchronized(sInstances) {
            Context appContext = context.getApplicationContext();

            EventTracker instance;
            if (!sInstances.containsKey(appContext)) {
                instance = new EventTracker(appContext);

                sInstances.put(appContext, instance);
            } else {
                instance=sInstances.get(appContext);
            }

            return instance;
        }
    }

    /**
     * Only queues the pass; the no-argument identify does the work on the handler thread.
     */
    private void identify(long delayed){
        synchronized (mHandlerLock) {
            Message msg = Message.obtain();
            msg.what = IDENTIFY;
            InternalLog.logDebug(mContext, LOGTAG, "send a delayed message: " + msg.what + ", delayed: " + delayed);
            mHandler.sendMessageDelayed(msg,delayed);
        }
    }

    private void loadPolicy(long delayed){
        synchronized (mHandlerLock) {
            Message msg = Message.obtain();
            msg.what = LOAD_POLICY;
            InternalLog.logDebug(mContext, LOGTAG, "send a delayed message: " + msg.what + ", delayed: " + delayed);
            mHandler.sendMessageDelayed(msg,delayed);
        }
    }

    /**
     * Packs name, preformatted body and priority into a Bundle under the keys name, body and
     * prior, which handleMessage reads back under the same keys.
     */
    private void logEvent(String eventName, String event, int priority, long delayed) {
        synchronized (mHandlerLock) {
            Message msg = Message.obtain();
            Bundle bundle = new Bundle();
            bundle.putString("name", eventName);
            bundle.putString("body", event);
            bundle.putInt("prior", priority);
            msg.what = LOG_EVENT;
            msg.setData(bundle);
            InternalLog.logDebug(mContext, LOGTAG, "send a delayed message: " + msg.what + ", delayed: " + delayed);
            mHandler.sendMessageDelayed(msg,delayed);
        }
    }

    /**
     * Dispatches on msg.what; codes other than the three above are ignored.
     */
    private class MessageHandler extends Handler {
        public MessageHandler(Looper looper) {
            super(looper);
        }
        public void handleMessage(Message msg) {

            if (msg.what == LOAD_POLICY) {
                // If no parser is returned, mPolicyParser stays null and neither the
                // uncaught-exception hook nor the package receiver is set up.
                mPolicyParser = PolicyParser.getInstance(mContext);
                if (mPolicyParser == null) {
                    InternalLog.logDebug(mContext,LOGTAG,"mPolicyParser is null in EventTracker.MessageHandler");
                    return;
                }
                mPolicyParser.loadPolicys();
                if (mPolicyParser.TRACK_UNCAUGHT_ERROR) {
                    enableUncaughtExceptionHandler();
                }
                if (mPolicyParser.watchPackage) {
                    mContext.registerReceiver(new PackageMonitor(), PackageMonitor.sPackageFilt);
                }
            } else if (msg.what == IDENTIFY) {
                identify();
            } else if (msg.what == LOG_EVENT) {
                Bundle bundle = msg.getData();
                String eName = bundle.getString("name");
                String eBody = bundle.getString("body");
                int prior = bundle.getInt("prior");
                // The headers are built here at write time, not at track time, so timestamp,
                // duration and count reflect when the handler thread reaches the message; the
                // event header ends in a tab and the body ends in LF.
                String event = getLogHeader() + getEventHeader(eName, prior) + eBody;
                // A fresh LogBack is created for each event with that event's priority.
                new LogBack(prior).i(event);
            }
        }
    }

    // Settings.System backup is skipped on API 23 and above
    private String getSystemString(String key) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return null;
        ContentResolver resolver = mContext.getContentResolver();
        return Settings.System.getString(resolver, key);
    }

    /**
     * On API 23 and above this returns 0 without reading the setting, whatever def is.
     */
    private int getSystemInt(String key, int def) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return 0;
        ContentResolver resolver = mContext.getContentResolver();
        return Settings.System.getInt(resolver, key, def);
    }

    private void putSystemString(String key, String vStr) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return;
        ContentResolver resolver = mContext.getContentResolver();
        Settings.System.putString(resolver, key, vStr);
    }

    private void putSystemInt(String key, int vInt) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return;
        ContentResolver resolver = mContext.getContentResolver();
        Settings.System.putInt(resolver, key, vInt);
    }

    /**
     * Reconciles stored identity with live ids. It first restores idInfo and userInfo from
     * Settings.System when preferences lack them, then either updates the existing userInfo record
     * or builds one for a new user. Acceptance markers in idInfo are set to TRUE once an id passes
     * its check. For package com.example.app and subscriber S1 they are com.example.app_appIdOk,
     * com.example.app_deviceIdOk and com.example.app_S1_defaultIdOk. An accepted id is not
     * overwritten by later passes.
     */
    private void identify() {
        boolean flushById = false;
        String pn = mContext.getPackageName();
        // idInfo is restored before userInfo so the recall userType written below is merged into
        // the restored idInfo rather than into an empty one.
        String idInfo = getSystemString(mContext.getPackageName() + "_" + "idInfo");
        if (idInfo != null && StoredPreferencesUtils.getAppInfo(mContext,"idInfo") == null) {
            StoredPreferencesUtils.putAppInfo(mContext,"idInfo", str2Json(idInfo));
        }
        String userInfo = getSystemString(mContext.getPackageName() + "_" + "userInfo");
        // A mirrored userInfo with no local copy marks a recall user: userType becomes
        // USER_TYPE_RECALL, the record is copied into preferences, and flushById makes the pass
        // end with a USER_RECALL event.
        if (userInfo != null &&
                StoredPreferencesUtils.getAppInfo(mContext,"userInfo") == null) {
            InternalLog.logDebug(mContext, LOGTAG, "This is a recall user, update user type to settings.system or somewhere.");
            StoredPreferencesUtils.putAppInfo(mContext,"idInfo", JSONUtils.putValToJson(StoredPreferencesUtils.getAppInfo(mContext,"idInfo"), pn + "_" + "userType", UserType.USER_TYPE_RECALL));
            InternalLog.logDebug(mContext, LOGTAG, "Settings.System had backup about userInfo, sync it to local preference.");
            StoredPreferencesUtils.putAppInfo(mContext,"userInfo", str2Json(userInfo));
            flushById = true;
        }

        try {
            JSONObject userInfoJson = StoredPreferencesUtils.getAppInfo(mContext,"userInfo");
            // Starts from the stored flag so a change recorded by an earlier pass stays true; this
            // pass only ever sets it and never clears it.
            boolean userInfoChanged = JSONUtils.getBoolFromJson(StoredPreferencesUtils.getAppInfo(mContext,"flag"), "userInfoChanged", false);
            if (userInfoJson != null) {
                InternalLog.logDebug(mContext, LOGTAG, "userInfo is not null, update it if necessary.");
                // getJSONObject and getJSONArray throw when the stored record lacks these keys,
                // which sends the pass to the catch below with nothing further written.
                JSONObject defaultIdList = userInfoJson.getJSONObject("deftIdList");
                JSONArray subscriberList = userInfoJson.getJSONArray("subscriberList");

                String appId = mAppId.getAppId();
                String appIdState = JSONUtils.getStrFromJson(StoredPreferencesUtils.getAppInfo(mContext,"idInfo"), pn + "_" + "appIdOk");
                if (appIdState != null && appIdState.equals("TRUE")) mAppIdOk =true;
                // The app id is accepted only if it contains the package name, e.g. for
                // com.example.app an id containing com.example.app; on acceptance it is also
                // copied into idInfo under appId.
                if (((appIdState == null) || !appIdState.equals("TRUE")) &&
                        appId != null && appId.contains(pn)) {
                    userInfoJson.put("appId", appId);
                    userInfoJson.put("application", pn);
                    StoredPreferencesUtils.putAppInfo(mContext,"idInfo", JSONUtils.putValToJson(StoredPreferencesUtils.getAppInfo(mContext,"idInfo"), "appId" , appId));
                    StoredPreferencesUtils.putAppInfo(mContext,"idInfo", JSONUtils.putValToJson(StoredPreferencesUtils.getAppInfo(mContext,"idInfo"), pn + "_" + "appIdOk" , "TRUE"));
                    mAppIdOk = true;
                    userInfoChanged = true;
                }

                String deviceId = mDeviceId.getDeviceId();
                String deviceState = JSONUtils.getStrFromJson(StoredPreferencesUtils.getAppInfo(mContext,"idInfo"), pn + "_" + "deviceIdOk");
                if (deviceState != null && deviceState.equals("TRUE")) mDeviceIdOk =true;
                // A device id containing the fifteen-zero string is not accepted, and the record
                // keeps its earlier deviceId.
                if (((deviceState == null) || !deviceState.equals("TRUE")) &&
                        !deviceId.contains("000000000000000")) {
                    userInfoJson.put("deviceId", deviceId);
                    StoredPreferencesUtils.putAppInfo(mContext,"idInfo", JSONUtils.putValToJson(StoredPreferencesUtils.getAppInfo(mContext,"idInfo"), pn + "_" + "deviceIdOk" , "TRUE"));
                    mDeviceIdOk = true;
                    userInfoChanged = true;
                }

                String subscriberId = mSubscriberId.getSubscriberId();
                String defaultId = mDefaultId.getDefaultId();
                String defaultIdState = JSONUtils.getStrFromJson(StoredPreferencesUtils.getAppInfo(mContext,"idInfo"), pn + "_" + subscriberId + "_" + "defaultIdOk");
                if (defaultIdState != null && defaultIdState.equals("TRUE")) mDefaultIdOk = true;

                // A subscriber seen for the first time is appended to subscriberList and mapped in
                // deftIdList. If its default id contains the fifteen-zero string, the record's
                // appId is stored in its place and the marker stays unset, so the branch below can
                // replace it on a later pass.
                if (!defaultIdList.has(subscriberId)) {
                    subscriberList.put(subscriberId);
                    if (defaultId.contains("000000000000000")) {
                        defaultId = userInfoJson.getString("appId");
                    } else {
                        StoredPreferencesUtils.putAppInfo(mContext,"idInfo", JSONUtils.putValToJson(StoredPreferencesUtils.getAppInfo(mContext,"idInfo"), pn + "_" + subscriberId + "_" + "defaultIdOk" , "TRUE"));
                        mDefaultIdOk = true;
                    }
                    defaultIdList.put(subscriberId, defaultId);
                    userInfoJson.put("subscriberList", subscriberList);
                    userInfoJson.put("deftIdList", defaultIdList);
                    userInfoChanged = true;
                } else if (defaultIdList.has(subscriberId) &&
                        ((defaultIdState == null) || !defaultIdState.equals("TRUE")) &&
                        !defaultId.contains("000000000000000")) {
                    defaultIdList.put(subscriberId, defaultId);
                    userInfoJson.put("subscriberList", subscriberList);
                    userInfoJson.put("deftIdList", defaultIdList);
                    StoredPreferencesUtils.putAppInfo(mContext,"idInfo", JSONUtils.putValToJson(StoredPreferencesUtils.getAppInfo(mContext,"idInfo"), pn + "_" + subscriberId + "_" + "defaultIdOk" , "TRUE"));
                    mDefaultIdOk = true;
                    userInfoChanged = true;
                }
                // On this branch userRole is rewritten on every pass with the current subscriber
                // id, whether or not anything else changed.
                StoredPreferencesUtils.putAppInfo(mContext,"idInfo", JSONUtils.putValToJson(StoredPreferencesUtils.getAppInfo(mContext,"idInfo"), pn + "_" + "userRole", subscriberId));

                // Collect all infos
                if (userInfoChanged) {
                    userInfoJson.put("phoneInfo", mPhoneInfo.getPhoneInfo());
                    userInfoJson.put("timestamp", DateUtils.curUTC());
                    userInfoJson.put("purpose", PURPOSE_UPDATE);

                    StoredPreferencesUtils.putAppInfo(mContext,"userInfo", userInfoJson);
                    StoredPreferencesUtils.putAppInfo(mContext,"flag", JSONUtils.putValToJson(StoredPreferencesUtils.getAppInfo(mContext,"flag"), "userInfoChanged", true));
                    putSystemString(mContext.getPackageName() + "_" + "userInfo",JSONUtils.json2Str(userInfoJson));
                    putSystemString(mContext.getPackageName() + "_" + "idInfo",JSONUtils.json2Str(StoredPreferencesUtils.getAppInfo(mContext,"idInfo")));
                }

            } else {
                InternalLog.logDebug(mContext, LOGTAG, "userInfo is null, this is a new device, generate user info for it.");
                String appId = mAppId.getAppId();
                // New device: an app id containing the package name is accepted at once; otherwise
                // the value from AppId is still used as the record's appId and in place of zero
                // ids below.
                if (appId != null && appId.length() > 0 && appId.contains(pn)) {
                    StoredPreferencesUtils.putAppInfo(mContext,"idInfo", JSONUtils.putValToJson(StoredPreferencesUtils.getAppInfo(mContext,"idInfo"), pn + "_" + "appIdOk" , "TRUE"));
                    mAppIdOk = true;
                } else {
                    appId = mAppId.getAppId();
                }
                StoredPreferencesUtils.putAppInfo(mContext,"idInfo", JSONUtils.putValToJson(StoredPreferencesUtils.getAppInfo(mContext,"idInfo"), pn + "appId", appId));
                StoredPreferencesUtils.putAppInfo(mContext,"idInfo", JSONUtils.putValToJson(StoredPreferencesUtils.getAppInfo(mContext,"idInfo"), pn + "_" + "userType", UserType.USER_TYPE_DEFAULT));

                String deviceId = mDeviceId.getDeviceId();
                String defaultId = mDefaultId.getDefaultId();
                String subscriberId = mSubscriberId.getSubscriberId();

                JSONObject newUser = new JSONObject();
                newUser.put("appId", appId);
                newUser.put("application", pn);
                newUser.put("versionCode", mPackageInfo.getVersionCode());
                newUser.put("signature", mPackageInfo.getSignature());

                // A device id containing the fifteen-zero string is replaced by appId in the
                // record and its marker left unset, so a later pass or the super-correction path
                // can still accept the real one.
                if (deviceId.contains("000000000000000")) {
                    deviceId = appId;
                } else {
                    StoredPreferencesUtils.putAppInfo(mContext,"idInfo", JSONUtils.putValToJson(StoredPreferencesUtils.getAppInfo(mContext,"idInfo"), pn + "_" + "deviceIdOk" , "TRUE"));
                    mDeviceIdOk = true;
                }
                newUser.put("deviceId", deviceId);

                JSONArray subscriberList = new JSONArray();
                subscriberList.put(subscriberId);
                newUser.put("subscriberList", subscriberList);

                JSONObject deftIdList = new JSONObject();
                if (defaultId.contains("000000000000000")) {
                    defaultId = appId;
                } else {
                    StoredPreferencesUtils.putAppInfo(mContext,"idInfo", JSONUtils.putValToJson(StoredPreferencesUtils.getAppInfo(mContext,"idInfo"), pn + "_" + subscriberId + "_" + "defaultIdOk" , "TRUE"));
                    mDefaultIdOk = true;
                }
                deftIdList.put(subscriberId, defaultId);
                newUser.put("deftIdList", deftIdList);

                newUser.put("phoneInfo", mPhoneInfo.getPhoneInfo());
                newUser.put("timestamp", DateUtils.curUTC());
                StoredPreferencesUtils.putAppInfo(mContext,"idInfo", JSONUtils.putValToJson(StoredPreferencesUtils.getAppInfo(mContext,"idInfo"), pn + "_" + "userRole", subscriberId));

                // The record is saved with PURPOSE_CREATE under userInfoNewly and flagged before
                // purpose is switched to PURPOSE_UPDATE for userInfo; reversing these steps would
                // store the create record with the update purpose.
                newUser.put("purpose", PURPOSE_CREATE);
                StoredPreferencesUtils.putAppInfo(mContext,"userInfoNewly", newUser);
                StoredPreferencesUtils.putAppInfo(mContext,"flag", JSONUtils.putValToJson(StoredPreferencesUtils.getAppInfo(mContext,"flag"),"userInfoNewlyChanged",true));

                newUser.put("purpose", PURPOSE_UPDATE);
                StoredPreferencesUtils.putAppInfo(mContext,"userInfo", newUser);

                putSystemString(mContext.getPackageName() + "_" + "userInfo", JSONUtils.json2Str(newUser));
                putSystemString(mContext.getPackageName() + "_" + "idInfo",JSONUtils.json2Str(StoredPreferencesUtils.getAppInfo(mContext,"idInfo")));

                // A new user triggers an immediate fixed-data upload and a USER_INCREASE event;
                // that event is posted as a LOG_EVENT message and handled after this pass returns.
                flushFixedData(0);
                trackEvent("USER_INCREASE", 0);
            }
            if (flushById) {
                trackEvent("USER_RECALL", 0);
            }
        } catch (JSONException e) {
            InternalLog.logError(mContext,LOGTAG,"Exception to identify user info",e);
        }
    }

    /**
     * Prefers the appId saved in userInfo so event headers carry the recorded id; falls back to
     * the live AppId when none is stored or it is empty.
     */
    protected String getAppId() {
        JSONObject userInfo = StoredPreferencesUtils.getAppInfo(mContext,"userInfo");
        String appId = JSONUtils.getStrFromJson(userInfo, "appId");
        if (appId == null || appId.equals("")) {
            appId = mAppId.getAppId();
        }
        return appId;
    }

    /**
     * Same preference order as getAppId: stored deviceId first, live DeviceId when missing or
     * empty.
     */
    protected String getDeviceId() {
        JSONObject userInfo = StoredPreferencesUtils.getAppInfo(mContext,"userInfo");
        String deviceId = JSONUtils.getStrFromJson(userInfo, "deviceId");
        if (deviceId == null || deviceId.equals("")) {
            deviceId = mDeviceId.getDeviceId();
        }
        return deviceId;
    }

    /**
     * Returns null when there is no userInfo, or when it lacks deftIdList, which is also logged.
     */
    protected JSONObject getDeftIdList() {
        JSONObject userInfo = StoredPreferencesUtils.getAppInfo(mContext,"userInfo");
        if (userInfo == null) return null;
        JSONObject deftIdList = null;
        try {
            deftIdList = userInfo.getJSONObject("deftIdList");
        } catch (JSONException e) {
            InternalLog.logError(mContext,LOGTAG,"Exception to get deftIdList",e);
        }
        return deftIdList;
    }

    /**
     * Defaults to USER_TYPE_DEFAULT when idInfo has no package_userType entry.
     */
    protected int getUserType() {
        JSONObject idInfo = StoredPreferencesUtils.getAppInfo(mContext,"idInfo");
        int userType = JSONUtils.getIntFromJson(idInfo, mContext.getPackageName() + "_" + "userType", UserType.USER_TYPE_DEFAULT);
        return userType;
    }

    /**
     * Falls back to the fifteen-zero string when no role has been stored yet.
     */
    protected String getUserRole() {
        JSONObject idInfo = StoredPreferencesUtils.getAppInfo(mContext,"idInfo");
        String userRole = JSONUtils.getStrFromJson(idInfo, mContext.getPackageName() + "_" + "userRole");
        if (userRole == null) userRole = "000000000000000";
        return userRole;
    }

    /**
     * Records a start time that the next event with the same name reports as elapsed time; a
     * second call before that event overwrites the first.
     */
    protected void timeEvent(final String eventName) {
        final Long writeTime = DateUtils.curUTC();
        synchronized (mEventTimings) {
            mEventTimings.put(eventName, writeTime);
        }
    }

    /**
     * Reads mPolicyParser, so it only works after LOAD_POLICY has produced a parser.
     */
    protected String getLogHeader() {
        return Tokener.CORNOR() + DateUtils.formatDate(DateUtils.curUTC(), "yyyy-MM-dd HH:mm:ss.SSS")
                + Tokener.SPACE() + Tokener.MINUS() + Tokener.SPACE() + mPolicyParser.characterEncode + Tokener.TAB()
                + PolicyParser.LOG_VERSION + Tokener.TAB()
                + PolicyParser.SDK_VERSION + Tokener.TAB();
    }

    /**
     * Runs on the handler thread for each LOG_EVENT. It consumes the pending timeEvent start,
     * bumps the per-name counter and may rerun identification, then joins the header columns with
     * tabs.
     */
    protected String getEventHeader(String eventName, int priority) {
        Long eventBegin;
        synchronized (mEventTimings) {
            eventBegin = mEventTimings.get(eventName);
            mEventTimings.remove(eventName);
        }

        // The counter map is restored from Settings.System only when preferences have none, so
        // counting continues from the mirrored values.
        String eventCount = getSystemString(mContext.getPackageName() + "_" + "eventCount");
        if (eventCount != null && StoredPreferencesUtils.getAppInfo(mContext,"eventCount") == null) {
            InternalLog.logDebug(mContext,LOGTAG,"EventCount preferences is null, load it from system.settings");
            StoredPreferencesUtils.putAppInfo(mContext,"eventCount",str2Json(eventCount));
        }
        // Counter for this name, e.g. a stored 4 gives 5, and a name never seen starts at 1; the
        // updated map is saved and mirrored on every event.
        long count = JSONUtils.getLongFromJson(StoredPreferencesUtils.getAppInfo(mContext,"eventCount"),eventName, 0L) + 1L;
        StoredPreferencesUtils.putAppInfo(mContext,"eventCount",  JSONUtils.putValToJson(StoredPreferencesUtils.getAppInfo(mContext,"eventCount"), eventName, count));
        putSystemString(mContext.getPackageName() + "_" + "eventCount", JSONUtils.json2Str(StoredPreferencesUtils.getAppInfo(mContext,"eventCount")));

        // With idSuperCorrection on, every event re-runs identification while any id is
        // unaccepted. The pass runs here, on the handler thread, so the check below sees the
        // flags that it has just set.
        if (mPolicyParser.idSuperCorrection && (!mAppIdOk || !mDeviceIdOk || !mDefaultIdOk)) {
            InternalLog.logDebug(mContext,LOGTAG,"App Id state: " + mAppIdOk + ", Device Id state: "+ mDeviceIdOk + ", Default Id state: " + mDefaultIdOk + ", Run the id correcting process ...");
            identify();
            if (mAppIdOk && mDeviceIdOk && mDefaultIdOk) {
                // The delay is flushFixedSince plus a random offset below flushFixedUntil minus
                // flushFixedSince; since 1000 and until 5000 give a delay from 1000 to 4999.
                // nextInt needs a positive bound, so until must exceed since.
                Long timeRandom = mPolicyParser.flushFixedUntil - mPolicyParser.flushFixedSince;
                Long nextFlushTime = DateUtils.curUTC() + mPolicyParser.flushFixedSince + (new Random(DateUtils.curUTC()).nextInt(timeRandom.intValue()));
                InternalLog.logDebug(mContext,LOGTAG,"Id correct successfull, flush fixed data in : " + DateUtils.formatDate(nextFlushTime, "yyyy-MM-dd HH:mm:ss"));
                flushFixedData(nextFlushTime - DateUtils.curUTC());
            }
        }

        String eventHeader = getAppId()
                + Tokener.TAB() + mPhoneInfo.getLocale()
                + Tokener.TAB() + mPhoneInfo.getTimeZone()
                + Tokener.TAB() + mPhoneInfo.getTimeZoneId()
                + Tokener.TAB() + mPhoneInfo.getCarrier()
                + Tokener.TAB() + mPhoneInfo.getNetworkType()
                + Tokener.TAB() + mPhoneInfo.getIpAddress()
                + Tokener.TAB() + getUserType()
                + Tokener.TAB() + getUserRole()
                + Tokener.TAB() + priority
                + Tokener.TAB() + count
                + Tokener.TAB() + DateUtils.curUTC();

        // Elapsed time appears only when a start was recorded; otherwise the NULL token fills the
        // column, so the column count stays the same.
        if (null != eventBegin) {
            eventHeader += Tokener.TAB() + (DateUtils.curUTC() - eventBegin) + Tokener.TAB();
        } else {
            eventHeader += Tokener.TAB() + Tokener.NULL() + Tokener.TAB();
        }

        return eventHeader;
    }

    /**
     * Body columns are name, SID, package info, value and JSON properties, ending in LF; a missing
     * value or JSON becomes the NULL token. trackEvent passes SID 2 and trackError passes 3.
     */
    protected String getEventBody(String eventName, short eventSID) {
        String eventBody =
                eventName
                        + Tokener.TAB() + eventSID
                        + Tokener.TAB() + mPackageInfo.getPackageInfo()
                        + Tokener.TAB() + Tokener.NULL()
                        + Tokener.TAB() + Tokener.NULL()
                        + Tokener.LF();
        return eventBody;
    }

    /**
     * A null value falls back to the form with both optional columns set to NULL.
     */
    protected String getEventBody(String eventName, short eventSID, String eventValue) {
        if (eventValue == null) return getEventBody(eventName, eventSID);

        String eventBody =
                eventName
                        + Tokener.TAB() + eventSID
                        + Tokener.TAB() + mPackageInfo.getPackageInfo()
                        + Tokener.TAB() + eventValue
                        + Tokener.TAB() + Tokener.NULL()
                        + Tokener.LF();
        return eventBody;
    }

    /**
     * The cast picks the String overload, which then falls back to the bare form.
     */
    protected String getEventBody(String eventName, short eventSID, JSONObject jsonObject) {
        if (jsonObject == null) return getEventBody(eventName, eventSID,(String)null);

        String eventBody =
                eventName
                        + Tokener.TAB() + eventSID
                        + Tokener.TAB() + mPackageInfo.getPackageInfo()
                        + Tokener.TAB() + Tokener.NULL()
                        + Tokener.TAB() + jsonObject
                        + Tokener.LF();
        return eventBody;
    }

    /**
     * Null parts are peeled off one at a time: a null value defers to the JSON overload, which in
     * turn handles a null JSON.
     */
    protected String getEventBody(String eventName, short eventSID, String eventValue, JSONObject jsonObject) {
        if (eventValue == null) return getEventBody(eventName, eventSID, jsonObject);
        if (jsonObject == null) return getEventBody(eventName, eventSID, eventValue);

        String eventBody =
                eventName
                        + Tokener.TAB() + eventSID
                        + Tokener.TAB() + mPackageInfo.getPackageInfo()
                        + Tokener.TAB() + eventValue
                        + Tokener.TAB() + jsonObject
                        + Tokener.LF();
        return eventBody;
    }

    /**
     * Error bodies have one more column than the others, system info after package info, and
     * always carry a StackTrace JSON, with an empty trace when tr is null.
     */
    protected String getEventBody(String eventName, short eventSID, String strInfo, Throwable tr) {
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw);
        if (tr != null) {
            tr.printStackTrace(pw);
        }
        JSONObject jE = new JSONObject();
        try {
            jE.put("StackTrace",sw.toString());
        } catch (JSONException e) {
            InternalLog.logError(mContext,LOGTAG,"Put exception event failed",e);
        }

        if (strInfo == null) {
            String eventBody =
                    eventName
                            + Tokener.TAB() + eventSID
                            + Tokener.TAB() + mPackageInfo.getPackageInfo()
                            + Tokener.TAB() + SystemInfo.getSystemInfo(mContext)
                            + Tokener.TAB() + Tokener.NULL()
                            + Tokener.TAB() + jE.toString()
                            + Tokener.LF();
            return eventBody;
        }

        String eventBody =
                eventName
                        + Tokener.TAB() + eventSID
                        + Tokener.TAB() + mPackageInfo.getPackageInfo()
                        + Tokener.TAB() + SystemInfo.getSystemInfo(mContext)
                        + Tokener.TAB() + strInfo
                        + Tokener.TAB() + jE.toString()
                        + Tokener.LF();
        return eventBody;
    }

    /**
     * The body is built on the caller's thread; headers are added later on the handler thread.
     */
    protected void trackEvent(final String eventName, final int priority) {
        String eventBody = getEventBody(eventName, (short) 2);
        logEvent(eventName, eventBody, priority,0);
    }

    protected void trackEvent(final String eventName, final String eventValue, final int priority) {
        String eventBody =  getEventBody(eventName, (short) 2, eventValue);
        logEvent(eventName, eventBody, priority,0);
    }

    protected void trackEvent(final String eventName, final JSONObject properties, final int priority) {
        String eventBody =  getEventBody(eventName, (short) 2, properties);
        logEvent(eventName, eventBody, priority,0);
    }

    /**
     * A null map logs the bare event; a null key makes the JSONObject constructor throw
     * NullPointerException, which is logged and the event dropped.
     */
    protected void trackEvent(final String eventName, Map<String, Object> properties, final int priority) {
        if (null == properties) {
            trackEvent(eventName,priority);
        } else {
            try {
                final JSONObject propertiesObject = new JSONObject(properties);
                trackEvent(eventName, propertiesObject, priority);
            }
            catch(NullPointerException e) {
                InternalLog.logError(mContext, LOGTAG, "Can't have null keys in the properties of track!", e);
            }
        }
    }

    protected void trackError(final String eventName, final String eventValue, Throwable tr, final int priority) {
        // Needs a loaded policy, and drops the error unless TRACK_EXTER_ERROR is set.
        if (!mPolicyParser.TRACK_EXTER_ERROR) {
            return;
        }
        String eventBody =  getEventBody(eventName, (short) 3, eventValue, tr);
        logEvent(eventName, eventBody, priority,0);
    }

    /**
     * Synchronized together with the flag so the default handler is wrapped once per tracker. The
     * wrapper posts an UNCAUGHT_EXCEPTION error at priority 2, then hands the crash to the handler
     * that was installed before it.
     */
    protected synchronized void enableUncaughtExceptionHandler(){
        if (enabledUncaughtException) return ;
        final Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();
        final Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                trackError("UNCAUGHT_EXCEPTION",String.valueOf(ex),ex,2);
                if (oldHandler != null) {
                    oldHandler.uncaughtException(thread, ex);
                }
            }
        };
        Thread.setDefaultUncaughtExceptionHandler(handler);
        enabledUncaughtException = true;
    }

    /**
     * Returns null for null or unparsable input, and callers store that result as it is.
     */
    protected JSONObject str2Json(String str) {
        if (str == null) {
            return null;
        }
        try {
            return new JSONObject(str);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Passes the delay straight to the shared poster; flushVariableData and updatePolicy below
     * delegate the same way.
     */
    protected void flushFixedData(long delayed) {
        EventPoster poster = getEventPoster(mContext);
        poster.postFixedData(delayed);
    }

    public void flushVariableData(int priority, long delayed) {
        EventPoster poster = getEventPoster(mContext);
        poster.postVariableData(priority,delayed);
    }

    protected void updatePolicy(long delayed) {
        EventPoster poster = getEventPoster(mContext);
        poster.loadPolicy(delayed);
    }

    /**
     * Queues ALIVE_EVENT through the normal message path, then asks the poster for an alive tick
     * with no delay.
     */
    protected void aliveReport() {
        trackEvent("ALIVE_EVENT", 2);
        EventPoster poster = getEventPoster(mContext);
        poster.aliveTick(0);
    }

    /**
     * Hands the poster the application's one PolicyParser, the one that LOAD_POLICY loads.
     */
    private EventPoster getEventPoster(Context context) {
        return EventPoster.getInstance(context, PolicyParser.getInstance(context));
    }
}
