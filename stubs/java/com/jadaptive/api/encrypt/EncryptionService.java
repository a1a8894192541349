// Stand-in for the JADAPTIVE server's encryption: AES-GCM with a key made at start.
package com.jadaptive.api.encrypt;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.springframework.stereotype.Component;

@Component
public class EncryptionService {

	private final SecretKey key;

	public EncryptionService() throws GeneralSecurityException {
		key = KeyGenerator.getInstance("AES").generateKey();
	}

	public String encrypt(String text) {
		byte[] iv = new byte[12];
		new SecureRandom().nextBytes(iv);
		return Base64.getEncoder().encodeToString(iv) + ":" + Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE, iv, text.getBytes(StandardCharsets.UTF_8)));
	}

	public String decrypt(String text) {
		String[] ivAndData = text.split(":");
		return new String(cipher(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(ivAndData[0]), Base64.getDecoder().decode(ivAndData[1])), StandardCharsets.UTF_8);
	}

	private byte[] cipher(int mode, byte[] iv, byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(mode, key, new GCMParameterSpec(128, iv));
			return cipher.doFinal(data);
		} catch(GeneralSecurityException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
}
