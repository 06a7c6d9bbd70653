package valledor.ui;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ImageLoader
{

	/**
	 * Loads an image from a resource path.
	 */
	public static final Image loadImage(String path)
	{
		try
		{
			return Image.createImage(path);
		}
		catch (IOException e)
		{
			// A failed read gives null, so callers must check the result.
			return null;
		}
	}

}
