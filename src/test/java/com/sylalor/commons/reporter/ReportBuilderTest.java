/*
 * Checks ReportBuilder against a ReportSender whose submit keeps each report JSON in a list
 * instead of sending it, so the tests can read exactly what would have gone out.
 */
package com.sylalor.commons.reporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReportBuilderTest {
    static class CapturingSender extends ReportSender {
        final List<JSONObject> sent = new ArrayList<>();

        CapturingSender() {
            super(RuntimeEnvironment.getApplication());
        }

        /**
         * This override works only because the test shares ReportSender's package, since submit is
         * package-private.
         */
        @Override
        void submit(JSONObject report) {
            sent.add(report);
        }
    }

    @Test
    public void reportReachesSenderWithItsFields() throws Exception {
        CapturingSender sender = new CapturingSender();
        new ReportBuilder(sender).error("SYNC_FAILED").setParam("code 409")
                .setThrowable(new IllegalStateException("boom")).send();

        // A single send gives exactly one report. In it, error sets event.type to ERROR,
        // setThrowable puts the exception's class name in param.class, and setParam's text goes to
        // param.param.
        assertEquals(1, sender.sent.size());
        JSONObject report = sender.sent.get(0);
        JSONObject event = report.getJSONObject("event");
        assertEquals("ERROR", event.getString("type"));
        assertEquals("SYNC_FAILED", event.getString("name"));
        JSONObject param = event.getJSONObject("param");
        assertEquals(IllegalStateException.class.getName(), param.getString("class"));
        assertEquals("code 409", param.getString("param"));
        assertTrue(report.getJSONObject("build").has("sdk"));
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(),
                report.getJSONObject("packageInfo").getString("packageName"));
    }

    @Test
    public void onceSendsANameOnlyOnce() {
        CapturingSender sender = new CapturingSender();
        new ReportBuilder(sender).info("ONCE_ONLY_EVENT").once().send();
        // The second builder is a new object, so whatever remembers the name outlives a single
        // builder; the name is used only here.
        new ReportBuilder(sender).info("ONCE_ONLY_EVENT").once().send();
        assertEquals(1, sender.sent.size());
    }
}
