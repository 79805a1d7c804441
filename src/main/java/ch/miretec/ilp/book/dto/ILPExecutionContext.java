/*
 * Keeps string parameters grouped per course. The outer map is keyed by the course's reference id,
 * and each value maps parameter names to values. Parameters arrive either one at a time or in bulk
 * from run arguments whose names carry a fixed prefix. Inner maps are created lazily on the first
 * write for a course. Reads and removals for a course with no stored map change nothing, and reads
 * return null.
 */
package ch.miretec.ilp.book.dto;

import ch.miretec.ilp.base.he.ExtendedHashMap;
import ch.miretec.ilp.book.mo.ILPCourseDef;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

public class ILPExecutionContext {
    // -------------------------------------------------
	// ATTRIBUTES
    // -------------------------------------------------
	// MAIN PAYLOAD
	private Map<String, Map<String, String>> payloadMap;

    // CONSTANTS
    private final String kSetParameterPrefix;

    
    // -------------------------------------------------
	// INITIALIZERS
    // -------------------------------------------------
    public ILPExecutionContext()
    {
    	this.payloadMap = new HashMap<>();
    	
        // A run argument name must start with exactly this text, case-sensitive, to be copied into
        // the payload.
        this.kSetParameterPrefix = "setParameter";
    }
    
    
    // -------------------------------------------------
	// HANDLE PAYLOAD
    // -------------------------------------------------
    public void addParametersForCourse_withArgs(ILPCourseDef aCourseDef, ExtendedHashMap<String, String> aArguments)
    {
        // Every parameter from this call goes under one course key, so two course definitions with
        // the same reference id share one parameter map.
        String payloadKey = aCourseDef.getCourseId_reference();
        
        for (Entry<String, String> nextEntry : aArguments.entrySet()) {
            String runParamName = nextEntry.getKey();
            
            // Example: argument "setParameterLevel" = "3" is stored as "Level" = "3". An argument
            // named just "setParameter" is stored under the empty name, and all other arguments
            // are ignored.
            if(runParamName.startsWith(this.kSetParameterPrefix)){
                String paramName = runParamName.substring(this.kSetParameterPrefix.length(), runParamName.length());
                String paramValue = nextEntry.getValue();
                
                this.setParameter_withPayloadKey(paramName, paramValue, payloadKey);
            }
        }
    }
    
    public String getParameter_forCourse(String aParameterName, ILPCourseDef aCourseDef)
    {
        // Looks up the course map without creating it, so a read never adds an empty entry.
        Map<String,String> parameterMap = this.payloadMap.get(aCourseDef.getCourseId_reference());
        if(parameterMap != null){
            return parameterMap.get(aParameterName);
        }
        
        // Reached when the course has no map; the inner get above also returns null when the name
        // is absent.
        return null;
    }
    
    public void setParameter_forCourse(String aParameterName, String aParameterValue, ILPCourseDef aCourseDef)
    {
    	this.setParameter_withPayloadKey(aParameterName, aParameterValue, aCourseDef.getCourseId_reference());
    }
    
    public void removeParameter_forCourse(String aParameterName, ILPCourseDef aCourseDef)
    {
        Map<String,String> parameterMap = this.payloadMap.get(aCourseDef.getCourseId_reference());
        if(parameterMap != null){
            parameterMap.remove(aParameterName);
        }
    }
    
    private void setParameter_withPayloadKey(String aParameterName, String aParameterValue, String aPayloadKey)
    {
        Map<String,String> parameterMap = this.getParameterMapForCoursePayloadKey(aPayloadKey);
        // A later write with the same name replaces the earlier value.
        parameterMap.put(aParameterName, aParameterValue);
    }
    
    private Map<String,String> getParameterMapForCoursePayloadKey(String aPayloadKey)
    {
        Map<String,String> parameterMap = this.payloadMap.get(aPayloadKey);
        // Creates and registers the inner map on first use so that later reads and removals for
        // this key find it.
        if(parameterMap == null){
            parameterMap = new HashMap<String, String>();
            this.payloadMap.put(aPayloadKey, parameterMap);
        }
        return parameterMap;
    }
}
