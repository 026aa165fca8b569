/*
 * Checks that an ImageFrame already loading one URL keeps a bitmap that arrives for another URL
 * unrecycled, even after recycling is allowed and requested.
 */
package com.ixdedor.util.image;

import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageFrameTest {

	@Test
	public void aLateImageForAnotherUrlIsDroppedAndNotRecycled() throws Exception {
		ImageFrame frame = new ImageFrame(RuntimeEnvironment.getApplication());
		// the row was reused for b before a's image came in
		frame.setUrlLoading("http://img.example/b.png");
		Bitmap late = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		frame.setImageBitmap(late, "http://img.example/a.png");
		frame.setAllowRecycling(true);
		frame.recycleBitmap();
		// Half a second passes before the bitmap's state is read.
		Thread.sleep(500);
		assertFalse(late.isRecycled());
	}
}
