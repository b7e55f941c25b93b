/*
 * Gates Android log output, plus an optional append-to-file log, behind two compile-time flags.
 * Each public log method calls Log at its own level only when debugEnabled is true. When
 * fileLogEnabled is also true, it then appends a timestamped "tag: content" line to a file on
 * external storage. With both flags false as declared, every log call does nothing.
 */
package cc.dorledex.major.common.util;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class Logger {
	
	/**
	 * 是否启用调试信息
	 */
	public static final boolean debugEnabled = false;
	
	/**
	 * 是否启用文件日志功能
	 */
	private static final boolean fileLogEnabled = false;

	private static final String appLogFolder = "SpeedIn";

	/**
	 * The path is built once when the class loads, so whatever TimeUtils.formatCurrentDate
	 * returned then stays in the file name for the life of the process.
	 */
	private static final String logFilePath = Environment.getExternalStorageDirectory() + "/" + appLogFolder + "/" + TimeUtils.formatCurrentDate() + "SpeedInLog.txt";

	//时间格式化器
	private static SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA);

	/**
	 * 写入日志到本地文件
	 * @param message 要保存到本地的日志内容
	 */
	private static synchronized void appendLogLine(String message){

		try {
			//写入
			File logFile = new File(logFilePath);

			// Missing parent folders are created first. FileWriter in append mode (true) then
			// creates the file if needed and adds each line at its end.
			if(!logFile.exists()){
				logFile.getParentFile().mkdirs();
			}

			FileWriter logWriter = new FileWriter(logFilePath, true);
			logWriter.write(currentTimestamp() + " " + message + "\n");
			logWriter.close();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	//获取当前日期时间
	private static String currentTimestamp(){
		// timestampFormat is a shared SimpleDateFormat, which is not thread-safe. This method is
		// only called from the synchronized appendLogLine, which serializes its use.
		Calendar now = Calendar.getInstance();
		return timestampFormat.format(now.getTime());
	}
	
	/**
	 * 判断是否启用了调试日志功能
	 * @return true：启用日志功能  false：不启用
	 */
	public static boolean isLoggingEnabled() {
		// Returns the compile-time flag, so callers can skip building message strings when logging
		// is off.
		return debugEnabled;
	}


	/**
	 * The five level methods differ only in which Log call they make. The file copy is written
	 * only when both flags are true.
	 */
	public static void logVerbose(String tag, String content){
		if(debugEnabled){
			Log.v(tag, content);

			if(fileLogEnabled){
				appendLogLine(tag + ": " + content);
			}
		}
	}
	
	public static void logDebug(String tag, String content){
		if(debugEnabled){
			Log.d(tag, content);

			if(fileLogEnabled){
				appendLogLine(tag + ": " + content);
			}
		}
	}
	
	public static void logInfo(String tag, String content){
		if(debugEnabled){
			Log.i(tag, content);

			if(fileLogEnabled){
				appendLogLine(tag + ": " + content);
			}
		}
	}
	
	public static void logWarning(String tag, String content){
		if(debugEnabled){
			Log.w(tag, content);

			if(fileLogEnabled){
				appendLogLine(tag + ": " + content);
			}
		}
	}
	
	public static void logError(String tag, String content){
		if(debugEnabled){
			Log.e(tag, content);

			if(fileLogEnabled){
				appendLogLine(tag + ": " + content);
			}
		}
	}
	
}
