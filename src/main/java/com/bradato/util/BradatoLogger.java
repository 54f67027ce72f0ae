package com.bradato.util;

import com.bradato.model.BradatoException;
import com.bradato.model.error.ErrorCode;
import com.bradato.model.error.KernelError;

import java.util.Arrays;
import java.util.IllegalFormatException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BradatoLogger implements StatusListener {

	//one Logger instance for each logger name
	private static Map<String, BradatoLogger> loggerMap = new ConcurrentHashMap<String, BradatoLogger>();
	
	private static AtomicInteger errorCount = new AtomicInteger(0);
	private static AtomicInteger warningCount = new AtomicInteger(0);


	private boolean appendComponentName = true;
	
	private static final String ERR_CODE_FORMAT = "BRADATO-%s-%d : %s %s";

	//Just a tag to specialize the ThreadLocal
	//This way we can have a default null value
	public static class ThreadLocalComponentName extends ThreadLocal<String>{
		@Override
		protected String initialValue() {
			return null;
		}
		@Override
		public void set(String value){
			super.set(value);
		}
	}
	
	//the slf4j logger this bradato logger is wrapping
	private Logger log = null;
	
	//pointer to the "described" object if available
	//the id of this object is prepended to all log messages if set
	private Object loggedObject = null;
	private String loggedObjectId = null;
	
	//allows different threads to name themselves so log lines can be attributed to a specific thread
	private static ThreadLocalComponentName componentName = new ThreadLocalComponentName();

	//limit the length of log messages, by default set to max value
	private long maxMessageLength = Long.MAX_VALUE;

	protected BradatoLogger(String name){
		log = LoggerFactory.getLogger(name);
	}	
	
	/**
	 * Lookup the BradatoLogger instance for this name or create one if needed.
	 */
	public static final BradatoLogger getLogger(String name) {
		BradatoLogger logger = loggerMap.get(name);
		if (logger == null) {
			logger = new BradatoLogger(name);
			BradatoLogger prior = loggerMap.putIfAbsent(name, logger);
			if (prior != null) {
				logger = prior;
			}
		}
		return logger;
	}
	
	public static final BradatoLogger getLogger(Class<?> c) {
		return getLogger(c.getName());
	}

	/**
	 * Create a logger instance of the object's own, named after its class, and set the object
	 * to be described in log messages
	 */
	public static final BradatoLogger getLogger(Object o){
		BradatoLogger logger = new BradatoLogger(o.getClass().getName());
		logger.setLoggedObject(o);
		
		return logger;
	}

	// replacement logging methods
	public void trace(String msg, Object... params) {
		if (log.isTraceEnabled()) {
			log.trace(prepareMessage(msg, params));
		}
	}

	public void debug(String msg, Object... params) {
	    if (log.isDebugEnabled()) {
	        log.debug(prepareMessage(msg, params));
	    }
	}
	
	public void debug(Throwable t, String msg, Object... params) {
	    if (log.isDebugEnabled()) {
	        log.debug(prepareMessage(msg, params), t);
	    }
	}
	
	public void ignoreException(Throwable t) {
		ignoreException(t, "Ignored exception: %s", t.getMessage());
	}
	
	public void ignoreException(Throwable t, String msg, Object... args) {
		ignoreException(null, t, msg, args);
	}
	
	public void ignoreException(ErrorCode logMessageType, Throwable t, String msg, Object... args) {
		debug(t, msg, args);
	}

	public void info(String msg, Object... params) {
		if(log.isInfoEnabled()){
			log.info(prepareMessage(msg, params));
		}
	}
	
	public void warn(ErrorCode logMessageType,  Throwable t, String msg, Object... params){
		if (t == null){
			checkForThrowableInParams(params);
		}
		log.warn(generateMsg(logMessageType, prepareMessage(msg, params), t),t);
		
		warningCount.incrementAndGet();
	}
	
	@Override
	public void warn(ErrorCode logMessageType, String msg, Object... params) {
		warn(logMessageType, null, msg, params);
	}
	
	public void warn(BradatoException ae) {
		warn(ae.getErrorCode(), ae.getCause(), ae.getMessage());
	}

	public void error(BradatoException ae) {
		error(ae.getErrorCode(), ae.getCause(), ae.getMessage());
	}
	
	public void error(ErrorCode logMessageType, String msg, Object... params) {
		error(logMessageType, null, msg, params);
	}
	
	public void error(ErrorCode logMessageType,  Throwable t, String msg, Object... params){
		if (t == null){
			checkForThrowableInParams(params);
		}
		
		log.error(generateMsg(logMessageType, prepareMessage(msg, params), t), t);
		
		errorCount.incrementAndGet();
	}
	
	/**
	 * Log a method entry.
	 * This method may be expensive, and should only be used if debug tracing
	 * is enabled.
	 *
	 * @param sourceClass    name of the class
	 * @param sourceMethod   name of the method
	 */
	public void entering(String sourceClass, String sourceMethod) {
		trace("Entering method %s in class %s",sourceMethod, sourceClass);
	}

	/**
	 * Log a method entry, with an array of parameters.
	 * This method may be expensive, and should only be used if debug tracing
	 * is enabled.
	 *
	 * @param sourceClass    name of the class
	 * @param sourceMethod   name of the method
	 * @param params         array of parameters to the method being entered
	 */
	public void entering(String sourceClass, String sourceMethod, Object... params) {
		trace("Entering method %s in class %s with params %s", sourceMethod, sourceClass, Arrays.toString(params));
	}

	/**
	 * Log a method return.
	 * This method may be expensive, and should only be used if debug tracing
	 * is enabled.
	 *
	 * @param sourceClass    name of the class
	 * @param sourceMethod   name of the method
	 * @param result         object that is being returned
	 */
	public void exiting(String sourceClass, String sourceMethod, Object result) {
		trace("Exiting method %s in class %s with result %s", sourceMethod, sourceClass, result);
	}
	
	/**
	 * Builds the coded log line from the error code, the message and the chain of
	 * exception messages, truncated to the maximum message length.
	 * 
	 * @return formatted message to log
	 */
	String generateMsg(ErrorCode logMessageType, String msg, Throwable t) {
		String errorMsg = "";
		if (t != null){
			StringBuilder sb = new StringBuilder();
			if(t.getMessage()!= null){
				sb.append("\n  ").append(t.getClass().getName()).append(" - ").append(t.getMessage());
			}
			Throwable cause = t.getCause();
			while(cause!=null){
				sb.append("\n  ");
				sb.append(cause.getClass().getName()).append(" - ").append(cause.getMessage());
				cause = cause.getCause();
			}	
			errorMsg = sb.toString();
		}
		
		if(logMessageType==null){
			//bad call!, use default
			warn(KernelError.CODE_ERROR, "Null error code passed in, replacing with CODE_ERROR.  This indicates a serious problem in a component.");
			logMessageType = KernelError.CODE_ERROR;
		}
		
		String res = String.format(ERR_CODE_FORMAT, logMessageType.getCategory(), logMessageType.getCode(), msg, errorMsg);
		if (res.length() > maxMessageLength){
			res = res.substring(0, (int)maxMessageLength - 3) + "...";
		}
		return res;
	}
	
	/**
	 * Warns about throwables passed as format params instead of as the throwable argument.
	 */
	void checkForThrowableInParams(Object... params){
		//confirm that throwable was passed in properly
		if (params != null){
			for(Object obj : params){
				if (obj instanceof Throwable){
					warn(KernelError.CODE_ERROR, (Throwable)obj, "Exception incorrectly passed as param instead of throwable (%s)", ((Throwable)obj).getStackTrace()[0].toString());
				}
			}
		}
	}
	
	protected String prepareMessage(String original, Object... params){
		String scrubbed = null;
		
		try {
			scrubbed = formatLogMessage(original, params);
		} catch (Exception e){
			scrubbed = original;
		}
		
		if (loggedObjectId != null){
			scrubbed = loggedObjectId + scrubbed;
		}
		
		if (appendComponentName == true){
			String cname = componentName.get();
			if (cname != null){
				scrubbed = String.format("", cname, scrubbed);
			}
		}
		
		if (scrubbed.length() > maxMessageLength){
			scrubbed = scrubbed.substring(0, (int)maxMessageLength - 3) + "...";
		}
		
		return scrubbed;
	}
	
	public long getMaxMessageLength() {
		return maxMessageLength;
	}

	public void setMaxMessageLength(long maxMessageLength) {
		if (maxMessageLength < 3){
			throw new IllegalArgumentException("max message length must be >= 3");
		}
		this.maxMessageLength = maxMessageLength;
	}

	public Object getLoggedObject() {
		return loggedObject;
	}

	public void setLoggedObject(Object loggedObject) {
		this.loggedObject = loggedObject;
		
		if (loggedObject == null){
			loggedObjectId = null;
		} else {
			loggedObjectId = String.format("obj[%x] ", System.identityHashCode(loggedObject));
		}
	}

	public boolean isTraceEnabled() {
		return log.isTraceEnabled();
	}

	public boolean isInfoEnabled(){
	    return log.isInfoEnabled();
	}
	
	public boolean isDebugEnabled() {
		return log.isDebugEnabled();
	}
	
	/**
	 * Returns the thread-local handle holding the current component name.
	 */
	public static ThreadLocalComponentName getComponentNameHandle(){
		return componentName;
	}
	
     public boolean isAppendComponentName() {
        return appendComponentName;
    }

    public void setAppendComponentName(boolean appendComponentName) {
        this.appendComponentName = appendComponentName;
    }
    
    /**
     * Return the number of error messages that have been logged.
     */
    public static int getErrorCount() {
    		return errorCount.get();
    }
    
    /**
     * Return the number of warning messages that have been logged.
     */
    public static int getWarningCount() {
    		return warningCount.get();
    }
    
	/**
	 * Formats the target logging msg against the given params,
	 * returning Object.toString() for each arg.
	 */
	public static final String formatLogMessage(String msg, Object... params){
		if (msg == null){
			return "[NULL LOG MESSAGE]";
		}
		if (params == null || params.length == 0){
			return msg;
		}
		
		try {
    		return String.format(msg, params); 
    	}catch(IllegalFormatException ife){
    		BradatoLogger.getLogger(BradatoLogger.class)
    		.warn(KernelError.CODE_ERROR, ife, "Failed to format msg [%s] with params [%s]", msg, StringUtils.join(params, ", "));
    		return String.format("Failed to format msg [%s] with params [%s]", msg, StringUtils.join(params, ", "));
    	}
	}
    
}
