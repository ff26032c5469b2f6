/*
 * Static process-wide notify flag and current Function, null until it is assigned.
 */
package com.dalrito.library;

public class ModuleClass
{
	public static boolean notifyState = false;
	
	public enum Function
	{
		Verification,
		PREG,
		Device_Update,
	};
	
	public static Function nowFunction;
	
}
