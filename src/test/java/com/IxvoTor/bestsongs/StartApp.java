package com.IxvoTor.bestsongs;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app on a new install here (see the README): the real AudioplayerActivity under
 * Robolectric, with AndroidHost doing what Android does until nothing is left to run; then prints
 * what the screen shows and writes a screenshot. Not a test: surefire's default run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
	static final String SCREENSHOT = "target/bestsongs-screen.png";

	/**
	 * Each song's cell as the screen shows it: title | description | cache state.
	 */
	static List<String> screen(AudioplayerActivity activity)
	{
		shadowOf(Looper.getMainLooper()).idle();
		RecyclerView songs = (RecyclerView) activity.findViewById(R.id.songs);
		List<String> cells = new ArrayList<String>();
		for(int i = 0; i < songs.getChildCount(); i++)
		{
			View cell = songs.getChildAt(i);
			cells.add(((TextView) cell.findViewById(R.id.song_title)).getText() + " | "
				+ ((TextView) cell.findViewById(R.id.song_description)).getText() + " | "
				+ ((TextView) cell.findViewById(R.id.song_state)).getText());
		}
		return cells;
	}

	@Test
	public void start() throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AndroidHost host = new AndroidHost();
		host.bind(AudioCacheService.class);
		AudioplayerActivity activity = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
		host.run();

		System.out.println("The screen shows:");
		for(String cell : screen(activity))
		{
			System.out.println("  " + cell);
		}
		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(SCREENSHOT);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: " + SCREENSHOT);
	}
}
