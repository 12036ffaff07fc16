/*
 * Builds one chat user's avatar from layered game images and publishes it as a Base64 PNG. The
 * constructor Base64-decodes the user id and nick, XOR-unmasks the id, and sizes four parallel
 * arrays to the layer count. addImage then fills one slot per call. checkAvailability is polled
 * until every layer image reports ready. onReady then composes the layers into a fixed-size
 * bitmap, drops the layer arrays and hands the encoded PNG to the chat. getAvatarBitmap returns
 * null until that has happened.
 */
package com.garvinor.free.chat.chat;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.garvinor.free.chat.bill.Base64;
import com.garvinor.free.chat.cr.CMain;
import com.garvinor.free.chat.cr.CPort;
import com.garvinor.free.chat.cr.CResManager;
import com.garvinor.free.chat.cr.CSocket;
import com.garvinor.free.chat.world.CGameImg;

import java.io.ByteArrayOutputStream;

public class CChatUserAvatar {
	/**
	 * Set once all layers are ready. After that checkAvailability does nothing, which matters
	 * because onReady nulls masImage.
	 */
	boolean bReady = false;
	private String UserId;
	private String Nick;

	/**
	 * Parallel arrays indexed by layer: the image, its x and y offset, and the transform passed to
	 * getBitmap when drawing.
	 */
	CGameImg masImage[];
	int masImageX[];
	int masImageY[];
	int masImageTrans[];
	private Bitmap avatar;
	private int imageCount = 0;
	private static String xor_key = "PWxOrKeYpwXoRkEy";

	private static int avatarWidth = 35;
	private static int avatarHeight = 40;

	/**
	 * size is the number of layers expected; addImage calls beyond it are ignored.
	 */
	public CChatUserAvatar(String userid, String nick, int size) {
		UserId = decryptStr(decode(userid));
		Nick = decode(nick);
		masImage = new CGameImg[size];
		masImageX = new int[size];
		masImageY = new int[size];
		masImageTrans = new int[size];

	}

	/**
	 * Parses one space-separated spec "x y trans imageId" into the next free slot. Once imageCount
	 * reaches the array length, further specs are dropped.
	 */
	public void addImage(String s) {
		String mas[] = CPort.split(s, " ");
		if ((imageCount < 0) || (imageCount >= masImage.length)
				|| (imageCount >= masImageX.length)
				|| (imageCount >= masImageY.length)
				|| (imageCount >= masImageTrans.length))
			return;
		masImageX[imageCount] = CPort.parseInt(mas[0]);
		masImageY[imageCount] = CPort.parseInt(mas[1]);
		masImageTrans[imageCount] = CPort.parseInt(mas[2]);
		masImage[imageCount] = CResManager
				.GetImage(CPort.parseInt(mas[3]));
		masImage[imageCount].setCreateTexture(false);
		if (masImage[imageCount] != null)
			masImage[imageCount].GetThis();
		imageCount++;
	}

	/**
	 * XORs each character with the key, cycling through it: with key length k, position i uses key
	 * character i % k, so i = 17 and k = 16 give 1. Applying it twice returns the input.
	 */
	private String decryptStr(String str) {
		if (xor_key == null || xor_key.length() == 0)
			return str;
		String res = "";
		int keyLength = xor_key.length();
		int len = str.length();
		int keyIndex = 0;
		int c = 0;
		for (int i = 0; i < len; i++) {
			c = str.charAt(i) ^ xor_key.charAt(keyIndex);
			res += (char) c;
			keyIndex = (keyIndex + 1) % keyLength;
		}
		return res;
	}

	public String getUserId() {
		return UserId;
	}

	public String getNick() {
		return Nick;
	}

	public void checkAvailability() {
		if (bReady == false) {
			bReady = true;
			// One layer that is not ready ends the scan; the next call checks again from the
			// start.
			for (int i = 0; i < masImage.length; i++) {
				if (!masImage[i].isReady()) {
					bReady = false;
					break;
				}
			}
			if (bReady) {
				onReady();
			}
		}
	}

	/**
	 * Shifts layer offsets so the smallest x and y land at 0: x offsets 10 and 14 are drawn at 0
	 * and 4. Layers are drawn in array order, so later ones paint over earlier ones, onto a 35 by
	 * 40 canvas that clips anything beyond it.
	 */
	private void onReady() {
		Paint paint = new Paint();
		int xmin = 99999;
		int ymin = 99999;
		int i;
		for (i = 0; i < masImage.length; i++) {
			if (masImageX[i] < xmin)
				xmin = masImageX[i];
			if (masImageY[i] < ymin)
				ymin = masImageY[i];
		}
		avatar = Bitmap.createBitmap(avatarWidth, avatarHeight,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(avatar);

		for (i = 0; i < masImage.length; i++) {
			if (masImage[i].getBitmap(masImageTrans[i]) != null)
				canvas.drawBitmap(masImage[i].getBitmap(masImageTrans[i]),
						masImageX[i] - xmin, masImageY[i] - ymin, paint);
			// Releases each layer reference once drawn; afterwards the avatar exists only as the
			// bitmap and its PNG text.
			masImage[i] = null;
		}
		masImage = null;
		masImageX = null;
		masImageY = null;
		byte[] bytes = null;
		String encoded = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument has no effect. The Base64 text of these bytes
		// is what the chat view receives.
		avatar.compress(Bitmap.CompressFormat.PNG, 100, baos);
		bytes = baos.toByteArray();
		encoded = Base64.encode(bytes);

		CMain.Instance.getChat().setAvatarForUser(UserId, encoded);
	}

	public Bitmap getAvatarBitmap() {
		if (bReady)
			return avatar;
		else
			return null;
	}

	private final static char PAD = '=';

	/**
	 * Base64 decoder producing a UTF-8 string. Trailing '=' pads size the output: 8 characters
	 * with one pad give 6 - 1 = 5 bytes. The inner loop stops at that capacity, so pad bits are
	 * never emitted. Null or empty input, or a UTF-8 failure, yields an empty string.
	 */
	private static String decode(String string) {
		String result = "";
		if (string != null && string.length() > 0) {
			int literalCount, padCount, length = string.length();
			int actual = 0;
			for (literalCount = length - 1; string.charAt(literalCount) == PAD; --literalCount)
				;
			padCount = length - 1 - literalCount;
			int buffSize = (length * 6 >> 3) - padCount;
			StringBuffer buff = new StringBuffer(buffSize);
			for (int i = 0; i < length; i += 4) {
				int codeWord = (decode(string.charAt(i)) << 18)
						+ (decode(string.charAt(i + 1)) << 12)
						+ (decode(string.charAt(i + 2)) << 6)
						+ decode(string.charAt(i + 3));
				for (int j = 0; (j < 3) && (actual + j < buff.capacity()); ++j) {
					buff.append((char) ((codeWord >> 8 * (2 - j)) & 0xFF));
				}
				actual += 3;
			}
			byte[] mas = new byte[buff.length()];
			for (int i = 0; i < buff.length(); i++) {
				mas[i] = (byte) buff.charAt(i);
			}
			try {
				result = CSocket.decodeUTF8(mas, 0, mas.length, true);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Maps a Base64 alphabet character to its 6-bit value; every other character, '/' and '='
	 * included, yields 63.
	 */
	private static int decode(int encodedChar) {
		return (encodedChar >= 'A' && encodedChar <= 'Z') ? encodedChar - 'A'
				: (encodedChar >= 'a' && encodedChar <= 'z') ? encodedChar
						+ 26 - 'a'
						: (encodedChar >= '0' && encodedChar <= '9') ? encodedChar
								+ 52 - '0'
								: (encodedChar == '+') ? 62 : 63;
	}
}
