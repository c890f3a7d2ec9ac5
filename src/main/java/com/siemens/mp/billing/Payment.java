package com.siemens.mp.billing;

import com.siemens.mp.NotAllowedException;
import com.siemens.mp.gsm.SMS;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * This class performs a payment for the items specified.<br>
 * The reference application shows a dialog with a yes / no question to
 * verify the users acceptance of the payment. After yes has
 * been chosen the payment SMS is sent automatically.
 * <br>
 * In addition the reference application offers access to a price info
 * server showing the most current price information. The last price info
 * received is stored locally.
 */

public final class Payment implements CommandListener {

  // Class constants
  private static final String priceUrl = "http://203.0.113.10/otap/pd.asp?appid=YOUR_APP_ID&oper=41";

  // Attributes
  // needs to hold the payment text
  private static byte[] smsPayload = null;
 
  // class settings -- CUSTOMIZE IN WORKSPACE
  /**
   * This array defines the payment text for the different items to be paid. See the
   * buy credit method of this class.
   */
  private static byte[][] payloadPrefixes =
	{
		{0x74, 0x36, 0x01, 0x4d, 0x6a, 0x1b, 0x28, (byte)0x80},
		{0x74, 0x36, 0x03, 0x42, 0x79, 0x42, 0x48, (byte)0x80},
		{0x74, 0x36, 0x01, 0x38, 0x48, 0x70, 0x38, (byte)0x80},
		{0x74, 0x36, 0x03, 0x10, 0x56, 0x30, 0x30, (byte)0x80},
		{0x74, 0x36, 0x01, 0x1d, 0x47, 0x18, 0x60, (byte)0x80}
	};


  /**
   * This array defines the short code numbers for the different items paid. Not
   * necessarily all items need to be sent to the same short code. Analogous to above
   * please customize to fit your deployment.
   */
	private static String[] shortCodes =
	{
		"555000", "555000","555000", "555000","555000"
	};

	
  // Number of miliseconds to wait for a sending failure before retry.
	private static int retryDelay;
	
	// Number of retries in case of errors.
	private static int retryCount;
	
	// states
	private static boolean smsFailed;
	
	// GUI
	private static final Command yesCommand = new Command("Ja", Command.SCREEN,0);
	private static final Command noCommand = new Command("Nein", Command.SCREEN,2);
	private static final Command refreshCommand = new Command("Aktual.", Command.SCREEN,4);
	private static final Command priceInfoCommand = new Command("Preis Info", Command.SCREEN,1);
	private static final Command backCommand = new Command("Zur" + ((char) 252 /* ü */) + "ck",  Command.BACK,3);
	private static final Command closeCommand = new Command("Zur" + ((char) 252 /* ü */) + "ck",  Command.SCREEN,0);
	private static int userChoice;
	
	// operator check
	private static final String countryCode = System.getProperty("com.siemens.MCC");
	private static final String networkCode = System.getProperty("com.siemens.MNC");
	private static final String requiredCountryCode = "232";
	private static final String[] allowedNetworkCodes = { "03"};
	
	// names to identify the different IDs
	private static String[] itemNames =
	{
		"Highscore sending", "Level 2", "Level 3", "Level 4","Level 5 - 10"
	};
	
	/**
	 * ID of the item currently being purchased
	 */
	private static int selectedItem;


  // Members
  private static MIDlet midlet = null;
  private static Form form = null;
  // String for price info, needs also to hold the SMS payment text.
  private static StringItem infoItem = null;
  private static Displayable previousScreen = null;
  private static boolean commandReceived=true;
  private static boolean purchased;
  
  /**
   * Private default Constructor.
   */
  private Payment(){
  }

  /**
   *
   * @param midlet MIDlet to pass to the SMS interface. Needed to activate screens.
   * @param retryDelay delay to wait in case of SMS sending errors
   * @param retryCount number of retries
   */
  public Payment(MIDlet midlet, int retryDelay, int retryCount) {
    Payment.midlet = midlet;
    Payment.retryDelay = retryDelay;
    Payment.retryCount = retryCount;
    smsFailed = false;
    purchased = false;
    form = new Form("");
    // String for price info, needs also to hold the SMS payment text.
    infoItem = new StringItem("", "");
    form.append(infoItem);
  }
  
  /**
   * Calls the above constructor with a default retry delay of 3000 milliseconds
   * and 3 retries.
   * @param midlet MIDlet parameter passed directly to the SMS class. Needed to activate screens.
   */
  public Payment(MIDlet midlet) {
	  this(midlet, 3000, 3);
  }
  
  /**
   * Checks that the SIM belongs to a supported country and network operator.
   * @throws SecurityException if the operator is not supported
   */
  public void checkOperator() throws SecurityException
  {
    System.gc();
    boolean networkOk = false;
    for (int i = 0; i < allowedNetworkCodes.length; i++)
    {
      if (networkCode != null && networkCode.equals(allowedNetworkCodes[i]))
      {
        networkOk = true;
      }
    }
    if (countryCode != null && countryCode.equals(requiredCountryCode)
                              && networkOk)
    {
      /*ok*/
    }
    else
    {
      String txt = "Falsche Version der Anwendung. " +
                 "Bitte laden Sie sich die f" + ((char) 252) +
      "r Ihren Anbieter erforderliche Anwendung von wap.vendor.example herunter.";
      throw new SecurityException(txt);
    }
  }
 

  
  /**
   * Pays for the item with the parameter identifier, sending an SMS without any additional information.<p/>
   * Throws IOException in case of technical problems.
   * @param identifier  IDs identify the things to buy. Definition as in {@link #itemNames itemNames}
   * @return <code>true</code> SMS has been sent.
   * @throws IOException
   * @throws IllegalArgumentException in case of an invalid identifier parameter
   * @throws SecurityException if the network operator is not supported
   */
  public boolean buyCredit(final int identifier) throws IOException, IllegalArgumentException, SecurityException
  {
    return buyCredit(identifier, (byte[])null);
  }
  
  /**
   * Pays for the item with the parameter identifier, sending an SMS with the parameter for additional payload.<br>
   * Throws IOException in case of technical problems.
   * @param identifier  IDs identify the things to buy. Definition as in {@link #itemNames itemNames}
   * @param payload
   * @return <code>true</code> SMS has been sent.
   * @throws IOException
   * @throws IllegalArgumentException in case of an invalid identifier parameter
   * @throws SecurityException if the network operator is not supported
   */
  public boolean buyCredit(final int identifier, final String payload) throws IOException, IllegalArgumentException, SecurityException
  {
    if (payload != null)
      return buyCredit(identifier, payload.getBytes());
    else
      return buyCredit(identifier, (byte[])null);
  }
  
  /**
   * Pays for the item with the parameter identifier, sending an SMS with the parameter for additional payload.<br>
   * Throws IOException in case of technical problems.
   * @param identifier  IDs identify the things to buy. Definition as in {@link #itemNames itemNames}
   * @param payload 132 bytes max, longer arrays will cause an exception!
   * @return <code>true</code> SMS has been sent.
   * @throws IOException
   * @throws IllegalArgumentException in case of an invalid identifier parameter
   * @throws SecurityException if the network operator is not supported
   */
  public boolean buyCredit(final int identifier, final byte[] payload) throws IOException, IllegalArgumentException, SecurityException
  {
    System.gc();
    previousScreen = Display.getDisplay(midlet).getCurrent();
    form.setCommandListener(this);
    purchased = false;
    
    if ((identifier < 0) || (identifier >= itemNames.length))
    {
      throw new IllegalArgumentException("Unbekanntes Merkmal '" +
                                         String.valueOf(identifier) + "'");
    }
    selectedItem = identifier;
    
    if ((payload != null) && (payload.length > 132))
      throw new IllegalArgumentException("Parameter ist ung"+ ((char) 252) +"ltig");
 
    // create new payload array or use the one that is already available
    if (payload!=null){    
    	smsPayload = new byte[payloadPrefixes[selectedItem].length+payload.length];
    	System.arraycopy(payloadPrefixes[selectedItem], 0, smsPayload, 0, payloadPrefixes[selectedItem].length);
    	System.arraycopy(payload, 0, smsPayload, payloadPrefixes[selectedItem].length, payload.length);
    } else {
    	smsPayload = payloadPrefixes[selectedItem];
    }
    
    // check if operator is ok
    try { checkOperator(); }
    catch (SecurityException exc) { showWrongVersion(); }

     
     // payment request
    showPaymentRequest();
    
    // Abort in case of error
    if ( smsFailed ) {
      restoreScreen();
      throw new IOException("SMS konnte nicht abgeschickt werden");
    }

    restoreScreen();
    return purchased;
  }

  /**
   * Records the command chosen by the user and releases the waiting screen.
   * @param screen Screen the command was chosen on
   */
  public void commandAction(Command command, Displayable screen)
  {
    if (command == yesCommand)
    {
      userChoice = 1;
      commandReceived = true;
    }
    else if (command == noCommand)
    {
      userChoice = 2;
      commandReceived = true;
    }
    else if (command == priceInfoCommand)
    {
      userChoice = 3;
      commandReceived = true;
    }
    else if (command == closeCommand)
    {
      userChoice = 5;
      commandReceived = true;
    }
    else if (command == refreshCommand)
    {
      userChoice = 6;
      commandReceived = true;
    }
    else if (command == backCommand)
    {
      userChoice = 7;
      commandReceived = true;
    }
  }

  // screens
  private void showPaymentRequest()
  {
    form.setTitle("Zahlungsantrag");
    infoItem.setText("'" + itemNames[selectedItem] +
                     "' per premium price SMS kaufen? " +
                     "Preisinfo finden Sie unter Optionen.");
    removeCommands(form);
    form.addCommand(yesCommand);
    form.addCommand(noCommand);
    form.addCommand(priceInfoCommand);
    Display.getDisplay(midlet).setCurrent(form);
    waitForCommand();
    switch (userChoice)
    {
      case 1:
        removeCommands(form);
        infoItem.setText("Sende SMS\ue400");
        // sending
        purchased = sendSms();
        break;
      case 2:
        purchased = false;
        break;
      case 3:
        showPriceInfo();
        showPaymentRequest();
        break;
    }
  }
  
  /**
   * Sending the SMS using the payload specified.
   * @return <code>true</code> if the SMS has been sent
   */
  private boolean sendSms() {
	  try {
		  int retryRemaining =this.retryCount;
		  smsFailed = false;
		  while (true) {
			  try{
				  SMS.send(shortCodes[selectedItem], smsPayload);
				  smsFailed = false;
				  return true;
			  } catch (java.io.IOException e) {
				  smsFailed = true;
				  try {
					  Thread.sleep(this.retryDelay);
				  } catch (InterruptedException ie) {
					  return false;
				  }
				  if (--retryRemaining <= 0) return false;
			  }
		  }
	  } catch (NotAllowedException e) {
		  return false;
	  } catch (Exception e) {
		  return false;
	  }
  }


  private void showPriceInfo()
  {
    form.setTitle("Preis Information");
    infoItem.setText(loadPriceInfo());
    removeCommands(form);
    form.addCommand(backCommand);
    form.addCommand(refreshCommand);
    Display.getDisplay(midlet).setCurrent(form);
    waitForCommand();
    switch (userChoice)
    {
      case 6:
        infoItem.setText("Verbindung mit Preis Server wird aufgebaut" + (char)0xe400);
        removeCommands(form);
        fetchPriceInfo(infoItem);
        form.addCommand(backCommand);
        waitForCommand();
        break;
    }
  }

  private String loadPriceInfo()
  {
    String priceInfo = "Bitte Preis Information aktualisieren!";
    RecordStore recordStore = null;
    try
    {
      recordStore = RecordStore.openRecordStore(
        "RS_PriceInfo_v1", false);
      if (recordStore.getNumRecords() == 1)
      {
        final ByteArrayInputStream bais = new ByteArrayInputStream(
          recordStore.getRecord(1));
        final DataInputStream dis = new DataInputStream(bais);
        priceInfo = dis.readUTF();
        dis.close();
      }
    }
    catch (final Exception e)
    {}
    finally
    {
      try
      {
        if (recordStore != null)
        {
          recordStore.closeRecordStore();
        }
      }
      catch (final Exception e)
      {}
    }
    return priceInfo;
  }

  private void savePriceInfo(final String priceText)
  {
    RecordStore recordStore = null;
    ByteArrayOutputStream baos = null;
    try
    {
      // serialize price info
      baos = new ByteArrayOutputStream();
      final DataOutputStream dos = new DataOutputStream(baos);
      dos.writeUTF(priceText);
      final byte[] priceData = baos.toByteArray();
      // open recordstore
      recordStore = RecordStore.openRecordStore(
        "RS_PriceInfo_v1", true);
      // save price info
      if (recordStore.getNumRecords() == 0)
      {
        recordStore.addRecord(priceData, 0, priceData.length);
      }
      else
      {
        recordStore.setRecord(1, priceData, 0, priceData.length);
      }
    }
    catch (final Exception e)
    {}
    finally
    {
      try
      {
        if (recordStore != null)
        {
          recordStore.closeRecordStore();
        }
        if (baos != null)
        {
          baos.close();
        }
      }
      catch (final Exception e)
      {}
    }
  }
  
  /** Warning to the user regarding wrong software version.
   */
  private void showWrongVersion() {
	  form.setTitle("Zahlungsantrag");
	  infoItem.setText("Falsche Version der Anwendung. " +
              "Bitte laden Sie sich die f" + ((char) 252) +
              "r Ihren Anbieter erforderliche Anwendung von wap.vendor.example herunter.");
	  removeCommands(form);
	  form.addCommand(closeCommand);
	  Display.getDisplay(midlet).setCurrent(form);
	  waitForCommand();
	  restoreScreen();
	  throw new SecurityException("Falsche Version der Anwendung. "
                                  + "Bitte laden Sie sich die f"
                                  + ((char) 252) + "r Ihren Anbieter "
                                  + "erforderliche Anwendung von "
                                  + "wap.vendor.example herunter.");
  }
  
  private void fetchPriceInfo(final StringItem strItem)
  {
    HttpConnection con = null;
    InputStream is = null;
    final StringBuffer sbuf = new StringBuffer();
    try
    {
      con = (HttpConnection) Connector.open(priceUrl);
      is = con.openInputStream();
      if (con.getType().toLowerCase().startsWith("text/plain"))
      {
        final long bytes2read = con.getLength();
        if (bytes2read <= 0)
        {
          int c;
          while ((c = is.read()) != -1)
          {
            sbuf.append((char) c);
          }
        }
        else
        {
          // read the announced number of bytes in chunks
          final ByteArrayOutputStream received = new ByteArrayOutputStream();
          final byte[] buffer = new byte[256];
          long remaining = bytes2read;
          int count;
          while ((remaining > 0)
                 && ((count = is.read(buffer, 0,
                       (int) Math.min((long) buffer.length, remaining))) != -1))
          {
            received.write(buffer, 0, count);
            remaining -= count;
          }
          if (received.size() > 0)
          {
            sbuf.append(new String(received.toByteArray()));
          }
        }
        // create string information
        final String priceText = sbuf.toString();
        if (priceText.length() > 0)
        {
          strItem.setText(priceText);
          savePriceInfo(priceText);
        }
        else
        {
          strItem.setText("Konnte keine Preis Angabe bekommen");
        }
      }
      else
      {
        throw new Exception("Konnte keine Preis Angabe bekommen");
      }
    }
    catch (final Exception ex)
    {
      strItem.setText("Konnte keine Preis Angabe bekommen");
    }
    finally
    {
      try
      {
        if (is != null)
        {
          is.close();
        }
        if (con != null)
        {
          con.close();
        }
      }
      catch (final Exception ex1)
      {}
    }
  }

  /**
   * Wait until a user selectes a command.
   */
  private void waitForCommand()
  {
    commandReceived = false;
    while (commandReceived == false)
    {
      try
      {
        // wait some time to release the processor
        Thread.currentThread().sleep(250L);
      }
      catch (InterruptedException ex4)
      {}
    }
  }
  
  /**
   * Removes all commands of the reference application.
   */

  private void removeCommands(Form currentform)
  {
    currentform.removeCommand(yesCommand);
    currentform.removeCommand(noCommand);
    currentform.removeCommand(refreshCommand);
    currentform.removeCommand(priceInfoCommand);
    currentform.removeCommand(backCommand);
    currentform.removeCommand(closeCommand);
  }
  
  /**
   * This helper methods restores the previous display content.
   */
  private void restoreScreen() {
    form.setCommandListener(null);
    Display.getDisplay(midlet).setCurrent(previousScreen);
  }
}
