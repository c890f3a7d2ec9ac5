/*
 * Drives the front end of a phone game: a splash sequence, menus, options, scrolling text pages,
 * multi-tap nickname entry, paid purchases and highscore submission. A worker thread plays the
 * splash, then polls every 400 ms to blink the cursor, commit typed characters and carry out the
 * send and purchase requests that key handlers only flag. Screens are numbered states; handlers
 * set screenState and call enterState, which prepares that screen's data and repaints. Progress,
 * purchases and options share one static 10-byte record that is read at construction and rewritten
 * after each change.
 */
package app.game;

import com.siemens.mp.billing.Payment;
import com.siemens.mp.game.Light;
import com.siemens.mp.io.File;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas2 extends Canvas implements Runnable
{
	public boolean splashSkipped = false;
	public boolean restartRequested = false;

	/**
	 * Record layout: byte 0 purchase tier, 1 saved level, 2 saved lives, 3 and 4 saved score (high
	 * byte first), 5 highest unlocked level, 6 to 8 the three option flags as 0 or 1, and 9 the
	 * remaining prepaid highscore sends.
	 */
	private static byte [] saveData = new byte [10];
	private static int saveLength = 0;
	private static File fileStore = null;
	private static Payment payment = null;
	public static final int MAX_LEVELS = 4;
	/**
	 * Number of completed purchases, raised by one after each successful paid purchase; it indexes
	 * purchaseThanks and paymentErrors, and a value of 4 removes "Buy Levels" from the main menu.
	 */
	public static int purchaseTier = 0;
	public static final String [] purchaseThanks = {"", "Two levels are available now! Purchase more to get the 3rd level.", "Three levels are available now! Purchase more to get the 4th level!", "Five levels are available now! Purchase more to get the 6th-10th levels!", "You have bought the full version! Enjoy EuroSanta on your Siemens mobile!"};
	public static final String [] paymentErrors = {"You should accept sending SMS to be able to send your highscore to Siemens central highscore server!", "You should buy the 2nd level to play more.", "You should buy the 3rd level to play more.", "You should buy 4th level to play more.", "You should buy the rest of levels to play more."}; 
	public static final int [] purchaseAmounts = {1, 2, 3, 4, 10};
	/**
	 * Highscore sends still covered by an earlier payment; a successful tier-0 payment sets it to
	 * 10 and each accepted send lowers it by one, so the next payment is asked for only when it
	 * reaches 0.
	 */
	private int pendingSends = 0;
	private boolean purchaseRequested = false;
    public boolean sendCancelled = false;
	public boolean sendRequested = false;
	private String lastText = "";
	private String pendingText = "";
	private HighScores highscoreClient = null;
	private Alert alert;
	private static int savedLevel = 0;
	private static int savedLives = 0;
	private static int savedScore = 0;
	private static int maxLevelUnlocked = 0;
	
	private Image image; 
	public final static String saveFileName = "esdb";
	/**
	 * Labels are addressed by position: 0 to 7 are main-menu entries, 8 to 10 the option toggles
	 * whose On/Off suffix is rewritten, 11 is Back, 12 to 14 the save choices and 15 onward the
	 * level entries.
	 */
	private String [] menuLabels = {"Continue", "Start", "Options", "Buy Levels", "Highscores", "Instructions", "About", "Exit", "Sounds On", "Vibration On", "Illumination On", "Back", "Save locally", "Send to server", "Do not save", "Level 1", "Level 2", "Level 3", "Level 4", "Level 5", "Level 6", "Level 7", "Level 8", "Level 9", "Level 10"};
	/**
	 * Each row lists label indices for one menu: rows 0 to 3 are the main menu with or without
	 * "Continue" and "Buy Levels", row 4 the options, row 5 the save choice, and row 6 is rebuilt
	 * for level selection.
	 */
	private int [][] menuItems = {{1, 2, 3, 4, 5, 6, 7}, {0, 1, 2, 3, 4, 5, 6, 7}, {1, 2, 4, 5, 6, 7}, {0, 1, 2, 4, 5, 6, 7}, {8, 9, 10, 11}, {12, 13, 14}, {}};
	/**
	 * Row i holds the left and right soft-key captions for state i + 1; a null caption is not
	 * drawn, and the rows for states 6 and 10 are rewritten while the nickname is typed.
	 */
	private final String [][] softKeys = {{null, "Select"}, {"Back", "Select"}, {null, "Back"}, {null, "Menu"}, {"Back", "Select"}, {"Cancel", "Save"}, {"Back", "Select"}, {null, "Back"}, {null, "Cancel"}, {"Cancel", "Send"}};
	private int screenState = 0;  // 0 = splash, 1 = main menu, 2 = options, 3 = instructions, 4 = highscores, 5 = level selection, 6 = nickname entry, 7 = save choice, 8 = about, 9 = sending, 10 = alternative nickname
	Thread worker;
	GameMidlet midlet;
	public boolean[] optionFlags = new boolean[3];
	public int counter = 0;
	private int menuIndex = 0;
	private final int marginX = 5, marginY = 5;
	private final int panelWidth = getWidth() - marginX * 2;
	/**
	 * Keeps room below the panel for the soft-key captions; like the other layout fields it is
	 * fixed from the canvas size at construction.
	 */
	private final int panelHeight = getHeight() - (4 + marginY * 4);
	private final int textX = marginX + 1, textY = marginY + 2;
	private final int textWidth = panelWidth - 1;
	private final int textHeight = panelHeight - 1;
	private final int lineHeight = 11;
	private final int borderColor = 0x404040;
	private final int panelColor = 0xFFFCE9;
	private final int alphaLimit = 128;
	private final int blackColor = 0;
	private final int highlightColor = 0xAAAAAA;
	private final int rowHeight = 11;
	private final int inputY = 43, inputWidth = textWidth - 10, inputHeight = 13;
	private final int shadowColor = 0x808080;
	private final int whiteColor = 0xFFFFFF;
	private final int textColor = 64;
	/**
	 * Multi-tap tables per case mode: 0 lowercase, 1 capitalises one letter and then drops back to
	 * 0, 2 uppercase; row 2 is filled with the uppercase row in the constructor.
	 */
	private final String [][] keyMap = {{".0", " 1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"}, {".0", " 1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"}, {}};
	private int lastKey = -1;  // initial value indicating that no key is currently pressed
	/**
	 * cursorPos is the index of the character still being edited; while it is less than the text
	 * length, the last character can still change by pressing the same key again.
	 */
	private int cursorPos = 0,charIndex = 0, blinkPhase = 0, caseMode = 0, hintTimer = 0;
	private long lastKeyTime = System.currentTimeMillis();
	private String inputText = "";
	private final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private final Font monospaceFont =Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * scrollPixels is zero or negative and shifts the wrapped text up; visibleRows is how many
	 * menu rows fit in the panel.
	 */
	private int scrollOffset = 0, selectedItem = 0, visibleRows = textHeight / rowHeight, scrollPixels = 0;
	private Vector wrappedLines = null;
	
	public GameCanvas2(GameMidlet midlet)
	{
		this.midlet = midlet;
		// Makes caseMode 2 type uppercase by sharing the uppercase row.
		keyMap[2] = keyMap[1];

		// Set the default options:
		optionFlags[0] = optionFlags[1] = optionFlags[2] = true;

		try
		{
			image = Image.createImage("/img/wildec.png");
		}
		catch (Exception ex)
		{
		}
		// The file object must exist before loadSave, and loadSave must run first because
		// loadProgress, loadPurchases and applyOptions all read the bytes it fills.
		fileStore = new File();
		loadSave();
		loadProgress();
		loadPurchases();
		applyOptions();
		highscoreClient = new HighScores(this);
		worker = new Thread(this);
		worker.start();
	}

	/**
	 * Splits text into panel-width lines in wrappedLines, breaking after a space, comma,
	 * semicolon, '!' or '?' and forcing a break at '\n'; a single word wider than the panel is
	 * kept whole on its own line.
	 */
	private void wrapText(String text)
	{
		String line = "";
		String word = "";
		char ch;
		int si = 0;
		int len = text.length();
		wrappedLines = null;
		wrappedLines = new Vector();
		while (si < len)
		{
			ch = text.charAt(si++);
			if (ch == '\n')
			{
				// At a newline the pending word is either appended to the line or, if that
				// overflows, emitted as a separate line after it.
				if (smallFont.stringWidth(line + word) > textWidth)
				{
					wrappedLines.addElement(line);
					wrappedLines.addElement(word);
				}
				else
					wrappedLines.addElement(line + word);
				line = "";
				word = "";
			}
			else if (ch == ' ' || ch == ',' || ch == ';' || ch == '!' || ch == '?')
			{
				// The delimiter stays attached to its word, so "Hi, you" is measured as "Hi," and
				// then "you".
				String delimitedWord = word + ch;
				if (smallFont.stringWidth(line + delimitedWord) <= textWidth)
					line += delimitedWord;
				else
				{
					wrappedLines.addElement(line);
					line = delimitedWord;
				}
				word = "";
			}
			else word += ch;
		}
		// Flushes the text after the last delimiter with the same overflow rule, so wrappedLines
		// always ends with at least one entry, even for empty text.
		if (smallFont.stringWidth(line + word) <= textWidth)
			wrappedLines.addElement(line + word);
		else
		{
			wrappedLines.addElement(line);
			wrappedLines.addElement(word);
		}
	}

	public void showCanvas(boolean display)
	{
		// Always returns to the main menu; enterState picks the menu row and restarts the title
		// music.
		screenState = 1;
		enterState();
		if (display) GameMidlet.display.setCurrent(this);
	}

	public void paint(Graphics g)
	{
		g.setColor(whiteColor);
		g.fillRect(0, 0, getWidth(), getHeight());
		// Draw the image
		if (image != null)
			g.drawImage(image, (getWidth() - image.getWidth()) / 2, (getHeight() - image.getHeight()) / 2, 0);
        // During the splash only a small downward triangle is drawn in the bottom-right corner on
        // top of the white background.
        if (screenState == 0)
        {
			g.fillRect(getWidth() - 9, getHeight() - 5, 9, 5);
			g.setColor(0x51199A);
			g.fillRect(getWidth() - 8, getHeight() - 4, 7, 1);
			g.fillRect(getWidth() - 7, getHeight() - 3, 5, 1);
			g.fillRect(getWidth() - 6, getHeight() - 2, 3, 1);
			g.fillRect(getWidth() - 5, getHeight() - 1, 1, 1);
        }
        else
        {
            // Draw the panel
            g.setColor(panelColor);
            g.fillRect(marginX, marginY, panelWidth, panelHeight);
            g.setColor(borderColor);
            g.drawRect(marginX, marginY, panelWidth, panelHeight);
           
            // Draw the menu
            g.setFont(smallFont);
			if (screenState == 1 || screenState == 2 || screenState == 5 || screenState == 7)
			{
				// Draws only the rows from scrollOffset to scrollOffset + visibleRows - 1 and
				// skips indices past the end of the menu, which lets short menus share the loop.
				for (int i = scrollOffset; i < scrollOffset + visibleRows; ++i)
	            {
	            	if (menuItems[menuIndex].length > i)
		            {
	            		if (selectedItem == i)
	            		{
	            			g.setColor(highlightColor);
	            			g.fillRect(textX, textY + rowHeight * (i - scrollOffset) - 1, textWidth, rowHeight);
	            			g.setColor(blackColor);
	            		}
	            		else g.setColor(blackColor);
	            		g.drawString(menuLabels[menuItems[menuIndex][i]], textX + 1, textY + rowHeight * (i - scrollOffset) + (rowHeight - smallFont.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
		            }
	            }
			}
			else if (screenState == 3 || screenState == 4 || screenState == 8 || screenState == 9)
			{
				g.setClip(textX, textY, textWidth, textHeight);
				g.setColor(blackColor);
				if (wrappedLines != null)
				{
					for (int i = 0; i < wrappedLines.size(); ++i)
					{
						// Each line is font height + 2 pixels tall; lines that end above the clip
						// are skipped, and drawing stops at the first line that starts below
						// textHeight.
						if (scrollPixels + (i + 1) * (smallFont.getHeight() + 2) >= 0)
						{
							if (scrollPixels + i * (smallFont.getHeight() + 2) >= textHeight) break;
							g.drawString((String)wrappedLines.elementAt(i), textX + 1, textY + scrollPixels + i * (smallFont.getHeight() + 2), Graphics.TOP | Graphics.LEFT);
						}
					}
				}
			}
			else if (screenState == 6 || screenState == 10)
			{
				g.setColor(whiteColor);
				g.fillRect(marginX + 6, inputY, inputWidth, inputHeight);
				g.setColor(shadowColor);
				g.drawRect(marginX + 6, inputY, inputWidth, inputHeight);
		
				g.setColor(blackColor);
				g.setFont(monospaceFont);
				if (screenState == 6)
				{
					g.drawString("Your score:", marginX + 3, marginY + 4, Graphics.TOP | Graphics.LEFT);
					g.drawString(Integer.toString(GameMidlet.game.score), marginX + 3, marginY + 4 + lineHeight, Graphics.TOP | Graphics.LEFT);
					g.drawString("Enter nickname:", marginX + 3, marginY + 4 + lineHeight * 2, Graphics.TOP | Graphics.LEFT);
				}
				else
				{
					g.drawString("Choose", marginX + 3, marginY + 4, Graphics.TOP | Graphics.LEFT);
					g.drawString("alternative", marginX + 3, marginY + 4 + lineHeight, Graphics.TOP | Graphics.LEFT);
					g.drawString("nickname:", marginX + 3, marginY + 4 + lineHeight * 2, Graphics.TOP | Graphics.LEFT);
				}
				g.setColor(textColor);
				g.drawString(inputText, marginX + 8, inputY + inputHeight, Graphics.BOTTOM | Graphics.LEFT);
		
				// blinkPhase flips each worker tick, so the cursor bar appears on every other 400
				// ms tick.
				if (blinkPhase % 2 == 0)
					g.fillRect(marginX + 8 + smallFont.stringWidth(inputText), inputY + 4, 1, 8);
				if (hintTimer > 0)
				{
					g.setColor(whiteColor);
					g.fillRect(0, 0, 22, rowHeight + 1);
					g.setColor(blackColor);
					g.drawRect(0, 0, 22, rowHeight + 1);
					if (caseMode == 0) g.drawString("abc", 2, 2, Graphics.TOP | Graphics.LEFT);
					else if (caseMode == 1) g.drawString("Abc", 2, 2, Graphics.TOP | Graphics.LEFT);
					else if (caseMode == 2) g.drawString("ABC", 2, 2, Graphics.TOP | Graphics.LEFT);
				}
			}
            // Draw soft keys:
            g.setClip(0, 0, getWidth(), getHeight());
            // screenState is at least 1 here, so softKeys row screenState - 1 belongs to the
            // current screen.
            if (softKeys[screenState - 1][0] != null)
            {
            	g.setColor(0xcccccc);
            	g.fillRect(0, getHeight() - smallFont.getHeight() - 2, 1 + smallFont.stringWidth(softKeys[screenState - 1][0]) + 3, smallFont.getHeight() + 2);
            	g.setColor(blackColor);
            	g.drawRect(-1, getHeight() - smallFont.getHeight() - 2, 1 + smallFont.stringWidth(softKeys[screenState - 1][0]) + 4, smallFont.getHeight() + 3);
            	g.drawString(softKeys[screenState - 1][0], 1, getHeight() - smallFont.getHeight(), Graphics.TOP | Graphics.LEFT);
            }
            if (softKeys[screenState - 1][1] != null)
            {
	            g.setColor(0xcccccc);
	            g.fillRect(getWidth() - smallFont.stringWidth(softKeys[screenState - 1][1]) - 4, getHeight() - smallFont.getHeight() - 2, 1 + smallFont.stringWidth(softKeys[screenState - 1][1]) + 3, smallFont.getHeight() + 2);
	            g.setColor(blackColor);
	            g.drawRect(getWidth() - smallFont.stringWidth(softKeys[screenState - 1][1]) - 4, getHeight() - smallFont.getHeight() - 2, 1 + smallFont.stringWidth(softKeys[screenState - 1][1]) + 4, smallFont.getHeight() + 3);
	            g.drawString(softKeys[screenState - 1][1], getWidth() - smallFont.stringWidth(softKeys[screenState - 1][1]) - 1, getHeight() - smallFont.getHeight(), Graphics.TOP | Graphics.LEFT);
            }
        }
	}

	public void updateOptionLabels()
	{
		// Keeps the text before the first space and replaces the suffix, for example "Sounds On"
		// becomes "Sounds Off" when flag 0 is false.
		for (int i = 0; i < optionFlags.length; ++i)
			menuLabels[8 + i] = menuLabels[8 + i].substring(0, menuLabels[8 + i].indexOf(" ")) + " " + (optionFlags[i] ? "On" : "Off");
	}

    public void enterState()
    {
    	switch (screenState)
        {
            case 1:
            	GameMidlet.game.sound.playTitle();
                selectedItem = 0;
                scrollOffset = 0;
                // Picks one of rows 0 to 3: adding 2 drops "Buy Levels" once purchaseTier is 4,
                // and adding 1 shows "Continue" when the game is paused or saved lives remain;
                // with tier 4 and 2 saved lives the result is 3.
                menuIndex = (purchaseTier == 4 ? 2 : 0) + (GameMidlet.game.gameState != GameMidlet.game.statePaused && savedLives <= 0 ? 0 : 1);
                break;
            case 2:
                selectedItem = 0;
                scrollOffset = 0;
                menuIndex = 4;
				updateOptionLabels();
                break;
            case 3:
            	wrapText("This is a full version of the EuroSanta game. \n\nEuroSanta is a Jump'N'Run game, a Christmas edition of well-known EuroMan game.\nYour goal is to help EuroMan to collect coins euro coins in order to buy Christmas presents for children. \nKeys:\nLEFT/RIGHT(4/6) - move left/right\nUP(2) - jump\n(1/3) - jump to the left/right\nOK(5) - throw snowball.\n\nEnjoy the game on your Siemens mobile phone!\n\nIf you have any comments regarding our games, write us : feedback\n@kestrel.example\n(C) KESTREL 2003");
            	scrollPixels = 0;
            	break;
            case 4:
            	GameMidlet.game.sound.playTitle();
            	wrapText(highscoreClient.getScoreboard());
            	scrollPixels = 0;
            	break;
            case 5:
            	// Update menu items
            	menuItems[6] = new int[maxLevelUnlocked + 2];
            	for (int i = 0; i <= maxLevelUnlocked; ++i)
            		menuItems[6][i] = 15 + i;
            	menuItems[6][maxLevelUnlocked + 1] = 11;
            	
            	selectedItem = 0;
            	scrollOffset = 0;
            	menuIndex = 6;
            	break;
            case 6:
            case 10:
            	hintTimer = 0;
            	caseMode = 0;
            	// An empty field offers only Cancel; otherwise it offers Clear plus Save or Send,
            	// and the cursor is placed after the existing text so the next key appends.
            	if (inputText.equals(""))
            	{
            		softKeys[screenState - 1][1] = null;
            		softKeys[screenState - 1][0] = "Cancel";
            		cursorPos = 0;
            	}
            	else
            	{
            		softKeys[screenState - 1][1] = screenState == 6 ? "Save" : "Send";
            		softKeys[screenState - 1][0] = "Clear";
            		cursorPos = inputText.length();
            	}
            	charIndex = 0;
            	lastKey = -1;
            	break;
            case 7:
            	selectedItem = 0;
            	scrollOffset = 0;
            	menuIndex = 5;
            	break;
            case 8:
	            wrapText("About\nEuroSanta\n(C) KESTREL 2003\nwww.kestrel.example");
	            scrollPixels = 0;
				break;
			case 9:
				wrapText("Sending highscore... Please wait.");
				scrollPixels = 0;
				break;
        }
        repaint();
    }

    public void run()
    {
    	// Created on the worker thread before the loop that calls requestPayment.
    	payment = new Payment(midlet);
    	try
		{
			// Each step checks splashSkipped, so pressing the select key shortens the splash; the
			// application logo is still loaded and shown, which leaves screenState at 0 until
			// showCanvas is called.
			if (!splashSkipped) Thread.sleep(3000);
			if (!splashSkipped) image = Image.createImage("/img/siemens.png");
			if (!splashSkipped) repaint();
			if (!splashSkipped) Thread.sleep(2000);
			image = Image.createImage("/img/applogo.png");
			repaint();
			if (!splashSkipped) Thread.sleep(2000);
		}
		catch (Exception ex)
		{
		}
    	while (true)
        {
            try
            {
            	if (restartRequested)
            	{
	            	restartRequested = false;
            		showCanvas(true);
            	}
                if (screenState == 6 || screenState == 10)
                {
                    // When no key has been pressed for more than 1.1 s, the character being edited
                    // is committed by moving cursorPos past it, so the same key then starts a new
                    // character.
                    blinkPhase = (blinkPhase + 1) % 2;
                    if (System.currentTimeMillis() - lastKeyTime > 1100 && cursorPos < inputText.length())
                    {
                        if (caseMode == 1) caseMode = 0;
                        ++cursorPos;
                    }
                    // Counts the case hint down once per tick; the 5 set by the pound key keeps it
                    // visible for about 2 s.
                    if (hintTimer > 0) --hintTimer;
                    repaint();
                }
				if (sendRequested)
				{
					// A send needs either a prepaid credit or a successful tier-0 payment; without
					// permission the score is still stored locally below.
					boolean permission = pendingSends > 0;
				   	if (!permission)
				   	{
				   		permission = requestPayment(this, this, 0);
						// Pause briefly after the payment request
						try
						{
							Thread.sleep(100);
						}
						catch (Exception ex)
						{
						}
				   	}
				   	if (permission)
				   	{
					   	try
					   	{
					   		sendCancelled = false;
					   		// registerNick gives back the nickname to use; a different value means
					   		// the wanted name is taken, and the flow switches to state 10 with
					   		// that alias prefilled instead of sending.
					   		String alias = highscoreClient.registerNick(inputText);
					   		if (alias != null)
					   		{
					   			// Only a confirmed nickname sends the score, reads the rank and
					   			// uses up one prepaid send, which is then saved.
					   			if (alias.equals(inputText))
					   			{
					   				System.out.println(alias);
					   				highscoreClient.sendAlias(alias, GameMidlet.game.score);
									highscoreClient.parseRank();
					   				--pendingSends;
					   				savePurchases();
					   			}
					   			else if (!sendCancelled)
					   			{
									sendRequested = false;
							   		inputText = alias;
					   				screenState = 10;
					   				enterState();
					   				// Skips the local save and the highscore screen; sendRequested
					   				// is cleared so nothing repeats until the user confirms again
					   				// from state 10.
					   				continue;
								}
					   		}
					   	}
					   	catch (Exception ex)
					   	{
							System.out.println(ex);
					   	}
				   	}
				   	// The score is also stored locally
				   	highscoreClient.submitScore(inputText, GameMidlet.game.score);
		            highscoreClient.saveScores();
		            // A user who cancelled in state 9 has already been moved to the highscores, so
		            // the screen is not switched again.
		            if (!sendCancelled)
		            {
			            screenState = 4;
			            enterState();
			        }
		            sendRequested = false;
			    }
			    // Runs here rather than in the key handler so the blocking payment call happens on
			    // the worker thread; the purchase asked for is always the next tier after
			    // purchaseTier.
			    if (purchaseRequested)
			    {
			    	requestPayment(this, this, purchaseTier + 1);
			    	screenState = 1;
		            enterState();
			    	purchaseRequested = false;
			    }
                Thread.sleep(400);
            }
            catch (Exception ex)
            {
            }
        }
    }

	// action: 0 = back (left soft key), 1 = select
	public void handleAction(int action)
    {
    	// Resolves the label index of the highlighted entry; on text and input screens menuIndex
    	// still holds the last menu, so this value is read only by the menu states.
    	int index = menuItems[menuIndex][selectedItem];
        switch (screenState)
        {
            case 1:
            if (action == 1)
            {
                if (index == 7)
                	midlet.quit();
                else if (index == 0)//Continue
                {
                	GameMidlet.game.startGame(savedLevel, savedLives, savedScore);
					GameMidlet.game.sound.stopTitle();
                    GameMidlet.display.setCurrent(GameMidlet.game);
                }
                else if (index == 1)//Start
                {
                	if (maxLevelUnlocked != 0)
                	{
                		screenState = 5;
                    	enterState();
                	}
                	else
                	{
                		GameMidlet.game.gameState = GameMidlet.game.stateReady;
	                   	GameMidlet.game.startGame(0, 4, 0);
	                	GameMidlet.game.sound.stopTitle();
	                	GameMidlet.display.setCurrent(GameMidlet.game);
                	}
                }
                else if (index == 2)//Options
                {
                    screenState = 2;
                    enterState();
                }
                else if (index == 3)//Buy levels
                	purchaseRequested = true;
                else if (index == 4)//Highscores
                {
                	screenState = 4;
                    enterState();
                }
                else if (index == 5)//Instructions
                {
                    screenState = 3;
                    enterState();
                }
                else if (index == 6)//About
                {
                    screenState = 8;
                    enterState();
                }
            }
            break;
            case 2:
            // In the options menu, Back (label 11) or the back action returns to the main menu and
            // stores the flags; any other entry toggles the flag at the same position.
            if (action == 0 || (action == 1 && index == 11))
            {
                screenState = 1;
                enterState();
                saveOptions();
            }
            else
            {
                // Toggle the corresponding option
                optionFlags[selectedItem] = !optionFlags[selectedItem];
                updateOptionLabels();
                repaint();
                if (selectedItem == 2)
                {
                    if (optionFlags[selectedItem]) Light.setLightOn();
                    else Light.setLightOff();
                }
                if (selectedItem == 0)
                {
                    if (optionFlags[selectedItem]) GameMidlet.game.sound.playTitle();
					else GameMidlet.game.sound.stopTitle();
                }
            }
            break;
            case 3:
            case 4:
            case 8:
            {
            	screenState = 1;
                enterState();
                break;
            }
			case 5:
			{
                // Entry i starts level i with 4 lives and zero score; the last entry,
                // maxLevelUnlocked + 1, is Back.
                if (action == 0 || (action == 1 && selectedItem == maxLevelUnlocked + 1))
                {
	            	screenState = 1;
	                enterState();
                }
                else
                {
                	GameMidlet.game.gameState = GameMidlet.game.stateReady;
                	GameMidlet.game.startGame(selectedItem, 4, 0);
					GameMidlet.game.sound.stopTitle();
					GameMidlet.display.setCurrent(GameMidlet.game);
                }
                break;
            }
            case 6:
            case 10:
            if (action == 0)
            {
                // The back action deletes the last character as Clear, and only on an empty field
                // does it leave to the main menu.
                if (inputText.length() > 0)
                {
                    inputText = inputText.substring(0, inputText.length() - 1);
                    lastKey = -1;
                    cursorPos = inputText.length();
                    if (cursorPos == 0)
                    {
                        softKeys[screenState - 1][1] = null;
                        softKeys[screenState - 1][0] = "Cancel";
                    }
                    repaint();
                }
                else
                {
            		screenState = 1;
            		enterState();
                }
            }
			else if (action == 1)
			{
				// Select does nothing on an empty nickname; state 10 sends at once, while state 6
				// first asks how to save.
				if (inputText.length() > 0)
				{
					if (screenState == 10)
					{
						screenState = 9;
						enterState();
						sendRequested = true;
					}
					else
					{
						screenState = 7;
						enterState();
					}
				}
			}
            break;
            case 7:
            if (action == 0)
            {
            	screenState = 6;
            	enterState();
            }
            else if (selectedItem == 0)
            {
                highscoreClient.submitScore(inputText, GameMidlet.game.score);
                screenState = 4;
                enterState();
                highscoreClient.saveScores();
            }
            else if (selectedItem == 1)
            {
            	screenState = 9;
            	enterState();
            	sendRequested = true;
            }
            else if (selectedItem == 2)
            {
                screenState = 1;
                enterState();
            }
            break;
            case 9:
            if (action == 1)
            {
            	// Flags the running send as cancelled so the worker does not switch screens again;
            	// the worker still finishes the send.
            	sendCancelled = true;
                screenState = 4;
                enterState();
            }
            break;
        }
    }
	
	public void keyPressed(int keyCode)
    {
        if (screenState == 0)
        {
        	// During the splash only key -4 acts, and it only sets splashSkipped for the worker
        	// thread.
        	if (keyCode == -4)
	        	splashSkipped = true;
            return;
        }
        // Device-specific key codes: -12, -1 and -4
        if (keyCode == -12)
        {
            // Key -12 acts as back on menus other than the main menu, as select on text screens,
            // and does nothing on the main menu or the input screens.
            if (screenState == 2 || screenState == 5 || screenState == 7)
            	handleAction(0);
            else if (screenState == 3 || screenState == 4 || screenState == 8 || screenState == 9)
            	handleAction(1);
            return;
        }
        if (keyCode == -1)
        {
        	handleAction(0);
            return;
        }
        if (keyCode == -4)
        {
            handleAction(1);
            return;
        }
		// Outside nickname entry the number keys 2, 4, 6, 8 and 5 are mapped to directions and
		// fire on top of getGameAction.
		if (screenState != 6 && screenState != 10)
        {
			int gameAction = -1;
			try
			{
				gameAction = getGameAction(keyCode);
			}
			catch (Exception ex)
			{
			}
            if (keyCode == KEY_NUM2) gameAction = Canvas.UP;
            if (keyCode == KEY_NUM4) gameAction = Canvas.LEFT;
            if (keyCode == KEY_NUM6) gameAction = Canvas.RIGHT;
            if (keyCode == KEY_NUM8) gameAction = Canvas.DOWN;
            if (keyCode == KEY_NUM5) gameAction = Canvas.FIRE;
            switch (gameAction)
            {
                case Canvas.UP:
				if (screenState == 1 || screenState == 2 || screenState == 5 || screenState == 7)
                {
                    if (selectedItem > 0)
                    {
                        // When the highlight is on the first visible row, moving up scrolls the
                        // window up by one.
                        if (scrollOffset == selectedItem)
                            --scrollOffset;
                        --selectedItem;
                        repaint();
                    }
                }
                else if (screenState == 3 || screenState == 4 || screenState == 8 || screenState == 9)
                {
					// Text scrolls 10 pixels at a time and never moves past its top, where
					// scrollPixels is 0.
					if (scrollPixels < 0)
					{
						scrollPixels += 10;
                    	repaint();	
					}
                }
                break;
                case Canvas.DOWN:
                if (screenState == 1 || screenState == 2 || screenState == 5 || screenState == 7)
                {
                    if (selectedItem + 1 < menuItems[menuIndex].length)
                    {
                        // Scrolls down when the new selection would fall just below the window,
                        // for example with 4 visible rows, moving to item 4 sets scrollOffset to
                        // 1.
                        if (scrollOffset + visibleRows <= selectedItem + 1)
                            ++scrollOffset;
                        ++selectedItem;
                        repaint();
                    }
                }
                else if (screenState == 3 || screenState == 4 || screenState == 8 || screenState == 9)
                {
					// Scrolls down only while the bottom of the wrapped text still lies below the
					// panel.
					if (scrollPixels + (wrappedLines.size()) * (smallFont.getHeight() + 2) > textHeight)
						scrollPixels -= 10;
                   	repaint();	
                }
                break;
                case Canvas.FIRE:
                handleAction(1);
                break;
            }
        }
        else
        {
        	// Input is capped at 12 characters: no key is taken once cursorPos reaches 12.
        	if (cursorPos >= 12) return;
            if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
            {
                // Trace from an empty field: pressing 2 appends 'a'; pressing 2 again with
                // cursorPos still 0 cycles to 'b'; pressing 3 commits 'b' by moving cursorPos to 1
                // and appends 'd', giving "bd".
                if (cursorPos == inputText.length())
                {
                    charIndex = 0;
                }
                else if (lastKey != keyCode)
                {
                    // A different key commits the edited character; one-letter capitalisation then
                    // drops back to lowercase.
                    if (caseMode == 1) caseMode = 0;
                    charIndex = 0;
                    ++cursorPos;
                    if (cursorPos == 12) return;
                }
                else
                {
                    // Cycles through the key's letters and its digit, wrapping back to the first
                    // letter.
                    charIndex = (charIndex + 1) % keyMap[caseMode][keyCode - KEY_NUM0].length();
                }
                // While a character is being edited it replaces the last character; otherwise the
                // new character is appended.
                if (cursorPos < inputText.length())
                {
                    inputText = inputText.substring(0, inputText.length() - 1) +
                        keyMap[caseMode][keyCode - KEY_NUM0].charAt(charIndex);
                }
                else
                {
                    inputText = inputText +
                        keyMap[caseMode][keyCode - KEY_NUM0].charAt(charIndex);
                }
				softKeys[screenState - 1][1] = screenState == 6 ? "Save" : "Send";
                softKeys[screenState - 1][0] = "Clear";
                repaint();
            }
            else if (keyCode == KEY_POUND)
            {
                // Pound commits the character being edited, steps the case mode through lowercase,
                // capitalised and uppercase, and shows the mode hint.
                if (cursorPos < inputText.length())
                    ++cursorPos;
                caseMode = (caseMode + 1) % 3;
                hintTimer = 5;
                repaint();
            }
            lastKey = keyCode;
            lastKeyTime = System.currentTimeMillis();
        }
    }

    public void showSubmitScreen(boolean display)
    {
    	// Records the level reached so level selection offers it; a score of 0 skips nickname
    	// entry and shows the highscores.
    	if (GameMidlet.game.levelIndex > maxLevelUnlocked)
			maxLevelUnlocked = GameMidlet.game.levelIndex;
		if (GameMidlet.game.score > 0)
		{
        	screenState = 6;
        }
        else
        {
        	screenState = 4;
        }
        enterState();      
        if (display) GameMidlet.display.setCurrent(this);
    }

	public void repaintNow()
	{
		repaint();
		serviceRepaints();		
	}

	/**
	 * Shows an alert and then moves to successScr or failScr; returns true only when buyCredit
	 * succeeds. Tier 0 buys 10 highscore sends; higher tiers raise purchaseTier by one and show
	 * that tier's thanks text.
	 */
	public boolean requestPayment(Displayable successScr, Displayable failScr, int tier)
	{
		try
		{
			// A SecurityException here means the current operator does not support payment
			payment.checkOperator();
			try
			{
				// The inner catch takes any exception raised by buyCredit, so only a
				// SecurityException from checkOperator reaches the outer handler.
				if (payment.buyCredit(tier))
				{
					// Payment has been completed successfully
					if (tier != 0)
					{
						alert = new Alert("Thank you.", purchaseThanks[tier], null, AlertType.INFO);
						// set an alert timeout (3 sec)
						alert.setTimeout(3000);
						++purchaseTier;
						GameMidlet.display.setCurrent(alert, successScr);
					}
					else
						pendingSends = 10;
					// The new tier or send count is written at once so it persists across
					// restarts.
					savePurchases();
					return true;
				}
				else
				{
					// Payment has not been completed
					alert = new Alert("Error", paymentErrors[tier], null, AlertType.ERROR);
					alert.setTimeout(10000);
					GameMidlet.display.setCurrent(alert, failScr);
				}
			}
			catch (Exception ex)
			{
				// The payment could not be sent
				alert = new Alert("Error", "An error occured while sending payment: " + ex.toString(), null, AlertType.ERROR);
				alert.setTimeout(10000);
				GameMidlet.display.setCurrent(alert, failScr);
			}
		}
		// Current provider does not support payment
	    catch (SecurityException e)
	    {
	    	alert = new Alert("Error", "Sorry, but payment is not supported on your cellular operator! Please download the correct version of the application from wap.my-siemens.com", null, AlertType.ERROR);
	    	alert.setTimeout(10000);
	    	GameMidlet.display.setCurrent(alert, failScr);
	    }
		return false;
	}

	public void loadSave()
	{
		// If the file is missing or unreadable, saveLength stays 0 and the defaults below fill the
		// record: everything 0 except the three options, which are set to 1.
		saveLength = 0;
		try
		{
			int handle = fileStore.open(saveFileName);
			saveLength = fileStore.read(handle, saveData, 0, saveData.length);
			fileStore.close(handle);
		}
		catch (Exception ex)
		{
		}
		if (saveLength == 0)
		{
			try
			{
				saveLength = 10;
				saveData[0] = saveData[1] = saveData[2] = saveData[3] = saveData[4] = saveData[5] = 0;
				saveData[6] = saveData[7] = saveData[8] = 1;
				saveData[9] = 0;
			}
			catch (Exception ex)
			{
			}
		}
	}

	public static void writeSave()
	{
		// Deletes first and then writes the whole record; only saveLength bytes are written.
		try
		{
// If the record already exists, remove it.
			File.delete(saveFileName);
		}
		catch (Exception ex)
		{
		}
		try
		{
// Create the record
			int handle = fileStore.open(saveFileName);
			fileStore.write(handle, saveData, 0, saveLength);
			fileStore.close(handle);
		}
		catch (Exception ex)
		{
		}
	}

	public void loadProgress()
	{
		if (saveLength > 0)
		{
			try
			{
				savedLevel = saveData[1];
				savedLives = saveData[2];
				// Score is rebuilt as an unsigned 16-bit value: bytes 0x01 and 0x2C give 1 * 256 +
				// 44 = 300.
				savedScore = (saveData[3] & 255) * 256 + (saveData[4] & 255);
				maxLevelUnlocked = saveData[5];
			}
			catch (Exception ex)
			{
			}
		}
	}
	/**
	 * Static so it can be called without a canvas reference; it updates the cached values, raises
	 * maxLevelUnlocked if needed and rewrites the whole record.
	 */
	public static void saveProgress(int level, int lives, int score)
	{
		savedLives = lives;
		savedLevel = level;
		savedScore = score;
		if (savedLevel > maxLevelUnlocked)
			maxLevelUnlocked = savedLevel;
		saveData[1] = (byte)savedLevel;
		saveData[2] = (byte)savedLives;
		// Only the low 16 bits of the score are kept, so a score of 70000 reads back as 4464.
		saveData[3] = (byte)(savedScore / 256);
		saveData[4] = (byte)(savedScore % 256);
		saveData[5] = (byte)maxLevelUnlocked;
		writeSave();
	}
	public void loadPurchases()
	{
		if (saveLength > 0)
		{
			// A stored tier above 4 is ignored, which leaves purchaseTier at its current value.
			if (saveData[0] <= 4)
				purchaseTier = saveData[0];
			pendingSends = saveData[9];
		}
	}
	public void savePurchases()
	{
		saveData[0] = (byte)purchaseTier;
		saveData[9] = (byte)pendingSends;
		writeSave();
	}
	public void applyOptions()
	{
		// Options default to on and are replaced by the stored bytes, where only a value of 1
		// means on; the backlight is then set to match flag 2.
		optionFlags[0] = optionFlags[1] = optionFlags[2] = true;
		if (saveLength > 0)
		{
			optionFlags[0] = saveData[6] == 1;
			optionFlags[1] = saveData[7] == 1;
			optionFlags[2] = saveData[8] == 1;
		}
		if (optionFlags[2]) Light.setLightOn();
		else Light.setLightOff();
	}
	public void saveOptions()
	{
		// Flags are stored as 0 or 1 in bytes 6 to 8, the same form that applyOptions reads back.
		saveData[6] = (byte)(optionFlags[0] ? 1 : 0);
		saveData[7] = (byte)(optionFlags[1] ? 1 : 0);
		saveData[8] = (byte)(optionFlags[2] ? 1 : 0);
		writeSave();
	}
}
