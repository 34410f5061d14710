/*
 * Draws the full-screen menu and its modal views and turns key presses into menu actions. paint
 * picks one view in order of precedence: splash image, password prompt, scrolling text, message
 * box, then the menu list. keyPressed follows a matching order, so a key first dismisses a splash
 * or message before it selects, scrolls or moves the cursor. Whether parentDisplayable is set
 * decides the labels, which item is disabled, and what start and save do. Text is wrapped through
 * GameCanvas's shared text slot and cursor, so painting text changes that shared state.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MainMenuCanvas
  extends FullCanvas
{
  Displayable parentDisplayable;
  static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  public static Image cursorImage;
  public static Image splashImage;
  public static Image tileImage;
  public static int levelBonus = 0;
  
  String[] menuItems = { "开始游戏", "读取进度", "保存进度", "帮助信息", "公司信息", "退出程序" };
  
  static String infoText;
  
  int selectedIndex;
  /**
   * Index of the item drawn greyed and skipped by the cursor; -1 means none.
   */
  int disabledItem = -1;
  boolean showMessage = false;
  String messageLine1;
  String messageLine2;
  String messageLine3;
  String textBody;
  Displayable returnDisplayable;
  int scrollOffset;
  /**
   * Set by paint and read by keyPressed, so scrolling uses the result of the most recent paint.
   */
  boolean lastPage;
  static byte statusByte;
  boolean passwordMode = false;
  String passwordInput = "";
  
  public static MainMenuCanvas instance;
  
  
  public MainMenuCanvas()
  {
    instance = this;
  }
  
  public void showText(String text, Displayable returnTo)
  {
    textBody = text;
    returnDisplayable = returnTo;
    scrollOffset = 0;
    repaint();
  }
  
  public void keyPressed(int keyCode)
  {
    // Command 1 is select (KEY_NUM5, -6 or -5) and 3 is the right soft key, as mapped in
    // GameMidlet.
    int command = GameMidlet.keyToCommand(keyCode);
    if (GameMidlet.isLoading) {
      return;
    }
    // Keys are ignored during loading; after that, any key first clears a splash image or a
    // message box before it is treated as a command.
    if (splashImage != null)
    {
      splashImage = null;
      repaint();
      System.gc();
      return;
    }
    if (showMessage)
    {
      showMessage = false;
      repaint();
      return;
    }
    if (command == 1)
    {
      if (textBody == null)
      {
        handleSelection(selectedIndex);
      }
      else if (!lastPage)
      {
        // scrollOffset counts wrapped lines hidden above the view.
        scrollOffset++;
      }
      repaint();
      return;
    }
    if (command == 3) {
      if (textBody != null)  
      {
        textBody = null;
        if (returnDisplayable != null)
        {
          GameCanvas.display.setCurrent(returnDisplayable);
        }
        else
        {
          repaint();
        }
      }
      else if (null != this.parentDisplayable)
      {
        System.gc();
        GameCanvas.display.setCurrent(this.parentDisplayable);
      }
    }
    int gameAction = getGameAction(keyCode);
    if (UP == gameAction)
    {
      if (textBody == null)
      {
        // Example with disabledItem 2: from index 3, UP reaches 2 and then skips to 1; from index
        // 0 it wraps to 5. The second check covers a wrap that lands on the disabled item.
        selectedIndex--;
      }
      if (selectedIndex == disabledItem)
      {
        selectedIndex--;
      }
      if (selectedIndex < 0)
      {
        selectedIndex = (menuItems.length - 1);
      }
      if (selectedIndex == disabledItem)
      {
        selectedIndex--;
      }
      // The same key also scrolls text; in text mode the index checks still run, but the index
      // changes only if it already sat on the disabled item.
      if (scrollOffset > 0) {
        scrollOffset--;
      }
    } else if (DOWN == gameAction)
    {
      if (textBody == null)
      {
        selectedIndex += 1;
      }
      if (selectedIndex == disabledItem)
      {
        selectedIndex += 1;
      }
      if (selectedIndex > menuItems.length - 1)
      {
        selectedIndex = 0;
      }
      if (selectedIndex == disabledItem)
      {
        selectedIndex += 1;
      }
      if (!lastPage) {
        scrollOffset += 1;
      }
    }
    repaint();
  }
  
  
  public final void handleSelection(int index)
  {
    // The check uses the selectedIndex field rather than the index argument.
    if (selectedIndex == 0) {
      if (null == parentDisplayable)
      {
        // Starting fresh sets level 0 to 1 and resets the engine, then shows the title text, which
        // returns to the game canvas when dismissed.
        GameMidlet.instance.engine.level[0] = 1;
        GameMidlet.instance.engine.resetPlayerStats();
        GameMidlet.instance.engine.clearMessages();
        GameMidlet.instance.engine.resetCamera();
        showText(GameMidlet.titleText, GameMidlet.instance.engine);
      }
      else
      {
        GameCanvas.display.setCurrent(parentDisplayable);
      }
    }
    if (selectedIndex == 1) {
      if (GameCanvas.instance.loadGame()) {
        GameCanvas gameCanvas;
        if (null == parentDisplayable) {
          gameCanvas = GameMidlet.instance.engine;
        } else {
          gameCanvas = (GameCanvas)parentDisplayable;
        }
        // keep the camera position across the refresh after loading
        short savedX = GameCanvas.cameraX;
        short savedY = GameCanvas.cameraY;
        short savedHero = GameCanvas.heroFrame;
        gameCanvas.loadMap(GameCanvas.mapId);
        gameCanvas.refreshSprites();
        // Restored only after loadMap and refreshSprites, so neither call can leave its own
        // camera or frame values.
        GameCanvas.cameraX = savedX;
        GameCanvas.cameraY = savedY;
        GameCanvas.heroFrame = savedHero;
        GameCanvas.display.setCurrent(gameCanvas);
      }
      else
      {
        showMessage = true;
        messageLine1 = "没有可用的记录！";
        messageLine2 = "";
        messageLine3 = "";
        repaint();
        serviceRepaints();
      }
    }
    if (selectedIndex == 2) {
      if (null != parentDisplayable)
      {
        passwordMode = false;
        showMessage = true;
        if (GameCanvas.instance.saveGame())
        {
          messageLine1 = "保存成功！";
          messageLine2 = "";
          messageLine3 = "";
        }
        else
        {
          messageLine1 = "存储空间不足！";
          messageLine2 = "请释放存储空间";
          messageLine3 = "并重新启动手机";
        }
        repaint();
        serviceRepaints();
      } else {
        // Without a running game, this item switches the menu into password entry.
        passwordMode = true;
        passwordInput = "";
        repaint();
      }
    }
    if (selectedIndex == 3) {
      showText(GameMidlet.aboutText, null);
    }
    if (selectedIndex == 4) {
      showText(GameMidlet.companyText, null);
    }
    if (selectedIndex == 5)
    {
      
      // Item 5 exits the application.
      GameMidlet.instance.destroyApp(false);
      GameMidlet.instance.notifyDestroyed();
    }
  }
  
  public final void showInfo() {
    showText(infoText + "\r\n " + "【按右软键继续】", null);
  }
  
  public final void showNotify()
  {
    System.gc();
    // Each time the menu comes on screen, any message box left from before is cleared.
    showMessage = false;
  }
  
  public final Vector getMenuMetrics()
  {
    // Values are returned in the order x, y, row step and box height, and paint reads them back by
    // that index; row 3 starts at 10 + 3 * 18 = 64.
    int startX = 20;
    int startY = 10;
    int itemHeight = 18;
    int boxHeight = 16;
    
    Vector<Integer> result = new Vector<Integer>();
    result.addElement(new Integer(startX));
    result.addElement(new Integer(startY));
    result.addElement(new Integer(itemHeight));
    result.addElement(new Integer(boxHeight));
    
    return result;
  }
  
  public final void paint(Graphics g)
  {
    Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    g.setFont(defaultFont);
    Vector metrics;
    int menuX;
    int menuY;
    int itemHeight;
    int boxHeight;
    if (splashImage != null)
    {
      g.setColor(16777215);
      g.fillRect(0, 0, getWidth(), getHeight());
      g.drawImage(splashImage, getWidth() / 2, getHeight() / 2, 3);
    }
    else
    {
      // Both images load lazily on the first non-splash paint. Images 2 and 8 keep their bytes
      // after decoding, so loading them again is still possible.
      if (tileImage == null) {
        cursorImage = GameMidlet.loadPatchedImage(8, 8);
        tileImage = GameMidlet.loadPatchedImage(2, 2);
      }
      g.setColor(59, 128, 199);
      g.fillRect(0, 0, getWidth(), getHeight());
      // drawBackground may change the clip, so it is reset to the full screen afterwards.
      GameCanvas.drawBackground(g, this);
      g.setClip(0, 0, getWidth(), getHeight());
      if (passwordMode)
      {
        g.setFont(smallFont);
        g.setColor(0);
        g.drawString("请输入第三部", getWidth() / 2, 10, 17);
        g.drawString("密码，如果密", getWidth() / 2, 25, 17);
        g.drawString("码输入错误按", getWidth() / 2, 40, 17);
        g.drawString("默认级别开始", getWidth() / 2, 55, 17);
        g.setColor(16777215);
        g.drawString(passwordInput, 26, 75, 20);
        g.drawString("确定", 12, getHeight() - 28, 20);
        if (passwordInput.length() > 0) {
          g.drawString("删除", getWidth() - 12, getHeight() - 28, 24);
        } else {
          g.drawString("返回", getWidth() - 12, getHeight() - 28, 24);
        }
      }
      else
      {
        if (textBody != null)
        {
          g.setColor(16777215);
          g.setFont(smallFont);
          g.setClip(0, 12, getWidth(), getHeight() - 24);
          int lineCount = 0;
          int offset = 0;
          // wrap the text line by line, skipping the lines scrolled past
          GameCanvas.texts[0] = textBody;
          GameCanvas.textCursor = 0;
          while (!GameCanvas.isLineEnd(0))
          {
            // Each wrapped line is at most getWidth() - 20 pixels wide. Lines above scrollOffset
            // are counted but not drawn, and each drawn line moves down by the font height plus 6.
            String line = GameCanvas.wrapLine(0, getWidth() - 20);
            if (lineCount >= scrollOffset)
            {
              g.drawString(line, 12, 12 + offset * (smallFont.getHeight() + 6), 20);
              offset++;
            }
            lineCount++;
          }
          // More than six lines drawn from the current offset means more text follows, so DOWN and
          // select may scroll further.
          if (offset > 6) {
            lastPage = false;
          } else {
            lastPage = true;
          }
          g.setClip(0, 0, getWidth(), getHeight());
          return;
        }
        if (!showMessage)
        {
          metrics = getMenuMetrics();
          menuX = ((Integer)metrics.elementAt(0)).intValue();
          menuY = ((Integer)metrics.elementAt(1)).intValue();
          itemHeight = ((Integer)metrics.elementAt(2)).intValue();
          boxHeight = ((Integer)metrics.elementAt(3)).intValue();
          for (int itemIndex = 0; itemIndex < this.menuItems.length; itemIndex++)
          {
            if (itemIndex == this.disabledItem) {
              g.setColor(104, 104, 72);
            } else {
              g.setColor(72, 64, 48);
            }
            g.fillRect(menuX, menuY + itemIndex * itemHeight, getWidth() - 2 * menuX, boxHeight);
            g.setColor(0);
            g.drawRect(menuX, menuY + itemIndex * itemHeight, getWidth() - 2 * menuX, boxHeight);
            g.setColor(16777215);
            g.drawString(this.menuItems[itemIndex], menuX + 18, menuY + itemIndex * itemHeight + 2, 20);
          }
          // The clip limits the cursor image to a 16 by 9 area beside the selected row.
          g.setClip(menuX, menuY + selectedIndex * itemHeight + 2, 16, 9);
          g.drawImage(cursorImage, menuX, menuY + selectedIndex * itemHeight + 2, 20);
        }
        else
        {
          g.setColor(16777215);
          g.drawString(messageLine1, (getWidth() - defaultFont.stringWidth(messageLine1)) / 2, 35, 20);
          g.drawString(messageLine2, (getWidth() - defaultFont.stringWidth(messageLine2)) / 2, 55, 20);
          g.drawString(messageLine3, (getWidth() - defaultFont.stringWidth(messageLine2)) / 2, 75, 20);
          String message = "请按任意键返回";
          g.drawString(message, (getWidth() - defaultFont.stringWidth(message)) / 2, 95, 20);
        }
      }
    }
  }
  
  public void updateMenuLabels()
  {
    // With a game behind the menu, item 0 reads as continue and nothing is disabled; otherwise
    // item 0 reads as start and save (item 2) is disabled.
    if (parentDisplayable != null)
    {
      menuItems[0] = "继续游戏";
      disabledItem = -1;
    }
    else
    {
      menuItems[0] = "开始游戏";
      disabledItem = 2;
    }
  }
  
}
