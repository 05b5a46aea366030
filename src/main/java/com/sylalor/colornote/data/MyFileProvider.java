/*
 * Wraps the androidx FileProvider so that an IllegalArgumentException or NullPointerException
 * thrown while the provider attaches its configuration is reported instead of crashing provider
 * setup.
 */
package com.sylalor.colornote.data;

import android.content.Context;
import android.content.pm.ProviderInfo;

import androidx.core.content.FileProvider;

import com.sylalor.commons.reporter.ReportBuilder;
import com.sylalor.commons.reporter.Reporter;

public class MyFileProvider extends FileProvider {

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        try {
            super.attachInfo(context, info);
        } catch (IllegalArgumentException e) {
            ReportBuilder report = Reporter.newReport();
            report.once();
            report.critical("MyFileProvider attachInfo failed 1");
            report.setThrowable(e);
            report.send();
        } catch (NullPointerException e) {
            ReportBuilder report = Reporter.newReport();
            report.once();
            report.critical("MyFileProvider attachInfo failed 2");
            report.setThrowable(e);
            report.send();
        }
    }
}
