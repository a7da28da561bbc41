package unlimited.imagebutton;

import java.awt.Component;
import java.awt.Image;
import java.util.Hashtable;

//
//	This class is a cache of objects.  The objects are only unique
//	to the threads that create them.
//
public class ImageCache
{
	private static Hashtable threadImages = new Hashtable();

	public static Image getBuffer(Component component, int width, int height) {
		Image image = (Image)threadImages.get(Thread.currentThread());
		// The buffer is replaced only when it is too small in either dimension, so a thread's
		// buffer never shrinks.
		if (image == null || image.getWidth(component) < width || image.getHeight(component) < height) {
			image = component.createImage(width, height);
			threadImages.put(Thread.currentThread(), image);
		}

		return image;
	}
}
