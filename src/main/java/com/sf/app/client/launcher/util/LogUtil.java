/*
 * Appends timestamped text lines to a daily log file under the working directory. Each level
 * method passes its text and level name to a synchronized log method, which builds "timestamp
 * LEVEL content". The overloads that take a Throwable add its details on the following lines, and
 * writeLog then appends the result. Because every writeLog call comes from a synchronized log, the
 * shared formatter is used by one thread at a time and appends do not interleave.
 */
package com.sf.app.client.launcher.util;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class LogUtil {
	/**
	 * SimpleDateFormat is not thread-safe, so the log methods that share it are synchronized.
	 */
	private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");

	private LogUtil() {
		
	}

	public static void debug(String content) {
		log(content, "DEBUG");
	}

	public static void info(String content) {
		log(content, "INFO");
	}

	public static void warn(String content) {
		log(content, "WARN");
	}
	
	public static void warn(String content, Throwable e) {
		log(content, "WARN", e);
	}

	public static void error(String content) {
		log(content, "ERROR");
	}

	public static void error(String content, Exception e) {
		log(content, "ERROR", e);
	}

	private static synchronized void log(String content, String logType) {
		StringBuffer sb = new StringBuffer();
		String date = sdf.format(new Date());
		sb.append(date).append(" ");
		sb.append(logType).append(" ");
		sb.append(content);
		writeLog(sb.toString());
	}

	private static synchronized void log(String content, String logType, Throwable e) {
		StringBuffer sb = new StringBuffer();
		String date = sdf.format(new Date());
		sb.append(date).append(" ");
		sb.append(logType).append(" ");
		sb.append(content).append("\n");
		getErrMsg(e, sb);
		writeLog(sb.toString());
	}

	/**
	 * Appends the message, the localized message, then one line per stack frame, and recurses into
	 * suppressed exceptions. By default the localized message equals the message, so the same text
	 * can appear twice. Causes are not walked.
	 */
	private static void getErrMsg(Throwable e, StringBuffer sb) {
		if (null == e) {
			return;
		}

		String msg = e.getMessage();
		if (null != msg && !"".equals(msg)) {
			sb.append(e.getMessage()).append("\n");
		}

		String localizeMsg = e.getLocalizedMessage();
		if (null != localizeMsg && !"".equals(localizeMsg)) {
			sb.append(e.getLocalizedMessage()).append("\n");
		}

		StackTraceElement[] eles = e.getStackTrace();
		if (null != eles && eles.length > 0) {
			for (StackTraceElement ele : eles) {
				String eleMsg = ele.toString();
				if (null != eleMsg && !"".equals(eleMsg)) {
					sb.append(ele.toString()).append("\n");
				}
			}
		}

		Throwable[] ts = e.getSuppressed();
		if (null != ts && ts.length > 0) {
			for (Throwable t : ts) {
				getErrMsg(t, sb);
			}
		}

	}

	private static void writeLog(String content) {
		try {
			// This local formatter shadows the shared field and is created on each call, so it is
			// not shared between threads.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			String date = sdf.format(new Date());
			// The path is user.dir, then updatelogs, then app_update_ followed by the yyyyMMdd
			// date and .log, so each day starts a new file.
			String filePath = System.getProperty("user.dir").concat(File.separator).concat("updatelogs")
					.concat(File.separator).concat("app_update_").concat(date).concat(".log");
			File logFile = new File(filePath);
			// Missing parent folders and the file are created on the first write of each day.
			if(!logFile.exists()) {
				File parent = logFile.getParentFile();
				if (!parent.exists()) {
					parent.mkdirs();
				}
				logFile.createNewFile();
			}
			FileUtil.appendOnLine(logFile, content, "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static void main(String[] args) {
		info("111");
	}

}
