package com.draledor.mocospace.android.api.service;

import java.util.concurrent.Future;

/**
 * Typed access to server-wide common properties. Every value is kept as a string in the
 * common-props preferences and parsed on each read. In the implementation, a stored value
 * that fails to parse yields defaultValue instead of an exception. getString never parses and
 * returns defaultValue only when the key is absent. getBoolean cannot fall back this way: any text
 * other than "true" (ignoring case) reads as false. The 12-hour interval named below is
 * COMMON_PROPS_REFRESH_MS, so these docs must change with it. Before anything has ever been
 * fetched, the first read waits for the refresh to finish. After that, stale values are returned
 * while a refresh runs in the background. getServerTime is not cached and needs no session.
 */
public interface CommonPropsService {
	/**
	 * Retrieves the current server time.
	 * @return Returns a future that will contain the number of milliseconds
	 */
	Future<Long> getServerTime();

	/**
	 * Retrieves a boolean common property. These values are cached for offline access and will be
	 * automatically refreshed after a certain interval (currently 12 hours)
	 * @param propertyName The name of the common property to retrieve
	 * @param defaultValue What should we return of the property was not found
	 * @return Returns a future that will return true or false when Future.get() or Future.get(long, TimeUnit)
	 * is called. If something went wrong in the call then an exception will be thrown when calling
	 * get().  Some things to keep in mind:
	 * <ul>
	 * <li>InterruptedException - thrown if the thread is interrupted, most likely because the process has been cancelled</li>
	 * <li>ExecutionException - thrown if there was a problem during the execution. You can use Exception.getCause() to get the
	 * root cause of the exception.</li>
	 * <li>TimeoutException - thrown if you specify a timeout value and get() takes longer to resolve than that time.</li>
	 * </ul>
	 *
	 */
	Future<Boolean> getBoolean(String propertyName, boolean defaultValue);

	/**
	 * Retrieves an integer common property. These values are cached for offline access and will be
	 * automatically refreshed after a certain interval (currently 12 hours)
	 * @param propertyName The name of the common property to retrieve
	 * @param defaultValue What should we return of the property was not found
	 * @return Returns a future that will return the integer value when Future.get() or Future.get(long, TimeUnit)
	 * is called. If something went wrong in the call then an exception will be thrown when calling
	 * get().  Some things to keep in mind:
	 * <ul>
	 * <li>InterruptedException - thrown if the thread is interrupted, most likely because the process has been cancelled</li>
	 * <li>ExecutionException - thrown if there was a problem during the execution. You can use Exception.getCause() to get the
	 * root cause of the exception.</li>
	 * <li>TimeoutException - thrown if you specify a timeout value and get() takes longer to resolve than that time.</li>
	 * </ul>
	 *
	 */
	Future<Integer> getInt(String propertyName, int defaultValue);

	/**
	 * Retrieves a string common property. These values are cached for offline access and will be
	 * automatically refreshed after a certain interval (currently 12 hours)
	 * @param propertyName The name of the common property to retrieve
	 * @param defaultValue What should we return of the property was not found
	 * @return Returns a future that will return the string value when Future.get() or Future.get(long, TimeUnit)
	 * is called. If something went wrong in the call then an exception will be thrown when calling
	 * get().  Some things to keep in mind:
	 * <ul>
	 * <li>InterruptedException - thrown if the thread is interrupted, most likely because the process has been cancelled</li>
	 * <li>ExecutionException - thrown if there was a problem during the execution. You can use Exception.getCause() to get the
	 * root cause of the exception.</li>
	 * <li>TimeoutException - thrown if you specify a timeout value and get() takes longer to resolve than that time.</li>
	 * </ul>
	 *
	 */
	Future<String> getString(String propertyName, String defaultValue);

	/**
	 * Retrieves a double common property. These values are cached for offline access and will be
	 * automatically refreshed after a certain interval (currently 12 hours)
	 * @param propertyName The name of the common property to retrieve
	 * @param defaultValue What should we return of the property was not found
	 * @return Returns a future that will return the double value when Future.get() or Future.get(long, TimeUnit)
	 * is called. If something went wrong in the call then an exception will be thrown when calling
	 * get().  Some things to keep in mind:
	 * <ul>
	 * <li>InterruptedException - thrown if the thread is interrupted, most likely because the process has been cancelled</li>
	 * <li>ExecutionException - thrown if there was a problem during the execution. You can use Exception.getCause() to get the
	 * root cause of the exception.</li>
	 * <li>TimeoutException - thrown if you specify a timeout value and get() takes longer to resolve than that time.</li>
	 * </ul>
	 *
	 */
	Future<Double> getDouble(String propertyName, double defaultValue);
}
