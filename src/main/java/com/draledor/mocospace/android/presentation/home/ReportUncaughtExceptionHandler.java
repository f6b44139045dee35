/*
 * Installs itself as the process-wide default uncaught-exception handler. For each crash it writes
 * a report to a private ".stacktrace" file, covering build fields, logged-in user, storage sizes,
 * current URL, the stack trace and the cause chain. It then stamps "crash.timestamp" and passes
 * the crash on to the handler it replaced. Init must run first, because it captures the build
 * fields, the files directory and the context that every file method uses. On a later run,
 * CheckErrorAndSendMail either deletes the saved traces or mails up to six of them and deletes
 * all.
 */
package com.draledor.mocospace.android.presentation.home;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.draledor.mocospace.android.R;
import com.draledor.mocospace.android.application.MocoApplication;
import com.draledor.mocospace.android.entities.User;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.Random;

public class ReportUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
	/**
	 * Set at the end of Init; SaveAsFile, UpdateLastCrashTimestamp and GetLastCrashTimestamp open
	 * files through it.
	 */
	private Context CurContext;
	long Time;
	String PhoneModel;
	String AndroidVersion;
	String Board;
	String Brand;
	String Device;
	String Display;
	String FingerPrint;
	String Host;
	String ID;
	String Model;
	String Product;
	String Tags;
	String Type;
	String User;
	String VersionName;
	String PackageName;
	String FilePath;
	String sourceOrigin;

	/**
	 * The default handler Init replaced; uncaughtException forwards every crash to it after the
	 * report is saved.
	 */
	private Thread.UncaughtExceptionHandler PreviousHandler;

	/**
	 * Stays -1 until GetLastCrashTimestamp runs. CreateInformationString prints it and also the
	 * current time minus it.
	 */
	private long lastCrashTimestamp = -1;

	public void Init(Context context)
	{
        PackageManager manager = context.getPackageManager();
        PackageInfo info = null;
        // If any call here throws, for example when the package is not found, the remaining fields
        // stay null and print as "null" in the report. The context and the handler are still
        // installed below.
        try {
            info = manager.getPackageInfo(context.getPackageName(), 0);
	        VersionName = info.versionName;
	        PackageName = info.packageName;
			FilePath = (context != null && context.getFilesDir() != null)? context.getFilesDir().getAbsolutePath() : "";
			PhoneModel = android.os.Build.MODEL;
			AndroidVersion = android.os.Build.VERSION.RELEASE;

			Board = android.os.Build.BOARD;
			Brand = android.os.Build.BRAND;
			Device = android.os.Build.DEVICE;
			Display = android.os.Build.DISPLAY;
			FingerPrint = android.os.Build.FINGERPRINT;
			Host = android.os.Build.HOST;
			ID = android.os.Build.ID;
			Model = android.os.Build.MODEL;
			Product = android.os.Build.PRODUCT;
			Tags = android.os.Build.TAGS;
			Time = android.os.Build.TIME;
			Type = android.os.Build.TYPE;
			User = android.os.Build.USER;
            sourceOrigin = MocoApplication.getSourceOrigin();
		} catch (Throwable t) {
			t.printStackTrace();
        }
		CurContext = context;

		// When the current default is already a ReportUncaughtExceptionHandler, PreviousHandler is
		// left unchanged. This stops a crash being passed from one report handler to another.
		Thread.UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();
		if (currentHandler instanceof ReportUncaughtExceptionHandler) {
			// already set, keep the previously chained handler
		} else {
			PreviousHandler = currentHandler;
		}
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	/**
	 * Free bytes are available blocks times block size, computed in long; for example 1000 blocks
	 * of 4096 bytes gives 4096000.
	 */
	public long getAvailableInternalMemorySize() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		return availableBlocks * blockSize;
	}

	@SuppressWarnings("deprecation")
	public long getTotalInternalMemorySize() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long totalBlocks = stat.getBlockCount();
		return totalBlocks * blockSize;
	}	

	/**
	 * Builds the report header. The user, the URL and the memory sizes are read at call time,
	 * while the build and package fields come from Init.
	 */
	public String CreateInformationString()
	{
        StringBuilder ret = new StringBuilder(128);
        ret.append("\nMoco User: ");
        User user = MocoApplication.getLoggedInUser();
        if (user != null) {
            ret.append(user.getName()).append(" - ").append(user.getUid());
        }
        ret.append("\n");
        ret.append("Version : ").append(VersionName);
        ret.append("\n");
        ret.append("Package : ").append(PackageName);
        ret.append("\n");
        ret.append("Source origin : ").append(sourceOrigin);
        ret.append("\n");
        ret.append("FilePath : ").append(FilePath);
        ret.append("\n");
        ret.append("Phone Model : ").append(PhoneModel);
        ret.append("\n");
        ret.append("Android Version : ").append(AndroidVersion);
        ret.append("\n");
        ret.append("Board : ").append(Board);
        ret.append("\n");
        ret.append("Brand : ").append(Brand);
        ret.append("\n");
        ret.append("Device : ").append(Device);
        ret.append("\n");
        ret.append("Display : ").append(Display);
        ret.append("\n");
        ret.append("Finger Print : ").append(FingerPrint);
        ret.append("\n");
        ret.append("Host : ").append(Host);
        ret.append("\n");
        ret.append("ID : ").append(ID);
        ret.append("\n");
        ret.append("Model : ").append(Model);
        ret.append("\n");
        ret.append("Product : ").append(Product);
        ret.append("\n");
        ret.append("Tags : ").append(Tags);
        ret.append("\n");
        ret.append("Time : ").append(Time);
        ret.append("\n");
        ret.append("Type : ").append(Type);
        ret.append("\n");
        ret.append("User : ").append(User);
        ret.append("\n");
        ret.append("Total Internal memory : ").append(getTotalInternalMemorySize());
        ret.append("\n");
        ret.append("Available Internal memory : ").append(getAvailableInternalMemorySize());
        ret.append("\n");
        ret.append("URL : ").append(MocoApplication.currentUrl);
        ret.append("\n");
        // With the timestamp still at -1, the elapsed value is the current time plus one.
        ret.append("Last Crash: ").append(lastCrashTimestamp).append(", elapsed time: ").append(System.currentTimeMillis() - lastCrashTimestamp);
        ret.append("\n");
        return ret.toString();
	}

    @Override
	public void uncaughtException(Thread t, Throwable e)
	{
        Log.e(getClass().getSimpleName(), "crash error being written!", e);
        StringBuilder report = new StringBuilder(128);
		Date CurDate = new Date();
        report.append("Error Report collected on : ").append(CurDate.toString());
        report.append("\n");
        report.append("\n");
        report.append("Information :");
        report.append("\n");
        report.append("==============");
        report.append("\n");
        report.append("\n");
        report.append(CreateInformationString());
        report.append("\n\n");
        report.append("Stack : \n");
        report.append("======= \n");
		final StringWriter result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		// The result writer is reused below for each cause, so its buffer is cleared before every
		// print.
		e.printStackTrace(printWriter);
		String stacktrace = result.toString();
		report.append(stacktrace);
        report.append("\n");
        report.append("Cause : \n");
        report.append("======= \n");

		// If the exception was thrown in a background thread inside
		// AsyncTask, then the actual exception can be found with getCause
		Throwable cause = e.getCause();
		// The trace of e already contains its "Caused by" sections, so each cause is printed again
		// here on its own. The walk ends when getCause returns null.
		while(cause != null) {
			result.getBuffer().setLength(0);
			cause.printStackTrace(printWriter);
            report.append(result.toString());
			cause = cause.getCause();
		}
		printWriter.close();
        report.append("****  End of current Report ***");
		SaveAsFile(report.toString());
		UpdateLastCrashTimestamp();
		// Skips forwarding when the stored handler is this instance, so the method never calls
		// itself.
		if (PreviousHandler != null && !PreviousHandler.equals(this)) {
			PreviousHandler.uncaughtException(t, e);
		}
	}

	/**
	 * Builds an email intent with a subject made from a resource string plus the version name, and
	 * a body made from the resource text plus the report. The intent is opened through a chooser.
	 */
	private void SendErrorMail( Context _context, String ErrorContent ) {
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		String subject = _context.getResources().getString(R.string.CrashReport_MailSubject) + " " + VersionName;
		String body = _context.getResources().getString(R.string.CrashReport_MailBody) + "\n\n" + ErrorContent + "\n\n";;
		
		sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {_context.getResources().getString(R.string.CrashReport_EmailAddress) });
		sendIntent.putExtra(Intent.EXTRA_TEXT, body);
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		// The "message/rfc822" type limits the chooser to apps that handle email.
		sendIntent.setType("message/rfc822");
        try {
		    _context.startActivity(Intent.createChooser(sendIntent, "Title:"));
        } catch (Throwable t ) { // no chooser handlers
            // this is not killing the app, ignore
        }
	}

	/**
	 * Each report gets a name with a random number from 0 to 99998. Two crashes drawing the same
	 * number share one file, and the later write replaces the earlier one.
	 */
	private void SaveAsFile(String ErrorContent)
	{
		try
		{
			Random generator = new Random();
		    // nextInt's bound is exclusive, so 99999 itself never occurs.
		    int random = generator.nextInt(99999);
            String FileName = "stack-" + random + ".stacktrace";
		    FileOutputStream trace = CurContext.openFileOutput(FileName, Context.MODE_PRIVATE);
		    try {
		        trace.write(ErrorContent.getBytes());
		    } finally {
		        trace.close();
		    }
		} catch(IOException ioe) {
        }
	}

	/**
	 * Overwrites "crash.timestamp" with the current milliseconds and a newline.
	 * GetLastCrashTimestamp normally uses the file's modification time rather than this content.
	 */
	private void UpdateLastCrashTimestamp()
	{
		try
		{
		    FileOutputStream trace = CurContext.openFileOutput("crash.timestamp", Context.MODE_PRIVATE);
		    String content = Long.toString(System.currentTimeMillis()) + "\n";
		    try {
		        trace.write(content.getBytes());
		    } finally {
		        trace.close();
		    }
		} catch(IOException ioe) {
        } 
	}
	
	/**
	 * Returns the file's modification time when it is positive. Otherwise it parses the file's
	 * lines, and the result is stored for CreateInformationString. With no file, lastModified
	 * gives 0 and opening the reader throws, which is caught, so 0 rather than -1 is returned.
	 */
	public long GetLastCrashTimestamp()
	{		
		BufferedReader reader = null;
		lastCrashTimestamp = -1;
        /* Since we write a dummy file last modified can be used */
		try
		{
			File timestamp_file = CurContext.getFileStreamPath("crash.timestamp");
            if (timestamp_file == null) {
                return lastCrashTimestamp;
            }
            lastCrashTimestamp = timestamp_file.lastModified();
            if (lastCrashTimestamp > 0) {
                return lastCrashTimestamp;
            }

			reader = new BufferedReader(new FileReader(timestamp_file), 8192);
			String line = null;
			// Each line that parses overwrites the value, so the last numeric line wins. Lines
			// that fail to parse leave the value unchanged.
			while ((line = reader.readLine()) != null) {
                try {
                    lastCrashTimestamp = Long.parseLong(line.trim());
                } catch (Throwable ignored) {
                }
			}						
			if ( lastCrashTimestamp > 0 )
			{
                return lastCrashTimestamp;
			}
		}
		catch (Throwable t){
	    }	
		finally {
            try {
                if (reader != null) {
                        reader.close();
                }
            } catch (Throwable ignored) {
            }
        }
		return lastCrashTimestamp;
	}
	
	private String[] GetErrorFileList() {
		// mkdir makes sure the files directory exists before listing. list returns null if the
		// path is not a listable directory.
		File dir = new File(FilePath + "/");
		dir.mkdir();
		String[] ExistingTraces = dir.list(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(".stacktrace");
			}
		});
		return ExistingTraces;
	}
	
	/**
	 * True only when the listing is non-null and holds at least one trace.
	 */
	boolean bIsThereAnyErrorFile() {
		String[] ExistingTraces = GetErrorFileList();
		return ExistingTraces != null && ExistingTraces.length > 0;
	}

    /**
     * With onlyDelete true, every trace is removed. Otherwise the first six are copied into one
     * report, all are deleted and the report is mailed. An exception partway through stops the
     * remaining reading and deleting and skips the mail.
     */
    public void CheckErrorAndSendMail(Context context, boolean onlyDelete) {
        try {
			if (bIsThereAnyErrorFile() == false) {
				return;
			}

            String[] ExistingTraces = GetErrorFileList();
            if (onlyDelete) {
                for (final String trace : ExistingTraces) {
                    (new File(FilePath + "/" + trace)).delete();
                }
            } else {
                StringBuilder report = new StringBuilder(512);
                report.append("\nRunning Activities Stack (top most recent):\n");
                report.append("=====================\n ");
                int i = 0;
                for (final String trace : ExistingTraces) {
                    // The check compares before incrementing, so i values 0 to 5 pass: with eight
                    // traces, six are copied and all eight are deleted.
                    if (i++ <= 5) {
                        report.append("New Trace collected :\n");
                        report.append("=====================\n ");
                        String FilePathName = FilePath + "/" + trace;
                        BufferedReader reader = new BufferedReader(new FileReader(FilePathName), 8192);
                        String line = null;
                        while ((line = reader.readLine()) != null) {
                            report.append(line).append("\n");
                        }
                        reader.close();
                    }

                    (new File(FilePath + "/" + trace)).delete();
                }
                // Reached only after at least one trace file was listed.
                SendErrorMail(context, report.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
