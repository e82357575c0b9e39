package com.lanvenor.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.util.List;

import org.junit.Test;

public class PolicyParserTest extends Host {
    /** Tag, field, a value other than the field's default. */
    private static final String[][] TAGS = {
            {"PolicyVersion", "POLICY_VERSION", "2.0.1"}, {"EnableTracking", "enableTracking", "false"},
            {"EnableDebugLogging", "DEBUG", "false"}, {"EnableTrackDebug", "TRACK_DEBUG_LOG", "true"},
            {"EnableTrackInterError", "TRACK_INTER_ERROR", "false"}, {"EnableTrackExterError", "TRACK_EXTER_ERROR", "false"},
            {"EnableTrackUncaughtError", "TRACK_UNCAUGHT_ERROR", "false"}, {"FixedDataEndpoint", "fixedDataEndpoint", "http://f"},
            {"VariableDataEndpoint", "variableDataEndpoint", "http://v"}, {"PolicyEndpoint", "policyEndpoint", "http://p"},
            {"RolloverLimitP0", "RolloverLimitP0", "1"}, {"RolloverLimitP1", "RolloverLimitP1", "2"},
            {"RolloverLimitP2", "RolloverLimitP2", "3"}, {"BulkUploadLimitP0", "bulkUploadLimitP0", "4"},
            {"BulkUploadLimitP1", "bulkUploadLimitP1", "5"}, {"BulkUploadLimitP2", "bulkUploadLimitP2", "6"},
            {"CompressionRatio", "compressionRatio", "0.5"}, {"IDSuperCorrection", "idSuperCorrection", "false"},
            {"AlarmWakeup", "alarmWakeup", "true"}, {"FlushVariableInterval", "flushVariableInterval", "7"},
            {"FlushVariableSince", "flushVariableSince", "8"}, {"FlushVariableUntil", "flushVariableUntil", "9"},
            {"FlushRepairSince", "flushRepairSince", "10"}, {"FlushRepairUntil", "flushRepairUntil", "11"},
            {"FlushFixedSince", "flushFixedSince", "12"}, {"FlushFixedUntil", "flushFixedUntil", "13"},
            {"LoadIntervalSince", "loadIntervalSince", "14"}, {"LoadIntervalUntil", "loadIntervalUntil", "15"},
            {"EffectImmediately", "effectImmediately", "true"}, {"FailRetrySince", "failRetrySince", "16"},
            {"FailRetryUntil", "failRetryUntil", "17"}, {"FailRetryTimesLimit", "failRetryTimesLimit", "18"},
            {"DataExpiration", "dataExpiration", "19"}, {"SessionExpiredLimit", "sessionExpiredLimit", "20"},
            {"Encode", "characterEncode", "GBK"}, {"TransmitPolicy", "transmitPolicy", "0"},
            {"WaitOnlineTimesLimit", "waitOnlineTimesLimit", "21"}, {"WaitWifiTimesLimit", "waitWifiTimesLimit", "22"},
            {"AliveReportInterval", "aliveReportInterval", "23"}, {"HttpConnectTimeout", "httpConnectTimeout", "24"},
            {"HttpReadingTimeout", "httpReadingTimeout", "25"}, {"EnableUTC", "ENABLE_UTC", "false"},
            {"WatchPackage", "watchPackage", "true"}, {"BroadcastIntent", "broadcastIntent", "true"},
            {"IntentAction1", "intentAction1", "a1"}, {"IntentAction2", "intentAction2", "a2"},
            {"IntentExtra1", "intentExtra1", "e1"}, {"IntentExtra2", "intentExtra2", "e2"},
            {"ReversedPolicy1", "reversedPolicy1", "r1"}, {"ReversedPolicy2", "reversedPolicy2", "r2"}};

    @Test
    public void everyKnownTagIsParsedAndTheIntentBroadcast() throws Exception {
        StringBuilder xml = new StringBuilder("<Policy><Unknown>1</Unknown>");
        for (String[] tag : TAGS) {
            xml.append('<').append(tag[0]).append('>').append(tag[2]).append("</").append(tag[0]).append('>');
        }
        write(new File(app.getFilesDir(), "policy.xml"), xml + "</Policy>");
        PolicyParser parser = PolicyParser.getInstance(app);
        try {
            parser.loadPolicys();
            for (String[] tag : TAGS) {
                assertEquals(tag[0], tag[2], String.valueOf(PolicyParser.class.getField(tag[1]).get(parser)));
            }
        } finally {
            PolicyParser.ENABLE_UTC = true;
            PolicyParser.POLICY_VERSION = "1.0.0";
        }
        parser.broadcastCustomedIntents();
        List<Intent> intents = shadowOf(app).getBroadcastIntents();
        assertEquals(2, intents.size());
        for (int i = 0; i < 2; i++) {
            assertEquals("a" + (i + 1), intents.get(i).getAction());
            assertEquals("e1", intents.get(i).getStringExtra("extra1"));
            assertEquals("e2", intents.get(i).getStringExtra("extra2"));
        }
    }

    @Test
    public void badNumberEndsTheRemoteParseAndTheBundledPolicyFollows() throws Exception {
        policy("<EnableTrackUncaughtError>false</EnableTrackUncaughtError><RolloverLimitP0>5</RolloverLimitP0>"
                + "<RolloverLimitP1>many</RolloverLimitP1><RolloverLimitP2>7</RolloverLimitP2>");
        PolicyParser parser = PolicyParser.getInstance(app);
        parser.loadPolicys();
        assertEquals(5L, (long) parser.RolloverLimitP0);
        assertEquals(25L, (long) parser.RolloverLimitP1);
        assertEquals(10240L, (long) parser.RolloverLimitP2);
        assertEquals("https://log.vendor.example:9467/putDataHttp", parser.fixedDataEndpoint);
        assertFalse(parser.TRACK_UNCAUGHT_ERROR);
    }

    @Test
    public void anyTextButTrueTurnsASwitchOff() throws Exception {
        policy("<EnableTrackUncaughtError>1</EnableTrackUncaughtError><EnableTracking>yes</EnableTracking>"
                + "<EnableDebugLogging></EnableDebugLogging><WatchPackage>TRUE</WatchPackage>");
        PolicyParser parser = PolicyParser.getInstance(app);
        parser.loadPolicys();
        assertFalse(parser.TRACK_UNCAUGHT_ERROR);
        assertFalse(parser.enableTracking);
        assertFalse(parser.DEBUG);
        assertTrue(parser.watchPackage);
        parser.broadcastCustomedIntents();
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }
}
