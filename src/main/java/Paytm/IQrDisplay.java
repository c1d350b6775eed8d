/*
 * Declares the calls a billing program makes to drive a QR display over a serial port. It can show
 * the home and success screens, show a transaction QR code and download the home screen, each
 * passing the merchant id, port settings, debug mode and POS id, and each reporting success as a
 * boolean. It also declares signing and encryption helpers that take an input and a key.
 */
package Paytm;

/**
 * The QR display as the billing program uses it: IQrDisplay qr = new QrDisplay();
 */
public interface IQrDisplay
{
	public boolean showHomeScreen(String mid, String portName, int baudRate, int parity, int dataBits, int stopBits, int debugMode, String posId);

	public boolean showSuccessScreen(String mid, String portName, int baudRate, int parity, int dataBits, int stopBits, String order_id, String order_amount, String currencySign, int debugMode, String posId);

	public boolean displayTxnQr(String mid, String portName, int baudRate, int parity, int dataBits, int stopBits, String order_id, String order_amount, String qrcode_id, String currencySign, int debugMode, String posId);

	public boolean downloadHomeScreen(String mid, String portName, int baudRate, int parity, int dataBits, int stopBits, int debugMode, String posId, String MerchantKey);

	public String generateSignature(String input, String key) throws Exception;

	public boolean verifySignature(String input, String key, String checkSum) throws Exception;

	public String encrypt(String input, String key) throws Exception;

	public String decrypt(String input, String key) throws Exception;
}
