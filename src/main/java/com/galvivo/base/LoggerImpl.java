package com.galvivo.base;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.galvivo.Configuration;
import com.galvivo.Logger;

import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Routes log lines to the Android log, to HiveRemoteLoggerV2 and to a listener on the main thread.
 */
public class LoggerImpl {
	
	public static String TAG = "HIVE";
	
	public interface LoggerListener {
		public void onLogger(String TAG, String msg);
	}
	
	private static LoggerListener loggerListener = null ;
	
	public static void setLoggerListener(LoggerListener loggerListener) {
		LoggerImpl.loggerListener = loggerListener;
	}
	
	/**
	 * Used for the API call, return and callback logs. It adds no call source and never writes to
	 * the Android log itself.
	 */
	private static void traceLog(String headerlog, String title, String msg) {
	    if( isActivateLogging() )
	    {
	        title = appendLogTag(title);
	        if( msg == null ) msg = "(null)";	        
	        // The buffer flag is always true on this path.
	        if( HiveRemoteLoggerV2.getInstance().activate() ) {
	            HiveRemoteLoggerV2.getInstance().log(headerlog, title, msg, true);    
	        }
	        
	        msg = "["+headerlog+"] "+ msg;
	        callbackLoggerListener(title,msg);
	    }
	}
	
	/**
	 * Verbose 로그출력의 간편호출. <br/>
	 * [TAG_CLASSNAME, ...] <br/>
	 * 
	 * @param tag final String TAG_CLASSNAME[null 이면 TAG] 
	 * @param bMessage final String 출력할 메시지
	 */
	public static void v(String tag, String bMessage)
    {
    	logBase(Logger.HIVELogType.HIVELogTypeV, tag, bMessage, HIVELogOutputTargetType.HIVELogOutputTargetTypeLocalOnly, true);
    }
    
/**
     * Verbose 로그출력의 간편호출. <br/>
     * [TAG, ...] <br/>
     * 
     * @param bMessage final String 출력할 메시지
     */
    public static void v(String bMessage)
    {
        LoggerImpl.v( null, bMessage );
    }
	
	/**
	 * Verbose 로그출력의 간편호출. <br/>
	 * 원격로거에 출력. <br/>
	 * [TAG_CLASSNAME, ...] <br/>
	 * 
	 * @param tag final String TAG_CLASSNAME[null 이면 TAG] 
	 * @param bMessage final String 출력할 메시지
	 */
	public static void vR(String tag, String bMessage)
	{
		logBase(Logger.HIVELogType.HIVELogTypeV, tag, bMessage, HIVELogOutputTargetType.HIVELogOutputTargetTypeRemoteOnly, true);
	}
	
	/**
	 * Verbose 로그출력의 간편호출. <br/>
	 * 로컬/원격 로거에 모두 출력. <br/>
	 * [TAG_CLASSNAME, ...] <br/>
	 * 
	 * @param tag final String TAG_CLASSNAME[null 이면 TAG] 
	 * @param bMessage final String 출력할 메시지
	 */
	public static void vB(String tag, String bMessage)
	{
		logBase(Logger.HIVELogType.HIVELogTypeV, tag, bMessage, HIVELogOutputTargetType.HIVELogOutputTargetTypeBoth, true);
	}
	
	/**
	 * Debug 로그출력의 간편호출. <br/>
	 * [TAG_CLASSNAME, ...] <br/>
	 * 
	 * @param tag final String TAG_CLASSNAME[null 이면 TAG] 
	 * @param bMessage final String 출력할 메시지
	 */
	public static void d(String tag, String bMessage)
    {
    	logBase(Logger.HIVELogType.HIVELogTypeD, tag, bMessage, HIVELogOutputTargetType.HIVELogOutputTargetTypeLocalOnly, true);
    }
    
/**
     * Debug 로그출력의 간편호출. <br/>
     * [TAG, ...] <br/>
     * 
     * @param bMessage final String 출력할 메시지
     */
    public static void d(String bMessage)
    {
    	d( null, bMessage );
    }
	
	/**
	 * Debug 로그출력의 간편호출. <br/>
	 * 원격로거에 출력. <br/>
	 * [TAG_CLASSNAME, ...] <br/>
	 * 
	 * @param tag final String TAG_CLASSNAME[null 이면 TAG] 
	 * @param bMessage final String 출력할 메시지
	 */
	public static void dR(String tag, String bMessage)
	{
		logBase(Logger.HIVELogType.HIVELogTypeD, tag, bMessage, HIVELogOutputTargetType.HIVELogOutputTargetTypeRemoteOnly, true);
	}

	public static void dR(String bMessage)
	{
		dR( null, bMessage );
	}
	
	/**
	 * Debug 로그출력의 간편호출. <br/>
	 * 로컬/원격 로거에 모두 출력. <br/>
	 * [TAG_CLASSNAME, ...] <br/>
	 * 
	 * @param tag final String TAG_CLASSNAME[null 이면 TAG] 
	 * @param bMessage final String 출력할 메시지
	 */
	public static void dB(String tag, String bMessage)
	{
		logBase(Logger.HIVELogType.HIVELogTypeD, tag, bMessage, HIVELogOutputTargetType.HIVELogOutputTargetTypeBoth, true);
	}
	
	/**
	 * Info 로그출력의 간편호출. <br/>
	 * [TAG_CLASSNAME, ...] <br/>
	 * 
	 * @param tag final String TAG_CLASSNAME[null 이면 TAG] 
	 * @param bMessage final String 출력할 메시지
	 */
	public static void i(String tag, String bMessage)
    {
    	logBase(Logger.HIVELogType.HIVELogTypeI, tag, bMessage, HIVELogOutputTargetType.HIVELogOutputTargetTypeLocalOnly, true);
    }
    
/**
     * Info 로그출력의 간편호출. <br/>
     * [TAG, ...] <br/>
     * 
     * @param bMessage final String 출력할 메시지
     */
    public static void i(String bMessage)
    {
    	i( null, bMessage );
    }
	
	/**
	 * Info 로그출력의 간편호출. <br/>
	 * 원격로거에 출력. <br/>
	 * [TAG_CLASSNAME, ...] <br/>
	 * 
	 * @param tag final String TAG_CLASSNAME[null 이면 TAG] 
	 * @param bMessage final String 출력할 메시지
	 */
	public static void iR(String tag, String bMessage)
	{
		logBase(Logger.HIVELogType.HIVELogTypeI, tag, bMessage, HIVELogOutputTargetType.HIVELogOutputTargetTypeRemoteOnly, true);
	}
	
	/**
	 * Info 로그출력의 간편호출. <br/>
	 * 로컬/원격 로거에 모두 출력. <br/>
	 * [TAG_CLASSNAME, ...] <br/>
	 * 
	 * @param tag final String TAG_CLASSNAME[null 이면 TAG] 
	 * @param bMessage final String 출력할 메시지
	 */
	public static void iB(String tag, String bMessage)
	{
		logBase(Logger.HIVELogType.HIVELogTypeI, tag, bMessage, HIVELogOutputTargetType.HIVELogOutputTargetTypeBoth, true);
	}
	
	/**
	 * Warning 로그출력의 간편호출. <br/>
	 * [TAG_CLASSNAME, ...] <br/>
	 * 
	 * @param tag final String TAG_CLASSNAME[null 이면 TAG] 
	 * @param bMessage final String 출력할 메시지
	 */
	public static void w(String tag, String bMessage)
    {
    	logBase(Logger.HIVELogType.HIVELogTypeW, tag, bMessage, HIVELogOutputTargetType.HIVELogOutputTargetTypeLocalOnly, true);
    }
    
/**
     * Warning 로그출력의 간편호출. <br/>
     * [TAG, ...] <br/>
     * 
     * @param bMessage final String 출력할 메시지
     */
    public static void w(String bMessage)
    {
    	w( null, bMessage );
    }
    
	/**
     * Warning 로그출력의 간편호출. <br/>
     * 원격로거에 출력. <br/>
     * [TAG_CLASSNAME, ...] <br/>
     * 
     * @param tag final String TAG_CLASSNAME[null 이면 TAG] 
     * @param bMessage final String 출력할 메시지
     */
    public static void wR(String tag, String bMessage)
    {
        logBase(Logger.HIVELogType.HIVELogTypeW, tag, bMessage, HIVELogOutputTargetType.HIVELogOutputTargetTypeRemoteOnly, true);
    }
    
    /**
     * Warning 로그출력의 간편호출. <br/>
     * 로컬/원격 로거에 모두 출력. <br/>
     * [TAG_CLASSNAME, ...] <br/>
     * 
     * @param tag final String TAG_CLASSNAME[null 이면 TAG] 
     * @param bMessage final String 출력할 메시지
     */
    public static void wB(String tag, String bMessage)
    {
    	logBase(Logger.HIVELogType.HIVELogTypeW, tag, bMessage, HIVELogOutputTargetType.HIVELogOutputTargetTypeBoth, true);
    }
    
	/**
	 * Error 로그출력의 간편호출. <br/>
	 * [TAG_CLASSNAME, ...] <br/>
	 * 
	 * @param tag final String TAG_CLASSNAME[null 이면 TAG] 
	 * @param bMessage final String 출력할 메시지
	 */
	public static void e(String tag, String bMessage)
    {
    	logBase(Logger.HIVELogType.HIVELogTypeE, tag, bMessage, HIVELogOutputTargetType.HIVELogOutputTargetTypeLocalOnly, true);
    }
    
/**
     * Error 로그출력의 간편호출. <br/>
     * [TAG, ...] <br/>
     * 
     * @param bMessage final String 출력할 메시지
     */
    public static void e(String bMessage)
    {
    	e( null, bMessage );
    }
	
	/**
	 * Error 로그출력의 간편호출. <br/>
	 * 원격로거에 출력. <br/>
	 * [TAG_CLASSNAME, ...] <br/>
	 * 
	 * @param tag final String TAG_CLASSNAME[null 이면 TAG] 
	 * @param bMessage final String 출력할 메시지
	 */
	public static void eR(String tag, String bMessage)
	{
		logBase(Logger.HIVELogType.HIVELogTypeE, tag, bMessage, HIVELogOutputTargetType.HIVELogOutputTargetTypeRemoteOnly, true);
	}
	
	/**
	 * Error 로그출력의 간편호출. <br/>
	 * 로컬/원격 로거에 모두 출력. <br/>
	 * [TAG_CLASSNAME, ...] <br/>
	 * 
	 * @param tag final String TAG_CLASSNAME[null 이면 TAG] 
	 * @param bMessage final String 출력할 메시지
	 */
	public static void eB(String tag, String bMessage)
	{
		logBase(Logger.HIVELogType.HIVELogTypeE, tag, bMessage, HIVELogOutputTargetType.HIVELogOutputTargetTypeBoth, true);
	}
	
	/**
	 * Debug log to the Android log only, for contents that must not leave the device. <br/>
	 * [TAG_CLASSNAME, ...] <br/>
	 */
	public static void dL(String tag, String bMessage)
	{
		logBase(Logger.HIVELogType.HIVELogTypeD, tag, bMessage, HIVELogOutputTargetType.HIVELogOutputTargetTypeLocalOnly, true);
	}

	public static void dL(String bMessage)
	{
		dL( null, bMessage );
	}

	/**
	 * Info log to the Android log only, for contents that must not leave the device. <br/>
	 * [TAG_CLASSNAME, ...] <br/>
	 */
	public static void iL(String tag, String bMessage)
	{
		logBase(Logger.HIVELogType.HIVELogTypeI, tag, bMessage, HIVELogOutputTargetType.HIVELogOutputTargetTypeLocalOnly, true);
	}

	public static void iL(String bMessage)
	{
		iL( null, bMessage );
	}

	/**
	 * Warning log to the Android log only, for contents that must not leave the device. <br/>
	 * [TAG_CLASSNAME, ...] <br/>
	 */
	public static void wL(String tag, String bMessage)
	{
		logBase(Logger.HIVELogType.HIVELogTypeW, tag, bMessage, HIVELogOutputTargetType.HIVELogOutputTargetTypeLocalOnly, true);
	}

	public static void wL(String bMessage)
	{
		wL( null, bMessage );
	}

	/**
	 * The listener is read when the posted task runs, not when it is posted, so a listener set in
	 * the meantime receives the message.
	 */
	private static void callbackLoggerListener(final String tag, final String log) {
		(new Handler(Looper.getMainLooper())).post(new Runnable() {
            
            @Override
            public void run()
            {
                if( loggerListener != null ) {
        			loggerListener.onLogger( tag, log );
        		}
            }
        });
	}
	
	/**
	 * API 호출용의 간편호출. <br/>
	 * [TAG_CLASSNAME, ...] <br/>
	 * 
	 * @param tag final String TAG_CLASSNAME[null 이면 TAG] 
	 * @param bMessage final String 출력할 메시지
	 * @return String 메소드의 이름을 출력함
	 */
	public static String apiCalledLog(String tag, String bMessage)
	{
	    // 개체치환
	    String currentMethodName = getCallMethodName(2);
	    bMessage = String.format("\n[API_CALL] ===  %s ===\n%s\n\n", currentMethodName, bMessage);

	    if( Configuration.getUseLog() )
        {
	        Log.i( tag, bMessage );
        }
	    traceLog( Logger.HIVELogType.HIVELogTypeT.getValue(), tag, bMessage );
	    
	    // 메소드이름 반환
	    return currentMethodName;
	}
	
	/**
	 * API 콜 리턴용의 간편호출. <br/>
	 * [TAG_CLASSNAME, ...] <br/>
	 * 
	 * @param tag final String TAG_CLASSNAME[null 이면 TAG] 
	 * @param bMessage final String 출력할 메시지
	 * @return String 메소드의 이름을 출력함
	 */
	public static String apiReturnLog(String tag, String bMessage)
    {
        // 개체치환
        String currentMethodName = getCallMethodName(2);
        bMessage = String.format("\n[API_RET] === %s ===\n%s\n\n", currentMethodName, bMessage);

        if( Configuration.getUseLog() )
        {
            Log.i( tag, bMessage );
        }
        traceLog( Logger.HIVELogType.HIVELogTypeT.getValue(), tag, bMessage );
        
        // 메소드이름 반환
        return currentMethodName;
    }
	
	/**
     * API 콜백용의 간편호출. <br/>
     * [TAG_CLASSNAME, ...] <br/>
     * 
     * @param tag final String TAG_CLASSNAME[null 이면 TAG] 
     * @param callMethodName String 콜백 메소드 이름
     * @param bMessage final String 출력할 메시지
     */
	public static void apiCallbackLog(String tag, String callMethodName, String bMessage)
	{
	    // 개체치환
        String currentMethodName = callMethodName;
        bMessage = String.format("\n[API_CB] === %s ===\n%s\n\n", currentMethodName, bMessage);

        if( Configuration.getUseLog() )
        {
            Log.i( tag, bMessage );
        }
        traceLog( Logger.HIVELogType.HIVELogTypeT.getValue(), tag, bMessage );
	}
	

	/**
	 * 함수 콜 스택을 메소드 이름형태로 바꾸어서 반환해줌 <br/>
	 * [클래스이름.메소드이름()] <br/>
	 * 
	 * @param depth int 거슬러 올라갈 콜 스택 뎁스
	 * @return 스택이 부족하면 "unknown.unknown()"
	 */
	public static String getCallMethodName(int depth)
	{
		String currentMethodName = "unknown.unknown()";
		StackTraceElement[] ste = new Throwable().fillInStackTrace().getStackTrace();
		if( ste.length < depth + 1 )
			return currentMethodName;
		
		currentMethodName = ste[depth].getClassName();
		// Keeps only the simple class name. "com.galvivo.Foo" plus method bar gives "Foo.bar()".
		currentMethodName = currentMethodName.substring(currentMethodName.lastIndexOf('.') + 1);
		currentMethodName += "." + ste[depth].getMethodName()+"()";
		return currentMethodName;
	}
	
	/**
	 * 로거 클래스 밖의 첫 호출 위치를 문자열로 반환해줌 <br/>
	 * [콜시작된 브랜치의 콜트레이스 형태만 따옴] <br/>
	 */
	public static String getCallSourceInfo()
	{
		String strReturn = "unknownsource.unknownmethod(LINE:0)";
		StackTraceElement[] ste = new Throwable().fillInStackTrace().getStackTrace();
		
		StackTraceElement result = null;
		// Takes the first frame outside Logger and LoggerImpl. Frames of other helpers are not
		// skipped.
		for( StackTraceElement trace : ste ) {
		    if( !Logger.class.getName().equals(trace.getClassName()) &&
		        !LoggerImpl.class.getName().equals(trace.getClassName()) ) {
		        result = trace;
		        break;
		    }
		}
		if( result == null ) {
		    return " [unknown]";
		}
		
		strReturn = result.getClassName();
		strReturn = strReturn.substring(strReturn.lastIndexOf('.') + 1);
		// This replaces the simple name computed above, so the full frame text is returned.
		strReturn = "\r at " + result.toString() + "\n";
		return strReturn;
	}
	
	/**
	 * Http 요청 로그 <br/>
	 * 
	 * @param responsecode int 응답 코드
	 * @param method String get:"GET" post:"POST" 메소드 종류
	 * @param url String URL
	 * @param headers Map<String, List<String>> 요청 Header 필드
	 * @param params Object 요청 Param 데이터 (byte[])
	 */
	public static void httpRequestLog( int responsecode, String method, String url, Map<String, List<String>> headers, Object params )
	{
		// 요청 param 데이터를 스트링으로 바꿈
		String string_param = new String(( byte[] )params );
		// 요청 header 데이터인 개체를 스트링으로 바꿈
		StringBuilder strBuilder = new StringBuilder();
		try
		{
			// Any exception while reading the headers, such as null headers, is ignored, and the
			// header section is then partly or fully empty.
			Set<Entry<String, List<String>>> headerEntries = headers.entrySet();
			for ( Entry<String, List<String>> entry : headerEntries )
			{
				String key = entry.getKey();
				List<String> vList = entry.getValue();
				for( String value : vList )
				{
					strBuilder.append( "\n [" + key + "] = [" + value + "]" );
				}
			}
		}
		catch( Exception e )
		{
		}
		// 양쪽 스트링 합침
		String bMessage = String.format("\n=== Http Request ===\n[HTTP_%d] [%s]\n%s\n=== Http Headers ===\n%s\n=== Http Params ===\n%s\n\n", responsecode, method, url, strBuilder.toString(), string_param);
		// 로그전달 (TAG, LOG)		
		i( HttpClient.TAG +"_"+ responsecode, bMessage );
	}
	
	
	public static void httpResponseSuccessLog( int responsecode, String method, String url, String bMessage )
	{
		bMessage = String.format("\n=== Http Response Success ===\n[HTTP_%d] [%s]\n%s\n%s\n\n", responsecode, method, url, bMessage);
		i(HttpClient.TAG +"_"+ responsecode, bMessage);
	}
	
	
	public static void httpResponseFailLog( int responsecode, String method, String url, String bMessage )
	{
		bMessage = String.format("\n=== Http Response Fail ===\n[HTTP_%d] [%s]\n%s\n%s\n\n", responsecode, method, url, bMessage);
		i(HttpClient.TAG +"_"+ responsecode, bMessage);
	}
	
	public static void webViewPostLog( String url, Object postData )
    {
	    String bMessage = "";
	    if( postData instanceof byte[] ) {
	        bMessage = String.format("\n=== WebView Post ===\n%s\n=== Post Data ===\n%s\n\n", url, new String((byte[])postData));
	    }
	    else
	    {
	        bMessage = String.format("\n=== WebView Post ===\n%s\n=== Post Data ===\n%s\n\n", url, postData);
	    }
	    
        // The whole message is put into the tag text and the default tag is used, so it logs as
        // TAG_WebViewCI.TAG_message.
        LoggerImpl.i(WebViewCI.TAG+"_"+bMessage);
    }
	
	//-----------------------------------------------------------------------------------------------------------------------------------------
	private static String appendLogTag(String title) {
	    // A null or empty title becomes TAG alone, and any other title becomes "HIVE_title".
	    if( title != null && title.length() > 0 ) {
	        title = TAG + "_" + title;
	    }
	    else
	    {
	        title = TAG;
	    }
	    return title;
	}
	
	private static String appendLogMsg(String message) {
        if( message == null ) {
            message = "(null)";
        }
        message += getCallSourceInfo();
        return message;
    }
	
	/**
	 * Chooses where logBase writes: the Android log, the remote logger, or both.
	 */
	public enum HIVELogOutputTargetType {
		HIVELogOutputTargetTypeLocalOnly,
		HIVELogOutputTargetTypeRemoteOnly,
		HIVELogOutputTargetTypeBoth
	}
	
	/**
	 * 로그출력의 베이스가 되는 함수
	 *  <br/>
	 * [TAG_CLASSNAME, ...] <br/>
	 * [로그 메시지 0~여러줄 메시지..] [끝] <br/>
	 * 
	 * @param headerLogging final HIVELogType 로거 헤더 {T/L/V/D/I/W/E}
	 * @param bTitle final String 로거의 제목
	 * @param bMessage final String 내용
	 * @param target final HIVELogOutputTargetType 출력 대상
	 * @param buffer boolean 원격로거에 전달하는 버퍼 여부
	 */
	public static void logBase(Logger.HIVELogType headerLogging, String bTitle, String bMessage, HIVELogOutputTargetType target, boolean buffer)
	{
		if( isActivateLogging() )
		{	
			// 모든 로그 TAG 앞에 자동으로 삽입됨
			bTitle = appendLogTag(bTitle);
			
			// 로그에 현재 호출 위치 정보 추가
			bMessage = appendLogMsg(bMessage);
			
			// androoid log buffer 출력
			if ( Configuration.getUseLog() && ( target == HIVELogOutputTargetType.HIVELogOutputTargetTypeLocalOnly || target == HIVELogOutputTargetType.HIVELogOutputTargetTypeBoth ) )
			{
				// T and L levels are never written to the Android log.
				switch( headerLogging )
				{
				case HIVELogTypeT:
					break;
				case HIVELogTypeL:
					break;
				case HIVELogTypeV:
					Log.v(bTitle, bMessage);
					break;
				case HIVELogTypeD:
					Log.d(bTitle, bMessage);
					break;
				case HIVELogTypeI:
					Log.i(bTitle, bMessage);
					break;
				case HIVELogTypeW:
					Log.w(bTitle, bMessage);
					break;
				case HIVELogTypeE:
					Log.e(bTitle, bMessage);
					break;
				}
			}
			
			// 원격로거 출력- 원격로거가 동작하도록 설정되어 있으면
			if( target == HIVELogOutputTargetType.HIVELogOutputTargetTypeRemoteOnly || target == HIVELogOutputTargetType.HIVELogOutputTargetTypeBoth )
			{
				if( HiveRemoteLoggerV2.getInstance().activate() )
				{
					HiveRemoteLoggerV2.getInstance().log( headerLogging.getValue(), bTitle, bMessage, buffer );
				}
			}
		}
		
		// The listener is called even when logging is off. Its title and message are then the raw
		// arguments, with no tag or call source added.
		bMessage = "["+headerLogging.getValue()+"] "+ bMessage;
		callbackLoggerListener(bTitle,bMessage);
	}
	
	/**
	 * Logging is on if local logging is enabled or the remote logger is active.
	 */
	public static boolean isActivateLogging() {
		return Configuration.getUseLog() || HiveRemoteLoggerV2.getInstance().activate();
	}
}
