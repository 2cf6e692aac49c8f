/*
 * Flushes, then closes, any objects exposing public no-argument flush or close methods, found via
 * reflection.
 */
package br.com.meldaria.ant.util;

import java.lang.reflect.Method;

public class TaskUtils {
	public static void close(Object... closeables){
		for(Object closeable:closeables){
			if(closeable!=null){
				// Failures, including having no flush method, are swallowed so close still runs.
				try {
					Method flush = closeable.getClass().getMethod("flush", (Class<?>[])null);
					flush.invoke(closeable);
				} catch (Exception e) {}
				try {
					Method close = closeable.getClass().getMethod("close", (Class<?>[])null);
					close.invoke(closeable);
				} catch (Exception e) {}				
			}
		}
	}
}
