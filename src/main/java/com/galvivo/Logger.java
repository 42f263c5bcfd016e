package com.galvivo;

import com.galvivo.base.LoggerImpl;

/**
 * Public entry point that delegates to LoggerImpl.
 */
public class Logger {
	
	public static String TAG = "HIVE";
	
	/**
	 * Each constant's value is the one-letter header written in front of messages and passed to
	 * the remote logger.
	 */
	public enum HIVELogType {
		HIVELogTypeT("T"),
		HIVELogTypeL("L"),
		HIVELogTypeV("V"),
		HIVELogTypeD("D"),
		HIVELogTypeI("I"),
		HIVELogTypeW("W"),
		HIVELogTypeE("E");

		private String value;

		private HIVELogType( String value ) {
			setValue(value);
		}
		
		public String getValue() {
			return value;
		}
		
		private void setValue(String value) {
			this.value = value;
		}
	}
	
	/**
	 * 로그를 전달받을 리스너 설정
	 * 
	 * @param loggerListener LoggerImpl.LoggerListener 로그를 전달받을 리스너
	 */
	public static void setLoggerListener(LoggerImpl.LoggerListener loggerListener) {
		LoggerImpl.setLoggerListener(loggerListener);
	}
	
	/**
     * 로거 기본객채
     *
     * @param headerLogging final HIVELogType 로거 헤더 {T/L/V/D/I/W/E}
     * @param bTitle final String 로거의 제목
     * @param bMessage final String 내용
     */
    public static void log(HIVELogType headerLogging, String bTitle, String bMessage)
    {
    	// Sends to both the local and the remote output, and the remote logger does not buffer it.
    	LoggerImpl.logBase(headerLogging, bTitle, bMessage, LoggerImpl.HIVELogOutputTargetType.HIVELogOutputTargetTypeBoth, false);
    }
	
	public static boolean isActivateLogging() {
		return LoggerImpl.isActivateLogging();
	}

	public static void d(String message) {
		LoggerImpl.d(message);
	}

	public static void i(String message) {
		LoggerImpl.i(message);
	}

	public static void w(String message) {
		LoggerImpl.w(message);
	}

	public static void e(String tag, String message) {
		LoggerImpl.e(tag, message);
	}
}
