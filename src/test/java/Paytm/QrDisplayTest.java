/*
 * Starts a Python display script and a Java HTTPS file service as child processes once per class,
 * then drives QrDisplay's jobs against them and checks the PNG frames the display saves. A static
 * frame counter is shared by all tests, so received() assumes frames arrive numbered in the order
 * the tests send them. System properties set during setup point the offer download at the local
 * service and make this JVM trust its generated certificate.
 */
package Paytm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.HeadlessException;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * The screen jobs against the QR display stand-in, stubs/qr_display.py,
 * and the offer download against it and the Paytm file service stand-in, stubs/PaytmFileService.java
 */
public class QrDisplayTest
{
	/**
	 * The download test expects this value as deviceId in the service request, so the library must
	 * read it from the display.
	 */
	static final String SERIAL_NO = "QR0042";
	/**
	 * A relative path, resolved against the working directory, where _home.bmp is read and
	 * _offer.bmp is saved.
	 */
	static final String RESOURCES = "images/resources/";
	/**
	 * Must match the key given to the file service; the refusal test signs with a different one.
	 */
	static final String MERCHANT_KEY = "0123456789abcdef";

	static File folder;
	/**
	 * A file path, not a number: the jobs receive it as their port argument.
	 */
	static String port;
	static Process display;
	static Process fileService;
	/**
	 * received() pre-increments this, so the first frame expected is frame-0001.png.
	 */
	static int frames = 0;

	final IQrDisplay qr = new QrDisplay();

	@BeforeClass
	public static void startStandIns() throws Exception
	{
		folder = Files.createTempDirectory("qr-display").toFile();
		port = folder + "/port";
		display = new ProcessBuilder("python3", "stubs/qr_display.py", port, SERIAL_NO, folder + "/screens")
				.redirectErrorStream(true).redirectOutput(new File(folder, "display.log")).start();
		// Waits at most 100 × 100 ms for the script to create the port file; on timeout setup
		// continues and the tests fail later.
		for(int i = 0; i < 100 && !new File(port).exists(); i++)
		{
			Thread.sleep(100);
		}

		String keystore = folder + "/service.p12";
		new ProcessBuilder("keytool", "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-validity", "2", "-dname", "CN=localhost",
				"-ext", "SAN=dns:localhost,ip:127.0.0.1", "-keystore", keystore, "-storetype", "PKCS12", "-storepass", "changeit")
				.inheritIO().start().waitFor();
		new File(folder, "offers").mkdir();
		int servicePort;
		// Port 0 picks a free port, released again before the service binds it.
		try(ServerSocket socket = new ServerSocket(0))
		{
			servicePort = socket.getLocalPort();
		}
		fileService = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"stubs/PaytmFileService.java", "" + servicePort, keystore, "changeit", MERCHANT_KEY, folder + "/offers")
				.redirectErrorStream(true).redirectOutput(new File(folder, "service.log")).start();
		// Waits up to 20 s for the service's startup line in its log.
		for(int i = 0; i < 200 && !serviceLog().contains("listening"); i++)
		{
			Thread.sleep(100);
		}
		System.setProperty("paytm.offer.url", "https://localhost:" + servicePort + "/iot/iotservice/v2/file");
		// Must be set before the first TLS connection in this JVM, since the default SSL context
		// reads these properties once.
		System.setProperty("javax.net.ssl.trustStore", keystore);
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
	}

	@AfterClass
	public static void stopStandIns()
	{
		display.destroy();
		fileService.destroy();
	}

	static String serviceLog() throws Exception
	{
		return new String(Files.readAllBytes(new File(folder, "service.log").toPath()), StandardCharsets.UTF_8);
	}

	/** the next frame the display received */
	static BufferedImage received() throws Exception
	{
		File frame = new File(folder, String.format("screens/frame-%04d.png", ++frames));
		for(int i = 0; i < 100 && !frame.exists(); i++)
		{
			Thread.sleep(100);
		}
		return ImageIO.read(frame);
	}

	/** pixels that differ between an image and the screen it was sent as, in RGB565 */
	static int differences(BufferedImage image, BufferedImage screen)
	{
		int count = 0;
		for(int y = 0; y < image.getHeight(); y++)
		{
			for(int x = 0; x < image.getWidth(); x++)
			{
				// The mask keeps 5 red, 6 green and 5 blue bits, so colours equal in RGB565 match:
				// 0x123456 becomes 0x103450.
				count += (image.getRGB(x, y) & 0xF8FCF8) == (screen.getRGB(x, y) & 0xF8FCF8) ? 0 : 1;
			}
		}
		return count;
	}

	@Test
	public void showHomeScreenSendsTheHomeImage() throws Exception
	{
		assertTrue(qr.showHomeScreen("MID123", port, 115200, 0, 8, 1, 1, "POS1"));
		assertEquals(0, differences(ImageIO.read(new File(RESOURCES + "_home.bmp")), received()));
	}

	@Test
	public void displayTxnQrShowsTheQrCode() throws Exception
	{
		String qrcodeId = "upi://pay?pa=shop@paytm&am=123456.5";
		assertTrue(qr.displayTxnQr("MID123", port, 115200, 0, 8, 1, "ORDER1", "123456.5", qrcodeId, "", 1, "POS1"));
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(received())));
		assertEquals(qrcodeId, new QRCodeReader().decode(bitmap).getText());
	}

	@Test
	public void showSuccessScreenDrawsTheAmount() throws Exception
	{
		assertTrue(qr.showSuccessScreen("MID123", port, 115200, 0, 8, 1, "ORDER1", "1234567", "Rs ", 1, "POS1"));
		// Only checks that the success screen differs from its template, not what or where the
		// amount was drawn.
		assertTrue(differences(ImageIO.read(new File(RESOURCES + "_success.bmp")), received()) > 0);
	}

	/**
	 * An unparsable amount opens an error dialog, which throws HeadlessException when the JVM has
	 * no display.
	 */
	@Test(expected = HeadlessException.class)
	public void amountThatIsNotANumberReachesTheErrorDialog()
	{
		qr.displayTxnQr("MID123", port, 115200, 0, 8, 1, "ORDER1", "12,5O", "upi://pay", "", 1, "POS1");
	}

	/** a coloured offer screen */
	static BufferedImage offer()
	{
		BufferedImage offer = new BufferedImage(320, 480, BufferedImage.TYPE_INT_RGB);
		for(int y = 0; y < 480; y++)
		{
			for(int x = 0; x < 320; x++)
			{
				// Red grows left to right, green top to bottom, blue fixed: pixel (160,240) is
				// 0x7F7F80, so any shift or flip changes pixels.
				offer.setRGB(x, y, (x * 255 / 320) << 16 | (y * 255 / 480) << 8 | 0x80);
			}
		}
		return offer;
	}

	@Test
	public void downloadHomeScreenShowsTheOffer() throws Exception
	{
		BufferedImage offer = offer();
		// The service offers <mid>.bmp from this folder, so this file makes it list an offer for
		// MID123.
		ImageIO.write(offer, "bmp", new File(folder, "offers/MID123.bmp"));
		File saved = new File(RESOURCES + "_offer.bmp");
		try
		{
			assertTrue(qr.downloadHomeScreen("MID123", port, 115200, 0, 8, 1, 1, "POS1", MERCHANT_KEY));
			assertEquals(0, differences(offer, received()));
			assertTrue(saved.exists());
			assertTrue(serviceLog().contains("\"deviceId\":\"" + SERIAL_NO + "\""));
		}
		finally
		{
			// Removes the saved offer so later tests start without one.
			saved.delete();
			new File(folder, "offers/MID123.bmp").delete();
		}
	}

	@Test
	public void downloadHomeScreenFallsBackToTheHomeImageWhenRefused() throws Exception
	{
		File saved = new File(RESOURCES + "_offer.bmp");
		// an offer saved before is deleted when the download fails
		ImageIO.write(offer(), "bmp", saved);
		try
		{
			// A wrong merchant key makes the service answer 401.
			assertTrue(qr.downloadHomeScreen("MID123", port, 115200, 0, 8, 1, 1, "POS1", "fedcba9876543210"));
			assertEquals(0, differences(ImageIO.read(new File(RESOURCES + "_home.bmp")), received()));
			assertFalse(saved.exists());
			assertTrue(serviceLog().contains("refused"));
		}
		finally
		{
			saved.delete();
		}
	}
}
