package Paytm;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.swing.JOptionPane;

import jssc.SerialPort;
import jssc.SerialPortException;

import org.json.JSONObject;

/**
 * Each display call opens the serial port, prepares one BMP file, streams it to the device and
 * closes the port in finally. LOGGER is static, so the level set by one call's debugMode also
 * applies to every other instance until the next call changes it.
 */
public class QrDisplay implements IQrDisplay
{
	// logger to print log messages
	private static final Logger LOGGER = Logger.getLogger(QrDisplay.class.getName());
	// handler writing the log to the log file, added to the logger once for all instances
	private static FileHandler handler;
	
	/**
	 * All paths below depend on the JVM's working directory, not on the jar's location.
	 */
	private static final String CURRENT_DIR_PATH = System.getProperty("user.dir");
	private static final String IMAGE_RESOURCES = CURRENT_DIR_PATH + "/images/resources/";
	private static final String TRANSACTION_DIR = CURRENT_DIR_PATH + "/transactions/";
	
	private static final String FONT_PATH = "/paytm_res/OpenSans-Bold.ttf";
	private static final String PORT_SCRIPT_PATH = "/paytm_res/get-port.sh";
	/**
	 * sh needs a real file path, so the classpath script is copied out before it can be run.
	 */
	private static final String PORT_SCRIPT_COPY_PATH = CURRENT_DIR_PATH + "/get-port.sh";
	
	private static final String HOME_SCREEN_PATH = IMAGE_RESOURCES + "_home.bmp";
	private static final String OFFER_SCREEN_PATH = IMAGE_RESOURCES + "_offer.bmp";
	private static final String PAYTM_LOGO_PATH = IMAGE_RESOURCES + "_paytmlogo.bmp";
	private static final String SUCCESS_SCREEN_PATH = IMAGE_RESOURCES + "_success.bmp";
	private static final String BACKGROUND_IMAGE_PATH = IMAGE_RESOURCES + "_background.bmp";
	private static final String CURRENCY_IMAGE_PATH = IMAGE_RESOURCES + "_currency.bmp";
	private static final String CURRENCY_SUCCESS_IMAGE_PATH = IMAGE_RESOURCES + "_currencySuccess.bmp";
	
	
	/**
	 * Constructor to create transactions directory and to configure logger
	 */
	public QrDisplay()
	{
		// create transactions dir
		File txnDir = new File(TRANSACTION_DIR);
        // If the directory cannot be created, the later ImageIO.write into it throws and the
        // display method returns false.
        if(!txnDir.exists())
        {
            txnDir.mkdir();
        }
        
        // adding handler to the logger to write the log in log file, if no instance did before
		try
		{
			// Because handler is static, this check keeps later instances from adding a second
			// handler, which would write every record twice.
			if(handler == null)
			{
				// append=true keeps earlier runs' records in the file.
				handler = new FileHandler(CURRENT_DIR_PATH + "/logger.txt",true);
				handler.setFormatter(new SimpleFormatter());
				LOGGER.addHandler(handler);
				// Without this, every record would also reach the root logger's console handler.
				LOGGER.setUseParentHandlers(false);
			}
		}
		catch(Exception e)
		{
			StringBuilder message = new StringBuilder("Error:\n" + e.getMessage() + "\n\nStack Trace:\n");
			StackTraceElement[] elements = e.getStackTrace();
			for(StackTraceElement element : elements)
			{
				message.append(element + "\n");
			}
			// If the file handler failed, parent handlers are still active, so this record goes to
			// the console. The constructor completes either way.
			JOptionPane.showMessageDialog(null, message.toString(), "Error", JOptionPane.INFORMATION_MESSAGE);
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
		}
	}
	
	
	/*
	* Name : 		showHomeScreen()
	* Description : this function send home image to device
	* returns : 	true if home image sent successfully
	*/	
	public boolean showHomeScreen(String mid, String portName, int baudRate, int parity, int dataBits, int stopBits, int debugMode,String posId)
	{
		// Values other than 0 and 1 leave the level from the previous call in place.
		if (debugMode==0)
        {
			LOGGER.setLevel(Level.OFF);
        }
        else if (debugMode==1)
        {
        	LOGGER.setLevel(Level.ALL);
        }
		
		LOGGER.log(Level.INFO,"showHomeScreen() just called");
		LOGGER.log(Level.INFO,"arguments :: mid=[" + mid +
						 "],portName=[" + portName +
						 "],baudRate=[" + baudRate +
						 "],parity=[" + parity +
						 "],dataBits=[" + dataBits +
						 "],stopBits=[" + stopBits +
						 "],debugMode=[" + debugMode +
						 "],posId=[" + posId + "]");
		
		SerialPort sp = null;
		
		try
		{
			LOGGER.log(Level.INFO,"Calling connect() now");
			sp = connect(mid, portName, baudRate, parity, dataBits, stopBits, debugMode,posId);
			
			if(sp == null)
			{
				LOGGER.log(Level.INFO,"sp is null, returning false from here");
				throw new Exception("Device is not available");
			}
			
			LOGGER.log(Level.INFO,"Calling downloadImage() now");
			String fileName = HOME_SCREEN_PATH;
			// The offer image takes precedence when present. downloadOfferImage deletes it
			// whenever a download fails, so its presence means the last download succeeded.
			if(new File(OFFER_SCREEN_PATH).exists())
			{
				fileName = OFFER_SCREEN_PATH;
			}
			boolean downloaded = downloadImage(sp,fileName);
			
			if(downloaded)
			{
				LOGGER.log(Level.INFO,"Returning true, image sent to device : " + HOME_SCREEN_PATH);
				return true;
			}
			else
			{
				LOGGER.log(Level.INFO,"Returning false, image can't be sent to device : " + HOME_SCREEN_PATH);
				return false;
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			StringBuilder message = new StringBuilder("Error:\n" + e.getMessage() + "\n\nStack Trace:\n");
			StackTraceElement[] elements = e.getStackTrace();
			for(StackTraceElement element : elements)
			{
				message.append(element + "\n");
			}
			// The dialog is modal and blocks this thread. The finally block, and so the port
			// close, runs only after it is dismissed.
			JOptionPane.showMessageDialog(null, message.toString(), "Error", JOptionPane.INFORMATION_MESSAGE);
			LOGGER.log(Level.INFO,"Returning false");
			return false;
		}
		finally
		{
			// closing the serial port
			if(sp != null)
			{
				LOGGER.log(Level.INFO,"Calling disconnect() now");
				// disconnect() logs and swallows its own errors, so this finally block never
				// throws and never replaces the return value.
				disconnect(sp,debugMode);
			}
		}
	}
	
	
	/*
	* Name : 		showSuccessScreen()
	* Description : this function send success image with order amount to device
	* returns : 	true if success image sent successfully
	*/		
	public boolean showSuccessScreen(String mid, String portName, int baudRate, int parity, int dataBits, int stopBits, String order_id, String order_amount, String currencySign, int debugMode,String posId)
	{
		if (debugMode==0)
        {
			LOGGER.setLevel(Level.OFF);
        }
        else if (debugMode==1)
        {
        	LOGGER.setLevel(Level.ALL);
        }
		
		LOGGER.log(Level.INFO,"showSuccessScreen() just called");
		LOGGER.log(Level.INFO,"arguments :: mid=[" + mid +
						 "],portName=[" + portName +
						 "],baudRate=[" + baudRate +
						 "],parity=[" + parity +
						 "],dataBits=[" + dataBits +
						 "],stopBits=[" + stopBits +
						 "],order_id=[" + order_id +
						 "],order_amount=[" + order_amount +
						 "],currencySign=[" + currencySign +
						 "],debugMode=[" + debugMode +
						 "],posId=[" + posId + "]");
		
		SerialPort sp = null;
		BufferedImage successImage = null;
		BufferedImage currencyImage = null;
		Graphics graphics = null;
		try
		{
			// check for currencySign
			if(currencySign == null || currencySign.equals(""))
			{
				currencySign = "\u20B9 "; // by default rupees symbol will be used
			}
			
			// getting formatted amount
			order_amount = getAmount(order_amount);
			
			// The amount is formatted before the port is opened, so a bad amount returns false
			// without touching the device.
			LOGGER.log(Level.INFO,"Calling connect() now");
			sp = connect(mid, portName, baudRate, parity, dataBits, stopBits, debugMode,posId);
			
			if(sp == null)
			{
				LOGGER.log(Level.INFO,"sp is null, returning false from here");
				throw new Exception("Device is not available");
			}
			
			// adding SUCCESS screen image to this image
			successImage = ImageIO.read(new File(SUCCESS_SCREEN_PATH));
			
			// using currency image if available
			if(new File(CURRENCY_SUCCESS_IMAGE_PATH).exists())
			{
				// A missing file makes ImageIO.read throw. A file with no matching reader returns
				// null and fails once it is drawn.
				currencyImage = ImageIO.read(new File(CURRENCY_SUCCESS_IMAGE_PATH));
			}
			
			// creating graphics from the image to change fonts and draw text
			graphics = successImage.getGraphics();
			
			// reading font file
			InputStream fontStream = this.getClass().getResourceAsStream(FONT_PATH);
			// Font.createFont does not close the stream it reads, so the stream is closed on the
			// next line.
			Font font = Font.createFont(Font.TRUETYPE_FONT, fontStream);
			fontStream.close();
			font = font.deriveFont(32f);
			graphics.setColor(Color.BLACK);
			graphics.setFont(font);
			FontMetrics metrics = graphics.getFontMetrics(font);
			
			// now add the order amount
			if(currencyImage == null)
			{
				// use the currency sign as text
				LOGGER.log(Level.INFO,"Currency image is null, using currency sign : " + currencySign);
				order_amount = currencySign + order_amount;
				// x = (W - textWidth)/2 centres the text, and 264 is the baseline. For example,
				// W=400 and a text width of 120 give x=140.
				graphics.drawString(order_amount, (successImage.getWidth() - metrics.stringWidth(order_amount)) / 2, 264);
			}
			else
			{
				LOGGER.log(Level.INFO,"Currency image is not null, using it with order amount : " + order_amount);
				
				// The leading space is counted in the width used for centring. The text starts at
				// (W - textWidth + iconWidth)/2 and the icon 25 px left of that. For example,
				// W=400, text 120 and icon 30 put the text at x=155 and the icon at x=130.
				order_amount = " " + order_amount;
				
				// getting the start position of the currency image
				graphics.drawImage(currencyImage, ((successImage.getWidth() - metrics.stringWidth(order_amount) + currencyImage.getWidth()) / 2) - 25, 230, currencyImage.getWidth(), currencyImage.getHeight(), null); 
				
				graphics.drawString(order_amount, (successImage.getWidth() - metrics.stringWidth(order_amount) + currencyImage.getWidth()) / 2, 264);
			}
			
			// The file name is fixed and overwritten on every call. Concurrent calls in the same
			// working directory share it.
			String img = TRANSACTION_DIR + "transaction_success.bmp";
			ImageIO.write(successImage, "bmp", new File(img));
			
			LOGGER.log(Level.INFO,"Calling downloadImage() now");
			boolean downloaded = downloadImage(sp,img);
			
			if(downloaded)
			{
				LOGGER.log(Level.INFO,"Returning true, image sent to device : " + img);
				return true;
			}
			else
			{
				LOGGER.log(Level.INFO,"Returning false, image can't be sent to device : " + img);
				return false;
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			StringBuilder message = new StringBuilder("Error:\n" + e.getMessage() + "\n\nStack Trace:\n");
			StackTraceElement[] elements = e.getStackTrace();
			for(StackTraceElement element : elements)
			{
				message.append(element + "\n");
			}
			JOptionPane.showMessageDialog(null, message.toString(), "Error", JOptionPane.INFORMATION_MESSAGE);
			LOGGER.log(Level.INFO,"Returning false");
			return false;
		}
		finally
		{
			// closing the serial port
			if(sp != null)
			{
				LOGGER.log(Level.INFO,"Calling disconnect() now");
				disconnect(sp,debugMode);
			}
			
			if(graphics != null)
			{
				graphics.dispose();
				LOGGER.log(Level.INFO,"Graphics disposed");
			}
			
			// flushing BufferedImages
			LOGGER.log(Level.INFO,"Flushing BufferedImages now");
			if(successImage != null)
			{
				successImage.flush();
			}
			
			if(currencyImage != null)
			{
				currencyImage.flush();
			}
		}
	}
	
	
	/*
	* Name : 		displayTxnQr()
	* Description : this function send dynamic QR image to the QR display
	* returns : 	true if image sent to QR device successfully
	*/		
	public boolean displayTxnQr(String mid, String portName, int baudRate, int parity, int dataBits, int stopBits, String order_id, String order_amount, String qrcode_id, String currencySign, int debugMode, String posId)
	{
		if (debugMode==0)
        {
			LOGGER.setLevel(Level.OFF);
        }
        else if (debugMode==1)
        {
        	LOGGER.setLevel(Level.ALL);
        }
		
		LOGGER.log(Level.INFO,"displayTxnQr() just called");
		LOGGER.log(Level.INFO,"arguments :: mid=[" + mid +
						 "],portName=[" + portName +
						 "],baudRate=[" + baudRate +
						 "],parity=[" + parity +
						 "],dataBits=[" + dataBits +
						 "],stopBits=[" + stopBits +
						 "],order_id=[" + order_id +
						 "],order_amount=[" + order_amount +
						 "],qrcode_id=[" + qrcode_id +
						 "],currencySign=[" + currencySign +
						 "],debugMode=[" + debugMode +
						 "],posId=[" + posId + "]");
		
		SerialPort sp = null;
		BufferedImage backgroundImage = null;
		BufferedImage qrImage = null;
		BufferedImage currencyImage = null;
		BufferedImage paytmLogoImage = null;
		Graphics graphics = null;
		
		try
		{
			// check for currencySign
			if(currencySign == null || currencySign.equals(""))
			{
				currencySign = "\u20B9 "; // by default rupees symbol will be used
			}
			
			// getting formatted amount
			order_amount = getAmount(order_amount);
			
			// The amount is formatted before the port is opened, so a bad amount returns false
			// without touching the device.
			LOGGER.log(Level.INFO,"Calling connect() now");
			sp = connect(mid, portName, baudRate, parity, dataBits, stopBits, debugMode,posId);
			
			if(sp == null)
			{
				LOGGER.log(Level.INFO,"sp is null, returning false from here");
				throw new Exception("Device is not available");
			}
			
			// creating dynamic QR image for this transaction
			LOGGER.log(Level.INFO,"Calling createQrImage() now");
			createQrImage(order_id, qrcode_id, debugMode);
			// createQrImage throws on any failure, so this file is always the code just generated
			// and never a leftover. The QR is centred horizontally, and its y is that same
			// horizontal gap plus 160. For example, a 400-wide background with a 280 QR gives (60,
			// 220).
			qrImage = ImageIO.read(new File(TRANSACTION_DIR + "qr.bmp"));
			
			// reading background image
			backgroundImage = ImageIO.read(new File(BACKGROUND_IMAGE_PATH));
			
			// using currency image if available
			if(new File(CURRENCY_IMAGE_PATH).exists())
			{
				currencyImage = ImageIO.read(new File(CURRENCY_IMAGE_PATH));
			}
			
			// creating graphics from the image to change fonts and draw text
			graphics = backgroundImage.getGraphics();
			
			// drawing the QR image on the background
			graphics.drawImage(qrImage, (backgroundImage.getWidth() - qrImage.getWidth()) / 2, (backgroundImage.getWidth() - qrImage.getWidth()) / 2 + 160, qrImage.getWidth(), qrImage.getHeight(), null);
			
			// adding paytm logo at the center of QR image
			// only if QR code data is short
			if((qrcode_id.length() < 25) && new File(PAYTM_LOGO_PATH).exists())
			{
				// The logo hides the centre modules, and only the H error-correction level set in
				// createQrImage lets scanners still read the code. Shorter data gives fewer,
				// larger modules, so the logo covers fewer of them. Data of 25 or more characters
				// is drawn without the logo.
				paytmLogoImage = ImageIO.read(new File(PAYTM_LOGO_PATH));
				graphics.drawImage(paytmLogoImage, (backgroundImage.getWidth() - paytmLogoImage.getWidth()) / 2, (backgroundImage.getWidth() - paytmLogoImage.getWidth()) / 2 + 160, paytmLogoImage.getWidth(), paytmLogoImage.getHeight(), null);
			}
			
			// reading font file
			InputStream fontStream = this.getClass().getResourceAsStream(FONT_PATH);
			Font font = Font.createFont(Font.TRUETYPE_FONT, fontStream);
			fontStream.close();
			font = font.deriveFont(40f);
			graphics.setColor(Color.BLACK);
			graphics.setFont(font);
			FontMetrics metrics = graphics.getFontMetrics(font);
			
			// now add the order amount at the center of this image
			if(currencyImage == null)
			{
				// use the currency sign as text
				LOGGER.log(Level.INFO,"Currency image is null, using currency sign : " + currencySign);
				order_amount = currencySign + order_amount;
				// Same centring as on the success screen, at a 40 pt size with baseline 117. In
				// the icon branch the icon's top edge is at 73.
				graphics.drawString(order_amount, (backgroundImage.getWidth() - metrics.stringWidth(order_amount)) / 2, 117);
			}
			else
			{
				LOGGER.log(Level.INFO,"Currency image is not null, using it with order amount : " + order_amount);
				
				order_amount = " " + order_amount;
				
				// getting the start position of the currency image
				graphics.drawImage(currencyImage, ((backgroundImage.getWidth() - metrics.stringWidth(order_amount) + currencyImage.getWidth()) / 2) - 25, 73, currencyImage.getWidth(), currencyImage.getHeight(), null); 
				
				graphics.drawString(order_amount, (backgroundImage.getWidth() - metrics.stringWidth(order_amount) + currencyImage.getWidth()) / 2, 117);
			}
			
			// filepath to save the final image
			String img = TRANSACTION_DIR + "transaction_qr.bmp";
			// The file name is fixed and overwritten on every call. Concurrent calls in the same
			// working directory share it.
			ImageIO.write(backgroundImage, "bmp", new File(img));
			
			LOGGER.log(Level.INFO,"Calling downloadImage() now");
			boolean downloaded = downloadImage(sp,img);
			
			if(downloaded)
			{
				LOGGER.log(Level.INFO,"Returning true, image sent to device : " + img);
				return true;
			}
			else
			{
				LOGGER.log(Level.INFO,"Returning false, image can't be sent to device : " + img);
				return false;
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			StringBuilder message = new StringBuilder("Error:\n" + e.getMessage() + "\n\nStack Trace:\n");
			StackTraceElement[] elements = e.getStackTrace();
			for(StackTraceElement element : elements)
			{
				message.append(element + "\n");
			}
			JOptionPane.showMessageDialog(null, message.toString(), "Error", JOptionPane.INFORMATION_MESSAGE);
			LOGGER.log(Level.INFO,"Returning false");
			return false;
		}
		finally
		{
			// closing the serial port
			if(sp != null)
			{
				LOGGER.log(Level.INFO,"Calling disconnect() now");
				disconnect(sp,debugMode);
			}
			
			LOGGER.log(Level.INFO,"Flushing BufferedImages now");
			if(backgroundImage != null)
			{
				backgroundImage.flush();
			}
			
			if(graphics != null)
			{
				graphics.dispose();
			}
			
			if(qrImage != null)
			{
				qrImage.flush();
			}
			
			if(paytmLogoImage != null)
			{
				paytmLogoImage.flush();
			}
			
			if(currencyImage != null)
			{
				currencyImage.flush();
			}
		}
	}

	
	/*
	* Name : 		downloadHomeScreen()
	* Description : this function downloads the home/offer image from the server and sends it to the device
	* returns : 	true if image sent to device successfully
	*/		
	public boolean downloadHomeScreen(String mid, String portName, int baudRate, int parity, int dataBits, int stopBits, int debugMode,String posId,String MerchantKey)
	{
		if (debugMode==0)
        {
			LOGGER.setLevel(Level.OFF);
        }
        else if (debugMode==1)
        {
        	LOGGER.setLevel(Level.ALL);
        }
		
		LOGGER.log(Level.INFO,"downloadHomeScreen() just called");
		LOGGER.log(Level.INFO,"arguments :: mid=[" + mid +
						 "],portName=[" + portName +
						 "],baudRate=[" + baudRate +
						 "],parity=[" + parity +
						 "],dataBits=[" + dataBits +
						 "],stopBits=[" + stopBits +
						 "],debugMode=[" + debugMode +
						 "],posId=[" + posId +
						 "],MerchantKey=[***]");
		
		SerialPort sp = null;
		String returnMsg = "";
		String deviceId = "";
		
		try
		{
			LOGGER.log(Level.INFO,"Calling connect() now");
			sp = connect(mid, portName, baudRate, parity, dataBits, stopBits, debugMode,posId);
			if(sp == null)
			{
				LOGGER.log(Level.INFO,"sp is null, returning false from here");
				throw new Exception("Device is not available");
			}
			LOGGER.log(Level.INFO,"Calling downloadOfferImage() now");
			// sending {"cmd":"serialno"} to get serialno from device
	    	byte[] buff = {(byte)123,(byte)34,(byte)99,(byte)109,(byte)100,(byte)34,(byte)58,(byte)34,(byte)115,(byte)101,(byte)114,(byte)105,(byte)97,(byte)108,(byte)110,(byte)111,(byte)34,(byte)125};
	    	// The reply is awaited for up to 3 s. Null, blank or unrelated reads are skipped until
	    	// one contains "serialno".
	    	sp.writeBytes(buff);
	    	long startTime = System.currentTimeMillis();
	    	try
	    	{
		    	while(System.currentTimeMillis() - startTime < 3000)
		    	{
		    		returnMsg = sp.readString();
		    		returnMsg = (returnMsg == null) ? returnMsg : returnMsg.trim();
		    		LOGGER.log(Level.INFO,"Return Data from Device : " + returnMsg);
		    		
		    		if((returnMsg == null) || (returnMsg.equals("")) || (!returnMsg.contains("serialno")))
		    		{
		    			continue;
		    		}
		    		else
		    		{
		    			JSONObject jObject = new JSONObject(returnMsg);
		    			deviceId = jObject.getString("serialno");
		    			break;
		    		}
		    	}
	    	}
	    	catch(Exception e)
	    	{
	    		LOGGER.log(Level.SEVERE, e.getMessage(), e);
	    	}
	    	// A parse error or a timeout leaves deviceId empty. The request is still sent, just
	    	// without the deviceId field.
	    	LOGGER.log(Level.INFO,"deviceId : " + deviceId);
	    	// default image source
			String img = HOME_SCREEN_PATH;
			// use the offer image if it could be downloaded
			if(downloadOfferImage(mid, debugMode,posId,MerchantKey,"HOME",deviceId))
			{
				// On failure the stale offer file has already been deleted, so the plain home
				// image is used.
				img = OFFER_SCREEN_PATH;
			}
			LOGGER.log(Level.INFO,"image source : " + img);
			
			// The image goes out over the same open port that answered the serial number query.
			boolean downloaded = downloadImage(sp,img);
			
			LOGGER.log(Level.INFO,"File downloaded : " + downloaded);
			return downloaded;
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			StringBuilder message = new StringBuilder("Error:\n" + e.getMessage() + "\n\nStack Trace:\n");
			StackTraceElement[] elements = e.getStackTrace();
			for(StackTraceElement element : elements)
			{
				message.append(element + "\n");
			}
			JOptionPane.showMessageDialog(null, message.toString(), "Error", JOptionPane.INFORMATION_MESSAGE);
			LOGGER.log(Level.INFO,"Returning false");
			return false;
		}
		finally
		{
			// closing the serial port
			if(sp != null)
			{
				LOGGER.log(Level.INFO,"Calling disconnect() now");
				disconnect(sp,debugMode);
			}
		}
	}
	
	
	/*
	* Name : 		connect()
	* Description : this function opens the serial port
	* returns : 	SerialPort if success, null otherwise
	*/			
	private SerialPort connect(String mid, String portName, int baudRate, int parity, int dataBits, int stopBits, int debugMode,String posId)
	{
		LOGGER.log(Level.INFO,"connect() just called");
	    
		// There are at most two attempts. The first uses the given portName and the second uses
		// the name detected by getPortNo(). If the second attempt also fails, detection runs once
		// more, but its result is not used.
		boolean opened = false;
		
		// looping twice to handle the case where we are detecting port implicitly
		for(int i = 0; i < 2; i++)
		{
			SerialPort sp = null;
			try
			{
				sp = new SerialPort(portName);
				// default enabling rtsEnabled and dtrEnabled
			    boolean rtsEnabled = true, dtrEnabled = true;
			    // open the port only if it is not opened already
			    if(!sp.isOpened())
			    {
			    	opened = sp.openPort();
				    if(opened)
				    {
				    	// jssc's setParams takes data bits and stop bits before parity, which is a
				    	// different order from this method's parameters. The ints are passed
				    	// through unchanged, so callers must use jssc's SerialPort constants.
				    	LOGGER.log(Level.INFO,portName + " : port opened successfully, returning port");
				    	// setting port params to the passed values
				    	sp.setParams(baudRate, dataBits, stopBits, parity, rtsEnabled, dtrEnabled);
				    	return sp;
				    }
				    else
				    {
				    	LOGGER.log(Level.INFO,portName + " : can't open port");
				    	// sp is cleared so that the catch below does not try to close a port that
				    	// never opened.
				    	sp = null;
				    	throw new SerialPortException(portName, "openPort()", "Cannot open port");
				    }
			    }
			    else
			    {
			    	LOGGER.log(Level.INFO,portName + " : port is opened already, returning port");
			    	// setting port params to the passed values
			    	sp.setParams(baudRate, dataBits, stopBits, parity, rtsEnabled, dtrEnabled);
			    	return sp;
			    }
			}
			catch(SerialPortException e)
			{
				LOGGER.log(Level.SEVERE, e.getMessage(), e);
				// close the serial port
				if(sp != null)
				{
					disconnect(sp, debugMode);
				}
				// now retry it by detecting the port no
				LOGGER.log(Level.INFO,"Calling getPortNo() now");
				// The detected name replaces the given one whatever made the first attempt fail.
				// This includes a setParams failure on a port that did open, which was closed just
				// above.
				portName = getPortNo();
				// if port no is null or empty string then return null
				if(portName == null || portName.equals(""))
				{
					// An empty detection ends the search at once, without a second attempt.
					LOGGER.log(Level.INFO,"Returning null");
					return null;
				}
			}
			catch(Exception e)
			{
				// Exceptions other than SerialPortException keep portName, so the second pass
				// retries the same name.
				LOGGER.log(Level.SEVERE, e.getMessage(), e);
				// close the serial port
				if(sp != null)
				{
					disconnect(sp, debugMode);
				}
			}
		}
		
		LOGGER.log(Level.INFO,"Returning null");
		return null;
	}
	
	
	/*
	* Name : 		checkAndCreateScript()
	* Description : this function copies get-port.sh from the resources into the current directory
	* returns : 	true if can create the copy, false otherwise
	*/			
	private boolean checkAndCreateScript()
	{
		LOGGER.log(Level.INFO,"checkAndCreateScript() just called");
		
		try
		{
			File scriptFile = new File(PORT_SCRIPT_COPY_PATH);
			// An existing copy is reused as is. Changes to the bundled script take effect only
			// after the copy is deleted.
			if(scriptFile.exists())
			{
				LOGGER.log(Level.INFO,"script already exists");
				return true;
			}
			
			// create the copy of the script from the resource
			LOGGER.log(Level.INFO,"Creating copy of the script");
			
			InputStream inputStream = this.getClass().getResourceAsStream(PORT_SCRIPT_PATH);
			FileOutputStream outputStream = new FileOutputStream(scriptFile);
            byte[] bytes = new byte[1024];
			int read;
			while((read = inputStream.read(bytes)) != -1)
			{
	            outputStream.write(bytes, 0, read);
	        }
			
			outputStream.close();
			inputStream.close();
			
			LOGGER.log(Level.INFO,"Script copied successfully");
			return true;
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			LOGGER.log(Level.INFO,"Can't create copy of the script");
			return false;
		}
	}
    
    
	/*
	* Name : 		getPortNo()
	* Description : this function detects the COM port of the qr device
	* returns : 	port name if detected, null otherwise
	*/	
    private String getPortNo()
    {
    	LOGGER.log(Level.INFO,"getPortNo() just called");
    	
    	// process to get the port no
    	Process child = null;
    	
        try
        {
        	// detect current os
        	String osName = System.getProperty("os.name").toLowerCase();
        	// check for windows
        	boolean isWindows = osName.contains("windows");
        	// check for linux
        	boolean isLinux = osName.contains("linux");
        	
        	// list of commands
        	List<String> commands = new ArrayList<String>();
        	// variable to hold the identifier of the port
        	String portIdentifier = "";
        	// Operating systems other than Windows and Linux get null, so connect() gives up after
        	// the given port fails.
        	if(isWindows)
        	{
        		LOGGER.log(Level.INFO,"OS detected : Windows");
        		portIdentifier = "COM";
        		
        		// adding commands to detect port in windows using wmic
        		commands.add("wmic");
        		commands.add("path");
        		commands.add("WIN32_SerialPort");
        		commands.add("where");
        		// The filter is kept as one list element so the where clause, which contains
        		// spaces, reaches wmic as a single argument. Only serial ports whose PNPDeviceId
        		// matches the pattern are listed.
        		commands.add("PNPDeviceId like '%VID_04D8&PID_000A%'");
        		commands.add("GET");
        		commands.add("DEVICEID");
        	}
        	else if(isLinux)
        	{
        		LOGGER.log(Level.INFO,"OS detected : Linux");
        		// call to check that we can run get-port.sh
        		LOGGER.log(Level.INFO,"Calling checkAndCreateScript() now");
        		if(!checkAndCreateScript())
        		{
        			LOGGER.log(Level.INFO,"Returning null from here");
        			return null;
        		}
        		
        		portIdentifier = "/dev/tty";
        		
        		// add command to get the port no
        		commands.add("sh");
        		// Running the script through sh means the copy does not need execute permission.
        		commands.add(PORT_SCRIPT_COPY_PATH);
        	}
        	else
        	{
        		LOGGER.log(Level.INFO,"OS is other than Windows/Linux, returning null from here");
        		return null;
        	}
        	
        	// initialize process builder for process
			ProcessBuilder processBuilder = new ProcessBuilder(commands);
			LOGGER.log(Level.INFO,"Starting process to detect port");
            child = processBuilder.start();
            
            LOGGER.log(Level.INFO,"Get process inputstream");
            //Get the input stream and read from it
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(child.getInputStream()));
            LOGGER.log(Level.INFO,"Start reading from the inputstream");
            
            // variable to hold the process output
            String line = "";
            while(line != null)
            {
            	line = bufferedReader.readLine();
            	if(line == null)
        		{
            		LOGGER.log(Level.INFO,"End of output from process, returning null from here");
            		return null;
        		}
            	
            	// The first output line containing the identifier wins. Only stdout is read.
            	if(line.contains(portIdentifier))
            	{
            		// port detected
            		// reading the port from output and removing any white space
            		String portName = line.trim();
            		
            		LOGGER.log(Level.INFO,"Port detected : " + portName);
            		return portName;
            	}
            }
            
            return null;
        }
        catch(Exception e)
        {
        	LOGGER.log(Level.SEVERE, e.getMessage(), e);
        	LOGGER.log(Level.INFO,"Can't detect port, return null from here");
        	return null;
        }
        finally
        {
        	if(child != null)
        	{
        		// destroy() also runs after an early return, so a still-running command does not
        		// outlive this call.
        		child.destroy();
        	}
        }
    }
	
    
	/*
	* Name : 		disconnect()
	* Description : this function closes the serial port
	* returns : 	true if sp closed successfully, false otherwise
	*/		
	private boolean disconnect(SerialPort sp, int debugMode)
	{
		// This method never throws. It returns false for a null port or a failed close, and the
		// callers ignore the result.
		LOGGER.log(Level.INFO,"disconnect() just called");
		
		try
		{
			if(sp != null)
			{
				sp.closePort();
				LOGGER.log(Level.INFO,"Serial port closed");
				return true;
			}
			else
			{
				LOGGER.log(Level.INFO,"sp is null, returning false from here");
				return false;
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			return false;
		}
	}
	
	
	/*
	* Name : 		getTLSProtocol()
	* Description : this function returns SSLContext with TLS
	* returns : 	SSLContext if TLS supported, null otherwise
	*/		
	private static SSLContext getTLSProtocol()
	{
		// The newest protocol is tried first. null comes back only when none is available, and
		// callers treat that as failure. The returned context is not initialised yet.
		SSLContext sslContext;
		LOGGER.log(Level.INFO,"getTLSProtocol() just called");
		try
		{
			//Check TLS version 1.2
			sslContext = SSLContext.getInstance("TLSv1.2");
			LOGGER.log(Level.INFO,"Returning SSLContext with TLSv1.2");
			return sslContext;
		}
		catch (NoSuchAlgorithmException e1)
		{
			LOGGER.log(Level.SEVERE,"TLSv1.2 not supported");
			try
			{
				//Check TLS version 1.1
				sslContext = SSLContext.getInstance("TLSv1.1");
				LOGGER.log(Level.INFO,"Returning SSLContext with TLSv1.1");
				return sslContext;
			}
			catch (NoSuchAlgorithmException e2)
			{
				LOGGER.log(Level.SEVERE,"TLSv1.1 not supported");
				try
				{
					//Check TLS version 1.0
					sslContext = SSLContext.getInstance("TLSv1");
					LOGGER.log(Level.INFO,"Returning SSLContext with TLSv1");
					return sslContext;
				}
				catch (NoSuchAlgorithmException e3)
				{
					LOGGER.log(Level.SEVERE,"TLSv1 not supported");
					LOGGER.log(Level.INFO,"Returning null");
					return null;
				}
			}
		}
	}
	

	/*
	* Name : 		downloadImage()
	* Description : this function send image to the device
	* returns : 	true if image sent to device successful, false otherwise
	*/		
	private boolean downloadImage(SerialPort sp, String imagePath)
	{
		LOGGER.log(Level.INFO,"downloadImage() just called");
		
        try
        {
        	// passing the path of the file to read and get RGB565 values stored in byte array
        	LOGGER.log(Level.INFO,"Calling toBmp16() now");
            // The header below is a constant, while bmpdata grows with the image file's size.
            // Every image sent must therefore have the dimensions the header was built for.
            byte[] bmpdata = toBmp16(imagePath);
            
            // byte array for bitmap header corresponding to QR display resolution
            byte[] bmpheader = {(byte)66, (byte)77, (byte)54, (byte)176, (byte)4, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)54, (byte)0, (byte)0, (byte)0, (byte)40, (byte)0, (byte)0, (byte)0, (byte)64, (byte)1, (byte)0, (byte)0, (byte)224, (byte)1, (byte)0, (byte)0, (byte)1, (byte)0, (byte)16, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)176, (byte)4, (byte)0, (byte)19, (byte)11, (byte)0, (byte)0, (byte)19, (byte)11, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0};
            
            // append bmpheader to the bmpdata
            LOGGER.log(Level.INFO,"Calling concatArrays() now");
            byte[] buff = concatArrays(bmpheader, bmpdata);
            
            LOGGER.log(Level.INFO,"Calling clearBuffers() now");
            // Purging drops unread input, such as a late serial number reply, and any pending
            // output before the image is written.
            clearBuffers(sp);
            
            sp.writeBytes(buff);
            // sending break signal to device to take effect of bmp
			sp.sendBreak(1);
			
			// true means the bytes were handed to the port. No acknowledgement is read from the
			// device.
			return true;
        }
        catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			StringBuilder message = new StringBuilder("Error:\n" + e.getMessage() + "\n\nStack Trace:\n");
			StackTraceElement[] elements = e.getStackTrace();
			for(StackTraceElement element : elements)
			{
				message.append(element + "\n");
			}
			// The error is reported here, and false is returned rather than thrown, so callers
			// show no second dialog.
			JOptionPane.showMessageDialog(null, message.toString(), "Error", JOptionPane.INFORMATION_MESSAGE);
			LOGGER.log(Level.INFO,"Returning false");
			return false;
		}
	}
			

	/*
	* Name : 		clearBuffers()
	* Description : this function clears both in and out buffer of serial port
	* returns : 	None
	*/		
	private void clearBuffers(SerialPort sp) throws Exception
	{
	  LOGGER.log(Level.INFO,"clearBuffers() just called");
	  
	  // A failed purge is only logged, and sending continues.
	  boolean purged = sp.purgePort(SerialPort.PURGE_TXCLEAR | SerialPort.PURGE_RXCLEAR);
	  
	  if(purged)
	  {
		  LOGGER.log(Level.INFO,"IN/OUT buffers purged");
	  }
	  else
	  {
		  LOGGER.log(Level.INFO,"IN/OUT buffers couldn't be purged");
	  }
	  
	  return;
	}
	
	
	/*
	* Name : 			downloadOfferImage()
	* Description : this function download home/offer image from the server
	* returns : 	true if image downloaded and saved successfully
	*/		
	private boolean downloadOfferImage(String mid, int debugMode, String posId, String Merchantkey, String type, String deviceId)
    {
    	// The system property read below overrides the built-in endpoint.
    	LOGGER.log(Level.INFO,"downloadOfferImage() just called");
    	
    	//Paytm URL to get offer image
    	String OFFER_URL = System.getProperty("paytm.offer.url", "https://securegw.paytm.in/iot/iotservice/v2/file");
    	boolean returnResult = false;
    	String filepath = "";
    	HttpsURLConnection connection = null;
    	
        try
        {
        	// The same map is serialised as the body and signed for the header, so any new field
        	// must be added before both steps. A null mid throws, which returns false.
        	Map<String, String> body = new HashMap<>();
        	body.put("mid", mid.trim());
        	// posId and deviceId are left out when blank rather than sent as empty strings.
        	if(posId!=null && !posId.trim().equals(""))
            	body.put("posId", posId.trim());
        	if(deviceId!=null && !deviceId.trim().equals("")){
        		LOGGER.log(Level.INFO,"SerialNumber found : "+deviceId);
        		body.put("deviceId", deviceId.trim());
        	}
            body.put("type", type.trim());
            body.put("devicetype", "QR_DISPLAY");

            LOGGER.log(Level.INFO,"Calling getTLSProtocol now to get SSLContext with TLS");
            SSLContext sslContext = getTLSProtocol();
            if(sslContext == null)
            {
            	LOGGER.log(Level.INFO,"TLS not supported, returning false from here");
            	return false;
            }
            // Null key and trust managers mean the JVM's default key store and trust store are
            // used.
            sslContext.init(null, null, new SecureRandom());
            
            LOGGER.log(Level.INFO,"Checking offer URL");
            URL url = new URL(OFFER_URL);
            
            LOGGER.log(Level.INFO,"Opening connection");
            connection = (HttpsURLConnection) url.openConnection();
            LOGGER.log(Level.INFO,"Setting TLS protocol");
            connection.setSSLSocketFactory(sslContext.getSocketFactory());
            
            // preparing request body
            String postData = (new JSONObject(body)).toString();
            
            // preparing checksum
            String checksum = Checksum.generateSignature(body, Merchantkey);            
            // adding headers
            LOGGER.log(Level.INFO,"Adding headers");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("signature", checksum);
            connection.setRequestMethod("POST");
            // request should timeout in 2 sec if no response from server
            connection.setConnectTimeout(2000);
            // Connect and read are each limited to 2 s, so an unreachable server costs this call a
            // few seconds rather than hanging.
            connection.setReadTimeout(2000);
            
            LOGGER.log(Level.INFO,"Adding request body");
            connection.setDoOutput(true);
            OutputStream outputStream = connection.getOutputStream();
            outputStream.write(postData.getBytes());
            outputStream.flush();
            outputStream.close();
            connection.connect();
            
            LOGGER.log(Level.INFO,"Reading the response from server");
            StringBuilder responsedata = new StringBuilder("");
            // An HTTP error status makes getInputStream throw, which returns false and deletes the
            // offer file.
            InputStream inputStream = connection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String output = "";
            while((output = reader.readLine()) != null)
            {
                responsedata.append(output);
            }
            
            reader.close();
            inputStream.close();
            connection.disconnect();
            
            // check for empty response
        	if(responsedata.toString().trim().equals(""))
        		throw new Exception("responsedata is empty");
        	
            // parsing the json
        	LOGGER.log(Level.INFO,"Parsing response as JSON");
        	JSONObject response = new JSONObject(responsedata.toString());
        	
        	// Only the first entry of "files" is used. A missing or empty array leaves
        	// returnResult false.
        	String urlArrKey = "files";
        	// check if files key contains any value
        	if(response.has(urlArrKey) && response.getJSONArray(urlArrKey).length() > 0)
        	{
        		filepath = response.getJSONArray(urlArrKey).getString(0);
        		// The image is written straight over the offer path. If it fails, the finally
        		// block below removes whatever was written.
        		returnResult = saveImage(OFFER_SCREEN_PATH,"bmp",filepath,debugMode);
        		LOGGER.log(Level.INFO,"Return Result from saveImage() : " + returnResult);
        	}
            
            // return whether the offer image was saved
        	return returnResult;
        }
        catch(Exception e)
        {
        	LOGGER.log(Level.SEVERE, e.getMessage(), e);
        	return false;
        }
        finally
        {
            // if the offer image is not downloaded successfully then delete that file otherwise it will be used for later use
            if(!returnResult)
            {
                File offerImgFile = new File(OFFER_SCREEN_PATH);
                if(offerImgFile.exists())
                {
                	offerImgFile.delete();
                	LOGGER.log(Level.INFO,"Offer Image Deleted");
                }
            }
            // closing the connection and its streams, also when the request failed
            if(connection != null)
            {
            	connection.disconnect();
            }
        }
    }
	
	
	/*
	* Name : 		saveImage()
	* Description : this function save image to resource file
	* returns : 	true if image saved successfully
	*/		
    private boolean saveImage(String filename, String format, String imageUrl, int debugMode)
    {
    	LOGGER.log(Level.INFO,"saveImage() just called");
    	
        BufferedImage image = null;
        HttpsURLConnection connection = null;
        
        try
        {
        	LOGGER.log(Level.INFO,"Checking image URL");
        	// The cast below throws for a non-HTTPS URL, and that is reported as false.
        	URL url = new URL(imageUrl);
        	
        	LOGGER.log(Level.INFO,"Calling getTLSProtocol now to get SSLContext with TLS");
            SSLContext sslContext = getTLSProtocol();
            if(sslContext == null)
            {
            	LOGGER.log(Level.INFO,"TLS not supported, returning false from here");
            	return false;
            }
            sslContext.init(null, null, new SecureRandom());
            
            LOGGER.log(Level.INFO,"Opening connection");
            connection = (HttpsURLConnection) url.openConnection();
            LOGGER.log(Level.INFO,"Setting TLS protocol");
            connection.setSSLSocketFactory(sslContext.getSocketFactory());
            // request should timeout in 2 sec if no response from server
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(2000);
            
            LOGGER.log(Level.INFO,"Getting connection inputstream");
            InputStream inputStream = connection.getInputStream();
            LOGGER.log(Level.INFO,"Reading image from URL");
            // processing input image
			image = ImageIO.read(inputStream);
    		// ImageIO.read returns null when no reader recognises the data.
    		if(image != null)
    		{
    			// The image is re-encoded as the requested format whatever its source format was.
    			LOGGER.log(Level.INFO,"Writing image to resource file");
            	// writing to resource
            	ImageIO.write(image,format,new File(filename));
        		inputStream.close();
        		LOGGER.log(Level.INFO,"Image writing successful");
        		return true;
            }
    		else
    		{
    			LOGGER.log(Level.INFO,"image is null returning false");
    			return false;
    		}
        }
        catch(Exception e)
        {
        	LOGGER.log(Level.INFO,e.getMessage(),e);
        	return false;
        }
        finally
        {
            if(image != null)
            {
            	image.flush();
            }
            // closing the connection and its stream, also when the image was not saved
            if(connection != null)
            {
            	connection.disconnect();
            }
        }
    }
    
    
	/*
	* Name : 			createQrImage()
	* Description : 	this function creates dynamic QR image and store it to transactions dir
	* returns : 		true if image created successfully, throws otherwise
	*/		
    private boolean createQrImage(String order_id, String image_data, int debugMode) throws Exception
    {
    	LOGGER.log(Level.INFO,"createQrImage() just called");
    	
    	try
    	{
	        String charset = "UTF-8";
	        Map<EncodeHintType, Object> hintMap = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
	        // Level H can restore about 30% of damaged codewords, which is what the logo overlay
	        // depends on.
	        hintMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
	        // With margin 0 there is no quiet zone inside the 280x280 bitmap, so any border around
	        // the code comes from the background image.
	        hintMap.put(EncodeHintType.MARGIN,0);
	
	        LOGGER.log(Level.INFO,"Generating QR code");
	        // size of QR is 280x280
	        BitMatrix matrix = new MultiFormatWriter().encode(new String(image_data.getBytes(charset), charset), BarcodeFormat.QR_CODE, 280, 280, hintMap);
	
	        File txnDir = new File(TRANSACTION_DIR);
	        // The directory is created again in case it was removed after the constructor ran.
	        if(!txnDir.exists())
	        {
	            txnDir.mkdir();
	        }
	        
	        String img = TRANSACTION_DIR + "qr.bmp";
	        LOGGER.log(Level.INFO,"Saving QR image");
	        // saving QR image in transactions
	        MatrixToImageWriter.writeToFile(matrix, "bmp", new File(img));
	        LOGGER.log(Level.INFO,"QR created successfully");
	        return true;
    	}
    	catch(Exception e)
    	{
    		LOGGER.log(Level.SEVERE, e.getMessage(), e);
    		// The exception is rethrown so the caller stops before reading qr.bmp. The method
    		// therefore only ever returns true.
    		throw e;
    	}
    }
	
	
	/*
	* Name : 			concatArrays()
	* Description : 	this functions concatenates two input bytes array and return combined array
	* returns : 		byte array containing the content of array1 and array2
	*/		
	private byte[] concatArrays(byte[] array1, byte[] array2)
	{
		LOGGER.log(Level.INFO,"concatArrays() just called");
		
		byte[] newArray = new byte[array1.length + array2.length];
		System.arraycopy(array1, 0, newArray, 0, array1.length);
		System.arraycopy(array2, 0, newArray, array1.length, array2.length);
		return newArray;
	}
	
	
	/*
	* Name : 			toBmp16()
	* Description : 	this functions read the image and convert it to 16 bit RGB565, bottom row first
	* returns : 		RGB565 array
	*/		
    private byte[] toBmp16(String filename) throws Exception
    {
        LOGGER.log(Level.INFO,"toBmp16() just called");
    	
    	// reading the image from the resource file
        LOGGER.log(Level.INFO,"Reading image file");
    	BufferedImage image = ImageIO.read(new File(filename));

    	// The output size is width*height*2 bytes. For example, a 100x50 image gives 10000 bytes.
    	LOGGER.log(Level.INFO,"Converting image to Bmp16");
    	
    	// writing RGB16 RRRRRGGGGGGBBBBB bytes into OutputImageArray array
        byte[] OutputImageArray = new byte[((image.getWidth() * image.getHeight()) * 2)];
        long color565 = 0;
        long colorR = 0;
        long colorG = 0;
        long colorB = 0;
        int numByte = 0;
        // Rows are emitted bottom row first, because y = height-h-1. Flipping this order turns the
        // picture upside down on the device.
        for(int h = 0; h < image.getHeight(); h++)
        {
            // getRGB always returns the pixel as ARGB in the default RGB model, whatever the
            // file's own type. The alpha byte is ignored.
            for(int w = 0; w < image.getWidth(); w++)
            {
            	// getting RGB value for a single pixel
                int color= image.getRGB(w, image.getHeight()-h-1);
                // format of RGB value is AARRGGBB
                int blue = color & 0x000000FF; 
                int green = (color & 0x0000FF00) >> 8; 
                int red = (color & 0x00FF0000) >> 16; 
                
                //Right shifts 3bit for Red and Blue, 2bit for Green to scale it to 16bit
                byte R = (byte)((red >> 3) & 0x1F);   
                byte G = (byte)((green >> 2) & 0x3F);
                byte B = (byte)((blue >> 3) & 0x1F);

                // shifts to create different bands according to RGB16 format
                colorR = R << 11;
                colorG = G << 5;
                colorB = B;
                // Worked example: red 0xFF, green 0x80, blue 0x40 gives R=31, G=32, B=8, so 31<<11
                // | 32<<5 | 8 = 63488 + 1024 + 8 = 64520 = 0xFC08.
                color565 = colorR | colorG | colorB;
                
                // The high byte goes first. Each pixel takes exactly two bytes, and rows get no
                // padding between them.
                OutputImageArray[numByte] = (byte)(color565 >> 8);
                OutputImageArray[numByte+1] = (byte)color565;
                numByte += 2;
            }
        }
        
        image.flush();
        return OutputImageArray;
    }
    

	/*
	* Name : 			getAmount()
	* Description : 	this functions adds comma separator in the order amount as per Indian currency format
	* e.g 1000 => 1,000
	* returns : 		formatted amount as String
	*/		
    private String getAmount(String amount)
    {
    	LOGGER.log(Level.INFO,"getAmount() just called");
    	
        // "0.00" always gives two decimals and rounds half-even. The grouping loop and the ".00"
        // strip assume the default locale writes a dot as the decimal separator.
        DecimalFormat decimalFormat = new DecimalFormat("0.00");
        // A null amount throws NullPointerException and a non-numeric amount throws
        // NumberFormatException. The display methods catch both and return false.
        double input = Double.parseDouble(amount);
        amount = decimalFormat.format(input);

        // Worked example: for 1234567.00, len is 10. Chars at 0..3 are copied with a comma after
        // the 2nd and the 4th, giving "12,34,". For 1000.00, len is 7, which gives "1,". Amounts
        // below 1000 have len <= 6 and are not touched by the loop.
        String formattedAmount="";
        int len = amount.length();
        int count=0;
        /*
        * e.g. 1234567 => 1234567.00 => 12,34,567.00 => 12,34,567
        * digits before the last three integer digits are copied one by one,
        * a comma is added after every second of them
        */
        for(int i=len; i>6; i--)
        {
            formattedAmount += amount.charAt(amount.length() - i);
            if((i-1)%2==0)
            {
                formattedAmount += ",";
                count++;
            }
        }
        // formattedAmount.length()-count is the number of source chars already copied, since
        // commas are excluded. The rest is appended, so "12,34," + "567.00" becomes
        // "12,34,567.00".
        formattedAmount += amount.substring(formattedAmount.length()-count);
        // Only an exact ".00" is removed. For example, 1,000.50 keeps its decimals.
        return formattedAmount.replace(".00","");
    }
	
	/**
	 * These methods delegate to Checksum unchanged. Unlike the display methods, they let
	 * exceptions propagate to the caller.
	 */
	public String generateSignature(String input, String key)throws Exception
	{
		return Checksum.generateSignature(input, key);
	}
	
	public boolean verifySignature(String input, String key,String checkSum)throws Exception
	{
	    return Checksum.verifySignature(input, key, checkSum);
	}
	
	public String encrypt(String input, String key)throws Exception
	{
		return Checksum.encrypt(input, key);
	}
	
	public String decrypt(String input, String key)throws Exception
	{
	    return Checksum.decrypt(input, key);
	}

}
