/*
 * Loads resources as sprites, images or raw bytes through one lazily created shared instance. The
 * sprite and image loaders put a slash before the name and return null after printing any
 * IOException. loadBytes tries the name as given, then with a slash.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ResourceLoader
{
    private static ResourceLoader instance;
    
    public static final ResourceLoader getInstance()
    {
        if(instance == null)
            instance = new ResourceLoader();
        return instance;
    }
    
    public final Sprite loadSprite(String name)
    {
        try {
            return Sprite.create("/" + name);
        } catch(IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public final Image loadImage(String name)
    {
        Image image = null;

        try {
            image = Image.createImage("/" + name);
        } catch(IOException e) {
            e.printStackTrace();
        }

        return image;
    }

    public final byte[] loadBytes(String name)
    {
        // For "a.bin" this tries "a.bin", then "/a.bin". The first read that is not null wins, and
        // null comes back if both fail.
        String[] paths = {name, '/' + name};
        byte result[];
        
        for(int i = 0; i < paths.length; i++)
            if((result = readResource(paths[i])) != null) {
                return result;
            }

        return null;
    }
    
    private byte[] readResource(String name)
    {
        byte result[] = null;
        
        try {
            // A missing resource gives a null stream, so the first read throws. The catch below
            // swallows that, and result stays null.
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(name));
            ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
            byte[] buffer = new byte[100];
            
            // Copies the stream in chunks of up to 100 bytes until read returns -1.
            int count = stream.read(buffer);
            
            while(count != -1) {
                byteArray.write(buffer, 0, count);
                count = stream.read(buffer);
            }
            stream.close();
            
            result = byteArray.toByteArray();
        } catch(Exception e) {}

        return result;
    }
}
