/*
 * Reports uncaught exceptions. uncaughtException builds a report of app version, device model, OS
 * release and stack trace, and writes it to a timestamped file under localPath. It then posts the
 * report to url through sendRequestToServer and waits for that upload. Finally it passes the
 * exception on to the handler that was the default when this object was built. A null localPath or
 * url skips the matching step.
 */
package com.telsavia;

import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;

import com.telsavia.connections.HttpsService;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.jsoup.Connection;

public class TelsaViaExceptionHandler implements
		Thread.UncaughtExceptionHandler {

	private LibraryTabWidget context;

	// default ExceptionHandler
	private Thread.UncaughtExceptionHandler defaultUEH;
	private String localPath;
	private String url;

	private int versionCode;

	private String versionName;

	/*
	 * if any of the parameters is null, the respective functionality will not
	 * be used
	 */
	public TelsaViaExceptionHandler(String localPath, String url,
			LibraryTabWidget context) {
		this.localPath = localPath;
		this.url = url;
		// Captured at construction; every report ends by forwarding to this handler.
		this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
		this.context = context;
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		String timestamp = time();
		final Writer result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		e.printStackTrace(printWriter);

		try {
			// If the package lookup fails, both fields keep their earlier values, which are null
			// and 0 on a first crash, giving "Version: null(0)".
			versionName = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
			versionCode = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e2) {
		}

		String stacktrace = result.toString();
		String pre_stacktrace = "Version: " + versionName + "(" + versionCode
				+ ")\n";
		pre_stacktrace += "Model: " + Build.MODEL + "\n";
		pre_stacktrace += "OS Version: " + Build.VERSION.RELEASE + "\n";
		stacktrace = pre_stacktrace + stacktrace;
		printWriter.close();
		// Names the file by local time to the second, as yyyyMMddHHmmss plus ".stacktrace", so two
		// crashes in the same second share a name.
		String filename = timestamp + ".stacktrace";

		if (localPath != null) {
			writeToFile(stacktrace, filename);
		}
		if (url != null) {
			// The upload runs on an AsyncTask thread, and the default handler, which ends the
			// process, is called only once it has finished.
			try {
				// Any failure or interruption while waiting is swallowed, so the default handler
				// below still runs.
				new sendRequestToServer().execute(stacktrace, filename).get();
			} catch (Exception e2) {
			}
		}
		defaultUEH.uncaughtException(t, e);
	}

	private String time() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		return sdf.format(new Date());
	}

	private void writeToFile(String stacktrace, String filename) {
		try {
			// FileWriter overwrites an existing file of the same name; errors are printed and
			// otherwise ignored.
			BufferedWriter bos = new BufferedWriter(new FileWriter(localPath
					+ "/" + filename));
			bos.write(stacktrace);
			bos.flush();
			bos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	class sendRequestToServer extends AsyncTask<String, Void, Void> {
		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Void doInBackground(String... params) {
			// Missing parameters fall back to a null stacktrace and the filename "N".
			String stacktrace = null;
			if (params.length > 0) {
				stacktrace = params[0];
			}
			String filename = "N";
			if (params.length > 1) {
				filename = params[1];
			}
			HttpsService service = new HttpsService();
			HashMap<String, String> param = new HashMap<String, String>();
			param.put("filename", filename);
			param.put("stacktrace", stacktrace);
			Connection conn;
			try {
				// Posts both values as form fields to url through a new HttpsService; the response
				// is not read.
				conn = service.getConnection(url, param, Connection.Method.POST, null,
						false);
				conn.execute();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;

		}

		protected void onPostExecute() {

		}
	}

}
