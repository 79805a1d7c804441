/*
 * Lazily creates one shared InstallationConfig on the first instance() call and returns that same
 * one afterwards.
 */
package ch.miretec.ilp.base.co;

/**
 * @see AbstractConfig
 */
public class InstallationConfig extends AbstractConfig {
	
	
	private static InstallationConfig instance;
	
	public static InstallationConfig instance(){
		if(instance == null){
			instance = new InstallationConfig();	
		}
		return instance;
	}	
	
	protected InstallationConfig() {
	}
	
	
}
