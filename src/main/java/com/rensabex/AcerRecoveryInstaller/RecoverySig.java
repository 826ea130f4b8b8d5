/*
 * Parses one comma-separated signature line into name, trimmed integer size, MD5, and two flags. A
 * flag is true only when its field parses to 1. For example, "x,100,abc,1,0" gives PremiumSupport
 * true and OpenRecovery false.
 */
package com.rensabex.AcerRecoveryInstaller;

public class RecoverySig {
	String Name="";
	Integer Size=0;
	String MD5="";
	Boolean PremiumSupport=false;
	Boolean OpenRecovery=false;
	public RecoverySig() { }
	
	public RecoverySig(String line)
	{
		final String[] fields=line.split(",");
		Name=fields[0];
		Size=Integer.parseInt(fields[1].trim());
		MD5=fields[2];
		PremiumSupport=Integer.parseInt(fields[3])==1;
		OpenRecovery=Integer.parseInt(fields[4])==1;
	}
}
