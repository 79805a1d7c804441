/*
 * Describes one named initialisation step: a short class name, a static method name and string
 * arguments, run by reflection. The factory builds the instance, then callers add arguments.
 * executeWithProgressDelegate resolves the class and calls the method with this object. That
 * method can read the arguments through the typed accessors and report through setProgress and
 * setActivity while a progress indicator is attached.
 */
package ch.miretec.ilp.book.ep;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.he.Helper;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.book.he.ILPProgressIndicator;

import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;

public class ILPExecutionStrategy {
	// -------------------------------------------
	// ATTRIBUTES
	// -------------------------------------------
	private static ILogger logger = ILPLogManager.getLogger(ILPExecutionStrategy.class);
	
	// DTO
	private String label;
	/**
	 * A short name that executeWithProgressDelegate maps to a fully qualified class; it recognises
	 * only two names.
	 */
	private String className;
	private String methodName;
	/**
	 * Raw argument strings. The typed accessors parse them on every read and treat an empty string
	 * the same as an absent one.
	 */
	HashMap<String, String> arguments;
	private ILPProgressIndicator currentProgressIndicator;

	// -------------------------------------------
	// INITIALISATION
	// -------------------------------------------
	public static ILPExecutionStrategy executionStrategyWithLabel_className_methodName(String aLabel, String aClassName, String aMethodName){
		ILPExecutionStrategy instance = new ILPExecutionStrategy();
		
		instance.label = aLabel;
		instance.className = aClassName;
		// Stores only the part of the given method name that the helper extracts up to ':'.
		instance.methodName = StringHelper.extractStringFrom_until(aMethodName, ":");
		instance.arguments = new HashMap<String, String>();
		
		return instance;
	}
	
	// -------------------------------------------
	// GETTERS / SETTERS
	// -------------------------------------------
	public String getClassName()
	{
		return this.className;
	}
	
	public String getMethodName()
	{
		return this.methodName;
	}
	
	public void addArgumentWithName_value(String aName, String aValue){
		// A repeated name replaces the earlier value.
		this.arguments.put(aName, aValue);
	}
	
	public String argumentStringForName_defaultValue(String aName, String aDefaultValue){
		String stringValue = this.arguments.get(aName);
		
		if(stringValue != null && stringValue.length() > 0){
			return stringValue;
		}
		
		return aDefaultValue;
	}
	
	public URL argumentUrlForName_defaultValue(String aName, URL aDefaultValue) throws MalformedURLException{
		String stringValue = this.arguments.get(aName);
		URL urlValue;
		
		if(stringValue != null && stringValue.length() > 0){
			// Text that is not a valid URL throws MalformedURLException instead of falling back to
			// the default.
			urlValue = new URL(stringValue);
		}
		else{
			urlValue = aDefaultValue;
		}
		
		return urlValue;
	}
	
	public int argumentIntForName_defaultValue(String aName, int aDefaultValue){
		String stringValue = this.arguments.get(aName);
		int intValue;
		
		if(stringValue != null && stringValue.length() > 0){
			// Non-numeric text throws NumberFormatException rather than yielding the default.
			intValue = Integer.parseInt(stringValue);
		}
		else{
			intValue = aDefaultValue;
		}
		
		return intValue;
	}

	public boolean argumentBooleanForName_defaultValue(String aName, boolean aDefaultValue){
		String stringValue = this.arguments.get(aName);
		boolean booleanValue;
		
		if(stringValue != null && stringValue.length() > 0){
			// Any text other than "true", in any letter case, gives false, so "yes" yields false
			// even when the default is true.
			booleanValue = Boolean.parseBoolean(stringValue);
		}
		else{
			booleanValue = aDefaultValue;
		}
		
		return booleanValue;
	}
	
	
	
	// -------------------------------------------
	// MAIN
	// -------------------------------------------
	public boolean executeWithProgressDelegate(ILPProgressIndicator aProgressIndicator){
		// The indicator is attached first so that the progress and activity calls below, and those
		// made by the invoked method, reach it.
		this.setCurrentProgressIndicator(aProgressIndicator);
		this.setProgress(0.00f);
		this.setActivity(this.getLabel());
		
		try{
			String classToExecute;
			String className = this.className;
			
			// A null class name throws here inside the try and is reported as a failure.
			if(className.equals("HEPInitializer")){
				classToExecute = "ch.miretec.ilp.co.hep.HEPInitializer";
			}
			else if(className.equals("ILPInitializer")){
				classToExecute = "ch.miretec.ilp.book.co.ILPInitializer";
			}
			else{
				logger.warn("Class not defined to execute strategy: " + className);
				// An unrecognised class name skips the step but still counts as success.
				return true;
			}
			
			Class<?> initerClass = Class.forName(classToExecute);
			// The target class must declare a method with this name that takes exactly one
			// ILPExecutionStrategy parameter.
			Method initMethod = initerClass.getDeclaredMethod(this.methodName, new Class<?>[] {ILPExecutionStrategy.class} );
			// Passing null as the receiver requires a static method. Exceptions thrown by that
			// method arrive wrapped and are handled by the catch below.
			initMethod.invoke(null, this); // Static -> null
		}
		catch(Exception e){
			// Failures are logged, and the method returns false so callers can tell success from
			// failure.
			Helper.logActionText_withException((String.format(Locale.ENGLISH, "Could not invoke executionStrategy: %s. Reason: %s", this.getLabel(), e.getMessage())), e);
			// Detaches the indicator so that later progress calls on this strategy do nothing.
			this.setCurrentProgressIndicator(null);
			return false;
		}
		
		this.setCurrentProgressIndicator(null);
		
		return true;
	}


	public ILPProgressIndicator getCurrentProgressIndicator() {
		return currentProgressIndicator;
	}


	public void setCurrentProgressIndicator(
			ILPProgressIndicator currentProgressIndicator) {
		this.currentProgressIndicator = currentProgressIndicator;
	}


	public String getLabel() {
		return label;
	}


	public void setLabel(String label) {
		this.label = label;
	}
	
	public void setProgress(float aProgress)
	{
		// With no attached indicator the call is ignored, so it may also be made outside an
		// execution.
		if(this.currentProgressIndicator != null){
			this.currentProgressIndicator.setProgress(aProgress);
		}
	}
	
	public void setActivity(String aActivityString)
	{
		if(this.currentProgressIndicator != null){
			this.currentProgressIndicator.setActivity(aActivityString);
		}
	}
}
