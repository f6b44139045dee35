/*
 * Tests the application's ReportUncaughtExceptionHandler, which the app installs as the default
 * uncaught exception handler. Calling uncaughtException directly writes ".stacktrace" files into
 * the files dir and records a crash time. Building MainWebView afterwards reads the files, deletes
 * them and starts a chooser that wraps a send intent with the report text. CheckErrorAndSendMail
 * with true only deletes the files. The original default handler is saved with each test instance
 * and restored after each test.
 */
package com.draledor.mocospace.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.draledor.mocospace.android.AppTestRunner;
import com.draledor.mocospace.android.application.MocoApplication;
import com.draledor.mocospace.android.presentation.home.MainWebView;
import com.draledor.mocospace.android.presentation.home.ReportUncaughtExceptionHandler;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * ReportUncaughtExceptionHandler: a crash leaves a report file and the crash time; the next
 * start passes the reports on and deletes them.
 */
@RunWith(AppTestRunner.class)
public class CrashReportTest {
    /**
     * Captured when the test instance is created, before the test body can change the default
     * handler.
     */
    private final Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void restoreHandler() {
        Thread.setDefaultUncaughtExceptionHandler(original);
    }

    @Test
    public void aCrashLeavesAReportAndTheCrashTimeAndTheNextStartPassesThemOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ReportUncaughtExceptionHandler handler = ((MocoApplication) app).getExceptionHandler();
        // The application must have installed its handler as the process-wide default.
        assertSame(handler, Thread.getDefaultUncaughtExceptionHandler());

        // The lower bound is set 2 s before the crash, and the recorded crash time must be no
        // earlier than it.
        long before = System.currentTimeMillis() - 2000;
        // A nested cause checks that the report holds both the exception and its cause.
        handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom", new ArithmeticException("zero")));
        File[] reports = reports(app);
        assertEquals(1, reports.length);
        String report = new String(Files.readAllBytes(reports[0].toPath()), StandardCharsets.UTF_8);
        // Both the outer exception and its cause must be written into the report.
        assertTrue(report.contains("IllegalStateException: boom"));
        assertTrue(report.contains("ArithmeticException: zero"));
        assertTrue(handler.GetLastCrashTimestamp() >= before);

        // the next start of the main screen passes the reports on as a mail and deletes them
        Robolectric.buildActivity(MainWebView.class).setup();
        // The main screen's start deletes every report file.
        assertEquals(0, reports(app).length);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        // Other activities started on launch are skipped until the chooser is found; the loop
        // stops at null if none is found.
        while (chooser != null && !Intent.ACTION_CHOOSER.equals(chooser.getAction())) {
            chooser = shadowOf(app).getNextStartedActivity();
        }
        // The chooser wraps the send intent as its EXTRA_INTENT, and that intent carries the
        // report text.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("IllegalStateException: boom"));
    }

    @Test
    public void onlyDeleteDropsTheReportsWithoutAMail() {
        Application app = RuntimeEnvironment.getApplication();
        ReportUncaughtExceptionHandler handler = ((MocoApplication) app).getExceptionHandler();
        handler.uncaughtException(Thread.currentThread(), new RuntimeException("first"));
        handler.uncaughtException(Thread.currentThread(), new RuntimeException("second"));
        // Two crashes may share one file or write two, so at least one is expected.
        assertTrue(reports(app).length >= 1);

        // With the flag true the reports are only deleted, so no activity is started.
        handler.CheckErrorAndSendMail(app, true);
        assertEquals(0, reports(app).length);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private static File[] reports(Application app) {
        // listFiles returns null when the directory cannot be listed, which is turned into an
        // empty array.
        File[] files = app.getFilesDir().listFiles((dir, name) -> name.endsWith(".stacktrace"));
        return files == null ? new File[0] : files;
    }
}
