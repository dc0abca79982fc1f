/*
 * Finds game data embedded in a GIF file. load reads the file into mBuf, and loadInternal walks
 * the GIF block stream with read and skip, stepping over colour tables, images and extensions. An
 * application extension whose identifier starts with XQR has its sub-blocks copied into a new
 * XqrLoader. Bytes after the trailer that contain [DhtmlXQ] go to a UbbLoader instead, which
 * replaces any XqrLoader found earlier.
 */
package solveza.chess;

import android.util.Log;

import java.io.FileInputStream;

public class GifLoader {
	static boolean DEBUG = false;
	public static int ERR_NOT_GIF = -1;
	public static int ERR_NO_XQR = -2;
	
	int mErrorCode = 0;
	/**
	 * The file is read in one call into this 5 MiB buffer; mPos and mLen track the parse position
	 * and the bytes held.
	 */
	byte[] mBuf = new byte[1024*1024*5];
	int mPos = 0;
	int mLen = 0;
	
	public Loader load(String filename) {
		Loader ret = null;
		try {
			FileInputStream input = new FileInputStream(filename);
			// An empty file gives -1 here, so read returns zeros, the header check fails and the
			// result is null with ERR_NOT_GIF.
			mLen = input.read(mBuf);
			input.close();
			if (mLen > 0) {
			}
			
			mPos = 0;
			ret = loadInternal();
		}
		catch (Exception e) {
			Log.d("chess", "" + e);
			e.printStackTrace();
		}
		
		return ret;
	}
	
	public Loader loadInternal() {
		boolean D = true;
		boolean bTrailer = false;
		Loader loader = null;
		{
			// Header
			String header = "";
			for (int i = 0; i < 6; i ++) {
				header += ((char)read());
			}
			if (!header.startsWith("GIF")) {
				mErrorCode = ERR_NOT_GIF;
				return null;
			}

			mErrorCode = ERR_NO_XQR;
			
			// Logical Screen Descriptor: width, height
			read();
			read();
			read();
			read();
			
			int field = read();
			// background color index, pixel aspect ratio
			read();
			read();
			
			// Global Color Table
			if ((field & 0x80) != 0) {
				// The table holds 2 << n entries of three bytes each; low bits 7 give 256 entries,
				// so 768 bytes are skipped.
				int sizeOfGlobalColorTable = 2 << (field & 0x07);
				for (int i = 0; i < sizeOfGlobalColorTable*3; i ++) {
					read();
				}
			}
			
			while (!bTrailer && mPos < mLen) {
				int code = read();
				if (D) Log.d("chess", String.format("code %x", code));
				switch (code) {
					case 0x2c://Image Data
					{
						// Image Descriptor
						for (int i = 0; i < 8; i ++) {
							// Eight bytes: left, top, width and height, two bytes each, before the
							// packed field.
							read();
						}
	
						field = read();
						if ( (field & 0x80) != 0) {
							int sizeOfLocalColorTable = 2 << (field & 0x07);
							
							for (int i = 0; i < sizeOfLocalColorTable*3; i ++) {
								read();
							}
						}
						
						// Raster Data
						read();
						// After the code-size byte just read, skips the image data sub-blocks.
						skip();
						break;
					}
					case 0x21://Extension Introducer
					{
						code = read();
						if (D) Log.d("chess", String.format("ext code %x", code));
						switch (code) {
							case 0xf9://Graphic Control Extension
							{
								// Block size byte, four data bytes and the terminator.
								for (int i = 0; i < 6; i ++) {
									read();
								}
								break;
							}
							case 0xff://Application Extension
							{
								int blockSize = read();
								String appIdentifier = "";
								for (int i = 0; i < blockSize; i ++) {
									appIdentifier += (char)read();
								}
								if (appIdentifier.startsWith("XQR")) {
									loader = new XqrLoader();
									XqrLoader xqr = (XqrLoader)loader;
									// Concatenates sub-block payloads, dropping their size bytes,
									// until a zero-size block; xqr.mPos is then rewound so the
									// XqrLoader reads from its start.
									for (;;) {
										int size = read();
										if (size > 0) {
											System.arraycopy(mBuf, mPos, xqr.mBuf, xqr.mPos, size);
											mPos += size;
											xqr.mLen += size;
											xqr.mPos += size;
										}
										else {
											break;
										}
									}
									if (xqr.mPos > 0) {
										xqr.mPos = 0;
									}
								}
								else {
									skip();
								}
								break;
							}
							default://Comment, Plain Text and other extensions
							{
								skip();
								break;
							}
						}
						break;
					}
					case 0x3b:
					{
						bTrailer = true;
						break;
					}
				}
			}
		}
		// Text after the trailer is decoded with the platform default charset.
		if (bTrailer && mPos < mLen) {
			String text = new String(mBuf, mPos, mLen-mPos);
			Log.d("chess", text);
			if (text.indexOf("[DhtmlXQ]") != -1) {
				loader = new UbbLoader(text);
			}
		}
		return loader;
	}
	
	int read() {
		// Past the held bytes this returns 0, which skip treats as a terminating block.
		if (mPos < mLen)
			return mBuf[mPos++] & 0xff;
		return 0;
	}
	
	/**
	 * Skips a chain of size-prefixed sub-blocks, including the final zero-size block.
	 */
	void skip() {
		for (;;) {
			int size = read();
			for (int i = 0; i < size; i ++) {
				read();
			}
			if (size <= 0) {
				break;
			}
		}
	}
}
