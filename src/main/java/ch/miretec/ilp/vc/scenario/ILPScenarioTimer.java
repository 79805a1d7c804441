package ch.miretec.ilp.vc.scenario;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILPTimer;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.co.ILPProfileManager;
import ch.miretec.ilp.book.mo.ILPScenario;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.time.StopWatch;

/**
 * This class is responsible for the execution of scenario relevant timer tasks.
 * 
 *
 */
public class ILPScenarioTimer {
	
	public static ILogger logger = ILPLogManager.getLogger(ILPScenarioTimer.class);

	/**
	 * The delegate which is passed to the count down timer.
	 */
	private ILPTimer.ILPTimerDelegate countDownTimerDelegate;
	/**
	 * Replaced on every startTimer call.
	 */
	private ILPTimer countDownTimer;

	/**
	 * Seconds already elapsed when the countdown starts; 0 after stopTimer.
	 */
	private int startSec;
	/**
	 * Total scenario duration in whole seconds; 0 means no countdown, and startTimer then does
	 * nothing.
	 */
	private int stopSec;

	private StopWatch durationStopWatch = new StopWatch();


	/**
	 * The default constructor.
	 */
	public ILPScenarioTimer(ILPTimer.ILPTimerDelegate delegate) {
		setCountDownTimerDelegate(delegate);
	}

	/**
	 * Calculates all values for the timer relevant to the given Scenario.
	 * This method has to be called before starting the timer.
	 * 
	 * @param scenario
	 * @return true if values were successfully calculated
	 */
	public boolean calculateTimerInterval(ILPScenario scenario) {
		
		try{	
			// A null scenario or any other failure is caught below and gives false, leaving
			// previous values unchanged.
			if(!scenario.hasDuration()) {
				return false;
			}
			float duration = scenario.getDuration();
			if(duration==0) {
				return false;
			}

			// The duration is truncated to whole seconds, for example 1800.7 becomes 1800.
			setStopSec((int) duration);
			int startSec = 0;

			/* 
			 * Check for e-Test Scenario if user already started Scenario before and 
			 * current time state was saved. 
			 */
			if(scenario.isETest() && ILPProfileManager.instance().getCurrentProfile()
					.hasUserETestTimeSetForScenario(scenario)) {
				// For an e-Test resumed by the user, the time saved in the profile is used as the
				// starting point instead of the element result total.
				Integer timeLeft = ILPProfileManager.instance().getCurrentProfile().getCurrentETestingTime(scenario);
				startSec = timeLeft.intValue();

			} else {
				// Other scenarios continue from the time already recorded on their element
				// results.
				startSec = (int) scenario.getTotalDurationFromElementResults();
			}
			setStartSec(startSec);
			return true;

		} catch (Exception e) {
			logger.error("Could not calculate timer interval for scenarioTimer. scenario: "+scenario, e);
			return false;
		}
	}

	/**
	 * Calls startTimerCountdown from ILPTimer with the calculated values from calculateTimerInterval.
	 */
	public void startTimer() {
	
		try{
			// Does nothing until calculateTimerInterval has succeeded, or after stopTimer has
			// reset the values.
			if(getStopSec()==0)return;

			final String taskName = "updateTime";
			this.countDownTimer = new ILPTimer(getCountDownTimerDelegate());
			// Remaining time in milliseconds, for example stopSec 1800 and startSec 300 give
			// 1,500,000.
			int duration = getStopSec()*1000;

			if(getStartSec()>0){
				duration-=getStartSec()*1000;
			}

			// Clamped so the force-end task never gets a negative value when more time has been
			// used than the duration allows.
			if(duration<=0) {
				duration=0;
			}
			

			// The countdown task and the force-end task share this map.
			Map<String, Object> answerDict = new HashMap<String, Object>();
			this.countDownTimer.startTimerCountdown(taskName, getStartSec(), getStopSec(), answerDict);

			final String taskForceEnd = "forceEndETest";
			this.countDownTimer.startTask(taskForceEnd, answerDict, duration, 0);

		} catch (Exception e) {
			logger.error("Could not start timer for scenario duration", e);
		}
	}


	/**
	 * Stops the timer and all running tasks.
	 */
	public void stopTimer() {
	
		try {

			if (countDownTimer != null) {
				this.countDownTimer.cancelAllTasks();
			}

			// Reset so that startTimer stays a no-op until calculateTimerInterval runs again.
			setStartSec(0);
			setStopSec(0);
	
		} catch (Exception e) {
			logger.error("Could not stopTimer", e);
		}
	}
	
	/**
	 * This method has to be called at beginning of ScenarioElement initialisation.
	 */
	public void startStopwatch(){	
		try{
			// Reset before start, so a stopwatch that is already running or stopped can be started
			// again.
			if(durationStopWatch==null)durationStopWatch = new StopWatch();
			durationStopWatch.reset();
			durationStopWatch.start();	
		}catch (Exception e) {
			logger.error("Could not start stopwatch", e);
		}
	}

	/**
	 * This method has to be called at the end of ScenarioElement closing process.
	 * 
	 * @return the time spend on the currently running ScenarioElement in seconds
	 */
	public float getTimeFromStopwatch() {
		
		try {
			// Returns 0 if the stopwatch is not running; because it is stopped here, a second call
			// returns 0 until startStopwatch is called.
			if(durationStopWatch.isStarted()){
				durationStopWatch.stop();
				float millis = durationStopWatch.getTime();
				// Milliseconds to seconds, for example 2500 becomes 2.5.
				return millis/(float)1000;
			}
	
		} catch (Exception e) {
			logger.error("Could not calculate duration spend on ScenarioElementResult", e);
		}
		return 0;
	}

	/**
	 * Calculate the time spend on the currently running ScenarioElement in seconds
	 * and restart the stopwatch so a new ScenarioElement can be started.
	 * 
	 * @return the time spend on the currently running ScenarioElement so far
	 */
	public float getTimeFromStopwatchAndRestart(){	
		
		try {
			// The elapsed time is read before the restart, so no time is counted twice between
			// elements.
			Float seconds = getTimeFromStopwatch();	
			startStopwatch();
			return seconds;
	
		} catch (Exception e) {
			logger.error("Could not calculate duration spend on ScenarioElementResult and restart Clock", e);
			return 0;
		}
	}

	public void reset() {
		
		try {
			// Stops the countdown tasks and clears the interval as well as the stopwatch.
			stopTimer();
			if(durationStopWatch!=null) {
				durationStopWatch.reset();
			}
	
		} catch (Exception e) {
			logger.error("Could not reset timer", e);
		}
	}


	//#######################################
	//############# GETTER / SETTER #########
	//#######################################

	private ILPTimer.ILPTimerDelegate getCountDownTimerDelegate() {
		return countDownTimerDelegate;
	}

	private void setCountDownTimerDelegate(
			ILPTimer.ILPTimerDelegate countDownTimerDelegate) {
		this.countDownTimerDelegate = countDownTimerDelegate;
	}


	public int getStartSec() {
		return startSec;
	}

	private void setStartSec(int startSec) {
		this.startSec = startSec;
	}

	public int getStopSec() {
		return stopSec;
	}

	private void setStopSec(int stopSec) {
		this.stopSec = stopSec;
	}
}
