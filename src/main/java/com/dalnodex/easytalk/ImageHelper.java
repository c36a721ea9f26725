/*
 * Moves contact photos between Bitmap and PNG bytes, rounds a bitmap's corners for display, and
 * reads a contact's photo from the address-book provider as raw bytes. Every method is static and
 * keeps no state. Each returns null instead of throwing when its input is null or the photo can't
 * be read.
 */
package com.dalnodex.easytalk;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Bitmap helpers for contact photos. Photos are stored as PNG bytes in friends.userphoto.
 */
public class ImageHelper {

	/**
	 * A copy of bitmap with rounded corners, or null for null.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
		if (bitmap == null)
			return null;
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		// The corner radius is an eighth of the shorter side, so a 96×64 bitmap gets a radius of
		// 8.
		float radius = Math.min(w, h) / 8f;
		canvas.drawRoundRect(new RectF(0, 0, w, h), radius, radius, paint);
		// SRC_IN keeps the source only where the rounded rectangle already put alpha, which leaves
		// the corners transparent. The rectangle must therefore be drawn before the bitmap.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, 0, 0, paint);
		return output;
	}

	public static byte[] changeBitmapToByte(Bitmap bitmap) {
		if (bitmap == null)
			return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value has no effect on the result.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	public static Bitmap changeByteToBitmap(byte[] data) {
		if (data == null)
			return null;
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	/**
	 * The address-book photo of the contact with this ContactsContract id, or null when it has
	 * none.
	 */
	public static byte[] getPhoto(String contactId, Context context) {
		InputStream in = null;
		try {
			// A non-numeric contactId throws NumberFormatException here, and the catch below turns
			// it into null.
			Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
					Long.parseLong(contactId));
			in = ContactsContract.Contacts.openContactPhotoInputStream(
					context.getContentResolver(), uri);
			if (in == null)
				return null;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) != -1)
				out.write(buf, 0, n);
			return out.toByteArray();
		} catch (NumberFormatException e) {
			return null;
		} catch (IOException e) {
			return null;
		} finally {
			// The stream is closed on every path, including the early return and both catches.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
