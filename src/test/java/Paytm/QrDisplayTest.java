package Paytm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.HeadlessException;
import java.awt.image.BufferedImage;
import java.io.File;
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
 * The screen jobs against the QR display stand-in, stubs/qr_display.py
 */
public class QrDisplayTest
{
	static final String SERIAL_NO = "QR0042";
	static final String RESOURCES = "images/resources/";

	static File folder;
	static String port;
	static Process display;
	static int frames = 0;

	final IQrDisplay qr = new QrDisplay();

	@BeforeClass
	public static void startDisplay() throws Exception
	{
		folder = Files.createTempDirectory("qr-display").toFile();
		port = folder + "/port";
		display = new ProcessBuilder("python3", "stubs/qr_display.py", port, SERIAL_NO, folder + "/screens")
				.redirectErrorStream(true).redirectOutput(new File(folder, "display.log")).start();
		for(int i = 0; i < 100 && !new File(port).exists(); i++)
		{
			Thread.sleep(100);
		}
	}

	@AfterClass
	public static void stopDisplay()
	{
		display.destroy();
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
		assertTrue(differences(ImageIO.read(new File(RESOURCES + "_success.bmp")), received()) > 0);
	}

	@Test(expected = HeadlessException.class)
	public void amountThatIsNotANumberReachesTheErrorDialog()
	{
		qr.displayTxnQr("MID123", port, 115200, 0, 8, 1, "ORDER1", "12,5O", "upi://pay", "", 1, "POS1");
	}
}
