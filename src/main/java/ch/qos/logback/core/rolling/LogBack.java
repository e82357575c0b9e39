package ch.qos.logback.core.rolling;

import android.content.Context;

import com.lanvenor.analytics.InternalLog;
import com.lanvenor.analytics.PolicyParser;
import com.lanvenor.analytics.utils.DateUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.zip.GZIPOutputStream;

/**
 * Writes event lines of one priority to files/analytics-logs/p<priority>.log and, once that file
 * has reached the policy's rollover limit, rolls it into a "<stamp>.p<priority>.gz" file there.
 */
public class LogBack {
    private static final String LOGTAG = "DotAnalytics.LogBack";
    private static final String LOG_DIR = "analytics-logs";
    // Writes from all priorities go through one lock.
    private static final Object sLock = new Object();

    private final int mPriority;

    public LogBack(int priority) {
        mPriority = priority;
    }

    /**
     * Appends the line, which already ends in a line feed, in the policy's encoding. Nothing is
     * written while the policy's tracking switch is off.
     */
    public void i(String line) {
        Context app = getApplication();
        PolicyParser policy = PolicyParser.getInstance(app);
        if (!policy.enableTracking) {
            return;
        }
        synchronized (sLock) {
            File dir = new File(app.getFilesDir(), LOG_DIR);
            dir.mkdirs();
            File log = new File(dir, "p" + mPriority + ".log");
            try {
                Writer writer = new OutputStreamWriter(new FileOutputStream(log, true), policy.characterEncode);
                try {
                    writer.write(line);
                } finally {
                    writer.close();
                }
                if (log.length() >= rolloverLimit(policy)) {
                    rollover(dir, log);
                }
            } catch (IOException e) {
                InternalLog.logError(app, LOGTAG, "Writing " + log + " failed", e);
            }
        }
    }

    private long rolloverLimit(PolicyParser policy) {
        if (mPriority == 0) {
            return policy.RolloverLimitP0;
        }
        return (mPriority == 1) ? policy.RolloverLimitP1 : policy.RolloverLimitP2;
    }

    private void rollover(File dir, File log) throws IOException {
        long stamp = DateUtils.curDate();
        File gz = new File(dir, stamp + ".p" + mPriority + ".gz");
        while (gz.exists()) {
            gz = new File(dir, (++stamp) + ".p" + mPriority + ".gz");
        }
        InputStream in = new FileInputStream(log);
        OutputStream out = new GZIPOutputStream(new FileOutputStream(gz));
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
        log.delete();
    }

    /**
     * LogBack is given no Context: the application comes from AppGlobals, which is hidden API.
     */
    private static Context getApplication() {
        try {
            return (Context) Class.forName("android.app.AppGlobals").getMethod("getInitialApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No application to write the logs for", e);
        }
    }
}
