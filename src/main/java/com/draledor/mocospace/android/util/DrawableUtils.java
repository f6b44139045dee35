/*
 * Turns a content Uri into a private file in the app's files folder, either re-encoded as a JPEG
 * of at most 1024 pixels on its longer side or copied byte for byte. It also shows a simple alert.
 * Both writers name the file upload_ plus the current milliseconds and return a File under
 * getFilesDir that matches what openFileOutput wrote.
 */
package com.draledor.mocospace.android.util;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Image helpers for uploads. The files are written into the app's files folder, so the uploader
 * can delete them by name (Context.deleteFile).
 */
public class DrawableUtils {

	private static final int MAX_IMAGE_SIZE = 1024;

	/**
	 * Writes the image scaled down to at most MAX_IMAGE_SIZE pixels on its longer side as a JPEG.
	 * @throws IOException if the image cannot be read or decoded
	 */
	public static File compressAndResizeImage(Context context, Uri uri) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the dimensions into outWidth and outHeight and allocates no
		// pixels.
		options.inJustDecodeBounds = true;
		InputStream in = context.getContentResolver().openInputStream(uri);
		try {
			BitmapFactory.decodeStream(in, null, options);
		}
		finally {
			in.close();
		}

		// The Uri is read twice: the bounds pass consumed its stream, so a second stream is opened
		// for the full decode.
		options.inJustDecodeBounds = false;
		options.inSampleSize = 1;
		// Doubles the sample size while the halved image would still reach 1024. A 4000x3000 photo
		// stops at 2 (4000/4 is 1000) and decodes to about 2000x1500, which the scaling below
		// turns into 1024x768.
		while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= MAX_IMAGE_SIZE) {
			options.inSampleSize *= 2;
		}
		in = context.getContentResolver().openInputStream(uri);
		Bitmap bitmap;
		try {
			bitmap = BitmapFactory.decodeStream(in, null, options);
		}
		finally {
			in.close();
		}
		if (bitmap == null) {
			throw new IOException("Cannot decode image " + uri);
		}

		int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
		if (longer > MAX_IMAGE_SIZE) {
			// The longer side becomes exactly 1024, and integer division keeps the aspect ratio to
			// within a pixel.
			bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * MAX_IMAGE_SIZE / longer, bitmap.getHeight() * MAX_IMAGE_SIZE / longer, true);
		}

		String name = "upload_" + System.currentTimeMillis() + ".jpg";
		OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
		}
		finally {
			out.close();
		}
		return new File(context.getFilesDir(), name);
	}

	/**
	 * Copies the image as it is; the file keeps the extension of the Uri's last segment.
	 */
	public static File saveImage(Context context, Uri uri) throws IOException {
		String last = uri.getLastPathSegment();
		// photo.png gives .png; a name with no dot, or with only a leading one such as .hidden,
		// falls back to .jpg.
		String extension = (last != null && last.lastIndexOf('.') > 0) ? last.substring(last.lastIndexOf('.')) : ".jpg";
		String name = "upload_" + System.currentTimeMillis() + extension;
		InputStream in = context.getContentResolver().openInputStream(uri);
		try {
			OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
			try {
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
			}
			finally {
				out.close();
			}
		}
		finally {
			in.close();
		}
		return new File(context.getFilesDir(), name);
	}

	public static void showMessage(Context context, String title, String message) {
		// The OK button has a null listener, so it only dismisses the dialog.
		new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
	}
}
