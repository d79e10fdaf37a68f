package com.velnedor.hiteach.interfacedef;

import com.velnedor.hiteach.metadata.QRCodeInfo.QRCodeServiceInfo;

/**
 * Takes the fields of a scanned classroom QR code.
 */
public interface QRCodeServiceInfoHandler {
	void fillQRScanInput(QRCodeServiceInfo qrCodeServiceInfo);
}
