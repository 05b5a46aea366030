/*
 * Builds PbeEncrypter instances, each set up with a PBE algorithm name, a salt or IV, and an
 * iteration count. createForContext chooses a format version based on whether a password is
 * stored. Version 2 uses the stored password and version 1 uses the default one, and both are
 * returned in encrypt mode.
 */
package com.sylalor.colornote.data;

import android.content.Context;

public class PbeCipherFactory {

	public static PbeEncrypter createSha256Cipher() {
		PbeEncrypter cipher = new PbeEncrypter("PBEWITHSHA256AND256BITAES-CBC-BC");
		cipher.init(PbeEncrypter.defaultSalt(), 15);
		return cipher;
	}

	public static PbeEncrypter createMd5Cipher() {
		PbeEncrypter cipher = new PbeEncrypter("PBEWITHMD5AND128BITAES-CBC-OPENSSL");
		cipher.init(PbeEncrypter.defaultIv(), 20);
		return cipher;
	}

	public static PbeEncrypter createDefaultCipher() {
		PbeEncrypter cipher = new PbeEncrypter("PBEWITHMD5AND128BITAES-CBC-OPENSSL");
		cipher.init(PbeEncrypter.defaultIv(), 20);
		return cipher;
	}
	
	public static PbeEncrypter createForContext(Context context) {
	    PbeEncrypter cipher = null;
	    if (ColorNames.hasPassword(context)) {
	        cipher = PbeCipherFactory.createForVersion(2);
	        cipher.setPassword(ColorNames.getPassword(context));			
	    } else {
	        cipher = PbeCipherFactory.createForVersion(1);
	        cipher.setDefaultPassword(PbeEncrypter.defaultPassword());
	    }
	    cipher.setMode(PbeEncrypter.CipherMode.ENCRYPT);
	    return cipher;
	}

	/**
	 * Both versions use the same algorithm, the default IV and 20 iterations. The only difference
	 * is that version 1 also gets a built-in default password, while version 2 leaves setting the
	 * password to the caller.
	 */
	public static PbeEncrypter createForVersion(int version) {
		PbeEncrypter cipher = null;
		switch (version) {
		case 1:
			cipher = new PbeEncrypter("PBEWITHSHA256AND256BITAES-CBC-BC");
			cipher.init(PbeEncrypter.defaultIv(), 20);
			cipher.setDefaultPassword("ColorNote Password");
			break;
		case 2:
			cipher = new PbeEncrypter("PBEWITHSHA256AND256BITAES-CBC-BC");
			cipher.init(PbeEncrypter.defaultIv(), 20);
		}

		cipher.setVersion(version);
		return cipher;
	}
}
