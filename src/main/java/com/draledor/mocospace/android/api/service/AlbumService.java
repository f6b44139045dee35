package com.draledor.mocospace.android.api.service;

import java.io.File;
import java.util.concurrent.Future;

/**
 * Album operations for the logged-in user. The upload's result and any failure arrive only through
 * the returned Future, so a caller that never calls get() will not learn whether the photo reached
 * the server.
 */
public interface AlbumService {
	/**
	 * Uploads a new photo to the users album
	 * Generally this will be done by using
	 * <pre>
	 * try{
	 *     Future &lt; Object &gt; response = getInstance().uploadPhoto(0, imageFile, 0, context.getString(R.string.upload), setAsProfilePicture);
	 *     Object result = response.get(45, TimeUnit.SECONDS);
	 * } catch (ExecutionException e) {
	 *     Log.e(TAG, "Error uploading photo", e);
	 * } catch (InterruptedException e) {
	 *     Log.i(TAG, "Interrupted", e);
	 * } catch (TimeoutException e) {
	 *     Log.e(TAG, "Timed out", e);
	 * } finally {
	 *      //Additional cleanup
	 * }
	 * </pre>
	 * @param jobId A number identifying the job
	 * @param photo The image file to upload to the server
	 * @param albumId The album that this will be uploaded to
	 * @param albumName The album name
	 * @param setProfilePic Is it a profile picture?
	 * @return Returns a future which will contain an object on success
	 * or an exception on failure which can be retrieved with Future.get() or Future.get(long, TimeUnit)
	 * Future.get() could throw several exceptions.
	 * <ul>
	 * <li>InterruptedException - the thread was interrupted, most likely the result of cancelling the request with Future.cancel(boolean)</li>
	 * <li>ExecutionException - thrown if the job completed exceptionally. The cause of the problem can be retrieved with Exception.getCause()</li>
	 * <li>TimeoutException - thrown if a specified timeout is exhausted.
	 * </ul>
	 */
	Future<Object> uploadPhoto(int jobId, File photo, int albumId, String albumName, boolean setProfilePic);
}
