/*
 * Holds one recovery image entry. The line constructor takes file name, display name and MD5 from
 * the first three comma-separated fields.
 */
package com.rensabex.AcerRecoveryInstaller;

public class RecoveryList {
	String FileName="";
	String DisplayName="";
	String MD5="";
	Boolean Downloaded=false;
	
	public RecoveryList() { }
	
	public RecoveryList(String line)
	{
		final String[] fields=line.split(",");
		FileName=fields[0];
		DisplayName=fields[1];
		MD5=fields[2];
	}
}
