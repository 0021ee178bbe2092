/*
 * Measures wall-clock milliseconds between construction and stop(), then reports them in
 * milliseconds or seconds.
 */
package qmsh.android.editor;

final class Stopwatch {
	
	long elapsedMillis;
	
	private long startTime;
	private long stopTime;
	
	/**
	 * Only this constructor records a start time, and its byte argument is ignored. With the
	 * no-argument constructor startTime stays 0, so stop() yields milliseconds since the epoch.
	 */
	public Stopwatch (byte b){
		startTime = System.currentTimeMillis();
	}
	
	public Stopwatch (){}
	
	public final Stopwatch stop (){
		stopTime = System.currentTimeMillis();
		elapsedMillis = stopTime - startTime;
		return this;
	}
	
	public final Stopwatch printElapsed (String extra){
		System.out.println(extra + elapsedMillis + " ms");
		return this;
	}
	
	public final double elapsedSeconds (){
		return ((double)elapsedMillis) / 1000.0;
	}
}
