/*
 * Loads packed resources and runs the start-up sequence before handing control to the menu and
 * game canvases. On first start, startApp reads the patch table and image bytes from one bundled
 * resource, shows two timed splash images on a MainMenuCanvas, builds the GameCanvas and copies
 * its first texts, then clears isLoading so the menu accepts keys. Images are built on demand by
 * loadPatchedImage, which writes a palette patch into the stored PNG bytes and then decodes them.
 * The static helpers map key codes to the numeric commands that the canvases act on.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameMidlet
  extends MIDlet
{
  static GameMidlet instance;
  static String titleText;
  static String aboutText;
  static String companyText;
  static Image[] images = new Image[4];
  private Display display;
  GameCanvas engine;
  public static boolean isLoading = true;
  static byte[][] imageData;
  static byte[][] patchData;
  static boolean started = false;
  
  public GameMidlet()
  {
    instance = this;
    display = Display.getDisplay(this);
  }
  
  public void startApp() {
    // startApp runs again when the application resumes, so this flag keeps the loading and splash
    // sequence to the first start only.
    if (started)
      return;
    loadPatchData();
    // The mask 16777215 has its low 24 bits set, so this requests up to 24 images counted from
    // index 0.
    loadImageRange(0, 16777215);
    isLoading = true;
    long startMillis = System.currentTimeMillis();
    
    MainMenuCanvas menu = new MainMenuCanvas();
    menu.updateMenuLabels();
    MainMenuCanvas.splashImage = loadPatchedImage(0, 0);
    display.setCurrent(menu);
    
    GameCanvas.display = display;
    engine = new GameCanvas();
    GameCanvas.mapId = 240;
    engine.loadText();
    titleText = GameCanvas.texts[0];
    aboutText = GameCanvas.texts[1];
    companyText = GameCanvas.texts[2];
    MainMenuCanvas.infoText = GameCanvas.texts[3];
    // busy-wait so each splash screen stays visible for a while
    while (true)
      if (System.currentTimeMillis() - startMillis >= 4000L)
      {
        MainMenuCanvas.splashImage = loadPatchedImage(1, 1);
        menu.repaint();
        menu.serviceRepaints();
        while (System.currentTimeMillis() - startMillis < 6000L);
        GameCanvas.loadTileset();
        GameCanvas.overlayImage = loadPatchedImage(3, 3);
        GameCanvas.iconBlade = loadPatchedImage(4, 4);
        MainMenuCanvas.splashImage = null;
        isLoading = false;
        started = true;
        menu.repaint();
        return;
      }
  }
  
  public final void returnToMenu()
  {
    // A fresh menu has no parentDisplayable, so updateMenuLabels shows the start label and
    // disables item 2.
    GameCanvas.commandCount = 4;
    MainMenuCanvas menu = new MainMenuCanvas();
    menu.updateMenuLabels();
    display.setCurrent(menu);
    menu.showInfo();
    engine.resetPlayerStats();
    engine.clearMessages();
  }
  
  public final void pauseApp()
  {
  }
  
  public final void destroyApp(boolean unconditional)
  {
  }
  
  public static final Image loadImage(int imageIndex)
  {
    // Indices below 6, other than 2, have their bytes dropped once decoded, so a second call for
    // them needs the data reloaded by loadImageRange first.
    Image image = Image.createImage(imageData[imageIndex], 0, imageData[imageIndex].length);
    if (imageIndex < 6 && imageIndex != 2) {
      imageData[imageIndex] = null;
    }
    return image;
  }
  
  public static final Image loadPatchedImage(int imageIndex, int patchIndex)
  {
    if (patchIndex != 255)
    {
      // write the "PLTE" chunk type and the palette data into the PNG bytes
      int offset = patchData[patchIndex][0] * 256 + patchData[patchIndex][1];
      imageData[imageIndex][(offset - 4)] = 80;
      imageData[imageIndex][(offset - 3)] = 76;
      imageData[imageIndex][(offset - 2)] = 84;
      imageData[imageIndex][(offset - 1)] = 69;
      for (int k = 2; k < patchData[patchIndex].length; k++) {
        imageData[imageIndex][(offset - 2 + k)] = patchData[patchIndex][k];
      }
    }
    return loadImage(imageIndex);
  }
  
  public final void loadPatchData()
  {
    try
    {
      // the resource holds a size table followed by the patch entries, then the images
      InputStream resourceAsStream = getClass().getResourceAsStream("/ojp");
      resourceAsStream.read();
      resourceAsStream.read();
      resourceAsStream.read();
      // Header layout: three ignored bytes, the resource count, then the patch count; patches come
      // first in the resource list.
      int totalResources = resourceAsStream.read();
      int patchCount = resourceAsStream.read();
      patchData = new byte[patchCount][];
      short[] sizes = new short[totalResources];
      
      for (int i = 0; i < totalResources; i++) {
        // Each size is a two-byte big-endian value; for example, bytes 1 and 44 give 1 * 256 + 44
        // = 300.
        sizes[i] = (short)(resourceAsStream.read() * 256 + resourceAsStream.read());
        if (i < patchCount) {
          patchData[i] = new byte[sizes[i]];
        }
      }
      for (int i = 0; i < patchCount; i++) {
        // One byte before each entry is read and dropped.
        resourceAsStream.read();
        resourceAsStream.read(patchData[i]);
      }
      resourceAsStream.close();
      resourceAsStream = null;
      sizes = null;
      System.gc();
    }
    catch (Exception e) {}
  }
  
  
  public final void loadImageRange(int startIndex, int bitmask)
  {
    try
    {
      InputStream resourceAsStream = getClass().getResourceAsStream("/ojp");
      resourceAsStream.read();
      resourceAsStream.read();
      resourceAsStream.read();
      int totalResources = resourceAsStream.read();
      int patchCount = resourceAsStream.read();
      if (imageData == null) {
        // The array is allocated only once, so later calls fill more slots and keep the ones
        // already loaded.
        imageData = new byte[totalResources - patchCount][];
      }
      short[] sizes = new short[totalResources];
      // each bit of the mask selects one image from startIndex on
      for (int bit = 1, entry = 0; entry < totalResources; entry++) {
        sizes[entry] = (short)(resourceAsStream.read() * 256 + resourceAsStream.read());
        if (entry >= startIndex + patchCount)
        {
          if ((bit & bitmask) > 0) {
            imageData[(entry - patchCount)] = new byte[sizes[entry]];
          }
          bit <<= 1;
        }
      }
      for (int bit = 1, entry = 0; entry < totalResources && bitmask > 0; entry++) {
        resourceAsStream.read();
        if (entry >= startIndex + patchCount)
        {
          if ((bit & bitmask) > 0)
          {
            resourceAsStream.read(imageData[(entry - patchCount)]);
            // Clearing each loaded bit lets the read loop stop as soon as every requested image
            // has been read.
            bitmask &= ~bit;
          }
          else
          {
            resourceAsStream.skip(sizes[entry]);
          }
          bit <<= 1;
        } else {
          resourceAsStream.skip(sizes[entry]);
        }
      }
      resourceAsStream.close();
      resourceAsStream = null;
      sizes = null;
      System.gc();
    }
    catch (Exception e)
    {
      
    }
  }
  
  /**
   * -7 (right soft key) gives 3. KEY_NUM5, -6 (left soft key) and -5 (centre select) give 1. Any
   * other key gives 0.
   */
  public static final int keyToCommand(int keyCode)
  {
    if (-7 == keyCode) {
      return 3;
    }
    if ((Canvas.KEY_NUM5 != keyCode) && (-6 != keyCode) && (-5 != keyCode)) {
      return 0;
    }
    return 1;
  }
  
  public static final int keyToSoftAction(int keyCode)
  {
    // -7 gives 4, -6 gives 2, and any other key gives 0.
    if (-7 == keyCode) {
      return 4;
    }
    if (-6 == keyCode) {
      return 2;
    }
    return 0;
  }
}
