package com.telnovik.game;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.telnovik.game.chess.MenuActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the program under Robolectric, its host here: the launcher activity, MenuActivity, is
 * created and shown, and a picture of its screen is saved as target/screen.png. Run it with
 * mvn -q test -Dtest=Launch; it is not part of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void start() throws Exception {
		MenuActivity menu = Robolectric.setupActivity(MenuActivity.class);
		View screen = menu.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File file = new File("target", "screen.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Started " + menu.getLocalClassName() + "; its screen is in " + file.getAbsolutePath());
	}
}
