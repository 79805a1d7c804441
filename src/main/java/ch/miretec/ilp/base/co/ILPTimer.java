/*
 * Runs delegate callbacks on java.util.Timer threads, keeping one Timer per task identifier so
 * that starting again under the same identifier replaces the earlier schedule. Plain tasks call
 * handleTimerEvent. The clock and countdown tasks write elapsed or remaining seconds into the
 * caller's map each second, then call handleClockEvent or handleCountdownEvent on the Timer's own
 * thread.
 */
package ch.miretec.ilp.base.co;

import ch.miretec.ilp.base.he.ConverterUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Encapsulated calls to java.util.Timer.
 * 
 */
public class ILPTimer {

	public static ILogger logger = ILPLogManager.getLogger(ILPTimer.class);
	
	/**
	 * These are the keys of the callback map: the IN_SEC entries hold an Integer, and the
	 * AS_STRING entries hold the text from ConverterUtil.formatSeconds2CalmTimeString.
	 */
	public final static String CLOCK_TIME_PASSED_IN_SEC = "clockTimePassedInSec";
	
	public final static String CLOCK_TIME_PASSED_AS_STRING = "clockTimePassedAsString";
	
	public final static String COUNTDOWN_TIME_LEFT_IN_SEC = "countdownTimeLeftInSec";
	
	public final static String COUNTDOWN_TIME_LEFT_AS_STRING = "countdownTimeLeftAsString";
	
	/**
	 * Actions taken from the timer should be implemented here.
	 */
	 public interface ILPTimerDelegate{
		 
		/**
		 * Called when a task started with startTask runs.
		 */
		 public void handleTimerEvent(String timerIdentifier, Map<String,Object> params);
		 
		 public void handleClockEvent(Map<String,Object> params);
		 
		 public void handleCountdownEvent(Map<String, Object> params);
		 
	 }
	
	/**
	 * An entry stays here after cancelTask, and only cancelAllTasks or a new startTask with the
	 * same identifier drops or replaces it.
	 */
	private Map <String,Timer> timers = new HashMap <String,Timer>();
	
	private ILPTimerDelegate delegate = null;
	
	public ILPTimer(final ILPTimerDelegate delegate){
		super();
		this.delegate = delegate;
	}
	
	/**
	 * Run task (once if period is <=0, periodically every period-msec otherwise)
	 */
	public void startTask(String taskIdentifier, Map<String, Object> params, int delayInMilliSecs, int periodInMilliSecs){
		
		TimerTask task = createTimerTask(taskIdentifier, params);
		startTask(taskIdentifier,params,delayInMilliSecs,periodInMilliSecs, task);
	}
	
	/**
	 * Run task (once if period is <=0, periodically every period-msec otherwise)
	 */
	public void startTask(String taskIdentifier, Map<String, Object> params, int delayInMilliSecs, int periodInMilliSecs, TimerTask task){
		
		// Passing false makes the Timer thread non-daemon, so it keeps the JVM alive until the
		// Timer is cancelled.
		Timer t = new Timer(taskIdentifier, false);
		
		// The old Timer returned for the same identifier is cancelled, so two starts under "poll"
		// leave only the second one running.
		Timer previous = timers.put(taskIdentifier, t);
		if(previous != null){
			previous.cancel();
		}
		
		if(periodInMilliSecs > 0){
			//run periodically
			t.scheduleAtFixedRate(task, delayInMilliSecs, periodInMilliSecs);
		}else{
			t.schedule(task, delayInMilliSecs);			
		}	
	}
	
	
	/**
	 * cancels the Timer registered for the given identifier
	 */
	public void cancelTask(String taskIdentifier){
		
		// For an identifier that was never started this gives null, and the next line then throws
		// NullPointerException.
		Timer t = timers.get(taskIdentifier);
		t.cancel();
	}
	
	/**
	 * cancels all tasks, kills all threads
	 */
	public void cancelAllTasks(){
		Collection<Timer> timerSet = timers.values();
		Iterator<Timer> iterator = timerSet.iterator();
		while(iterator.hasNext()){
			Timer t = iterator.next();
			t.cancel();
			// Removing through the values view also empties the map itself.
			iterator.remove();
		}
	}
	
	public void startTimerClock(String taskIdentifier, final int startAtSec, final Map<String, Object> callbackMap){
		 
		TimerTask clockTask = new TimerTask() {
			// The counter lives in the task, so with startAtSec 0 the first event, one second
			// after starting, reports 1.
			private int timePassedInSec = startAtSec;
            @Override
            public void run() {
            	timePassedInSec++;
                callbackMap.put(CLOCK_TIME_PASSED_IN_SEC, timePassedInSec);
                String timeString = ConverterUtil.formatSeconds2CalmTimeString(timePassedInSec);
                callbackMap.put(CLOCK_TIME_PASSED_AS_STRING, timeString);
                delegate.handleClockEvent(callbackMap);
            }
        };
        
        // The same map instance is refilled and passed to the delegate on every tick.
        startTask(taskIdentifier, callbackMap, 1000, 1000, clockTask);
	}


	 public void startTimerCountdown(String taskIdentifier, final int startAtSec, final int stopAtSec, final Map<String, Object> callbackMap){
		 TimerTask countdownTask = new TimerTask() {			 
			 private int timePassedInSec = startAtSec;
			 // For example, start 10 and stop 70 give 60 seconds left: the first tick reports 11
			 // passed and 59 left, and the sixtieth reports 70 and 0. After that the task keeps
			 // firing but does nothing until it is cancelled. A stop at or below the start never
			 // calls the delegate.
			 private int timeLeftInSec = stopAtSec-startAtSec;
			 
			 
			 
            @Override
            public void run() {
            	if(timeLeftInSec > 0){
					timePassedInSec++;
					timeLeftInSec--;
					callbackMap.put(CLOCK_TIME_PASSED_IN_SEC, timePassedInSec);
					callbackMap.put(COUNTDOWN_TIME_LEFT_IN_SEC, timeLeftInSec);
	                String timePassedString = ConverterUtil.formatSeconds2CalmTimeString(timePassedInSec);
	                String timeLeftString = ConverterUtil.formatSeconds2CalmTimeString(timeLeftInSec);
	                callbackMap.put(CLOCK_TIME_PASSED_AS_STRING, timePassedString);
	                callbackMap.put(COUNTDOWN_TIME_LEFT_AS_STRING, timeLeftString);
	                delegate.handleCountdownEvent(callbackMap);
            	}
            }
        };
        
        startTask(taskIdentifier, callbackMap, 1000, 1000, countdownTask);
	 }



	private TimerTask createTimerTask(final String taskIdentifier, final Map<String, Object> callbackMap) {
		TimerTask task = new TimerTask(){
			@Override
			public void run() {
				// provide run parameters to delegate
				
				delegate.handleTimerEvent(taskIdentifier, callbackMap);
			}
		};
		return task;
	}
	
}
