/*
 * Plain holder of text fields describing one ROM entry. Every field starts as an empty string.
 */
package com.rensabex.AcerRecoveryInstaller;

public class ROM {
	String Type = "";
	String ROMID = "";
	String FileID = "";
	String Name = "";
	String Notes = "";
	String PostDate = "";
	String Link = "";
	String MD5 = "";
	String SupportLink = "";
	String Cook = "";

	public ROM() {

	}
}
