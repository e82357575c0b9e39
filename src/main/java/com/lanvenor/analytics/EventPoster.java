package com.lanvenor.analytics;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.lanvenor.analytics.net.HttpService;
import com.lanvenor.analytics.net.RemoteService;
import com.lanvenor.analytics.utils.DateUtils;
import com.lanvenor.analytics.utils.FileUtils;
import com.lanvenor.analytics.utils.JSONUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.http.conn.ssl.SSLSocketFactory;

class EventPoster {
    private final Context mContext;
    private final Worker mWorker;
    private final PolicyParser mPolicyParser;
    private SSLSocketFactory mSSLSocketFactory;

    private static final int START_SCHED = 1;
    private static final int FLUSH_FIXED = 2;
    private static final int FLUSH_VARIABLE = 3;
    private static final int LOAD_POLICY = 4;
    private static final int ALIVE_TICK = 5;
    private static final int KILL_WORKER = 10;

    private static final String LOGTAG = "DotAnalytics.Poster";
    private static final Map<Context, EventPoster> sInstances = new HashMap<Context, EventPoster>();

    EventPoster(Context context, PolicyParser policyParser) {
        mContext = context;
        mPolicyParser = policyParser;
        mWorker = new Worker();
        mSSLSocketFactory = SSLSocketFactory.getSocketFactory();
        // Delay 0 queues START_SCHED right away, so persisted alarms are restored as soon as the
        // poster exists.
        startSchedule(0L);
    }
    
    /**
     * Instances are keyed by application context, so every caller in one app shares one poster and
     * worker thread. policyParser is used only on first creation and ignored afterwards.
     */
    public static synchronized EventPoster getInstance(Context context, PolicyParser policyParser) {
        if (null == context) {
            Log.e(LOGTAG, "EventPoster.getInstance got a null context object!");
            return null;
        }

        synchronized(sInstances) {
            Context appContext = context.getApplicationContext();
            EventPoster ret;

            if (!sInstances.containsKey(appContext)) {
                ret = new EventPoster(appContext, policyParser);
                sInstances.put(appContext, ret);
            } else {
                ret = sInstances.get(appContext);
            }

            return ret;
        }
    }

    private void startSchedule(long delayMillis) {
        Message m = Message.obtain();
        m.what = START_SCHED;
        mWorker.runMessage(m, delayMillis);
    }

    public void postFixedData(long delayMill) {
        Message m = Message.obtain();
        m.what = FLUSH_FIXED;

        mWorker.runMessage(m, delayMill);
    }

    /**
     * The priority travels as arg1 and indexes the per-code arrays in the handler, so it must be
     * 0, 1 or 2. Any other value ends up killing the worker.
     */
    public void postVariableData(int prior, long delayMillis) {
        Message m = Message.obtain();
        m.what = FLUSH_VARIABLE;
        m.arg1 = prior;

        mWorker.runMessage(m, delayMillis);
    }

    public void loadPolicy(long delayMillis) {
        Message m = Message.obtain();
        m.what = LOAD_POLICY;

        mWorker.runMessage(m, delayMillis);
    }

    public void aliveTick(long delayMillis) {
        Message m = Message.obtain();
        m.what = ALIVE_TICK;

        mWorker.runMessage(m, delayMillis);
    }

    public void hardKill(long delayMillis) {
        Message m = Message.obtain();
        m.what = KILL_WORKER;

        mWorker.runMessage(m, delayMillis);
    }

    boolean isDead() {
        return mWorker.isDead();
    }

    protected RemoteService getPoster() {
        return new HttpService(mContext);
    }

    private class Worker {
        private final Object mHandlerLock = new Object();
        private Handler mHandler;
        private AlarmManager mAlarm;
        private Map<String, PendingIntent> mSender = new HashMap<String, PendingIntent>(); 

        public Worker() {
            mHandler = restartWorkerThread();
        }

        public boolean isDead() {
            synchronized(mHandlerLock) {
                return mHandler == null;
            }
        }

        /**
         * mHandlerLock makes the null check and the send atomic with respect to the kill path, so
         * no message is queued after shutdown.
         */
        public void runMessage(Message msg, long delayMillis) {
            synchronized(mHandlerLock) {
                if (mHandler == null) {
                    // The worker has been stopped. Don't try to send any more events.
                    InternalLog.logDebug(mContext, LOGTAG, "Dead worker dropping a message: " + msg.what);
                } else {
                    InternalLog.logDebug(mContext, LOGTAG, "sendMassageDelayed: " + delayMillis);
                    mHandler.sendMessageDelayed(msg, delayMillis);
                }
            }
        }

        private Handler restartWorkerThread() {
            // A single background thread runs all handler work, which serializes every alarm,
            // counter and preference update made in handleMessage.
            final HandlerThread thread = new HandlerThread("com.lanvenor.analytics.AnalyticsWorker", Thread.MIN_PRIORITY);
            thread.start();
            return new EventMessageHandler(thread.getLooper());
        }

        private class EventMessageHandler extends Handler {
            /**
             * Per-request-code state, indexed 0..4: 0-2 are variable-data priorities, 3 fixed
             * data, 4 policy; code 5 (alive) never reaches these arrays. An index outside 0..4
             * throws ArrayIndexOutOfBoundsException, which the RuntimeException handler turns into
             * a permanent worker shutdown.
             */
            private long[] mRetryAfter = new long[]{0L, 0L, 0L, 0L, 0L};
            private int[] mWaitOnline = new int[]{0, 0, 0, 0, 0};
            private int[] mWaitWifi = new int[]{0, 0, 0, 0, 0};
            private static final String TRIGGER_TIME_PREFIX = "flushTriggerTime";
            private int[] mFailedRetry = new int[]{0, 0, 0, 0, 0};

            public EventMessageHandler(Looper looper) {
                super(looper);
                mAlarm = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                initAlarm(0);
                initAlarm(1);
                initAlarm(2);
                initAlarm(3);
                initAlarm(4);
                initAlarm(5);
            }

            /**
             * Random.nextInt needs a positive bound, so the policy's "until" value must be
             * strictly greater than its "since" value for every window passed here. A zero or
             * negative span throws IllegalArgumentException and stops the worker. The seed is the
             * current time, so two calls in the same clock tick give the same offset.
             */
            public Long genRandom(Long value) {
                return (long) new Random(DateUtils.curDate()).nextInt(value.intValue());
            }

            public String code2Str(int requestCode) {
                String str = "Unknown";
                switch(requestCode){
                    case 0:
                        str = "REQUEST_CODE_VARIABLE_P0";
                        break;
                    case 1:
                        str = "REQUEST_CODE_VARIABLE_P1";
                        break;
                    case 2:
                        str = "REQUEST_CODE_VARIABLE_P2";
                        break;
                    case 3:
                        str = "REQUEST_CODE_FIXED";
                        break;
                    case 4:
                        str = "REQUEST_CODE_POLICY";
                        break;
                    case 5:
                        str = "REQUEST_CODE_ALIVE";
                        break;
                }
                return str;
            }
            
            public Long getAlarmInfo(int requestCode, Long def) {
                // The key combines package name, prefix and request code, so each code keeps its
                // own slot in the shared "AlarmInfo" JSON.
                String timer = mContext.getPackageName() + "_" + TRIGGER_TIME_PREFIX + requestCode;
                return JSONUtils.getLongFromJson(StoredPreferencesUtils.getAppInfo(mContext, "AlarmInfo"), timer, def);
            }

            /**
             * This is a read-modify-write of the whole "AlarmInfo" JSON. It stays consistent only
             * because every caller runs on the single worker thread.
             */
            public void putAlarmInfo(int requestCode, Long time) {
                String timer = mContext.getPackageName() + "_" + TRIGGER_TIME_PREFIX + requestCode;
                StoredPreferencesUtils.putAppInfo(mContext, "AlarmInfo", 
                                                JSONUtils.putValToJson(StoredPreferencesUtils.getAppInfo(mContext, 
                                                "AlarmInfo"), timer, time));
            }

            /**
             * One PendingIntent per request code, keyed by its string form. The request code is
             * both the PendingIntent request code and an extra, so the receiver can tell the
             * alarms apart.
             */
            public void initAlarm(int requestCode) {
                Intent intent = new Intent(mContext.getApplicationContext(), AlarmReceiver.class);
                intent.setAction("ACTION_FLUSH_TRIGGER");
                intent.putExtra("requestCode", requestCode);
                intent.putExtra("packageName", mContext.getApplicationContext().getPackageName());
                mSender.put(String.valueOf(requestCode), PendingIntent.getBroadcast(mContext.getApplicationContext(), 
                            requestCode, intent, 0));
            }

            /**
             * retry=true keeps a stored trigger time that is still in the future, so a repeated
             * schedule does not push the alarm further out. retry=false first clears the stored
             * time, so a fresh time is drawn from the code's own policy window. Example: fixed
             * since=60000, until=120000 gives now + 60000 + [0, 60000).
             */
            public void setAlarm(boolean retry, int requestCode) {
                if(!retry){
                    unsetAlarm(requestCode);
                }
                Long flushTriggerTime = getAlarmInfo(requestCode, 0L);
                InternalLog.logDebug(mContext, LOGTAG, "flushTriggerTime of requestCode " + code2Str(requestCode)
                                    + " from alarm info preferences is: " + DateUtils.formatDate(DateUtils.ts2UTC(flushTriggerTime)
                                    .getTime(), "yyyy-MM-dd HH:mm:ss"));
                if(flushTriggerTime == 0L){
                    if(3 == requestCode){
                        flushTriggerTime = DateUtils.curDate() + mPolicyParser.flushFixedSince + 
                                    genRandom(mPolicyParser.flushFixedUntil - mPolicyParser.flushFixedSince);
                    }else if(4 == requestCode){
                        flushTriggerTime = DateUtils.curDate() + mPolicyParser.loadIntervalSince + 
                                    genRandom(mPolicyParser.loadIntervalUntil - mPolicyParser.loadIntervalSince);
                    }else if(5 == requestCode){
                        flushTriggerTime = DateUtils.curDate() + mPolicyParser.aliveReportInterval;
                    }else{
                        flushTriggerTime = DateUtils.curDate() + mPolicyParser.failRetrySince + 
                                    genRandom(mPolicyParser.failRetryUntil - mPolicyParser.failRetrySince);
                    }
                }else if( flushTriggerTime < DateUtils.curDate()){
                    flushTriggerTime = DateUtils.curDate() + mPolicyParser.failRetrySince + 
                                    genRandom(mPolicyParser.failRetryUntil - mPolicyParser.failRetrySince);
                }
                // The trigger time is persisted before the alarm is set, so it survives process
                // death and START_SCHED can resume the same schedule.
                putAlarmInfo(requestCode, flushTriggerTime);
                InternalLog.logDebug(mContext, LOGTAG, "Start next alarm for requestCode: " + code2Str(requestCode) 
                                    + " in: " + DateUtils.formatDate(DateUtils.ts2UTC(flushTriggerTime).getTime(), "yyyy-MM-dd HH:mm:ss"));
                if(mPolicyParser.alarmWakeup){
                    mAlarm.set(AlarmManager.RTC_WAKEUP, 
                               flushTriggerTime, 
                               mSender.get(String.valueOf(requestCode)));
                }else{
                    mAlarm.set(AlarmManager.RTC, 
                              flushTriggerTime,
                              mSender.get(String.valueOf(requestCode)));
                }
            }

            /**
             * Writing 0 marks "no pending trigger", which makes the next setAlarm compute a fresh
             * time.
             */
            public void unsetAlarm(int requestCode) {
                mAlarm.cancel(mSender.get(String.valueOf(requestCode)));
                putAlarmInfo(requestCode, 0L);
            }

            @Override
            public void handleMessage(Message msg) {
                try {
                    if(START_SCHED == msg.what){
                        setAlarm(true, 3);
                        setAlarm(true, 4);
                        setAlarm(true, 5);
                    }else if(FLUSH_FIXED == msg.what){
                        InternalLog.logDebug(mContext, LOGTAG, "Flushing fixed data due to scheduled or forced flush");
                        // mRetryAfter uses elapsedRealtime, which is monotonic, so a server
                        // back-off is not cut short or stretched by wall-clock changes. The
                        // back-off is given in seconds, hence the factor of 1000; a retry-after of
                        // 30 blocks sends for 30000 ms.
                        if(SystemClock.elapsedRealtime() >= mRetryAfter[3]){
                            try{
                                sendAllData(3);    
                            }catch (RemoteService.ServiceUnavailableException e) {
                                mRetryAfter[3] = SystemClock.elapsedRealtime() + (e.getRetryAfter() * 1000);
                                InternalLog.logError(mContext, LOGTAG, "send fixed data unavailable exception, retry after: " 
                                                    + mRetryAfter[3]);
                            }catch (IOException ioe) {
                                InternalLog.logError(mContext, LOGTAG, "send fixed data exception", ioe);
                            }
                        }
                    }else if(FLUSH_VARIABLE == msg.what){
                        InternalLog.logDebug(mContext, LOGTAG, "Flushing variable data due to scheduled or forced flush");
                        // A flush that arrives during the back-off is silently dropped and not
                        // rescheduled.
                        if(SystemClock.elapsedRealtime() >= mRetryAfter[msg.arg1]){
                            try{
                                sendAllData(msg.arg1);
                            }catch (RemoteService.ServiceUnavailableException e) {
                                mRetryAfter[msg.arg1] = SystemClock.elapsedRealtime() + (e.getRetryAfter() * 1000);
                                InternalLog.logError(mContext, LOGTAG, "send fixed data unavailable exception, retry after: " 
                                                    + mRetryAfter[msg.arg1]);
                            }catch (IOException ioe) {
                                InternalLog.logError(mContext, LOGTAG, "send viriable data exception", ioe);
                            }
                        }
                    }else if(LOAD_POLICY == msg.what){
                        InternalLog.logDebug(mContext, LOGTAG, "Loading latest policy file from remote");
                        if(SystemClock.elapsedRealtime() >= mRetryAfter[4]){
                            try{
                                sendAllData(4);
                            }catch (RemoteService.ServiceUnavailableException e) {
                                mRetryAfter[4] = SystemClock.elapsedRealtime() + (e.getRetryAfter() * 1000);
                                InternalLog.logError(mContext, LOGTAG, "send fixed data unavailable exception, retry after: " 
                                                    + mRetryAfter[4]);
                            }catch (IOException ioe) {
                                InternalLog.logError(mContext, LOGTAG, "load policy data exception", ioe);
                            }
                        }
                    }else if(ALIVE_TICK == msg.what){
                        InternalLog.logDebug(mContext, LOGTAG, "Reset the alive ticking timer.");
                        // Forcing a new time from the alive interval restarts the countdown on
                        // each tick.
                        setAlarm(false, 5);
                    }else if(KILL_WORKER == msg.what){
                        // Both this branch and the RuntimeException handler clear mHandler under
                        // mHandlerLock, the same lock runMessage uses. Once this lock is released,
                        // no new message can be queued. Looper.quit then discards any messages
                        // still waiting.
                        InternalLog.logDebug(mContext, LOGTAG, "Worker received a hard kill. Dumping all events and force-killing. Thread id " + Thread.currentThread().getId());
                        synchronized (mHandlerLock) {
                            unsetAlarm(3);
                            unsetAlarm(4);
                            unsetAlarm(0);
                            unsetAlarm(1);
                            unsetAlarm(2);
                            mHandler = null;
                            Looper looper = Looper.myLooper();
                            if (null != looper) {
                                looper.quit();
                            }
                        }
                    }else{
                        InternalLog.logError(mContext, LOGTAG, "Unexpected message received by worker: " + msg);
                    }
                } catch (final RuntimeException e) {
                    InternalLog.logError(mContext, LOGTAG, "Worker threw an unhandled exception", e);
                    synchronized (mHandlerLock) {
                        unsetAlarm(3);
                        unsetAlarm(4);
                        unsetAlarm(0);
                        unsetAlarm(1);
                        unsetAlarm(2);
                        mHandler = null;
                        try {
                            Looper looper = Looper.myLooper();
                            if (null != looper) {
                                looper.quit();
                            }
                            InternalLog.logError(mContext, LOGTAG, "DotAnalytics will not process any more analytics messages", e);
                        } catch (final Exception tooLate) {
                            InternalLog.logError(mContext, LOGTAG, "Could not halt looper", tooLate);
                        }
                    }// synchronized
                }// Runtime exception
            }// handleMessage

            /**
             * Order matters here: the tracking switch, then connectivity, then the Wi-Fi wait,
             * then the actual send. Each early return leaves the retry counters as set, so later
             * attempts continue the count.
             */
            private void sendAllData(int requestCode) throws RemoteService.ServiceUnavailableException, IOException{
                if(!mPolicyParser.enableTracking){
                    InternalLog.logDebug(mContext, LOGTAG, "Tracking global swich is off, do not transmitting");
                    return;
                }

                RemoteService poster = getPoster();
                if(!poster.isOnline()){
                    InternalLog.logDebug(mContext, LOGTAG, "Not flushing data to remote because the device is not connected to the internet.");
                    // While offline, the send is retried up to waitOnlineTimesLimit times, keeping
                    // the existing trigger. After that the counter resets, and only codes 3 and 4
                    // get a fresh schedule; variable data waits for the next explicit flush.
                    if(mWaitOnline[requestCode] < mPolicyParser.waitOnlineTimesLimit){
                        mWaitOnline[requestCode] += 1;
                        setAlarm(true, requestCode);
                    }else{
                        mWaitOnline[requestCode] = 0;
                        if(requestCode > 2){
                            setAlarm(false, requestCode);
                        }
                    }
                    return;
                }else{
                    mWaitOnline[requestCode] = 0;
                }

                // Priority 0 never waits for Wi-Fi. Other codes defer up to waitWifiTimesLimit
                // times while only mobile data is available. Then Wi-Fi only gives up this round
                // and the count resets, as it does offline.
                if((requestCode != 0) && 
                        !poster.isWifiOnline() && 
                            (mWaitWifi[requestCode] < mPolicyParser.waitWifiTimesLimit)){
                    mWaitWifi[requestCode] += 1;
                    setAlarm(true, requestCode);
                    return;
                }else if((requestCode != 0) &&
                            (mWaitWifi[requestCode] >= mPolicyParser.waitWifiTimesLimit) && 
                            (mPolicyParser.transmitPolicy == TransmitPolicy.TRANSMIT_WIFI_ONLY)){
                    mWaitWifi[requestCode] = 0;
                    if(requestCode > 2){
                            setAlarm(false, requestCode);
                    }
                    return;
                }
                // Reached only when a send will be attempted, so the Wi-Fi wait count restarts for
                // the next round.
                mWaitWifi[requestCode] = 0;

                InternalLog.logDebug(mContext, LOGTAG, "Sending records to remote: " + requestCode);
                switch(requestCode){
                    case 3:
                        InternalLog.logDebug(mContext, LOGTAG, "fixed data endpoint: " + mPolicyParser.fixedDataEndpoint);
                        if(!sendData(new String[]{mPolicyParser.fixedDataEndpoint})){
                            // On failure the same trigger is kept for up to failRetryTimesLimit
                            // attempts. Then the count resets and a normal new interval is drawn.
                            if(mFailedRetry[requestCode] < mPolicyParser.failRetryTimesLimit){
                                InternalLog.logDebug(mContext, LOGTAG, "send fixed data error, retry later.");
                                setAlarm(true, requestCode);
                                mFailedRetry[requestCode] += 1;
                            }else{
                                mFailedRetry[requestCode] = 0;
                                setAlarm(false, requestCode);
                            }
                            return;
                        }
                        mFailedRetry[requestCode] = 0;
                        // Fixed data is not rescheduled on success; its next alarm comes from a
                        // later START_SCHED or setAlarm call.
                        unsetAlarm(requestCode);
                        break;
                    case 4:
                        if(!sendData(mContext.getFilesDir().toString(), PolicyParser.POLICY_NAME, new String[]{mPolicyParser.policyEndpoint})){
                            if(mFailedRetry[requestCode] < mPolicyParser.failRetryTimesLimit){
                                InternalLog.logDebug(mContext, LOGTAG, "load policy file error, retry later.");
                                setAlarm(true, requestCode);
                                mFailedRetry[requestCode] += 1;
                            }else{
                                mFailedRetry[requestCode] = 0;
                                setAlarm(false, requestCode);
                            }
                            return;
                        }
                        mFailedRetry[requestCode] = 0;
                        // Unlike fixed data, a successful policy load always schedules the next
                        // one.
                        setAlarm(false, requestCode);
                        break;
                    case 0:
                    case 1:
                    case 2:
                        File gzfile = null;
                        // Only the first file whose name contains "p<code>.gz" is sent per flush;
                        // others wait for later flushes.
                        List<File> files = FileUtils.getFiles(mContext.getFilesDir() + "/analytics-logs");
                        for(File f : files){
                            if(f.getName().contains("p" + requestCode + ".gz")){
                                InternalLog.logDebug(mContext, LOGTAG, "Ready to transmit the gzip file: " + f.getName());
                                gzfile = f;
                                break;
                            }
                        }
                        // Files of 20 bytes or fewer are skipped as holding no records. The file
                        // is deleted only after a 200 response.
                        if((gzfile != null) && (gzfile.length() > 20)){
                            InternalLog.logDebug(mContext, LOGTAG, "variable data endpoint: " + mPolicyParser.variableDataEndpoint);
                            if(!sendData(gzfile, new String[]{mPolicyParser.variableDataEndpoint})){
                                if(mFailedRetry[requestCode] < mPolicyParser.failRetryTimesLimit){
                                    InternalLog.logDebug(mContext, LOGTAG, "send variable data error, retry later.");
                                    setAlarm(true, requestCode);
                                    mFailedRetry[requestCode] += 1;
                                }else{
                                    // After the retry limit, variable data gets no new alarm; the
                                    // file stays on disk for a later flush.
                                    mFailedRetry[requestCode] = 0;
                                }
                                return;
                            }
                            mFailedRetry[requestCode] = 0;
                            if(!gzfile.delete()){
                                InternalLog.logError(mContext, LOGTAG, "Delete file error: " + gzfile.getAbsolutePath());
                            }
                        }else{
                            InternalLog.logDebug(mContext, LOGTAG, "no have good variable data to transmit, requestCode: " + requestCode);
                        }
                        break;
                    default:
                        break;
                }
            }
            
            //load policy
            private boolean sendData(String policyPath, String policyName, String[] urls) throws RemoteService.ServiceUnavailableException{
                RemoteService poster = getPoster();
                boolean deleteEvents = false;
                for (String url : urls) {
                    try {
                        final int responseCode = poster.performRequest(url, policyPath, policyName, mSSLSocketFactory);
                        if (200 == responseCode) {
                            deleteEvents = true;
                            // With effectImmediately, the freshly downloaded policy is reloaded
                            // right away and its intents are broadcast, instead of waiting for the
                            // next load.
                            if(mPolicyParser.effectImmediately){
                                PolicyParser policyParser = PolicyParser.getInstance(mContext);
                                if(policyParser != null){
                                    policyParser.loadPolicys();
                                    policyParser.broadcastCustomedIntents();
                                }
                            }
                            break;
                        }
                    } catch (final IOException e) {
                        InternalLog.logError(mContext, LOGTAG, "Cannot post message to " + url + ".", e);
                        deleteEvents = false;
                    }
                }
                return deleteEvents;
            }

            //Fixed Data
            private boolean sendData(String[] urls) throws RemoteService.ServiceUnavailableException{
                RemoteService poster = getPoster();

                boolean userInfoChanged = 
                    JSONUtils.getBoolFromJson(StoredPreferencesUtils.getAppInfo(mContext, "flag"), "userInfoChanged", false);
                //new added or modified in current session
                boolean userInfoNewlyChanged = 
                    JSONUtils.getBoolFromJson(StoredPreferencesUtils.getAppInfo(mContext, "flag"), "userInfoNewlyChanged", false);
                String userInfo;
                // userInfoNewly takes precedence. On success only its flag is cleared, so a
                // pending userInfoChanged is sent on a later flush.
                if(userInfoNewlyChanged){
                    //to transmit userInfoNewly first
                    userInfo = JSONUtils.json2Str(StoredPreferencesUtils.getAppInfo(mContext, "userInfoNewly"));
                    InternalLog.logDebug(mContext, LOGTAG, "UserInfoNewly have not been transmit, do it first.");
                }else if(userInfoChanged){
                    InternalLog.logDebug(mContext, LOGTAG, "UserInfo have not been transmit, do it.");
                    userInfo = JSONUtils.json2Str(StoredPreferencesUtils.getAppInfo(mContext, "userInfo"));
                }else{
                    InternalLog.logDebug(mContext, LOGTAG, "UserInfo is not changed, no need transmit it.");
                    // Nothing to send counts as success, so the caller clears the retry count and
                    // the alarm.
                    return true;
                }

                boolean deleteEvents = false;
                for (String url : urls) {
                    try {
                        final int responseCode = poster.performRequest(url, userInfo, mSSLSocketFactory);
                        if (200 == responseCode) {
                            deleteEvents = true;
                            if(userInfoNewlyChanged){
                                StoredPreferencesUtils.putAppInfo(mContext, "flag", 
                                        JSONUtils.putValToJson(StoredPreferencesUtils.getAppInfo(mContext, "flag"), 
                                        "userInfoNewlyChanged", false));
                            }else{
                                StoredPreferencesUtils.putAppInfo(mContext, "flag", 
                                        JSONUtils.putValToJson(StoredPreferencesUtils.getAppInfo(mContext, "flag"), 
                                        "userInfoChanged", false));
                            }
                            break;
                        }
                    } catch (final IOException e) {
                        InternalLog.logError(mContext, LOGTAG, "Cannot post message to " + url + ".", e);
                        deleteEvents = false;
                    }
                }
                return deleteEvents;
            }

            //variable data
            private boolean sendData(File file, String[] urls) throws RemoteService.ServiceUnavailableException{
                RemoteService poster = getPoster();

                boolean deleteEvents = false;
                for (String url : urls) {
                    try {
                        final int responseCode = poster.performRequest(url, file, mSSLSocketFactory);
                        if (200 == responseCode) {
                            deleteEvents = true;
                            break;
                        }
                    } catch (final IOException e) {
                        InternalLog.logError(mContext, LOGTAG, "Cannot post message to " + url + ".", e);
                        deleteEvents = false;
                    }
                }

                return deleteEvents;
            }
        }
    }
}
