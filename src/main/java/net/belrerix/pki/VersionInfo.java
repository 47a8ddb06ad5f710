/*
 * Holds the library version string and prints it when run directly.
 */
package net.belrerix.pki;

/**
 * 该类用于提供当前库的版本信息
 *
 */
public final class VersionInfo {
	public static final String Version = "5.2.0.4";
	
	/**
	 * 直接执行命令行打印版本
	 * @param args
	 */
	public static void main(String[] args){
		System.out.println(Version);
	}
}
